/*
 * Builder collects every setting; create() copies them into a new box through the private
 * constructor and then builds all child views once in setupViews. Placement happens later, in
 * layoutViews, each time the manager lays the popup out. All message boxes share one SFLXmlLayout,
 * so each layout pass first resets its screen size and origin. The button paths and the cancel
 * path all go through dismiss(), whose dismissed flag makes sure at most one action ever runs per
 * box.
 */
package com.cyreno.sfl.common;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Modal message popup: an optional title, an optional SFLFancyPants icon, a message and one or two
 * buttons. Built with SFLPopupMessageBox.Builder and shown through SFLPopupViewManager; every button
 * closes the box before running its action. Back (and, when allowed, a tap outside the box) cancels
 * it and runs the cancel action. Placed by the message_box design file.
 */
public class SFLPopupMessageBox extends SFLPopupView {

	/**
	 * Shared by every message box and read from the design file only on the first setupViews;
	 * layoutViews changes its dimensions and origin, so every pass must set them again before
	 * placing views.
	 */
	private static SFLXmlLayout xmlLayout;

	private String title;
	private String message;
	private String iconFancyPantsName;
	private String button1Text;
	private Runnable button1Action;
	private String button2Text;
	private Runnable button2Action;
	private Runnable onCanceledAction;
	private boolean cancelableTouchOutside;
	private ButtonColor button1Color = ButtonColor.BLUE;
	private ButtonColor button2Color = ButtonColor.GREEN;
	/**
	 * Set by the first dismiss(); later button clicks, Back presses and outside taps see it and do
	 * nothing, so a second tap that arrives before removal cannot run a second action.
	 */
	private boolean dismissed = false;

	/** Colour of a button's image (Btn_Global_Blue_, Btn_Global_Green_, Btn_Global_Red_). */
	public enum ButtonColor {
		BLUE("Btn_Global_Blue_"),
		GREEN("Btn_Global_Green_"),
		RED("Btn_Global_Red_");

		private final String layerName;

		ButtonColor(String layerName) {
			this.layerName = layerName;
		}

		public String getLayerName() {
			return layerName;
		}
	}

	private ImageView backgroundView;
	private ImageView headerView;
	private ImageView footerView;
	private TextView titleText;
	private ImageView iconView;
	private TextView messageText;
	private Button button1;
	private Button button2;

	/** Collects the box's contents; create() makes the box. */
	public static class Builder {
		private final Context context;
		private String title;
		private String message;
		private String iconFancyPantsName;
		private String button1Text;
		private Runnable button1Action;
		private String button2Text;
		private Runnable button2Action;
		private Runnable onCanceledAction;
		private boolean cancelableTouchOutside = false;
		private ButtonColor button1Color = ButtonColor.BLUE;
		private ButtonColor button2Color = ButtonColor.GREEN;

		public Builder(Context context) {
			this.context = context;
		}

		private String string(int resId) {
			// A resource id of 0 gives an empty string with no resource lookup, so setTitle(0)
			// leaves a blank title.
			return resId == 0 ? "" : context.getString(resId);
		}

