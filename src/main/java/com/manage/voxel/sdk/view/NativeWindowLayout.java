/*
 * Builds, once in its constructor, the fixed view stack of the native ad window and hands out each
 * layer through getters for others to resize, fade in or colour. Children are drawn in the order
 * added, so the container sits at the bottom, the preroll player covers the session surface inside
 * it, and the wash covers both.
 */
package com.manage.voxel.sdk.view;

import android.app.Activity;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.manage.voxel.sdk.player.TextureVideoPlayer;

/**
 * Content of AdNativeViewDialog. The root's own background is the letter-box colour around the
 * canvas; the container is the canvas that JS positions and sizes, holding the session surface
 * under the preroll video (both start invisible, alpha 0); the wash is a colour layer over the
 * whole view.
 */
public class NativeWindowLayout extends FrameLayout {

	private final RelativeLayout mContainer;
	private final GLSurfaceView mSessionVideoPlayer;
	private final TextureVideoPlayer mPrerollVideoPlayer;
	private final View mWash;

	public NativeWindowLayout(Activity activity) {
		super(activity);
		setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setBackgroundColor(Color.TRANSPARENT);

		mContainer = new RelativeLayout(activity);
		addView(mContainer, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		RelativeLayout.LayoutParams fill = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		mSessionVideoPlayer = new GLSurfaceView(activity);
		// Alpha 0 rather than GONE keeps the players laid out at full size while hidden.
		mSessionVideoPlayer.setAlpha(0f);
		mContainer.addView(mSessionVideoPlayer, fill);

		mPrerollVideoPlayer = new TextureVideoPlayer(activity);
		mPrerollVideoPlayer.setAlpha(0f);
		// A copy of the fill params, so resizing one player's params later does not resize the
		// other.
		mContainer.addView(mPrerollVideoPlayer, new RelativeLayout.LayoutParams(fill));

		mWash = new View(activity);
		// Transparent until a caller gives it a colour, so at first the container shows through
		// unchanged.
		mWash.setBackgroundColor(Color.TRANSPARENT);
		// The wash only colours; touches go to the overlay dialog above.
		mWash.setClickable(false);
		addView(mWash, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public TextureVideoPlayer getPrerollVideoPlayer() {
		return mPrerollVideoPlayer;
	}

	public GLSurfaceView getSessionVideoPlayer() {
		return mSessionVideoPlayer;
	}

	public RelativeLayout getContainer() {
		return mContainer;
	}

	public View getWash() {
		return mWash;
	}
}
