/*
 * Delivers messages synchronously to one receiver per message class, with one hub per controller
 * id. sendMessage finds the receiver by the message's exact runtime class, so a receiver
 * registered for a superclass is not matched. Receivers are held weakly, so messages are silently
 * dropped once nothing else references the receiver.
 */
package com.manage.managesdk.messaging;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MessageCenter {
    private MessageCenter(){};
    private static ArrayList<MessageCenter> instances = new ArrayList<MessageCenter>();

    public static MessageCenter getInstance(int controllerId){
        // Each call appends at most one hub, so ids are served in order. For example, with hubs 0
        // and 1 present, id 2 adds a third hub and returns it.
        if (instances.size() <= controllerId ){
            synchronized (MessageCenter.class){
                if (instances.size() <= controllerId ){
                    instances.add(new MessageCenter());
                }
            }
        }
        return instances.get(controllerId);
    }

    private Map<Class<?>,WeakReference<IMessageReciver>> receiverMap = new HashMap<Class<?>, WeakReference<IMessageReciver>>();

    public interface IMessage{
        String getMessage();
        Object getObject();
    }

    public interface IMessageReciver{
        void onMessage(IMessage message);
    }

    public void registerMessageReceiver(IMessageReciver receiver, Class<?> messageType){

        if (receiver == null || messageType == null)
            return;

        synchronized (MessageCenter.class){
            WeakReference<IMessageReciver> messageReciverWeakReference = new WeakReference<IMessageReciver>(receiver);
            // Replaces any receiver already registered for this class.
            receiverMap.put(messageType,messageReciverWeakReference);
        }
    }

    public void sendMessage(IMessage msg){
        // The lock is the class object, shared by every hub, and the receiver's onMessage runs
        // while it is held.
        synchronized (MessageCenter.class){
            WeakReference<IMessageReciver> messageReciverWeakReference = receiverMap.get(msg.getClass());
            if (messageReciverWeakReference != null){
                IMessageReciver reciver = messageReciverWeakReference.get();
                if (reciver != null)
                    reciver.onMessage(msg);
            }
        }
    }
}
