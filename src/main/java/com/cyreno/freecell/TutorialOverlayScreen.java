package com.cyreno.freecell;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyreno.sfl.common.SFLFancyPants;
import com.cyreno.sfl.common.SFLPopupView;
import com.cyreno.sfl.common.SFLPopupViewManager;
import com.cyreno.sfl.common.Shared;

/**
 * Full-screen overlay that copies a button and its label from the main view and points an arrow at
 * them from a description, so the new location stands out. Any tap or back press dismisses it once
 * MIN_DISPLAY_TIME has passed.
 */
public class TutorialOverlayScreen extends SFLPopupView
{
    private static final long MIN_DISPLAY_TIME = 750;   // minimum uptime in ms before dismiss() takes effect

    public static enum Type {
        NEW_SETTINGS_LOCATION,
        NEW_WINNING_DEAL_LOCATION
    }

    public interface TutorialOverlayScreenListener
    {
        void onDismissed();
    }

    private TutorialOverlayScreenListener listener = null;
    private Type type;
    private long timeShown;

    private ImageView targetButton;     // new ImageView, receives the settings / winning deal ImageView's properties in layoutViews()
    private TextView targetLabel;       // new TextView, receives the settings / winning deal TextView's properties in layoutViews()
    private TextView descText;          // text description of the new button
    private ImageView arrow;            // arrow between descText and the targetButton


    public TutorialOverlayScreen(Context _context, Type _type, TutorialOverlayScreenListener _listener)
    {
        super(_context);

        listener = _listener;
        type = _type;

        setupViews();

        // Taken after setupViews() so the minimum display time starts once the views exist;
        // dismiss() measures from this value.
        timeShown = SystemClock.uptimeMillis();
    }

    private void setupViews() {

        // turn off the click sounds
        setSoundEffectsEnabled(false);

        setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        // fake button, gets the real button's properties in layoutViews()
        targetButton = new ImageView(context) {
            // Left empty so touches on the copy never show a pressed state; the copy only mirrors
            // the real button and is not meant to respond.
            public void setPressed(boolean p) {
                // ignore pressed state changes
            }
        };
        addView(targetButton);

        // fake label, gets the real label's properties in layoutViews()
        targetLabel = new TextView(context);
        targetLabel.setSingleLine();
        addView(targetLabel);

        String descString = context.getString(type == Type.NEW_SETTINGS_LOCATION ? R.string.newSettingsLocationOverlay : R.string.newLeaderboardLocationOverlay);
        String targetName = context.getString(type == Type.NEW_SETTINGS_LOCATION ? R.string.menu_settings : R.string.leaderboard);
        // The description string takes the target name as its format argument, and the same name
        // is then given a green span, so the string resource must contain that name verbatim for
        // the highlight to appear.
        descString = String.format(descString, targetName);

        descText = new TextView(context);
        descText.setText(Shared.createSpannableString(descString, targetName, new ForegroundColorSpan(Color.rgb(0, 255, 0))));
        addView(descText);

        arrow = new ImageView(context);
        arrow.setScaleType(ImageView.ScaleType.FIT_XY);
        if(type == Type.NEW_WINNING_DEAL_LOCATION) {
            // The arrow image is drawn for the settings case, so the winning deal case mirrors it
            // horizontally instead of using a second asset.
            arrow.setScaleX(-1.0f);     // horizontal flip, reverses direction of the arrow
        }
        addView(arrow);
    }