		public Builder setTitle(int resId) {
			return setTitle(string(resId));
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(int resId) {
			return setMessage(string(resId));
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		/** The first (left, or only) button; the action may be null. */
		public Builder setButton1(int resId, Runnable action) {
			return setButton1(string(resId), action);
		}

		public Builder setButton1(String text, Runnable action) {
			button1Text = text;
			button1Action = action;
			return this;
		}

		/** The second (right, positive) button; the action may be null. */
		public Builder setButton2(int resId, Runnable action) {
			return setButton2(string(resId), action);
		}

		public Builder setButton2(String text, Runnable action) {
			button2Text = text;
			button2Action = action;
			return this;
		}

		public Builder setButton1Color(ButtonColor color) {
			// A null colour is ignored and the current colour stays, so the default BLUE (or GREEN
			// for button 2) remains.
			if (color != null) button1Color = color;
			return this;
		}

		public Builder setButton2Color(ButtonColor color) {
			if (color != null) button2Color = color;
			return this;
		}

		/** Run when the box is closed with Back or a tap outside it. */
		public Builder setOnCanceledAction(Runnable action) {
			onCanceledAction = action;
			return this;
		}

		public Builder setCancelableTouchOutside(boolean cancelable) {
			cancelableTouchOutside = cancelable;
			return this;
		}

		/** SFLFancyPants base name of the icon shown above the message; null for none. */
		public Builder setIconFancyPants(String fancyPantsName) {
			iconFancyPantsName = fancyPantsName;
			return this;
		}

		public SFLPopupMessageBox create() {
			// The constructor is private, so create() is the only way to get a box; the fields
			// must be copied before setupViews because it reads the title, message and button
			// texts.
			SFLPopupMessageBox box = new SFLPopupMessageBox(context);
			box.title = title;
			box.message = message;
			box.iconFancyPantsName = iconFancyPantsName;
			box.button1Text = button1Text;
			box.button1Action = button1Action;
			box.button2Text = button2Text;
			box.button2Action = button2Action;
			box.onCanceledAction = onCanceledAction;
			box.cancelableTouchOutside = cancelableTouchOutside;
			box.button1Color = button1Color;
			box.button2Color = button2Color;
			box.setupViews();
			return box;
		}
	}

	private SFLPopupMessageBox(Context context) {
		super(context);
	}

	private void setupViews() {
		// The first box reads the design file; later boxes reuse what it read.
		if (xmlLayout == null) {
			xmlLayout = new SFLXmlLayout();
			xmlLayout.readXMLLayout(SFLApp.Resource.XML_MESSAGE_BOX.getID());
		}

		backgroundView = new ImageView(context);
		backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
		backgroundView.setClickable(true); // taps on the box itself do not count as outside
		addView(backgroundView);

		headerView = new ImageView(context);
		headerView.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(headerView);

		footerView = new ImageView(context);
		footerView.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(footerView);

		titleText = new TextView(context);
		titleText.setSingleLine();
		// A null title or message is shown as empty text.
		titleText.setText(title == null ? "" : title);
		addView(titleText);

		iconView = new ImageView(context);
		iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView(iconView);

		messageText = new TextView(context);
		messageText.setText(message == null ? "" : message);
		addView(messageText);

		// With neither button set, button 1 gets the OK string, so every box has at least one
		// button.
		if (button1Text == null && button2Text == null) {
			button1Text = SFLApp.Resource.STRING_OK.getString();
		}
		// Only buttons with text get a view; a null field later means that button has no slot in
		// layoutViews.
		if (button1Text != null) {
			button1 = makeButton(button1Text, 1);
		}
		if (button2Text != null) {
			button2 = makeButton(button2Text, 2);
		}
	}

	/**
	 * which (1 or 2) is captured by the listener so one click path serves both buttons.
	 */
	private Button makeButton(String text, final int which) {
		Button button = new Button(context);
		button.setText(text);
		button.setSingleLine();
		button.setSoundEffectsEnabled(SFLApp.isSoundsEnabled());
		button.setOnClickListener(new Shared.OnClickListenerGrouped(this) {
			@Override
			public void doOnClick(View view) {
				onButtonClicked(which);
			}
		});
		addView(button);
		return button;
	}

	public void show() {
		SFLPopupViewManager.instance().addPopupView(this);
	}

	public void dismiss() {
		// Idempotent: only the first call asks the manager to remove the box.
		if (!dismissed) {
			dismissed = true;
			SFLPopupViewManager.instance().removePopupView(this);
		}
	}

	private void onButtonClicked(int which) {
		if (dismissed) {
			return;
		}
		// The box is dismissed before the action runs, so the action never finds this box still
		// open, and any click that comes in while the action runs returns early.
		dismiss();
		// Any value other than 1 picks button 2; makeButton only ever passes 1 or 2.
		Runnable action = (which == 1) ? button1Action : button2Action;
		if (action != null) {
			action.run();
		}
	}

	private void cancel() {
		if (dismissed) {
			return;
		}
		dismiss();
		if (onCanceledAction != null) {
			onCanceledAction.run();
		}
	}

	@Override
	protected boolean onBackPressed() {
		cancel();
		// Returns true even when already dismissed, so Back is always consumed while this box is
		// on top.
		return true;
	}

	@Override
	protected void onDimViewTouched() {
		// With the default false, a tap on the dim is ignored and the box stays open.
		if (cancelableTouchOutside) {
			cancel();
		}
	}

	@Override
	protected void layoutViews(int width, int height, boolean sizeChanged) {
		// Resets the shared layout to this popup's size and the screen origin, since another box
		// may have left other values in it.
		xmlLayout.updateScreenDimensions(width, height);
		xmlLayout.setRootOrigin(0, 0);

		xmlLayout.setImageViewParams(backgroundView, "Img_Global_PopUp_BG_");
		xmlLayout.setImageViewParams(headerView, "Img_Global_PopUp_Header_");
		xmlLayout.setImageViewParams(footerView, "Img_Global_PopUp_Footer_");
		xmlLayout.setTextViewParams(titleText, "Text_Popup_Header_", true);

		boolean hasIcon = false;
		if (iconFancyPantsName != null) {
			xmlLayout.setViewParams(iconView, "Img_Popup_Icon_");
			// isPortrait is set by the base class's updateOrientation before this call, so the
			// icon variant matches the current screen shape.
			iconView.setImageDrawable(SFLFancyPants.getDrawable(iconFancyPantsName, isPortrait, iconView));
			// The icon counts only if a drawable was actually found; an unknown name hides the
			// icon and the message takes the wider no-icon layer.
			hasIcon = iconView.getDrawable() != null;
		}
		iconView.setVisibility(hasIcon ? View.VISIBLE : View.GONE);

		xmlLayout.setTextViewParams(messageText, hasIcon ? "Text_Copy_Default_" : "Text_Copy_NoIcon_");
		messageText.setGravity(Gravity.CENTER);
		// Runs after the layer and gravity are set, so the shrink works on the final text box
		// size.
		Shared.shrinkTextToFitVertically(messageText);

		// Two buttons use the _2 and _3 slots. A single button, whichever it is, uses the plain
		// slot; for example, only button 2 set goes into OMIT_Btn_Global_ with its own colour
		// (GREEN by default).
		if (button1 != null && button2 != null) {
			xmlLayout.setButtonParams(button1, "OMIT_Btn_Global_2", button1Color.getLayerName(), "Text_Btn_");
			xmlLayout.setButtonParams(button2, "OMIT_Btn_Global_3", button2Color.getLayerName(), "Text_Btn_");
		} else if (button1 != null) {
			xmlLayout.setButtonParams(button1, "OMIT_Btn_Global_", button1Color.getLayerName(), "Text_Btn_");
		} else if (button2 != null) {
			xmlLayout.setButtonParams(button2, "OMIT_Btn_Global_", button2Color.getLayerName(), "Text_Btn_");
		}
	}
}
