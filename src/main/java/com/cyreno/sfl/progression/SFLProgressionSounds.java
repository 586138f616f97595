/*
 * Loads and plays the sound effects for progression and goals through one shared SoundPool, with
 * all state held in static fields. init creates the pool and starts a background thread that loads
 * each sample and stores its ID in a public static field. Play calls do nothing until that whole
 * load has succeeded, while sounds are disabled, or while the app is paused. The XP loop is a
 * single looping stream that is paused and resumed rather than restarted, and it stops itself
 * after a delay that each play call renews.
 */
package com.cyreno.sfl.progression;

import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.util.Log;

import com.cyreno.sfl.common.SFLApp;
import com.cyreno.sfl.common.SFLApp.Resource;

public class SFLProgressionSounds {
	private static SoundPool soundPool;
	/**
	 * -1 means no loop stream has been started yet; after the first play, it holds that stream's
	 * ID for later pause and resume.
	 */
	private static int xpLoopStreamID = - 1;
	private static boolean soundsLoaded = false;
	private static boolean loadingSounds = false;
	private static boolean isLooping = false;
	/**
	 * Created when the class initializes, so it posts to the looper of that thread.
	 */
	private static Handler handler = new Handler();

    public static int goalFlipSound;
    public static int goalBonusEarned;
    public static int goalCompleteSharp1;
    public static int goalCompleteSharp2;
    public static int goalCompleteSharp3;
    public static int goalCompleteSoft1;
    public static int goalCompleteSoft2;
    public static int goalCompleteSoft3;
    public static int goalToastSound;
    public static int levelUpPopupSound;
    public static int levelUpStarSound;
    public static int token1Sound;
    public static int token2Sound;
    public static int token3Sound;
    public static int xpLoopSound;

	 public static void init() {
		 if (soundPool == null) {
			 // The pool allows up to 8 simultaneous streams on the music stream.
			 soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
		 }
		 initResources();
	 }

	public static void playSound(int id) {
		if (soundsLoaded && SFLApp.isSoundsEnabled() && !SFLApp.isPaused()) {
			// Both channels play at full volume with priority 1, loop 0 (play once) and normal
			// rate.
			soundPool.play(id, 1, 1, 1, 0, 1);
		}
	}
	
	public static void playGoalCompleteSoftSound(int i) {
		// Only indices 0 to 2 play a sound; any other value is silently ignored.
		switch (i) {
			case 0: playSound(goalCompleteSoft1); break;
			case 1: playSound(goalCompleteSoft2); break;
			case 2: playSound(goalCompleteSoft3); break;
		}
	}
	
	public static void playGoalCompleteSharpSound(int i) {
		switch (i) {
			case 0: playSound(goalCompleteSharp1); break;
			case 1: playSound(goalCompleteSharp2); break;
			case 2: playSound(goalCompleteSharp3); break;
		}
	}
	
	public static void playTokenSound(int count) {
		// This is a count from 1 to 3, not an index; 0 or values above 3 play nothing.
		switch (count) {
			case 1: playSound(token1Sound); break;
			case 2: playSound(token2Sound); break;
			case 3: playSound(token3Sound); break;
		}
	}
	
	public static void playXpLoop(long ms) {
		if (soundsLoaded && SFLApp.isSoundsEnabled() && !SFLApp.isPaused()) {
			if (! isLooping) {				
				if (xpLoopStreamID == -1) {
					// A loop value of -1 repeats the sample until the stream is paused or stopped.
					xpLoopStreamID = soundPool.play(xpLoopSound, 1, 1, 1, -1, 1);
				}
				else {
					soundPool.resume(xpLoopStreamID);
				}
				isLooping = true;
			}

			// Each call pushes back the stop time. Calling with 500 every 300 ms keeps the loop
			// running, and it pauses 500 ms after the last call. Negative values are clamped to 0.
			scheduleStopXpLoop(0 < ms ? ms : 0);
		}
	}
	
	public static void stopXpLoop() {
		if (isLooping) {
			isLooping = false;
			// The stream is paused rather than stopped so its ID stays valid for resume.
			soundPool.pause(xpLoopStreamID);
			handler.removeCallbacks(stopXpLoopRunnable);
		}
	}
	
	private static void scheduleStopXpLoop(long ms) {
		// Removing the pending stop first ensures only the most recent delay applies.
		handler.removeCallbacks(stopXpLoopRunnable);
		handler.postDelayed(stopXpLoopRunnable, ms);
	}
	
	private static Runnable stopXpLoopRunnable = new Runnable() {
		@Override
		public void run() {
			stopXpLoop();
		}
	};

	private static void initResources() {
		// The two flags keep repeated init calls from starting parallel loaders. If a load throws,
		// soundsLoaded stays false and loadingSounds is reset, so the next init tries again.
		if (! soundsLoaded && ! loadingSounds) {
			loadingSounds = true;
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					if (soundsLoaded) {
						loadingSounds = false;
						return;
					}
					try {						
						goalFlipSound = soundPool.load(SFLApp.getContext(), Resource.SOUND_GOAL_FLIP.getID(), 1);	
						goalBonusEarned = soundPool.load(SFLApp.getContext(), Resource.SOUND_GOAL_BONUS_EARNED.getID(), 1);
						goalCompleteSharp1 = soundPool.load(SFLApp.getContext(), Resource.SOUND_GOAL_COMPLETE_SHARP_1.getID(), 1);
						goalCompleteSharp2 = soundPool.load(SFLApp.getContext(), Resource.SOUND_GOAL_COMPLETE_SHARP_2.getID(), 1);
						goalCompleteSharp3 = soundPool.load(SFLApp.getContext(), Resource.SOUND_GOAL_COMPLETE_SHARP_3.getID(), 1);
						goalCompleteSoft1 = soundPool.load(SFLApp.getContext(), Resource.SOUND_GOAL_COMPLETE_SOFT_1.getID(), 1);
						goalCompleteSoft2 = soundPool.load(SFLApp.getContext(), Resource.SOUND_GOAL_COMPLETE_SOFT_2.getID(), 1);
						goalCompleteSoft3 = soundPool.load(SFLApp.getContext(), Resource.SOUND_GOAL_COMPLETE_SOFT_3.getID(), 1);
						goalToastSound = soundPool.load(SFLApp.getContext(), Resource.SOUND_GOAL_TOAST.getID(), 1);
						levelUpPopupSound = soundPool.load(SFLApp.getContext(), Resource.SOUND_LEVEL_UP_POPUP.getID(), 1);
						levelUpStarSound = soundPool.load(SFLApp.getContext(), Resource.SOUND_LEVEL_UP_STAR.getID(), 1);
						token1Sound = soundPool.load(SFLApp.getContext(), Resource.SOUND_TOKEN_1.getID(), 1);
						token2Sound = soundPool.load(SFLApp.getContext(), Resource.SOUND_TOKEN_2.getID(), 1);
						token3Sound = soundPool.load(SFLApp.getContext(), Resource.SOUND_TOKEN_3.getID(), 1);
						xpLoopSound = soundPool.load(SFLApp.getContext(), Resource.SOUND_XP_LOOP.getID(), 1);
						
						// Set only after every load call has returned without throwing, so a
						// partial load leaves all playback disabled.
						soundsLoaded = true;							
					}
					catch (Throwable t) {
						Log.i("SFLProgressionSounds", "Exception loading resources", t);
					}	
					loadingSounds = false;
				}
			});
			t.start();
		}
	}
}