    protected void layoutViews(int parentW, int parentH, boolean isSizeChanged) {

        // The real buttons are read from this view; with no view there is nothing to copy or point
        // at, so layout is skipped.
        if(FreeCell.mwview == null) {
            return;
        }

        float parentDim = Math.min(parentW, parentH);
        boolean isLeftAligned = (type == Type.NEW_SETTINGS_LOCATION);

        // background dim
        dimView.setBackgroundColor(Color.argb(210, 0, 0, 0));

        // copy settings / winning deal button onto the fake button
        ImageView button = (type == Type.NEW_SETTINGS_LOCATION ? FreeCell.mwview.getSettingsButton() : FreeCell.mwview.getWinningButton());
        Shared.copyImageViewProperties(button, targetButton);

        // copy settings / winning deal label onto the fake label
        TextView label = (type == Type.NEW_SETTINGS_LOCATION ? FreeCell.mwview.getSettingsLabel() : FreeCell.mwview.getWinningLabel());
        Shared.copyTextViewProperties(label, targetLabel);

        // description text (centered)
        float textX, textY, textH;
        float textW = parentW * (isPortrait ? 0.7f : 0.5f);

        textX = (parentW - textW) / 2.0f;

        if(isLandscape) {
            float padLeft = parentH * 0.2f;
            if(isLeftAligned) {
                textX = padLeft;
            }
            else {
                // right side
                textX = (parentW - padLeft - textW);
            }
        }

        // The text sits lower in landscape (30% of height) than in portrait (22%) because there is
        // less vertical room above it.
        textY = parentH * (isPortrait ? 0.22f : 0.3f);
        textH = parentH - textY;

        // Tablets override the phone values and size everything from the shorter screen side, so
        // the layout does not stretch on large landscape screens.
        if(SFLFancyPants.isDeviceTablet()) {
            textW = parentDim * 0.55f;

            float padLeft2 = parentDim * 0.1f;
            if(isLeftAligned) {
                textX = padLeft2;
            }
            else {
                // right side
                textX = (parentW - padLeft2 - textW);
            }

            textY = parentDim * 0.17f;
            textH = parentH - textY;
        }

        setAbsParams(descText, textX, textY, textW, textH);
        MWView.inGameXmlLayout.setTextAttributes(descText, "Text_Score_Counter_");
        // Text attributes are reset each layout pass before this multiply, so the size is scaled
        // once per pass and does not compound.
        descText.setTextSize(TypedValue.COMPLEX_UNIT_PX, descText.getTextSize() * (SFLFancyPants.isDeviceTablet() ? 2.5f : 1.6f));
        descText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);

        // arrow image, spans from under the target button down to the text view
        Rect targetRect = Shared.getAbsParamsRect(button);
        RectF arrowRect = new RectF();

        float arrowLeftDestX, arrowX, arrowY, arrowW, arrowH;

        arrowLeftDestX = (isLeftAligned ? textX : textX + textW);
        float arrowRightDestX = targetRect.centerX();

        // push the end point past the target's center by a fraction of the distance
        float offset = (arrowRightDestX - arrowLeftDestX);
        // The offset is signed, so the end point always moves further in the direction of travel.
        // For example, from x=100 to a center of 600, the offset is 500 and the end point moves to
        // 662.
        arrowRightDestX += offset * 0.124f;

        arrowX = (isLeftAligned ? arrowRightDestX : arrowLeftDestX);
        // Keeps arrowW positive on both sides: when left aligned the arrow runs from the target
        // back to the text's left edge, otherwise from the text's right edge to the target.
        arrowW = (isLeftAligned ? arrowLeftDestX - arrowRightDestX : arrowRightDestX - arrowLeftDestX);

        arrowY = targetRect.bottom + parentDim * 0.03f;
        // Ends slightly below the top of the text (5% of its width) so the arrow tip overlaps the
        // description.
        arrowH = textY + textW * 0.05f - arrowY;

        // left, right, top, bottom
        arrowRect.left = arrowX;
        arrowRect.right = arrowX + arrowW;
        arrowRect.top = arrowY;
        arrowRect.bottom = arrowY + arrowH;

        String prefix = "img_ftue_arrow_";
        arrow.setImageDrawable(SFLFancyPants.getDrawable(prefix, isPortrait));

        Shared.setAbsParams(arrow, arrowRect);
    }


    protected boolean shouldShowAnimationBounce()
    {
        return false;
    }


    @Override
    protected boolean onBackPressed()
    {
        dismiss();
        return true;
    }

    public void dismiss()
    {
        // ignore dismissal until the overlay has been shown for the minimum time
        if(SystemClock.uptimeMillis() - timeShown >= MIN_DISPLAY_TIME) {
            if(listener != null) {
                listener.onDismissed();
            }

            SFLPopupViewManager.instance().removePopupView(this);
        }
    }

}
