/*
 * Builds a popup play menu: a grid of image buttons with labels, one for each deal type the caller
 * passes plus a trailing statistics entry, along with a settings button, a close button, a
 * progress panel for statistics and a count badge. The constructor creates one MenuButton record
 * per entry, setupViews creates and adds every view, and the layoutViews override positions them
 * from a shared XML layout whenever the parent size changes. Each layout pass picks either the
 * full statistics panel or the statistics grid entry, and the grid, badge and centring logic all
 * follow that choice. Clicks are forwarded to the listener, and each layout pass ends by
 * refreshing progression text and the badge.
 */
package com.cyreno.sfl.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyreno.sfl.progression.SFLProgressionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class SFLPlayMenu extends SFLPopupView {

    /**
     * The badge is this many times as tall as the badge text size, so a 20px text size gives a
     * 30px badge.
     */
    static private final float BADGE_HEIGHT_RATIO_OF_TEXT_SIZE = 1.5f;
    /**
     * The measured text width is widened by this factor for padding; text measuring 20px becomes
     * 26px, which layoutBadge then raises to the badge height if that is larger.
     */
    static private final float BADGE_TEXT_PADDING_RATIO = 1.3f;
    /**
     * Static, so the first menu reads the layout file and every later menu reuses the same object,
     * whose screen dimensions each layout pass overwrites.
     */
    static private SFLXmlLayout xmlLayout;

    public enum ButtonType {
        RANDOM_DEAL,
        WINNING_DEAL,
        REPLAY_DEAL,
        NUMBERED_DEAL,
        DAILY_CHALLENGE,
        MULTIPLAYER,
        STATISTICS,

        ;
        /**
         * Gives the label text shown under each grid button; MULTIPLAYER and any unmatched value
         * give an empty label.
         */
        public String toString() {
            switch (this) {
                case RANDOM_DEAL:
                    return SFLApp.Resource.STRING_RANDOM_DEAL.getString();
                case WINNING_DEAL:
                    return SFLApp.Resource.STRING_WINNING_DEAL.getString();
                case REPLAY_DEAL:
                    return SFLApp.Resource.STRING_MENU_REPLAY.getString();
                case NUMBERED_DEAL:
                    return SFLApp.Resource.STRING_NUMBERED_DEAL.getString();
                case STATISTICS:
                    return SFLApp.Resource.STRING_STATISTICS.getString();
                case DAILY_CHALLENGE:
                    return SFLApp.Resource.STRING_MENU_DAILY_CHALLENGE.getString();
                case MULTIPLAYER:
                    return "";
                default:
                    return "";
            }
        }

        /**
         * Supplies the middle of the drawable prefix "btn_mainmenu_<name>_" built in layoutViews;
         * DAILY_CHALLENGE and MULTIPLAYER fall to the default and yield "btn_mainmenu__".
         */
        public String getImageName() {
            switch (this) {
                case RANDOM_DEAL:
                    return "new";
                case WINNING_DEAL:
                    return "winning";
                case REPLAY_DEAL:
                    return "redeal";
                case NUMBERED_DEAL:
                    return "numbered";
                case STATISTICS:
                    return "stats";

                default:
                    return "";
            }
        }

    }

    public interface SFLPlayMenuListener {
        public void onButtonClicked(ButtonType buttonType);
        public void onSettingsButtonClicked();
        public void onStatsButtonClicked();
        public void onDismissed();
        /**
         * Called twice by refreshBadges when the count is positive, once for the check and once
         * for the text.
         */
        public int getStatsButtonBadgeCount();
    }

    /**
     * Pairs a type with its image and label; both views stay null until setupButtons runs, so
     * setVisibility is only usable after setupViews.
     */
    private static class MenuButton {
        public ButtonType type;
        public ImageView button;
        public TextView label;
        public MenuButton(ButtonType type) {
            this.type = type;
        }
        public void setVisibility(int visibility) {
            button.setVisibility(visibility);
            label.setVisibility(visibility);
        }
    }

    private SFLPlayMenuListener listener;

    private ImageView backgroundView;
    private ImageView headerView;
    private ImageView footerView;
    private TextView titleText;

    private Button settingsButton;
    private Button statsBackgroundButton;
    private ImageView statsBarBackground;
    private ImageView statsBarFill;
    private ImageView statsBarIcon;
    private TextView statsProgTitle;
    private TextView statsProgLevel;
    private TextView statsProgExp;
    private TextView statsLabel;
    /**
     * Holds the caller's types in order with STATISTICS always last; currMenuButtons is the subset
     * placed in the grid and is only assigned when layoutViews sees changed parent dimensions.
     */
    private MenuButton[] allMenuButtons;
    private MenuButton[] currMenuButtons;
    private TextView closeButton;
    private TextView statsBadge;
    /**
     * Taken from the first grid label's text size before shrinkTextToFit runs, so the badge keeps
     * the unshrunk size.
     */
    private float badgeTextSize;
    /**
     * Everything making up the full statistics panel, shown or hidden together by layoutViews.
     */
    private List<View> statsFullButtonViewList;


    public SFLPlayMenu(Context context, ButtonType[] buttonTypes, SFLPlayMenuListener listener) {
        super(context);

        this.listener = listener;

        // An empty buttonTypes array gives a one-element array holding only the statistics entry.
        allMenuButtons = new MenuButton[buttonTypes.length + 1]; // + 1 for Stats button
        for (int i = 0; i < allMenuButtons.length; i++) {
            if (i < (allMenuButtons.length - 1)) {
                // Dynamic button
                allMenuButtons[i] = new MenuButton(buttonTypes[i]);
            } else { // Stats button
                allMenuButtons[i] = new MenuButton(ButtonType.STATISTICS);
            }
        }

        setupViews();
    }

    @Override
    protected boolean onBackPressed() {
        // dismiss calls the listener without a null check, so the listener must be non-null here
        // even though refreshBadges tolerates null.
        dismiss();
        return true;
    }

    protected void setupViews() {

        // Only the first menu created reads the layout resource; later menus find it already
        // loaded.
        if (xmlLayout == null) {
            xmlLayout = new SFLXmlLayout();
            xmlLayout.readXMLLayout(SFLApp.Resource.XML_PLAY_MENU.getID());
        }

        backgroundView = new ImageView(context);
        backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(backgroundView);

        headerView = new ImageView(context);
        headerView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(headerView);

        footerView = new ImageView(context);
        footerView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(footerView);

        titleText = new TextView(context);
        titleText.setSingleLine();
        titleText.setText(SFLApp.Resource.STRING_MENU_PLAY.getID());
        addView(titleText);

        settingsButton = new Button(context);
        settingsButton.setOnClickListener(new Shared.OnClickListenerGrouped(this) {
            @Override
            public void doOnClick(View view) {
                listener.onSettingsButtonClicked();
            }
        });
        addView(settingsButton);

        statsFullButtonViewList = new ArrayList<View>();

        // Shared by the panel background and its label; the bar images and progress texts get no
        // listener.
        View.OnClickListener statsClickListener = new Shared.OnClickListenerGrouped(this) {
            @Override
            public void doOnClick(View view) {
                listener.onStatsButtonClicked();
            }
        };

        statsBackgroundButton = new Button(context);
        statsBackgroundButton.setOnClickListener(statsClickListener);
        addView(statsBackgroundButton);
        statsFullButtonViewList.add(statsBackgroundButton);

        statsBarBackground = new ImageView(context);
        statsBarBackground.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(statsBarBackground);
        statsFullButtonViewList.add(statsBarBackground);

        statsBarFill = new ImageView(context);
        statsBarFill.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(statsBarFill);
        statsFullButtonViewList.add(statsBarFill);

        statsBarIcon = new ImageView(context);
        statsBarIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(statsBarIcon);
        statsFullButtonViewList.add(statsBarIcon);

        statsProgTitle = new TextView(context);
        statsProgTitle.setSingleLine();
        addView(statsProgTitle);
        statsFullButtonViewList.add(statsProgTitle);

        statsProgLevel = new TextView(context);
        statsProgLevel.setSingleLine();
        addView(statsProgLevel);
        statsFullButtonViewList.add(statsProgLevel);

        statsProgExp = new TextView(context);
        statsProgExp.setSingleLine();
        addView(statsProgExp);
        statsFullButtonViewList.add(statsProgExp);

        statsLabel = new TextView(context);
        statsLabel.setText(SFLApp.Resource.STRING_STATISTICS.getID());
        statsLabel.setOnClickListener(statsClickListener);
        addView(statsLabel);
        statsFullButtonViewList.add(statsLabel);

        closeButton = new Button(context);
        closeButton.setSingleLine();
        closeButton.setText(SFLApp.Resource.STRING_CLOSE.getID());
        closeButton.setOnClickListener(new Shared.OnClickListenerGrouped(this) {
            @Override
            public void doOnClick(View view) {
                dismiss();
            }
        });
        addView(closeButton);

        // The badge is configured but not added; layoutBadge adds it when there is a count and
        // removeBadge takes it out again.
        statsBadge = new TextView(context);
        setupBadge(statsBadge);


        setupButtons();
    }

    private void setupBadge(TextView badge) {
        badge.setSingleLine();
        badge.setTextColor(Color.WHITE);
        badge.setGravity(Gravity.CENTER);
        badge.setTypeface(Typeface.DEFAULT_BOLD);
        badge.setIncludeFontPadding(false);
    }

    private void setupButtons() {

        // final lets each anonymous listener capture its own entry; the statistics entry goes to
        // onStatsButtonClicked and every other type to onButtonClicked.
        for (final MenuButton menuButton : allMenuButtons) {
            Shared.OnClickListenerGrouped clickListener = new Shared.OnClickListenerGrouped(this) {
                @Override
                public void doOnClick(View view) {
                    if (menuButton.type == ButtonType.STATISTICS) {
                        listener.onStatsButtonClicked();
                    } else {
                        listener.onButtonClicked(menuButton.type);
                    }
                }
            };

            menuButton.button = new ImageView(context);
            menuButton.button.setScaleType(ImageView.ScaleType.FIT_XY);
            menuButton.button.setOnClickListener(clickListener);
            addView(menuButton.button);

            menuButton.label = new TextView(context);
            menuButton.label.setSingleLine();
            menuButton.label.setText(menuButton.type.toString());
            menuButton.label.setOnClickListener(clickListener);
            addView(menuButton.label);
        }

        // setSounds dereferences every button and label, so it must come after all of them are
        // created above.
        setSounds(SFLApp.isSoundsEnabled());
    }

    public void setSounds(boolean enableSounds) {
        for (MenuButton menuButton : allMenuButtons) {
            menuButton.button.setSoundEffectsEnabled(enableSounds);
            menuButton.label.setSoundEffectsEnabled(enableSounds);
        }

        settingsButton.setSoundEffectsEnabled(enableSounds);
        statsBackgroundButton.setSoundEffectsEnabled(enableSounds);
        statsLabel.setSoundEffectsEnabled(enableSounds);
        closeButton.setSoundEffectsEnabled(enableSounds);
    }

    /**
     * The full panel is used with at most five entries (four caller types), on a tablet, or when
     * not in landscape; only a landscape non-tablet with six or more entries uses the grid
     * statistics entry.
     */
    private boolean shouldShowFullStatsButton() {
        return ((allMenuButtons.length <= 5) || (SFLFancyPants.getDeviceType() == SFLFancyPants.DeviceType.TABLET) || !isLandscape);
    }

    /**
     * The constructor always appends a STATISTICS entry, so this search always finds one.
     */
    private MenuButton getStatsMenuButton() {
        for (MenuButton menuButton : allMenuButtons) {
            if (menuButton.type == ButtonType.STATISTICS) {
                return menuButton;
            }
        }

        return null;
    }

    /**
     * Returns whichever statistics control is currently visible, which refreshBadges uses to
     * anchor the badge.
     */
    public View getStatsButton() {
        return (shouldShowFullStatsButton() ? statsBackgroundButton : getStatsMenuButton().button);
    }


    @Override
    protected void layoutViews(int parentWidth, int parentHeight, boolean parentDimensionsChanged) {

        // All view parameters are applied only when the parent size changes; statistics text and
        // the badge are refreshed on every call.
        if (parentDimensionsChanged) {
            xmlLayout.updateScreenDimensions(parentWidth, parentHeight);

            xmlLayout.setImageViewParams(backgroundView, "Img_Global_PopUp_BG_");
            xmlLayout.setImageViewParams(headerView, "Img_Global_PopUp_Header_");
            xmlLayout.setImageViewParams(footerView, "Img_Global_PopUp_Footer_");
            xmlLayout.setTextViewParams(titleText, "Text_Popup_Header_", true);

            xmlLayout.setViewParams(settingsButton, "OMIT_Btn_MainMenu_Header_", false);
            settingsButton.setBackgroundDrawable(SFLFancyPants.getButtonDrawables(settingsButton, "Btn_MainMenu_Header_Settings_", isPortrait));

            // In full mode the grid statistics entry is hidden and dropped from currMenuButtons,
            // because it is the last element, so the grid holds only the caller's types.
            if (shouldShowFullStatsButton()) {
                for (View view : statsFullButtonViewList) {
                    view.setVisibility(View.VISIBLE);
                }

                getStatsMenuButton().setVisibility(View.INVISIBLE);
                currMenuButtons = Arrays.copyOf(allMenuButtons, allMenuButtons.length - 1);

                xmlLayout.setViewParams(statsBackgroundButton, "Btn_MainMenu_Stats_BG_", false);
                statsBackgroundButton.setBackgroundDrawable(SFLFancyPants.getButtonDrawables(statsBackgroundButton, "Btn_MainMenu_Stats_BG_", isPortrait));
                xmlLayout.setTextAttributes(statsBackgroundButton, "Text_Stats_");
                xmlLayout.setImageViewParams(statsBarBackground, "Img_Global_StatsBar_BG_");
                xmlLayout.setImageViewParams(statsBarIcon, "Img_Global_Token_");
                xmlLayout.setTextViewParams(statsProgTitle, "Text_Title_");
                xmlLayout.setTextViewParams(statsProgLevel, "Text_StatsBar_");
                xmlLayout.setTextViewParams(statsProgExp, "Text_StatsBar_2");
                xmlLayout.setTextViewParams(statsLabel, "Text_Stats_");

                // -2 is ViewGroup.LayoutParams.WRAP_CONTENT, letting the level text size itself;
                // the posted requestLayout makes the new width apply on a later pass.
                statsProgLevel.getLayoutParams().width = -2;
                Shared.post(new Runnable() {
                    @Override
                    public void run() {
                        statsProgLevel.requestLayout();
                    }
                });

            } else {
                for (View view : statsFullButtonViewList) {
                    view.setVisibility(View.INVISIBLE);
                }

                getStatsMenuButton().setVisibility(View.VISIBLE);
                currMenuButtons = allMenuButtons;
            }

            xmlLayout.setButtonParams(closeButton, "OMIT_Btn_Global_", "Btn_Global_Blue_", "Text_Btn_");

            // Layout names skip "1": index 0 uses "OMIT_Btn_MainMenu_", index 1 uses
            // "OMIT_Btn_MainMenu_2", index 2 uses "OMIT_Btn_MainMenu_3".
            for (int i = 0; i < currMenuButtons.length; i++) {
                // First button has special xml layout name, so it's not like the rest
                String buttonNumberString = (i == 0) ? "" : Integer.toString(i + 1);

                xmlLayout.setViewParams(currMenuButtons[i].button, "OMIT_Btn_MainMenu_" + buttonNumberString);
                xmlLayout.setTextViewParams(currMenuButtons[i].label, "Text_Btn_MainMenu_" + buttonNumberString);

                // For example RANDOM_DEAL produces the prefix "btn_mainmenu_new_".
                String buttonImageName = String.format(Locale.US, "btn_mainmenu_%s_", currMenuButtons[i].type.getImageName());
                currMenuButtons[i].button.setImageDrawable(SFLFancyPants.getButtonDrawables(currMenuButtons[i].button, buttonImageName, isPortrait));
            }

            badgeTextSize = allMenuButtons[0].label.getTextSize();

            // Centres a partly filled last row. On a portrait phone the capacity is 2 per row, so
            // three grid buttons leave one in the bottom row and it is centred, while four fill it
            // and nothing moves.
            if ((getNumButtonsBottowRow() > 0) && (getNumButtonsBottowRow() < getRowButtonCapacity())) {
                centerButtons(backgroundView, Arrays.copyOfRange(currMenuButtons, currMenuButtons.length - getNumButtonsBottowRow(), currMenuButtons.length));
            }

            // Collects every grid label so they shrink to one common size; in full mode the hidden
            // grid statistics label is swapped for the panel's statsLabel.
            TextView[] labels = new TextView[allMenuButtons.length];
            for (int i = 0; i < allMenuButtons.length; i++) {
                labels[i] = allMenuButtons[i].label;
            }

            if (shouldShowFullStatsButton()) {
                labels[labels.length - 1] = statsLabel;
            }

            // All labels are fitted to 97% of the first label's width, starting from its current
            // text size.
            Shared.shrinkTextToFit(0, labels[0].getTextSize(), labels[0].getLayoutParams().width * .97f, labels);
        }

        updateStatsInfo();
        refreshBadges();
    }

    private void setStatsBarFillWidth(int fullBarFillWidth, float fillPercentage) {
        // The bar height, taken from the layout params, is the lower end passed to Shared.lerp,
        // and fullBarFillWidth is the upper end.
        int minBarFillWidth = statsBarFill.getLayoutParams().height; // minimum fill width equals the bar height
        statsBarFill.getLayoutParams().width = Math.round(Shared.lerp(minBarFillWidth, fullBarFillWidth, fillPercentage));
        statsBarFill.requestLayout();
    }

    public void updateStatsInfo() {

        if (shouldShowFullStatsButton()) {
            // Re-applying the fill's layout params first restores its full width, so the width
            // read on the next line is the full bar and not the fill width set on a previous call.
            xmlLayout.setViewParams(statsBarFill, "Img_Global_StatsBar_Fill_");
            setStatsBarFillWidth(statsBarFill.getLayoutParams().width, SFLProgressionManager.instance().getPercentToNextLevel());
            statsBarFill.setImageDrawable(SFLFancyPants.getDrawable("Img_Global_StatsBar_Fill_", isPortrait, statsBarFill));

            statsProgTitle.setText(SFLProgressionManager.instance().getCurrTitle());
            statsProgLevel.setText(SFLProgressionManager.instance().getStatsBarLevelText());
            statsProgExp.setText(SFLProgressionManager.instance().getStatsBarXpText());
        }

    }

    /**
     * Sets the title without checking which statistics mode is active, so the text may change
     * while the panel is hidden.
     */
    public void updateProgressionTitle(){
        statsProgTitle.setText(SFLProgressionManager.instance().getCurrTitle());
    };


    /**
     * Subtracts what all rows but the last can hold. On a landscape phone the column capacity is
     * 1, so the earlier rows hold 4 × 0 = 0 and all buttons count as the bottom row; three buttons
     * there give 3, which is under 4 and gets centred.
     */
    private int getNumButtonsBottowRow() {
        int numMenuButtons = shouldShowFullStatsButton() ? allMenuButtons.length - 1 : allMenuButtons.length;
        int numButtonsInFirstRow = getRowButtonCapacity() * (getColumnButtonCapacity() - 1);
        return Math.max(0, numMenuButtons - numButtonsInFirstRow);
    }

    /**
     * Any device type not listed leaves 0, which makes the centring condition in layoutViews
     * false.
     */
    private int getRowButtonCapacity() {
        int buttonsPerRow = 0;
        switch (SFLFancyPants.getDeviceType()) {
            case PHONE:
                buttonsPerRow = isPortrait ? 2 : 4;
                break;
            case PHONE_WIDE:
                buttonsPerRow = isPortrait ? 2 : 4;
                break;
            case TABLET:
                buttonsPerRow = 2;
                break;
        }

        return buttonsPerRow;
    }

    /**
     * Returns how many rows the grid has; landscape phones use one row, every other listed case
     * two.
     */
    private int getColumnButtonCapacity() {
        int buttonRowsPerRow = 0;
        switch (SFLFancyPants.getDeviceType()) {
            case PHONE:
                buttonRowsPerRow = isPortrait ? 2 : 1;
                break;
            case PHONE_WIDE:
                buttonRowsPerRow = isPortrait ? 2 : 1;
                break;
            case TABLET:
                buttonRowsPerRow = 2;
                break;
        }
        return buttonRowsPerRow;
    }

    /**
     * Shifts the buttons horizontally so the span from the first button's left edge to the last
     * button's right edge is centred in the given view. With the view at left 0 and width 600 and
     * buttons spanning 100 to 300, xOffset = (600 − 200) / 2 − (100 − 0) = 100, moving them to 200
     * to 400.
     */
    public void centerButtons(View centerInView, MenuButton... centerButtons) {
        Rect centerInViewRect = Shared.getAbsParamsRect(centerInView);
        Rect firstButtonRect = Shared.getAbsParamsRect(centerButtons[0].button);
        Rect lastButtonRect = Shared.getAbsParamsRect(centerButtons[centerButtons.length - 1].button);
        int buttonsWidth = lastButtonRect.right - firstButtonRect.left;
        int xOffset = ((centerInViewRect.width() - buttonsWidth) / 2) - (firstButtonRect.left - centerInViewRect.left);

        // Labels move by the same offset so they stay under their images; vertical positions are
        // untouched.
        for (MenuButton menuButton : centerButtons) {
            Shared.offsetAbsLayoutRect(menuButton.button, xOffset, 0);
            Shared.offsetAbsLayoutRect(menuButton.label, xOffset, 0);
        }
    }

    /**
     * A positive count shows the badge on the visible statistics control; zero, a negative count
     * or no listener removes it.
     */
    public void refreshBadges() {
        if (listener != null && listener.getStatsButtonBadgeCount() > 0) {
            layoutBadge(statsBadge, getStatsButton(), Integer.toString(listener.getStatsButtonBadgeCount()));
        } else {
            removeBadge(statsBadge);
        }
    }

    private void removeBadge(TextView badge) {
        // The parent check avoids removing a badge that was never added.
        if (badge.getParent() != null) {
            removeView(badge);
        }
    }

    private void layoutBadge(TextView badgeText, View invisibleButton, String text) {

        // Adding only when there is no parent keeps repeated refreshes from adding the badge
        // twice.
        if (badgeText.getParent() == null) {
            addView(badgeText);
        }

        badgeText.setText(text);
        badgeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, badgeTextSize);
        Rect absParams = Shared.getAbsParamsRect(invisibleButton);

        int badgeHeight = Math.round(badgeTextSize * BADGE_HEIGHT_RATIO_OF_TEXT_SIZE);
        // The width never drops below the height, so a one-digit count gives a badge as wide as it
        // is tall.
        int badgeWidth = Math.max(Math.round(badgeText.getPaint().measureText(text) * BADGE_TEXT_PADDING_RATIO), badgeHeight);
        // The badge's top-right corner is aligned with the top-right corner of the statistics
        // control.
        setAbsParams(badgeText, absParams.right - badgeWidth, absParams.top, badgeWidth, badgeHeight);

        badgeText.setBackgroundDrawable(SFLFancyPants.getDrawable("img_global_indicator_", isPortrait, badgeText));
    }

    private void dismiss() {
        // The popup is removed from the manager before the listener hears of the dismissal.
        SFLPopupViewManager.instance().removePopupView(this);
        listener.onDismissed();
    }

}
