// Stand-in for the Unity host program's UnityPlayer (the Unity engine that hosts a Unity build of
// the game; not rebuilt). The host sets currentActivity to the Activity it runs in; the Java
// bridges (com.cyreno.sflnativeandroidutils, ...) read it as their Context. Messages the bridges
// send to the host's game objects with UnitySendMessage are kept in memory in
// UnityPlayer.sentMessages, oldest first, instead of reaching a Unity scene.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    private static final String TAG = "UnityPlayer";

    /** The Activity the host runs in; set by the host (or whoever plays its part). */
    public static Activity currentActivity;

    /** One message sent to the host: game object, method of it, and the string argument. */
    public static final class Message {
        public final String gameObject;
        public final String methodName;
        public final String message;

        Message(String gameObject, String methodName, String message) {
            this.gameObject = gameObject;
            this.methodName = methodName;
            this.message = message;
        }

        @Override
        public String toString() {
            return gameObject + "." + methodName + "(" + message + ")";
        }
    }

    /** Every message sent with UnitySendMessage, oldest first. */
    public static final List<Message> sentMessages = Collections.synchronizedList(new ArrayList<Message>());

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Message m = new Message(gameObject, methodName, message);
        sentMessages.add(m);
        Log.i(TAG, "UnitySendMessage " + m);
    }
}
