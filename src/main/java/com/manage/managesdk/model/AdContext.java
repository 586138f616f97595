/*
 * Gives each ad one options object, made together with the context. The same instance is returned
 * every time, so changes to it stick.
 */
package com.manage.managesdk.model;

/**
 * Per-InterstitialAd state that lives as long as the ad object: the options given by the app.
 */
public class AdContext {

	private final InterstitialAdOptions interstitialAdOptions = new InterstitialAdOptions();

	/**
	 * @return the options of this ad, never null
	 */
	public InterstitialAdOptions getInterstitialAdOptions() {
		return interstitialAdOptions;
	}
}
