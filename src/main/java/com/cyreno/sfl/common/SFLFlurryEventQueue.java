package com.cyreno.sfl.common;

import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryEventRecordStatus;

import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Wraps calls to Flurry. Events are queued in memory in this class and sent when
 * sendQueuedEvents() is called; events that fail to send stay in the queue for a later attempt.
 */
public class SFLFlurryEventQueue {
	private static ConcurrentLinkedQueue<SFLFlurryEvent> flurryEventQueue = new ConcurrentLinkedQueue<SFLFlurryEvent>();
	
	public static void queueFlurryEvent(String eventName) {
		queueFlurryEvent(eventName, null);
	}

	public static void queueFlurryEvent(String eventName, Map<String, String> eventParams) {
		// Safe to call from any thread; the queue is lock-free.
		flurryEventQueue.add(new SFLFlurryEvent(eventName, eventParams));
	}
	
	public static void sendQueuedEvents() {
		// Sends in order and stops at the first failure, so later events are never sent ahead of
		// one that failed.
		while(!flurryEventQueue.isEmpty()) {
			SFLFlurryEvent event = flurryEventQueue.peek();
			
			if(sendFlurryEvent(event)) {
				flurryEventQueue.poll(); // this event was sent
			}
			else { // failed, leave events in queue for later
				break;
			}
		}
	}

	// only kFlurryEventFailed counts as a failure; statuses other than kFlurryEventRecorded
	// are logged as warnings but still treated as sent
	public static boolean logEventFailed(FlurryEventRecordStatus status) {
		if(status == FlurryEventRecordStatus.kFlurryEventFailed) {
			return true;
		}
		else if(status != FlurryEventRecordStatus.kFlurryEventRecorded) {
			Log.w("SFLFlurryEventQueue", status.toString());
		}
		return false;
	}

	// return true if the event was sent successfully, false if the event failed to send
	private static boolean sendFlurryEvent(SFLFlurryEvent event) {
		boolean result = false;
		if(event != null) {
			try {
				FlurryEventRecordStatus status;
				if(event.eventParams == null) {
					status = FlurryAgent.logEvent(event.eventName);
				}
				else {
					status = FlurryAgent.logEvent(event.eventName, event.eventParams);
				}

				result = !logEventFailed(status);

				if(SFLApp.isDebugOn()) {
					Log.i("SFLFlurryEventQueue", "logEvent " + (result ? "Success: " : "Failed: ") + event.eventName + ", params = \n" + (event.eventParams != null ? event.eventParams.toString() : ""));
				}
			}
			catch(Throwable t) {
				// any exception from Flurry counts as a failed send
				Log.i("SFLFlurryEventQueue", "Exception sending event", t);
			}
		}
		return result;
	}

	/**
	 * A null params map means the event is logged with its name alone.
	 */
	private static class SFLFlurryEvent {
		private String eventName;
		private Map<String, String> eventParams;

		@SuppressWarnings({"rawtypes", "unchecked"})
		public SFLFlurryEvent(String name, Map params) {
			eventName = name;
			eventParams = params;
		}
	}

}
