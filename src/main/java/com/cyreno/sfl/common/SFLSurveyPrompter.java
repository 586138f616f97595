/*
 * Keeps a count of prompt attempts and a shown flag in SFLStorageManager. On the attempt that
 * brings the count to MIN_ATTEMPTS_BEFORE_PROMPT, it opens a two-button message box whose agree
 * button opens the survey address in another activity.
 */
package com.cyreno.sfl.common;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Asks the player, once, to take a short survey. It only asks when the app has given it a survey
 * address (setSurveyUrl) and the game has been started at least MIN_ATTEMPTS_BEFORE_PROMPT times;
 * the answer is remembered in the shared preferences, so it never asks twice.
 */
public class SFLSurveyPrompter {

	private static final String TAG = "SFL.SurveyPrompter";
	private static final String PROMPT_SHOWN_KEY = "SFLSurveyPromptShown";
	private static final String ATTEMPT_COUNT_KEY = "SFLSurveyPromptAttempts";
	private static final int MIN_ATTEMPTS_BEFORE_PROMPT = 5;

	private static SFLSurveyPrompter self;

	private String surveyUrl;

	public static synchronized SFLSurveyPrompter instance() {
		if (self == null) {
			self = new SFLSurveyPrompter();
		}
		return self;
	}

	private SFLSurveyPrompter() {
	}

	/** The address opened when the player agrees; null turns the prompt off. */
	public void setSurveyUrl(String url) {
		surveyUrl = url;
	}

	/** Counts the attempt and shows the prompt when it is due. */
	public void attemptShowSurveyPrompt() {
		if (surveyUrl == null || surveyUrl.length() == 0) {
			return;
		}
		SFLStorageManager storage = SFLStorageManager.instance();
		if (storage.getBoolean(PROMPT_SHOWN_KEY, false)) {
			return;
		}
		// The count only rises while the prompt has not been shown; with a limit of 5, calls one
		// to four just save the count and the fifth shows the box.
		int attempts = storage.getInt(ATTEMPT_COUNT_KEY, 0) + 1;
		storage.putInt(ATTEMPT_COUNT_KEY, attempts);
		if (attempts < MIN_ATTEMPTS_BEFORE_PROMPT) {
			storage.commit();
			return;
		}
		// The flag and the final count are committed before the box is built, so the flag stays
		// set even if the box never appears or the player dismisses it.
		storage.putBoolean(PROMPT_SHOWN_KEY, true).commit();

		final String url = surveyUrl;
		new SFLPopupMessageBox.Builder(SFLApp.getContext())
				.setMessage(SFLApp.Resource.STRING_SURVEY_PROMPT_TEXT.getString())
				.setIconFancyPants("img_popup_icon_animations_survey_")
				.setButton1(SFLApp.Resource.STRING_NO_THANKS.getString(), new Runnable() {
					@Override
					public void run() {
						SFLApp.logEvent("SurveyPromptNo");
					}
				})
				.setButton2(SFLApp.Resource.STRING_TAKE_SURVEY.getString(), new Runnable() {
					@Override
					public void run() {
						SFLApp.logEvent("SurveyPromptYes");
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							// Needed to start an activity from a context that is not itself an
							// activity.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							SFLApp.getContext().startActivity(intent);
						} catch (Throwable t) {
							Log.e(TAG, "Could not open survey", t);
						}
					}
				})
				.setCancelableTouchOutside(true)
				.create().show();
		SFLApp.logEvent("SurveyPrompt");
	}
}
