/*
 * Builds and shows a modal, dimmed full-screen overlay in a PopupWindow holding a title, an
 * optional image, main text and one or two buttons. Callers configure content through the setters,
 * then call show(). show() fills in a default title, main text and first button if none were set,
 * creates the container layouts and hands off to layoutViews(), which sizes everything from the
 * app's current dimensions. A static list records the showing boxes in show order: onSizeChanged
 * lays them all out again and dismissTop cancels the newest. Button clicks and cancel() run their
 * action and then dismiss(), which takes the box off the list.
 */
package com.cyreno.sfl.common;

import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyreno.sfl.common.SFLApp.Resource;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple message box to display messages (with title, main, text, buttons)
 */
public class MessageBox {

  // customizations
  public static final int DEFAULT_TEXT_COLOR = Color.WHITE;
  public static final int DEFAULT_BUTTON_TEXT_COLOR = Color.WHITE;
  protected static final float MAX_SIZE_INCHES = 3.2f;
  /**
   * Black at alpha 190 of 255, painted over the whole screen behind the content panel.
   */
  protected static final int DIM_COLOR = Color.argb(190, 0, 0, 0);
  public static final int BLUE_BUTTON_COLOR = Color.rgb(0, 117, 255);
  public static final int RED_BUTTON_COLOR = Color.rgb(209, 0, 0);
  public static final int GREEN_BUTTON_COLOR = Color.rgb(21, 169, 18);
  /**
   * Boxes are appended in show() and removed in dismiss(), so the last element is always the most
   * recently shown one still open.
   */
  protected static List<MessageBox> showingMessageBoxes = new ArrayList<>();

  // root
  protected FrameLayout rootLayout;
  protected LinearLayout contentLayout;
  protected LinearLayout buttonLayout;
  protected LinearLayout imageAndTextLayout;
  /**
   * Non-null only between show() and dismiss(); show() checks it to refuse a second showing of the
   * same box.
   */
  protected PopupWindow popupWindow;

  // components
  protected TextView titleText;
  protected ImageView mainImage;
  protected TextView mainText;
  protected MWRoundedView button1;
  protected MWRoundedView button2;

  // settings
  protected float titleTextSize;
  protected float mainTextSize;
  protected float buttonsTextSize;
  protected int mainTextGravity;
  protected FrameType frameType;
  /**
   * Colors are kept here so setButton1/setButton2 can apply them when the button is created,
   * whichever of the color and label setters runs first.
   */
  protected int button1Color;
  protected int button1TextColor;
  protected int button2Color;
  protected int button2TextColor;

  // actions
  protected Runnable onCancelAction;
  protected Runnable button1Action;
  protected Runnable button2Action;

  // enums
  public enum FrameType {RED, BLACK}

  /**
   * All message boxes to re-layout on onSizeChanged
   */
  public static void onSizeChanged() {
    // Iterates over a copy because layoutViews() calls dismiss() on failure, which removes entries
    // from the shared list during the loop.
    for (MessageBox m : new ArrayList<>(showingMessageBoxes)) {
      m.layoutViews();
    }
  }

  /**
   * Return num message boxes showing
   */
  public static int numShowing() {
    return showingMessageBoxes.size();
  }

  /**
   * Dismiss top Message box (cancel)
   */
  public static void dismissTop() {
    if (showingMessageBoxes.size() > 0) {
      // cancel() runs the box's cancel action before dismissing, unlike a button click.
      showingMessageBoxes.get(showingMessageBoxes.size() - 1).cancel();
    }
  }

  /**
   * Constructor
   */
  public MessageBox() {
    try {
      // default settings
      titleTextSize = 20f;
      mainTextSize = 16f;
      buttonsTextSize = 24f;
      mainTextGravity = Gravity.CENTER;
      frameType = FrameType.BLACK;
      button1Color = BLUE_BUTTON_COLOR;
      button1TextColor = DEFAULT_BUTTON_TEXT_COLOR;
      button2Color = BLUE_BUTTON_COLOR;
      button2TextColor = DEFAULT_BUTTON_TEXT_COLOR;
    } catch (Throwable t) {
      Log.i("MessageBox", "Exception", t);
    }
  }

  /**
   * Set the title text
   */
  public void setTitleText(int textResourceID) {
    setTitleText(SFLApp.getString(textResourceID));
  }

  /**
   * Set the title text
   */
  public void setTitleText(String text) {
    // Each call replaces any earlier TextView; the new one appears only once layoutViews() runs,
    // because that method clears and re-adds every child.
    titleText = new TextView(SFLApp.getContext());
    titleText.setText(text);
    titleText.setGravity(Gravity.CENTER);
    titleText.setSingleLine();
    titleText.setTypeface(null, Typeface.BOLD);
    titleText.setIncludeFontPadding(false); // removes "gap"
    titleText.setTextColor(Color.WHITE);
  }

