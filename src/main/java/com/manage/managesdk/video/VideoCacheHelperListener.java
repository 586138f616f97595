/*
 * Callbacks through which VideoCacheHelper reports cache hits, misses, finished downloads and
 * error codes.
 */
package com.manage.managesdk.video;

import android.net.Uri;

public interface VideoCacheHelperListener {
	public void onCacheError(int errorCode);
	public void onFileReady();
	public void onFileReadyToPlay(Uri fileUri);
	public void onNoCacheFileFound();
}
