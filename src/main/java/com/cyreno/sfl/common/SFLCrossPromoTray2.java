/*
 * Builds a slide-up tray of cross-promotion app buttons inside a caller's AbsoluteLayout, sizes it
 * from a shared XML layout description, and slides it between its laid-out position and a lowered,
 * invisible hidden position. The constructor creates the views, setupAppButtons adds an icon and
 * label for each CrossPromo tray entry, layoutViews computes every rectangle and the hidden
 * offset, and move then applies the current state without animating. show, hide and toggle flip
 * isShowing and call move with animation, and a header tap or downward fling hides the tray. When
 * an animated hide ends, the root becomes invisible and any action passed to
 * setOnHidingFinishedAction runs once.
 */
package com.cyreno.sfl.common;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SFLCrossPromoTray2 {
	
	/**
	 * Static, so the XML is parsed only on the first construction and then shared by every tray.
	 * layoutViews rewrites its screen size and root origin on each call.
	 */
	private static SFLXmlLayout xmlLayout;

	private Context context;
	
	private AbsoluteLayout parentLayout;

	private AbsoluteLayout rootLayout;
	
	private ImageView backgroundView;
	private ImageView headerView;
	private TextView titleText;
	private ImageView leftArrow;
	private ImageView rightArrow;
	
	private class AppButton {
		public CrossPromoButtonData data;
		public ImageView iconView;
		public TextView labelView;
	}
	private List<AppButton> appButtonList;


	private boolean isShowing;
	private View.OnTouchListener gestureDetectorTouchListener;

	/**
	 * Pixel distance the tray drops when hidden, set in layoutViews to 70% of the root's height.
	 * For example, a 300 px tall root hides at 210 px.
	 */
	private int hiddenTranslationY;

	// Called once the tray has finished hiding
	private Runnable onHidingFinishedAction;

	// Animator currently sliding the tray, if any
	private ObjectAnimator trayAnimator;
	
	public SFLCrossPromoTray2(Context context, AbsoluteLayout parentLayout, int titleTextID) {
		this.context = context;
		this.parentLayout = parentLayout;

		// Created lazily by the first instance, with aspect scaling turned off for all of its
		// elements.
		if (xmlLayout == null) {
			xmlLayout = new SFLXmlLayout();
			xmlLayout.readXMLLayout(SFLApp.Resource.XML_CROSS_PROMO_TRAY.getID());

			xmlLayout.turnAllAspectScalingOff();
		}

		// One detector serves the root, header and every icon, so a fling is seen wherever it
		// starts on the tray. Making the root clickable lets it receive the whole touch stream.
		final GestureDetector gestureDetector = new GestureDetector(SFLApp.getContext(), new FlingGestureListener());
		gestureDetectorTouchListener = new ImageView.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent ev) {
				return gestureDetector.onTouchEvent(ev);
			}
		};

		rootLayout = new AbsoluteLayout(context);
		rootLayout.setClickable(true);
		rootLayout.setOnTouchListener(gestureDetectorTouchListener);
		parentLayout.addView(rootLayout);
		
		backgroundView = new ImageView(context);
		backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
		rootLayout.addView(backgroundView);
		
		headerView = new ImageView(context);
		headerView.setScaleType(ImageView.ScaleType.FIT_XY);
		// A header tap hides the tray, and its click sound is always off, independent of
		// setSounds.
		headerView.setSoundEffectsEnabled(false);
		headerView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hide();
			}
		});
		headerView.setOnTouchListener(gestureDetectorTouchListener);
		rootLayout.addView(headerView);
		
		titleText = new TextView(context);
		titleText.setSingleLine();
		titleText.setText(titleTextID);
		rootLayout.addView(titleText);
		
		leftArrow = new ImageView(context);
		leftArrow.setScaleType(ImageView.ScaleType.FIT_XY);
		rootLayout.addView(leftArrow);
		
		rightArrow = new ImageView(context);
		rightArrow.setScaleType(ImageView.ScaleType.FIT_XY);
		rootLayout.addView(rightArrow);
		
		// Must run before setSounds and layoutViews, since both iterate appButtonList, which is
		// null until setupAppButtons fills it.
		setupAppButtons();
		setSounds(SFLApp.isSoundsEnabled());
		
		layoutViews();
		

		// The tray starts hidden: a non-animated move sets it INVISIBLE and offsets it by
		// hiddenTranslationY.
		isShowing = false;
		move(isShowing, false);
	}

	private void setupAppButtons() {
		appButtonList = new ArrayList<AppButton>();
		
		// The order returned by getTrayButtons becomes the left-to-right order, because
		// layoutViews walks the list in sequence. Each icon launches its own entry when clicked.
		for(final CrossPromoButtonData bd : CrossPromo.instance().getTrayButtons()) {
			AppButton b = new AppButton();
			appButtonList.add(b);
			b.data = bd;
			
			b.iconView = new ImageView(context);
			b.iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			b.iconView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					bd.launch();
				}
			});
			b.iconView.setOnTouchListener(gestureDetectorTouchListener);
			rootLayout.addView(b.iconView);
			
			b.labelView = new TextView(context);
			b.labelView.setSingleLine();
			b.labelView.setText(bd.getAppDisplayNameID());
			b.labelView.setGravity(Gravity.CENTER);
			rootLayout.addView(b.labelView);
		}
	}

	/**
	 * Affects only the icons; the header's sound stays disabled.
	 */
	public void setSounds(boolean sounds) {
		
		// Turn sounds on or off for all buttons
		for(AppButton b : appButtonList) {
			b.iconView.setSoundEffectsEnabled(sounds);
		}
	}

	public void layoutViews() {
		// A square screen counts as landscape, since only a strictly smaller width is treated as
		// portrait.
		boolean isPortrait = (SFLApp.getWidth() < SFLApp.getHeight());

		xmlLayout.updateScreenDimensions(SFLApp.getWidth(), SFLApp.getHeight());
		xmlLayout.setRootOrigin(0, 0);

		// Layout our background and position our root layout based on it:
		xmlLayout.setImageViewParams(backgroundView, "img_global_popup_bg_");
		xmlLayout.setImageViewParams(headerView, "btn_crosspromo_header_");
		
		// The root covers the background's rectangle with its top raised to the header's top, so
		// header and background both sit inside it.
		Rect rootRect = Shared.getAbsParamsRect(backgroundView);
		rootRect.top = Shared.getAbsParamY(headerView);
		Shared.setAbsParams(rootLayout, rootRect);
		
		// Later XML lookups use the root's corner as their origin. Background and header were
		// placed before this, so they are shifted by the same amount by hand.
		xmlLayout.setRootOrigin(rootRect.left, rootRect.top);

		// Now offset our background and header relative to our root layout
		Shared.offsetAbsLayoutRect(headerView, -rootRect.left, -rootRect.top);
		Shared.offsetAbsLayoutRect(backgroundView, -rootRect.left, -rootRect.top);

		xmlLayout.setTextViewParams(titleText, "text_crosspromo_header_");
		xmlLayout.setViewParams(leftArrow, "img_global_arrow_");
		xmlLayout.setViewParams(rightArrow, "img_global_arrow_2");
	
		Rect contentRect = xmlLayout.getRect("omit_crosspromo_content_");
		Rect button1Rect = xmlLayout.getRect("omit_btn_ingame_toolbar_");
		Rect button2Rect = xmlLayout.getRect("omit_btn_ingame_toolbar_2");
		Rect button1LabelRect = xmlLayout.getRect("text_crosspromo_");

		leftArrow.setImageDrawable(SFLFancyPants.getDrawable("img_global_arrow_", isPortrait, leftArrow, true));
		leftArrow.setRotation(180);

		rightArrow.setImageDrawable(SFLFancyPants.getDrawable("img_global_arrow_", isPortrait, rightArrow, true));
		rightArrow.setRotation(180);

		SFLXmlLayout.FancyTextAttributes buttonTextAttributes = xmlLayout.getTextAttributes("text_crosspromo_");
		
		// Allow for "squishing":
		int buttonHorizSpacing = button2Rect.left - button1Rect.right;
		// These are how far the sample label extends past the sample icon on each side. For
		// example, an icon at 100..200 with a label at 90..210 gives 10 on each side and a label
		// 20 px wider than its icon.
		int buttonLabelLeftOffset = button1Rect.left - button1LabelRect.left;
		int buttonLabelRightOffset = button1LabelRect.right - button1Rect.right;
		
		int allButtonsWidth = 0;
		for(AppButton b : appButtonList) {
			// Featured buttons take twice the width: three buttons of 100 px with one featured
			// total 400.
			allButtonsWidth += button1Rect.width() * (b.data.isTypeTrayFeatured() ? 2 : 1);
		}
		
		// Clamped so an empty list gives 0 gaps instead of -1.
		int numSpaces = Math.max(appButtonList.size() - 1, 0);
		int allButtonsWidthIncludeSpacing = allButtonsWidth + numSpaces * buttonHorizSpacing;
		
		// With 400 px of buttons, 2 gaps of 20 and a 420 px content area, the row needs 440, so
		// each gap becomes (420 - 400) / 2 = 10. If the buttons alone are wider, the gap floors at
		// 0.
		if(allButtonsWidthIncludeSpacing > contentRect.width()) {
			// We need to shrink horizontally now...
			buttonHorizSpacing = Math.max(0, (contentRect.width() - allButtonsWidth) / numSpaces);
			allButtonsWidthIncludeSpacing = allButtonsWidth + numSpaces * buttonHorizSpacing;
		}
	
		// Now horizontally center our buttons and labels:
		int buttonX = contentRect.left + (contentRect.width() - allButtonsWidthIncludeSpacing) / 2;
		
		// buttonX starts so the row is centred in the content area, e.g. left 50, width 420 and
		// row 420 start at 50. Each pass advances it by the button width plus the gap.
		for(AppButton b : appButtonList) {
			int buttonWidth = button1Rect.width() * (b.data.isTypeTrayFeatured() ? 2 : 1);
			int textWidth = buttonWidth + buttonLabelLeftOffset + buttonLabelRightOffset;
			
			Shared.setAbsParams(b.iconView, buttonX, button1Rect.top, buttonWidth, button1Rect.height());
			// The label starts left of the icon by the left offset, so it spans the icon plus both
			// margins, and its height wraps its content.
			Shared.setAbsParams(b.labelView, buttonX - buttonLabelLeftOffset, button1LabelRect.top, textWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

			buttonX += buttonWidth + buttonHorizSpacing;
			
			xmlLayout.setTextAttributes(b.labelView, buttonTextAttributes);
			Shared.shrinkTextToFit(0, b.labelView.getTextSize(), textWidth, new TextView[] { b.labelView });
			
			// The graphic is requested at the button's actual pixel width, so featured buttons get
			// a drawable twice as wide.
			Drawable iconDrawble = b.data.getButtonGraphic().getDrawable(buttonWidth);
			b.iconView.setImageDrawable(SFLFancyPants.getButtonDrawables(iconDrawble, false));
		}
		
		
		// We'll use this value we calculated above when we're showing and hiding the tray.
		hiddenTranslationY = Math.round(rootRect.height() * 0.7f);
		
		// Move back into position, but don't animate:
		move(isShowing, false);
	}

	public void toggle() {
		if(isShowing) {
			hide();
		} else {
			show();
		}
	}
	
	/**
	 * show and hide do nothing if the tray is already in that state, so repeated calls never
	 * restart the slide.
	 */
	public void show() {
		if(!isShowing) {
			isShowing = true;
			move(isShowing, true);
		}
	}
	
	public void hide() {
		if(isShowing) {
			isShowing = false;
			move(isShowing, true);
		}
	}

	// hideFinishedAction will be called after the hide animation is complete.
	public void setOnHidingFinishedAction(Runnable hideFinishedAction) {
		// If the tray is already invisible, the runnable runs immediately on the caller's thread.
		// Otherwise it replaces any pending one and waits for the next animated hide to finish,
		// even if the tray is currently shown.
		if(rootLayout.getVisibility() == View.INVISIBLE) {
			// We're already invisible - we've completed the action
			hideFinishedAction.run();
		
		} else {
			// We're in the middle of animating - save our runnable to be called at the end of the animation.  
			onHidingFinishedAction = hideFinishedAction;
		}
	}
	
	private void move(boolean moveToShowing, boolean animate) {
		// Showing, or any non-animated move, sets visibility first so the tray can be seen while
		// it slides up. An animated hide stays visible until its animation ends.
		if(!animate || moveToShowing) {
			// Set visibility and then slide BENEATH the edge of the screen (if applicable).  We'll
			// slide into position after setting our visibility.
			rootLayout.setVisibility(moveToShowing ? View.VISIBLE : View.INVISIBLE);
		}

		// 0 is the laid-out position, and hiding slides the tray down by hiddenTranslationY.
		int newTranslationY = moveToShowing ? 0 : hiddenTranslationY;
		if(!animate) {
			rootLayout.setTranslationY(newTranslationY);
		} else {
			// Cancelling the previous slide keeps two animators from fighting. A cancelled
			// animator still reports onAnimationEnd, which the isShowing check below handles.
			if(trayAnimator != null) {
				trayAnimator.cancel();
			}
			// With a single target value, the animation starts from the current translation, so a
			// reversed slide begins where the cancelled one stopped.
			ObjectAnimator anim = ObjectAnimator.ofFloat(rootLayout, "translationY", newTranslationY);
			trayAnimator = anim;
			anim.setDuration(200);
			anim.start();
			
			if(!moveToShowing) {
				// Set invisible at the end on hiding:
				anim.addListener(new Shared.AnimatorListenerAdaptor() {
					public void onAnimationEnd(Animator animation) {
						if(isShowing) {
							// Shown again before the hide finished
							return;
						}
						rootLayout.setVisibility(View.INVISIBLE);
						
						// Cleared after running so one hide fires the action only once.
						if(onHidingFinishedAction != null) {
							onHidingFinishedAction.run();
							onHidingFinishedAction = null;
						}
					}
				});
			}
		}
	}

	private class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY){

			// dragging down with high velocity closes the tray
			if ((velocityY > 0) && (velocityY > Math.abs(velocityX))) {
				SFLCrossPromoTray2.this.hide();
			}
			
			return super.onFling(e1, e2, velocityX, velocityY);	
		}
	}
	
	public void bringToFront() {
		rootLayout.bringToFront();
	}
}