  /**
   * Set the title text size in Dp
   */
  public void setTitleTextSize(float sizeInDP) {
    titleTextSize = sizeInDP;
  }

  /**
   * Set the main text
   */
  public void setMainText(int textResourceID) {
    setMainText(SFLApp.getString(textResourceID));
  }

  /**
   * Set the main text
   */
  public void setMainText(String text) {
    mainText = new TextView(SFLApp.getContext());
    mainText.setText(text);
    mainText.setIncludeFontPadding(false); // remove gap
    mainText.setTextColor(Color.WHITE);
  }

  /**
   * Set the main text gravity
   */
  public void setMainTextGravity(int gravity) {
    this.mainTextGravity = gravity;
  }

  /**
   * Set the main text size in Dp
   */
  public void setMainTextSize(float sizeInDP) {
    mainTextSize = sizeInDP;
  }

  /**
   * Set the main image
   */
  public void setMainImage(int imageID) {
    // FIT_CENTER with adjustViewBounds keeps the picture's aspect ratio inside the square slot
    // that layoutViews() gives the image.
    this.mainImage = new ImageView(SFLApp.getContext());
    this.mainImage.setScaleType(ScaleType.FIT_CENTER);
    this.mainImage.setAdjustViewBounds(true);
    this.mainImage.setImageResource(imageID);
  }

  /**
   * Set button1 label and click action
   */
  public void setButton1(int textResourceID, Runnable onClickAction) {
    setButton1(SFLApp.getString(textResourceID), onClickAction);
  }

  /**
   * Set button1 label and click action
   */
  public void setButton1(String label, Runnable onClickAction) {
    // The action is also stored separately so getButton1Action can pass it on to another box's
    // button.
    button1 = addButton(label, onClickAction);
    button1Action = onClickAction;
    setButtonColors(button1, button1Color, button1TextColor);
  }

  /**
   * Set button2 label and click action
   */
  public void setButton2(int textResourceID, Runnable onClickAction) {
    setButton2(SFLApp.getString(textResourceID), onClickAction);
  }

  /**
   * Set button2 label and click action
   */
  public void setButton2(String label, Runnable onClickAction) {
    button2 = addButton(label, onClickAction);
    button2Action = onClickAction;
    setButtonColors(button2, button2Color, button2TextColor);
  }

  /**
   * Set button1 colors
   */
  public void setButton1Colors(int buttonColor, int textColor) {
    button1Color = buttonColor;
    button1TextColor = textColor;
    // If button1 does not exist yet, setButtonColors does nothing, and setButton1 applies the
    // stored colors when it creates the button.
    setButtonColors(button1, buttonColor, textColor);
  }

  /**
   * Set button2 colors
   */
  public void setButton2Colors(int buttonColor, int textColor) {
    button2Color = buttonColor;
    button2TextColor = textColor;
    setButtonColors(button2, buttonColor, textColor);
  }

  /**
   * Set the buttons text size in Dp
   */
  public void setButtonsTextSize(float textSize) {
    this.buttonsTextSize = textSize;
  }

  /**
   * Get button actions (if needed to be chained to other messagebox onclick)
   */
  public Runnable getButton1Action() {
    return button1Action;
  }

  public Runnable getButton2Action() {
    return button2Action;
  }

  /**
   * Set the frame type
   */
  public void setFrameType(FrameType type) {
    this.frameType = type;
  }

  /**
   * Set the on cancel action
   */
  public void setCancelAction(Runnable onCancelAction) {
    this.onCancelAction = onCancelAction;
  }

  /**
   * Set button colors
   */
  protected void setButtonColors(MWRoundedView button, int buttonColor, int textColor) {
    // Null when the colors are set before the button, which is allowed.
    if (button != null) {
      button.setBackgroundColors(buttonColor, textColor);
      button.setTextColors(textColor, buttonColor, Color.TRANSPARENT);
    }
  }

