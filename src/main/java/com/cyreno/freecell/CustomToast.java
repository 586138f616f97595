package com.cyreno.freecell;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

public class CustomToast {
	
	public static final long LENGTH_LONG = 7000; // 7 seconds
	public static final long LENGTH_SHORT = 2000; // 2 seconds

	public enum Position { // the 5 positions to display a toast (static positions)
		TOP, TOP_CENTER, CENTER, BOTTOM_CENTER, BOTTOM
	};

	public static boolean contentAdded = false;
	public static WeakReference<RelativeLayout> mLayout = null;

	private static CustomToast[] currentToast;

	private static final double MIN_TOP_MARGIN_PERCENT = .02;
	private static final double MIN_BOTTOM_MARGIN_PERCENT = .12;

	private static final double MIN_TOP_CENTER_MARGIN_PERCENT = .22;
	private static final double MIN_BOTTOM_CENTER_MARGIN_PERCENT = .265;

	private static final double MIN_SIDE_MARGIN_PERCENT = .03;

	public static final int MIN_PIXEL_PADDING = 15;
	
	private static final int NEG_ONE = -1;
	private static final int SIDESTRETCH = 0;
	private static final int TOPSTRETCH = 5;
	private static final int BOTTOMSTRETCH = 8;
	private static final int EXTRA = 20;

	private static final int numPositions = 5;

	private CountDownTimer cdt;
	private int SHADOW_OFFSET = 10;
	private Long mDuration;
	private ToastMessage toastMsg;
	private Context mContext;
	private Object lock = new Object();

	public CustomToast(Context context) {
		mContext = context;
		toastMsg = new ToastMessage(this);
		toastMsg.setDefaultParams();
	}

	private static int getPositionIndex(Position p) { // return a unique int for
														// array index that
														// corresponds to the
														// position
		int i = 0; // default to CustomToast.Position.TOP position
		switch (p) {
		case TOP:
			i = 0;
			break;
		case TOP_CENTER:
			i = 1;
			break;
		case CENTER:
			i = 2;
			break;
		case BOTTOM_CENTER:
			i = 3;
			break;
		case BOTTOM:
			i = 4;
			break;
		}
		return i;
	}

	public static CustomToast makeText(Context context, CharSequence text, Long duration) {
		CustomToast result = new CustomToast(context);
		result.setText(text);
		result.setDuration(duration);
		return result;
	}

	public static CustomToast makeText(Context context, int resId, long duration)
			throws Resources.NotFoundException {
		return makeText(context, context.getResources().getText(resId), duration);
	}

	public static void clearAll() {
		if (currentToast != null) {
			for (int i = 0; i < numPositions; i++) {
				if (currentToast[i] != null) {
					currentToast[i].cancel();
				}
			}
		}
	}

