/*
 * The queue holds toasts in the order they were added, and current holds the one on screen; only
 * one is shown at a time, and the next is taken off the front once the manager reports the current
 * one finished.
 */
package com.cyreno.sfl.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Shows toasts one at a time: a toast queued while another is on screen waits until that one has
 * been taken off (SFLPopupViewManager reports it through onToastFinished).
 */
public class SFLPopupToastQueue {

	/** A toast the queue can show. */
	public interface SFLPopupToastQueueable {
		void showNow();
	}

	private static SFLPopupToastQueue self;

	private final List<SFLPopupToastQueueable> queue = new ArrayList<SFLPopupToastQueueable>();
	/**
	 * Not part of queue; null means no toast is on screen.
	 */
	private SFLPopupToastQueueable current;

	public static synchronized SFLPopupToastQueue inst() {
		if (self == null) {
			self = new SFLPopupToastQueue();
		}
		return self;
	}

	private SFLPopupToastQueue() {
	}

	/** Shows the toast now if none is showing, otherwise after the ones queued before it. */
	public void queueNewToast(SFLPopupToastQueueable toast) {
		if (toast == null) {
			return;
		}
		queue.add(toast);
		showNextIfIdle();
	}

	/** Drops every waiting toast of the given class (the one on screen stays). */
	public void removeToastTypeFromQueue(Class<?> toastClass) {
		Iterator<SFLPopupToastQueueable> it = queue.iterator();
		while (it.hasNext()) {
			// isInstance also matches subclasses of the given class.
			if (toastClass.isInstance(it.next())) {
				it.remove();
			}
		}
	}

	/** Called when a toast has left the screen. */
	void onToastFinished(SFLPopupToastQueueable toast) {
		// The on-screen toast finishing frees the slot and starts the next one; any other toast is
		// still waiting, so it is simply dropped from the queue.
		if (toast == current) {
			current = null;
			showNextIfIdle();
		} else {
			queue.remove(toast);
		}
	}

	private void showNextIfIdle() {
		if (current == null && !queue.isEmpty()) {
			// remove(0) takes the oldest waiting toast, giving first-in, first-out order.
			current = queue.remove(0);
			current.showNow();
		}
	}
}