  /**
   * Add button
   */
  protected MWRoundedView addButton(String text, final Runnable onClickAction) {
    MWRoundedView button = new MWRoundedView(SFLApp.getContext());
    button.setText(text);
    button.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // A null action, as on the default first button, just closes the box; dismiss() runs in
        // every case.
        if (onClickAction != null) {
          onClickAction.run();
        }
        dismiss();
      }
    });
    // Click sounds follow the app-wide sound setting at the moment the button is created.
    button.setSoundEffectsEnabled(SFLApp.isSoundsEnabled());
    return button;
  }

  /**
   * Show the message box
   */
  public synchronized void show() {
    // A second show() on an open box is only logged; nothing is rebuilt.
    if (popupWindow != null) {
      Log.i("MessageBox", "show() error : message box is aleady showing");
    } else {
      // Registered before the views are built, so the dismiss() that a layout failure triggers
      // also removes it from the list.
      showingMessageBoxes.add(this);

      // set defaults
      if (titleText == null) {
        setTitleText(Resource.STRING_APP_NAME.getString());
      }
      if (mainText == null) {
        setMainText("");
      }
      if (button1 == null) {
        setButton1(Resource.STRING_DONE.getString(), null);
      }

      // create layout
      rootLayout = new FrameLayout(SFLApp.getContext());
      rootLayout.setBackgroundColor(DIM_COLOR); // dim
      contentLayout = new LinearLayout(SFLApp.getContext());
      contentLayout.setOrientation(LinearLayout.VERTICAL);
      buttonLayout = new LinearLayout(SFLApp.getContext());
      buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
      imageAndTextLayout = new LinearLayout(SFLApp.getContext());
      // -1 by -1 means MATCH_PARENT in both directions, so the dimmed root covers the whole decor
      // view; false makes the window non-focusable.
      popupWindow = new PopupWindow(rootLayout, -1, -1, false); // not focusable
      popupWindow.setAnimationStyle(Resource.STYLE_DAILY_TOAST_FADE.getID());
      popupWindow.showAtLocation(SFLApp.getMainActivity().getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, 0);

      // layout views
      layoutViews();
    }
  }

  /**
   * Layout views
   */
  protected void layoutViews() {
    try {
      int appWidth = SFLApp.getWidth();
      int appHeight = SFLApp.getHeight();
      // Panel width cap of 512 dp in pixels; for example, density 3 gives 1536 px.
      int maxWidthPixels = (int) (512.0 * SFLApp.getDensity());
      boolean isPortrait = (appWidth < appHeight);

      // reset
      rootLayout.removeAllViews();
      contentLayout.removeAllViews();
      contentLayout.setBackgroundResource(0);
      buttonLayout.removeAllViews();
      imageAndTextLayout.removeAllViews();

      // determine layout sizes
      int contentWidth = Math.min((int) ((isPortrait ? 0.93f : 0.85f) * appWidth), maxWidthPixels);
      rootLayout.addView(contentLayout, new FrameLayout.LayoutParams(contentWidth, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

      // margins
      int xMargin = Math.round(contentWidth * 0.10f);
      int yMargin = Math.round((isPortrait ? 0.10f : 0.075f) * contentWidth);
      int xSpacing = Math.round(contentWidth * 0.05f);
      int ySpacing = Math.round((isPortrait ? 0.045f : 0.035f) * contentWidth);

      // title text
      contentLayout.addView(titleText, getLinearLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, Gravity.CENTER, 0, yMargin, 0, 0));
      titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleTextSize);

      // main text   (normal margins left, right, bottom.  separate spacing on top)
      imageAndTextLayout.setOrientation(isPortrait ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
      // Portrait stacks the image above the text, landscape places them side by side; weight 1
      // lets this row take the panel's spare height.
      contentLayout.addView(imageAndTextLayout, getLinearLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1, Gravity.CENTER, xMargin, ySpacing, xMargin, 0));
      float mainImageWidth = 0;
      if (mainImage != null) {
        mainImageWidth = contentWidth * (isPortrait ? 0.33f : 0.21f);
        // In landscape the image's right margin separates it from the text; in portrait the text's
        // top margin does that job instead.
        imageAndTextLayout.addView(mainImage, getLinearLayoutParams(mainImageWidth, mainImageWidth, 0, Gravity.CENTER, 0, 0, isPortrait ? 0 : xSpacing, 0));
      }
      imageAndTextLayout.addView(mainText, getLinearLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1, Gravity.CENTER, 0, isPortrait && mainImage != null ? ySpacing : 0, 0, 0));

      // main text gravity
      mainText.setGravity(mainTextGravity);

      // auto fit text
      float MAX_TEXT_HEIGHT_RATIO = isPortrait ? 0.55f : 0.45f;
      // Width available to the text: panel minus both side margins, minus image plus spacing when
      // they sit side by side; in the 1004 px portrait example that is 804 px.
      float mainTextWidth = contentWidth - 2 * xMargin - (!isPortrait && mainImage != null ? xSpacing + mainImageWidth : 0);
      // In portrait the stacked image's height, which equals its width, is subtracted from the
      // text's height budget.
      float mainTextHeightMax = appHeight * MAX_TEXT_HEIGHT_RATIO - (isPortrait && mainImage != null ? mainImageWidth : 0);
      // Tries sizes shrinking by 5% from mainTextSize while above 8 dp; from 16 dp that is 14
      // sizes, the last about 8.2 dp.
      for (float textSize = mainTextSize; textSize > 8f; textSize *= 0.95f) {
        mainText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        // A height spec of 0 is UNSPECIFIED, so the text wraps at the exact width and reports its
        // full unclipped height.
        mainText.measure(View.MeasureSpec.makeMeasureSpec((int) mainTextWidth, MeasureSpec.EXACTLY), 0);
        if (mainText.getMeasuredHeight() <= (int) mainTextHeightMax) {
          // Pins the height to the first size that fits; if none fits, the smallest size tried
          // stays set and the height stays MATCH_PARENT.
          mainText.getLayoutParams().height = mainText.getMeasuredHeight();
          break;
        }
      }

      // button layout (normal margin left, right.  separate spacing on top, separate margin on bottom)
      contentLayout.addView(buttonLayout, getLinearLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, Gravity.CENTER, 0, ySpacing, 0, yMargin));
      // Each button is 35% of the panel, so two buttons plus xSpacing (5%) take 75% of the width.
      float buttonWidth = contentWidth * 0.35f;
      float buttonHeight = contentWidth * (isPortrait ? 0.12f : 0.08f);

      // button 1
      buttonLayout.addView(button1, getLinearLayoutParams(buttonWidth, buttonHeight, 0, Gravity.CENTER, 0, 0, 0, 0));
      // Corner radius is 1.5% of the panel width, about 15 px at 1004 px.
      button1.setRounded(contentWidth * 0.015f, false);
      button1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, buttonsTextSize);

      // button 2
      if (button2 != null) {
        buttonLayout.addView(button2, getLinearLayoutParams(buttonWidth, buttonHeight, 0, Gravity.CENTER, xSpacing, 0, 0, 0));
        button2.setRounded(contentWidth * 0.015f, false);
        button2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, buttonsTextSize);
      }

      // auto fit buttons
      Shared.shrinkTextToFit(TypedValue.COMPLEX_UNIT_DIP, buttonsTextSize, 0.97f * buttonWidth, new TextView[]{button1, button2});

      // update dimensions
      contentLayout.measure(0, 0);
      contentLayout.getLayoutParams().height = contentLayout.getMeasuredHeight();
      // The border is applied only after sizing, matching the reset at the start of this method.
      contentLayout.setBackgroundResource(getBackgroundResourceID()); // apply border

      // update popup
      Shared.updatePopupWindow(popupWindow);
    } catch (Throwable t) {
      Log.i("MessageBox", "Exception", t);
      // Any layout failure closes the box rather than leaving a partly built overlay on screen.
      dismiss();
    }
  }

  /**
   * Get background resource ID
   */
  private int getBackgroundResourceID() {
    return switch (frameType) {
      case RED -> Resource.DRAWABLE_MESSAGE_BOX_FRAME_RED.getID();
      case BLACK -> Resource.DRAWABLE_MESSAGE_BOX_FRAME_BLACK.getID();
      // Unreached with the two current enum values; 0 would mean no background.
      default -> 0;
    };
  }

  /**
   * Get layout params
   */
  private LinearLayout.LayoutParams getLinearLayoutParams(int width, int height, float weight, int gravity, int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
    LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(width, height, weight);
    ll.gravity = gravity;
    ll.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
    return ll;
  }

  /**
   * Get layout params
   */
  private LinearLayout.LayoutParams getLinearLayoutParams(float width, float height, float weight, int gravity, int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
    // Rounds fractional pixel sizes to the nearest pixel before building the params.
    return getLinearLayoutParams(Math.round(width), Math.round(height), weight, gravity, leftMargin, topMargin, rightMargin, bottomMargin);
  }

  /**
   * Cancel message box
   */
  public void cancel() {
    // Only the cancel action runs here; neither button action is called.
    if (onCancelAction != null) {
      onCancelAction.run();
    }
    dismiss();
  }

  /**
   * Dismiss the message box
   */
  public synchronized void dismiss() {
    try {
      // Can be called repeatedly: a null popup is skipped, removing an absent box from the list
      // does nothing, and any exception is ignored.
      if (popupWindow != null) {
        popupWindow.dismiss();
      }
      popupWindow = null;
      showingMessageBoxes.remove(this);
    } catch (Throwable ignored) {
    }
  }
}
