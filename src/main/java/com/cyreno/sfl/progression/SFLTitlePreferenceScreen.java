/*
 * Shows a popup asking the player to pick king or queen titles. Views are built in the
 * constructor, and they are positioned and given images from a layout description read once into a
 * static shared by every instance. The king image and male button both choose the male list; the
 * queen image and female button both choose the female list. Every choice goes through dismiss,
 * which stores it, removes the popup, logs it and runs the caller's callback.
 */
package com.cyreno.sfl.progression;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyreno.sfl.common.SFLApp;
import com.cyreno.sfl.common.SFLFancyPants;
import com.cyreno.sfl.common.SFLPopupView;
import com.cyreno.sfl.common.SFLPopupViewManager;
import com.cyreno.sfl.common.SFLXmlLayout;

public class SFLTitlePreferenceScreen extends SFLPopupView {

    private static final String TAG = "SFL.TitlePreferenceScreen";
    /**
     * Read only once, on first construction; later instances reuse it and only update its screen
     * size on each forced layout.
     */
    private static SFLXmlLayout xmlLayout;

    private ImageView backgroundView;
    private ImageView headerView;
    private ImageView footerView;
    private ImageView kingImage;
    private ImageView queenImage;

    private TextView headerText;
    private TextView messageText;

    private Button maleButton;
    private Button femaleButton;

    private Runnable actionOnDismiss;

    public SFLTitlePreferenceScreen(Context context, Runnable actionOnDismiss) {
        super(context);
        this.actionOnDismiss = actionOnDismiss;
        // Views must exist before setSounds, which dereferences the clickable ones.
        setupViews();
        setSounds(SFLApp.isSoundsEnabled());
    }

    /**
     * Views are added in back-to-front order: background, footer, header, the two images, the
     * texts, then the two buttons.
     */
    private void setupViews()
    {
        if (xmlLayout == null) {
            xmlLayout = new SFLXmlLayout();
            xmlLayout.readXMLLayout(SFLApp.Resource.XML_TITLE_PREFERENCE_SCREEN.getID());
        }

        backgroundView = new ImageView(context);
        backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
        this.addView(backgroundView);

        footerView = new ImageView(context);
        footerView.setScaleType(ImageView.ScaleType.FIT_XY);
        this.addView(footerView);

        headerView = new ImageView(context);
        headerView.setScaleType(ImageView.ScaleType.FIT_XY);
        this.addView(headerView);

        kingImage = new ImageView(context);
        kingImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        kingImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss(true);
            }
        });
        this.addView(kingImage);

        queenImage = new ImageView(context);
        queenImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        queenImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss(false);
            }
        });
        this.addView(queenImage);

        headerText = new TextView(context);
        headerText.setSingleLine();
        headerText.setText(SFLApp.Resource.STRING_PROGRESSION_TITLE_PREFERENCE_HEADER.getString());
        this.addView(headerText);

        messageText = new TextView(context);
        messageText.setText(SFLApp.Resource.STRING_PROGRESSION_TITLE_PREFERENCE_MESSAGE.getString());
        this.addView(messageText);

        femaleButton = new Button(context);
        femaleButton.setText(SFLApp.Resource.STRING_CARD_QUEEN.getString());
        femaleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss(false);
            }
        });
        this.addView(femaleButton);


        maleButton = new Button(context);
        maleButton.setText(SFLApp.Resource.STRING_CARD_KING.getString());
        maleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss(true);
            }
        });
        this.addView(maleButton);
    }

    /**
     * Click sounds of the four clickable views follow the app's sound setting read at
     * construction; later changes to the setting are not applied.
     */
    private void setSounds(boolean sounds) {
        kingImage.setSoundEffectsEnabled(sounds);
        queenImage.setSoundEffectsEnabled(sounds);

        femaleButton.setSoundEffectsEnabled(sounds);
        maleButton.setSoundEffectsEnabled(sounds);
    }

    @Override
    protected void layoutViews(int w, int h, boolean force) {
        // Only a forced layout repositions anything; the images' drawables are also reloaded then,
        // matching the current orientation.
        if (force) {
            xmlLayout.updateScreenDimensions(w,h);

            xmlLayout.setImageViewParams(backgroundView, "Img_Global_PopUp_BG_");
            xmlLayout.setImageViewParams(headerView, "Img_Global_PopUp_Header_");
            xmlLayout.setImageViewParams(footerView, "Img_Global_PopUp_Footer_");

            xmlLayout.setViewParams(kingImage, "Img_PopUp_Gender_K_");
            xmlLayout.setViewParams(queenImage, "Img_PopUp_Gender_Q_");

            kingImage.setImageDrawable(SFLFancyPants.getButtonDrawables(kingImage, "Img_PopUp_Gender_K_", isPortrait));
            queenImage.setImageDrawable(SFLFancyPants.getButtonDrawables(queenImage, "Img_PopUp_Gender_Q_", isPortrait));

            xmlLayout.setTextViewParams(headerText, "Text_Popup_Header_", true);
            xmlLayout.setTextViewParams(messageText, "Text_Copy_Default_");

            xmlLayout.setButtonParams(femaleButton, "OMIT_Btn_Global_", "Btn_Global_Green_", "Text_Btn_");
            xmlLayout.setButtonParams(maleButton, "OMIT_Btn_Global_2", "Btn_Global_Green_", "Text_Btn_2");
        }
    }

    @Override
    protected boolean onBackPressed() {
        return true;
    }

    /**
     * The preference is stored before the popup is removed and before actionOnDismiss runs, so the
     * callback already sees the chosen title list.
     */
    public void dismiss(boolean maleChosen) {
        SFLProgressionManager.instance().setUsingMaleTitleList(maleChosen);
        SFLPopupViewManager.instance().removePopupView(SFLTitlePreferenceScreen.this);

        SFLApp.logEvent(maleChosen ? "TitleKing" : "TitleQueen");

        if (actionOnDismiss != null) {
            actionOnDismiss.run();
        }
    }

}
