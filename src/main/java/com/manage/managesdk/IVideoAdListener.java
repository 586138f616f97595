/*
 * Callback interface for video ad playback events: start, finish and click.
 */
package com.manage.managesdk;

public interface IVideoAdListener {

	void onAdStartPlay();
	void onVideoAdsFinishPlaying();
	void onVideoAdsClick();
}
