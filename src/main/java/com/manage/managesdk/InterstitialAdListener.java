package com.manage.managesdk;

/**
 * An interface that can be attached to an interstitial ad and will get events forwarded for UI updates.
 */
public interface InterstitialAdListener {

    /**
     * Enumeration for the various reasons WillDisappear can be fired.
     */
	enum DisappearReason {
		/**
		 * Reasons passed to willDisappear: the user clicked, the user closed, or an error.
		 */
		UserClicked, UserClosed, Error
	}

    /**
     * Called when interstitial content has been cached and ad is ready to be displayed.
     */
	void didCacheInterstitial();

    /**
     * An error occurred while loading or displaying the ad.
     * @param ex exception object
     */
	void popoverDidFailToLoadWithError(final Exception ex);
	
    /**
     * Called when the ad will appear.
     */
	void willAppear();
	
    /**
     * Called when the ad will disappear because a user either clicked or closed it or an error occurred.
     * @param reason The reason the ad will disappear.
     */
	void willDisappear(final DisappearReason reason);

    /**
     * Called when the user has finished the rewarded video ad.
     */
	void onRewardedAdFinished();
}