	/**
	 * Showing is deferred 150 ms and skipped once the Activity is finishing; any failure while
	 * adding to the window is swallowed so a toast never crashes the caller.
	 */
	public void show() {
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				try {
					if (mContext instanceof Activity && !((Activity) mContext).isFinishing()) {
						showToast(); // may crash if mContext does not have
										// Window Manager
					}
				} catch (Throwable t) {

				}
			}

		}, 150);
	}

	private void showToast() {
		synchronized (lock) {
			// Changes made while shown only set a flag, so the message is rebuilt from a copy of
			// its settings instead of updating the visible views.
			if (toastMsg.changed()) { // if the size has changed, the view
										// placement needs to be recalculated (we
										// have to re-inflate everything)
				changeToastMsg();
			}

			setUpLayoutAndViewsForDisplay(); // will recalculate view placement
												// if needed and inflate views
												// inside the layout

			if (cdt != null) { // if the timer has already started
				cdt.cancel(); // cancel it - timer will now have to go another
								// full time...then toast will show again
				// this is for making sure that if the user calls show() more
				// than once, the timer holding the toast
				// remains open and is not prematurely canceled
			}

			toastMsg.show(); // show the TOAST

			// Ticks every 100 ms but only onFinish matters; a repeated show() restarts the full
			// duration from now.
			cdt = new CountDownTimer(mDuration, 100) { // start timer
				public void onTick(long millisUntilFinished) {
				}

				public void onFinish() {
					toastMsg.hide();
					cdt = null;
				}
			}.start();
		}
	}

	private void changeToastMsg() {
		ToastMessage temp = new ToastMessage(this);
		temp.setCopyParams(toastMsg);
		toastMsg.removeFromLayout();
		toastMsg = temp;
	}

	private void setUpLayoutAndViewsForDisplay() {
		// The layout is held weakly and built on the application context so the static field does
		// not pin an Activity; it is rebuilt whenever it has been collected.
		if (mLayout == null || mLayout.get() == null) {
			mLayout = new WeakReference<RelativeLayout>(
					new RelativeLayout(mContext.getApplicationContext()));
			mLayout.get().clearFocus();
		}

		// A layout marked as added but with no parent means the window was torn down without
		// destroyLayout, so the flag is reset and the layout attached again.
		if (mLayout.get().getParent() == null && contentAdded) {
			Log.d("Didn't CleanUp",
					"The user forgot to call static method CustomToast.destroyLayout(Context) in their Activity's onPause().  User must call this method to clean up, otherwise Activty will leak window.");
			contentAdded = false;
		}

		if (!contentAdded) {
			if (addLayoutToWindow()) {
				toastMsg.addToLayout();
			}
		} else { // layout is already attached to the window
			toastMsg.addToLayout();
		}
	}

	private boolean addLayoutToWindow() {
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.height = WindowManager.LayoutParams.FILL_PARENT;
		params.width = WindowManager.LayoutParams.FILL_PARENT;
		// The overlay never takes focus or touches, so the game underneath keeps receiving input.
		params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

		try {
			if (mContext instanceof Activity) {
				int flags = ((Activity) mContext).getWindow().getAttributes().flags;
				// Copies the Activity's fullscreen flag so adding the overlay does not bring back
				// the status bar.
				if ((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
					params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
				}
			}
		} catch (Throwable t) { // user passed in something else instead of
								// Activity context, or a null activity
		}

		params.format = PixelFormat.TRANSLUCENT;
		params.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
		params.setTitle("CustomToast");

		boolean added;

		WindowManager wm = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE));

		if (wm == null) {
			Log.d("WindowManager",
					"Window Manager is null; Displaying Toast too early, please show toasts after Window Manager is done initializing. ");
			contentAdded = false;
			added = false;
		} else {
			try {
				wm.addView(mLayout.get(), params);
				contentAdded = true;
				added = true;
			} catch (WindowManager.BadTokenException e) {
				Log.d("BadTokenException",
						"Displaying toast too early; Please wait until activity and Window Manager done initializing before showing toast. ");
				destroyLayout(mContext);
				added = false;
			}
		}

		return added;
	}

	public void cancel() {
		if (cdt != null) {
			cdt.cancel();
		}
		toastMsg.hide();
	}

	public TextView getView() {
		return toastMsg.getView();
	}

	public Context getContext() {
		return this.mContext;
	}

	public long getDuration() {
		return this.mDuration;
	}

	public void setDuration(Long duration) {
		mDuration = duration;
	}

	public void setText(CharSequence s) {
		toastMsg.setText(s);
	}

	public void setText(int resId) {
		toastMsg.setText(resId);
	}

	public void setPosition(Position position) {
		toastMsg.setPosition(position);
	}

	public void setBackgroundColor(int color) {
		toastMsg.setBackgroundColor(color);
	}

	public void setTextColor(int color) {
		toastMsg.setTextColor(color);
	}

	public void setPadding(int padding) {
		toastMsg.setPadding(padding);
	}

	public static void destroyLayout(Context context) {
		if (mLayout != null && mLayout.get() != null) {
			mLayout.get().setVisibility(View.GONE);
			mLayout.get().removeAllViews();
			WindowManager wm = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
			try {
				// Only an attached layout is removed from the window manager; removing an
				// unattached view would throw.
				if (mLayout.get().getParent() != null) {
					wm.removeView(mLayout.get());
				}
			} catch (NullPointerException ex) {
				Log.d("WindowManager",
						"Window Manager is null; window not attached to Window Manager");
			}
			mLayout = null;
			contentAdded = false;
		}
	}

	private class ToastMessage {
		private CharSequence text;
		private int textColor, padding, backgroundColor;
		private Position position;
		private TextView mView; // the TextView we display the toast message in
		private View mShadow; // a separate view that draws the blurred drop
								// shadow behind the toast
		private boolean sizeChanged, isBackgroundSet, isShown;
		private CustomToast parent;

		private ToastMessage(CustomToast parent) {
			this.parent = parent;

			// One static slot per position, shared by all toasts, created on first use.
			if (currentToast == null) {
				currentToast = new CustomToast[numPositions];
			}

			isBackgroundSet = false;
			mView = new TextView(mContext) {
				// the background color is applied on the first draw after the
				// view has been positioned

				@Override
				protected void onDraw(Canvas canvas) {
					// A view still at (0,0) has not been positioned yet, so nothing is drawn. The
					// first positioned draw only sets the background and invalidates; text is
					// drawn from the next pass.
					if (getLeft() != 0 || getTop() != 0) {// recalculates
															// background only
															// AFTER the size and
															// position
															// properties are
															// set
						if (!isBackgroundSet) {
							mView.setBackgroundColor(backgroundColor);
							mView.invalidate(); // make sure it redraws
							isBackgroundSet = true;
						} else {
							super.onDraw(canvas); // normal behavior
						}
					}
				}

				@Override
				protected void onLayout(boolean changed, int left, int top,
						int right, int bottom) {
					super.onLayout(changed, left, top, right, bottom); // allow
																		// the
																		// layout
																		// to
																		// happen
																		// as
																		// normal
					if (changed) {
						// if the size has changed, we need to reset the
						// position of the toast (do so on a delayed handler, so
						// that the call is in the queue)
						new Handler().postDelayed(new Runnable() {

							@Override
							public void run() {
								try {
									// add the toast to the middle center of the
									// layout (will be moved based on position
									// param)
									RelativeLayout.LayoutParams pView = new RelativeLayout.LayoutParams(
											RelativeLayout.LayoutParams.WRAP_CONTENT,
											RelativeLayout.LayoutParams.WRAP_CONTENT);
									mView.setLayoutParams(makePositionParam(pView,
											position, SIDESTRETCH));

									// add the shadow to the exact middle of the
									// layout (will be moved based on position
									// param)

									RelativeLayout.LayoutParams sP = new RelativeLayout.LayoutParams(
											mView.getWidth() + EXTRA, mView.getHeight() + EXTRA);
									mShadow.setLayoutParams(makePositionParam(sP, position,
											SHADOW_OFFSET));

									if (mLayout != null && mLayout.get() != null) {
										mLayout.get().requestLayout();
									}
								} catch (Throwable t) {
								}
							}

						}, 1);
					}

				}
			};

			final Paint p = new Paint();
			p.setColor(Color.argb(100, 0, 0, 0)); // dark shadow
			p.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL)); // set
																				// mask
																				// for
																				// blur

			mShadow = new View(mContext) {
				private Rect r = new Rect();

				@Override
				protected void onDraw(Canvas canvas) {
					if (getLeft() != 0 || getTop() != 0) {
						super.onDraw(canvas); // draw the toast first

						// With offset 10 the rectangle runs from (10, 15) to (width + 10, height +
						// 18), so the shadow sits below and right of the toast.
						r.set(SHADOW_OFFSET, SHADOW_OFFSET + TOPSTRETCH, mView.getWidth() + SHADOW_OFFSET
								+ SIDESTRETCH, mView.getHeight() + SHADOW_OFFSET + BOTTOMSTRETCH);
						canvas.drawRect(r, p);
					}
				}
			};

			setViewParams(); // set views to invisible (they will be set to
								// visible upon showToast(anything))
			setShadowParams(); // set the shadow view parameters
			sizeChanged = false;
			isShown = false;
		}

		private void show() {
			try {
				int i = getPositionIndex(position);
				// Only one toast per position: a different toast already there is cancelled before
				// this one takes the slot.
				if (currentToast[i] != null && currentToast[i] != parent) { 
										// if not
										// null
										// and
										// points
										// to a
										// different
										// CustomToast...then
					currentToast[i].cancel(); // cancel the other CustomToast's
												// timer - every position index
												// has a max of one being
												// displayed at a time
				}
				currentToast[i] = parent; // set this CustomToast instance to the
											// currently displayed toast at this
											// position

				mShadow.bringToFront(); // make sure the shadow will be under the
										// toast
				mView.bringToFront();

				// fade in the toast and shadow

				Animation animFadeIn = AnimationUtils.loadAnimation(mContext,
						android.R.anim.fade_in);

				if (mView.getVisibility() != View.VISIBLE) {
					mView.setAnimation(animFadeIn);
					mView.setVisibility(View.VISIBLE);
				}

				if (mShadow.getVisibility() != View.VISIBLE) {
					mShadow.setAnimation(animFadeIn);
					mShadow.setVisibility(View.VISIBLE);
				}

				isShown = true;
			} catch (Throwable t) {

			}
		}

		private void hide() {
			try {
				int i = getPositionIndex(position);
				// Clears the slot only if this toast still owns it, so hiding an old toast does
				// not clear a newer one.
				if (currentToast[i] == parent) // if the current CustomToast is
												// the one at this position,
												// then reset the array to null
												// at this position index
				{
					currentToast[i] = null;
				}

				// fade out the toast and shadow
				Animation animFadeOut = AnimationUtils.loadAnimation(mContext,
						android.R.anim.fade_out);

				mShadow.setAnimation(animFadeOut);
				mView.setAnimation(animFadeOut);
			} catch (Throwable t) {

			}

			// set invisible
			if (mShadow != null) {
				mShadow.setVisibility(View.GONE);
			}
			if (mView != null) {
				// Visibility is set outside the try so the views are hidden even if loading the
				// animation fails.
				mView.setVisibility(View.GONE);
			}
		}

		private void addToLayout() // adds the shadow and the toast view to the
									// layout if they are not attached yet
		{
			if (mLayout != null && mLayout.get() != null) {
				if (mShadow.getParent() == null) {
					mLayout.get().addView(mShadow);
				}

				if (mView.getParent() == null) {
					mLayout.get().addView(mView);
				}
			}
		}

		private void removeFromLayout() {
			if (mLayout != null && mLayout.get() != null) {
				if (mView.getParent() != null) {
					mLayout.get().removeView(mView);
				}

				if (mShadow.getParent() != null) {
					mLayout.get().removeView(mShadow);
				}
			}
		}

		private TextView getView() {
			return this.mView;
		}

		private void setPosition(Position pos) {
			this.position = pos;
		}

		private void setDefaultParams() {
			backgroundColor = Color.argb(150, 0, 0, 0);
			textColor = Color.WHITE;
			padding = MIN_PIXEL_PADDING;
			position = CustomToast.Position.BOTTOM;
			setParams();
		}

		private void setCopyParams(ToastMessage tm) {
			backgroundColor = tm.backgroundColor;
			textColor = tm.textColor;
			padding = tm.padding;
			position = tm.position;
			setParams();

			// new view not reset, so need these lines, as well
			text = tm.text;
			mView.setText(text);
		}

		private void setParams() {
			mView.setTextColor(textColor);
			mView.setPadding(padding, padding, padding, padding);
			setPosition(position);

		}

		private void setViewParams() {
			// color is set later - necessary to get position and size of view
			// first
			mView.clearFocus();
			mView.setVisibility(View.INVISIBLE);
		}

		private void setShadowParams() {
			mShadow.clearFocus();
			mShadow.setVisibility(View.INVISIBLE);
			// The blur mask filter needs software drawing; a software layer is available from API
			// 14.
			if (Build.VERSION.SDK_INT > 13) { // if the build version is higher
												// than Honeycomb MR#2, it is
												// possible to set software
												// layer
				mShadow.setLayerType(android.view.View.LAYER_TYPE_SOFTWARE,
						null); // draw the blur mask onto a bitmap held in
				// software back
				// buffer
			}
		}

		private RelativeLayout.LayoutParams makePositionParam(RelativeLayout.LayoutParams params,
				Position position, int marginOffset) {
			params.addRule(RelativeLayout.CENTER_HORIZONTAL); // default to
																// centered
																// horizontally,
																// then deal
																// with
																// vertically

			// make MARGINS a percentage of screen size, therefore scaling with
			// screen size and orientation and device!
			try {
				WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
				DisplayMetrics metrics = new DisplayMetrics();
				wm.getDefaultDisplay().getMetrics(metrics);
				// Real screen size is preferred; -1 from either helper falls back to the display
				// metrics.
				int w = calculateWidthDependentOnOrientation(), h = calculateHeightDependentOnOrientation();
				if (w == -1 || h == -1) {
					w = metrics.widthPixels;
					h = metrics.heightPixels;
				}

				double top, side, bottom;

				if (position != Position.TOP_CENTER) {
					// Margins scale with screen height. Example: h = 1000 and offset 0 gives top
					// ceil(20) = 20 and bottom ceil(120) = 120; TOP_CENTER uses 220 for top and
					// BOTTOM_CENTER 265 for bottom.
					top = (Math.ceil(h * MIN_TOP_MARGIN_PERCENT) - marginOffset);
				} else {
					top = (Math.ceil(h * MIN_TOP_CENTER_MARGIN_PERCENT) - marginOffset);
				}

				// Example: w = 600 gives side ceil(18) = 18 px, minus the offset.
				side = (Math.ceil(w * MIN_SIDE_MARGIN_PERCENT) - marginOffset);

				if (position != Position.BOTTOM_CENTER) {
					bottom = (Math.ceil(h * MIN_BOTTOM_MARGIN_PERCENT) - marginOffset);
				} else {
					bottom = (Math.ceil(h * MIN_BOTTOM_CENTER_MARGIN_PERCENT) - marginOffset);
				}

				// If measuring the screen fails the margins stay unset, but the alignment rules
				// below are still added.
				params.setMargins((int) side, (int) top, (int) side, (int) bottom);
			} catch (Throwable t) {
				// if this fails the toast may just look bad (offset oddly or
				// off screen)...don't crash
			}

			switch (position) {
			case TOP:
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				break;
			case TOP_CENTER:
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				break;
			case CENTER:
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
				break;
			case BOTTOM_CENTER:
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				break;
			case BOTTOM: // fall through
			default:
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				break;
			}
			return params;
		}

		private int getRawScreenHeightDependentOnOrientation() // real screen
																// height; uses
																// reflection
																// below API 17
		{
			int rawHeight = 0;

			try {
				WindowManager wm = ((WindowManager) mContext
						.getSystemService(Context.WINDOW_SERVICE));
				Display display = wm.getDefaultDisplay();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					// JELLY_BEAN_MR1 is 17
					final Point realSize = new Point();
					display.getRealSize(realSize);
					rawHeight = realSize.y;
				} else {
					// Below API 17 the raw size is read by reflection; any failure returns 0,
					// which callers treat as unknown.
					Method mGetRawH = Display.class.getMethod("getRawHeight");
					rawHeight = (Integer) mGetRawH.invoke(display);
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}

			return rawHeight;
		}

		private int getRawScreenWidthDependentOnOrientation() // real screen
																// width; uses
																// reflection
																// below API 17
		{
			int rawWidth = 0;

			try {
				WindowManager wm = ((WindowManager) mContext
						.getSystemService(Context.WINDOW_SERVICE));
				Display display = wm.getDefaultDisplay();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					// JELLY_BEAN_MR1 is 17
					final Point realSize = new Point();
					display.getRealSize(realSize);
					rawWidth = realSize.x;
				} else {
					Method mGetRawW = Display.class.getMethod("getRawWidth");
					rawWidth = (Integer) mGetRawW.invoke(display);
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}

			return rawWidth;
		}

		private int calculateHeightDependentOnOrientation() {
			int height = NEG_ONE;
			try {
				DisplayMetrics dm = new DisplayMetrics();
				WindowManager wm = ((WindowManager) mContext
						.getSystemService(Context.WINDOW_SERVICE));
				wm.getDefaultDisplay().getMetrics(dm);
				height = dm.heightPixels;
				if (Build.VERSION.SDK_INT >= 11) {
					int raw = getRawScreenHeightDependentOnOrientation();
					// A raw size of 0 means it could not be read, so the display-metrics value is
					// kept.
					if (raw > 0) {
						height = raw;
					}
				}
			} catch (Throwable t) {
				height = NEG_ONE;
			}
			return height;
		}

		private int calculateWidthDependentOnOrientation() {
			int width = NEG_ONE;
			try {
				DisplayMetrics dm = new DisplayMetrics();
				WindowManager wm = ((WindowManager) mContext
						.getSystemService(Context.WINDOW_SERVICE));
				wm.getDefaultDisplay().getMetrics(dm);
				width = dm.widthPixels;
				if (Build.VERSION.SDK_INT >= 11) {
					int raw = getRawScreenWidthDependentOnOrientation();
					if (raw > 0) {
						width = raw;
					}
				}
			} catch (Throwable t) {
				width = NEG_ONE;
			}
			return width;
		}

		private void setPadding(int p) {
			padding = p;
			// While hidden the change is applied directly; while shown it only marks the message
			// for rebuilding on the next show().
			if (!isShown) {
				mView.setPadding(p, p, p, p);
			} else {
				sizeChanged = true;
			}
		}

		private void setBackgroundColor(int color) {
			backgroundColor = color;
			// Background color is applied on the first positioned draw, so before showing only the
			// field is updated.
			if (isShown) {
				sizeChanged = true;
			}
		}

		private void setTextColor(int color) {
			textColor = color;
			if (!isShown) {
				mView.setTextColor(color);
			} else {
				sizeChanged = true;
			}
		}

		private void setText(int resId) {
			text = mContext.getResources().getString(resId);
			if (!isShown) {
				mView.setText(resId);
			} else {
				sizeChanged = true;
			}

		}

		private void setText(CharSequence s) {
			text = s;
			if (!isShown) {
				mView.setText(s);
			} else {
				sizeChanged = true;
			}
		}

		private Boolean changed() {
			return this.sizeChanged;
		}
	}
}
