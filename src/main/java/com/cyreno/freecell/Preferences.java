/*
 * Builds the game's settings screen from a preference XML resource and wires each row to a
 * listener. Most listeners write the choice into the "MWFreeCell" shared preferences or the
 * progression manager, then reach the running game through FreeCell's static members so it takes
 * the change at once. Other code can set static flags before this activity opens: auto-scroll and
 * auto-click keys, openBackgroundList, showCropFailedMessage and resetFreeCellContentWhenVisible.
 * onCreate, onResume and onWindowFocusChanged read and clear them so each acts once. Picking a
 * custom background opens the system image picker and passes its result to CropActivity, and the
 * pending request code lets finish() close a picker that is still open. The support and
 * tell-a-friend rows build send intents, and the support one appends a device and settings report
 * from supportInfo().
 */
package com.cyreno.freecell;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cyreno.sfl.common.DeviceLanguage;
import com.cyreno.sfl.common.MWImage;
import com.cyreno.sfl.common.SFLApp;
import com.cyreno.sfl.common.SFLBannerAdManager;
import com.cyreno.sfl.common.SFLEvent;
import com.cyreno.sfl.common.SFLEventManager;
import com.cyreno.sfl.common.SFLStatsScreen;
import com.cyreno.sfl.common.Shared;
import com.cyreno.sfl.progression.SFLProgressionManager;
import com.cyreno.sfl.tools.CropActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The static instance field tracks one live activity: it is set in onCreate and cleared in
 * onDestroy. The tutorial and what's-new rows close the screen through it.
 */
public class Preferences extends PreferenceActivity {

    /**
     * Passed with the house-banner list to SFLBannerAdManager when onCreate adds the banner to the
     * toolbar layout.
     */
    private static final String ADMOB_BANNER_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

    /**
     * Request code for the background image picker. The background handler calls getImage(0) with
     * a literal, so that literal must keep matching this value for onActivityResult's switch to
     * reach the crop path.
     */
    public final static int REQ_CODE_PICK_IMAGE_BG = 0;

    /**
     * Set through setAutoScrollAndClickPreferences before the activity is created. onCreate reads
     * both keys and then nulls them, so the next opening of settings does not scroll or click
     * again.
     */
    private static String preferenceToAutoScrollTo = null;
    private static String preferenceToAutoClick = null;
    /**
     * Public so other classes can raise it. onResume checks it before anything else, and
     * displayCropFailedDialog resets it to false, so each raise shows the dialog once.
     */
    public static boolean showCropFailedMessage = false;
    /**
     * Handled in onResume only when no crop failure is pending; it is cleared there and the
     * background list is reopened.
     */
    public static boolean openBackgroundList = false;

    /**
     * Both names begin with a slash so they can be appended directly to a directory path string.
     */
    public static final String TEMP_PHOTO_FILE = "/custom.jpeg";
    public static final String TEMP_PHOTO_FILE_CB = "/customCB.png";

    /**
     * Read in onWindowFocusChanged: the first time this window gains focus while it is true, it is
     * cleared and the game's main content view is rebuilt and its play menu shown.
     */
    public static boolean resetFreeCellContentWhenVisible = false;

    /**
     * Key of the progression checkbox in the XML. Its checked state mirrors
     * SFLProgressionManager's UI flag rather than a value stored in the settings file.
     */
    public static final String PREF_NAME_PROGRESSION_UI = "progressionCheckBox";

    // keys for the stored settings
    public final static String ORIENTATION = "Orientation";
    /**
     * Stored as an int parsed from the list's value string. supportInfo reports 1 (also the
     * default when absent) as Many and any other value as Few.
     */
    public final static String ANIMATIONS_AND_SOUNDS = "AnimationsAndSounds";
    /**
     * HINTS, HIGHLIGHT_MOVABLE_CARDS, SOUNDS, TAPMOVE, TOAST and FULLSCREEN are booleans written
     * directly from their checkbox's new state.
     */
    public final static String HINTS = "Hints";
    public final static String HIGHLIGHT_MOVABLE_CARDS = "HighlightMovableCards";
    public final static String SOUNDS = "Sounds";
    public final static String TAPMOVE = "TapMove";
    public final static String TOAST = "Toast";
    /**
     * Stored inverted: true means congratulations are turned off, matching FreeCell.congratsOff.
     */
    public final static String CONGRATS = "Congrats";
    public final static String FULLSCREEN = "Fullscreen";
    public final static String SCRUNCH = "Scrunch";
    /**
     * Stored as index 0, 1 or 2 for the built-in backgrounds. The custom-image choice never writes
     * it here.
     */
    public final static String BACKGROUND = "Background";

    /**
     * Holds whichever ListPreference last reached a change handler; each list handler overwrites
     * it.
     */
    ListPreference list;
    public static Preferences instance = null;

    /**
     * Set to true by the checkbox and background handlers whenever they write a setting. Nothing
     * in this class sets it back to false.
     */
    boolean needCommit = false;

    /**
     * Reloaded from storage at the start of each background change, so it reflects the saved index
     * rather than an earlier choice.
     */
    private int backgroundIndex;
    private String subjectText;
    private String sendMail;
    private String supportEmails;
    private String problemText;

    /**
     * Non-null only between getImage starting the picker and onActivityResult receiving its
     * answer. finish() uses it to close a picker that is still showing.
     */
    private Integer waitingOnRequestCode = null;

    private static Preference animationsAndSounds = null;

    /**
     * Returns a new list on every call holding two house banners. Each pairs an image name prefix
     * and three sizes with a package name and a tracking URL template that has a single %s
     * placeholder.
     */
    private List<SFLBannerAdManager.InternalBannerAdInfo> getInternalBannerAdInfoList() {
        List<SFLBannerAdManager.InternalBannerAdInfo> internalAdInfoList = new ArrayList<>();

        internalAdInfoList.add(new SFLBannerAdManager.InternalBannerAdInfo(
                new MWImage("ad_banner_solitaire_", 320, 640, 1280),
                "com.cyreno.solitaire",
                "https://control.kochava.com/v1/cpi/click?campaign_id=SOLITAIRE_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1"));

        internalAdInfoList.add(new SFLBannerAdManager.InternalBannerAdInfo(
                new MWImage("ad_banner_spider_", 320, 640, 1280),
                "com.cyreno.spider",
                "https://control.kochava.com/v1/cpi/click?campaign_id=SPIDER_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1"));

        return internalAdInfoList;
    }

    /**
     * A pending crop-failure dialog takes priority. If both flags are set, the background list
     * stays pending and opens on a later resume, after the dialog has cleared its own flag.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (showCropFailedMessage) {
            displayCropFailedDialog();
        } else if (openBackgroundList) {
            openBackgroundList = false;
            clickPreference("bgPref");
        }
    }

    /**
     * The flag is cleared before the game view is touched, so a later focus change cannot rebuild
     * it twice. If the game activity no longer exists, the request is dropped rather than kept.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && resetFreeCellContentWhenVisible) {
            resetFreeCellContentWhenVisible = false;
            if (FreeCell.appInstance != null) {
                FreeCell.appInstance.setMainContentView();
                FreeCell.showPlayMenu();
            }
        }
    }

    /**
     * Builds the screen in a fixed order. Window features and theme come first, then the XML rows
     * and toolbar layout, then one listener per row. Rows that do not fit the device or language
     * are removed, and finally any requested auto-scroll runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, which is why this precedes
        // addPreferencesFromResource and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // SYSTEM_UI_FLAG_LAYOUT_STABLE exists only from API level 16, so older devices skip it.
        if (android.os.Build.VERSION.SDK_INT >= 16) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }

        // The theme is applied before super.onCreate so the window is created with it.
        setTheme(R.style.ThemeSettings);

        super.onCreate(savedInstanceState);
        // Published before the listeners are attached, because the tutorial and what's-new
        // handlers call finish() through this static reference.
        instance = this;
        addPreferencesFromResource(R.layout.preferences);
        // PreferenceActivity requires the layout passed here to contain a ListView with id
        // android.R.id.list. The code below also relies on it having toolbarLayout, settings_done
        // and settings_reset.
        setContentView(R.layout.toolbar);

        // An app listener is installed only when none exists, so one set up elsewhere is never
        // replaced.
        if (SFLApp.getListener() == null) {
            SFLApp.setListener(new SFLAppListener());
        }

        // initialize banner ad
        LinearLayout rootLayout = (LinearLayout) findViewById(R.id.toolbarLayout);
        // The banner goes into the toolbar's root layout, above or below the list according to
        // that layout.
        SFLBannerAdManager.instance().addBannerAd(this, rootLayout, Preferences.ADMOB_BANNER_UNIT_ID, getInternalBannerAdInfoList());

        PreferenceScreen screen = (PreferenceScreen) findPreference("preferenceScreen");

        final Preference statsView = findPreference("statsScreen");
        // The stats screen's layout mode is switched to full screen before StatisticsActivity
        // starts, so that activity sees the flag when it builds.
        statsView.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                SFLStatsScreen.setFullScreenLayout(true);

                Intent myIntent = new Intent(getBaseContext(), StatisticsActivity.class);
                startActivity(myIntent);
                return true;
            }
        });

        // Stores ShowGaming as true and closes settings. A failed write is ignored and the screen
        // still closes.
        final Preference gamingView = findPreference("gamingScreen");
        gamingView.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    FreeCell.settings.edit().putBoolean("ShowGaming", true).commit();
                } catch (Throwable e) {
                }

                // end this activity
                finish();
                return true;
            }
        });
        // The row is removed when there is no play-services object, or when the service is neither
        // available nor available after an update.
        if (FreeCell.playServices == null || (!FreeCell.playServices.isAvailable() && !FreeCell.playServices.isAvailableWithUpdate())) {
            screen.removePreference(gamingView);
        } else {
            // Any failure while preparing the icon, including the cast of the row to
            // PreferenceWithIcon, is swallowed and the row keeps its default look.
            try {
                Drawable gamingIconSmall = Shared.getDrawableFromID(SFLApp.getContext(), R.drawable.gamingtool100);
                if (!FreeCell.playServices.isConnected()) {
                    ColorMatrix matrix = new ColorMatrix();    // grayscale when GPGS isn't logged in
                    matrix.setSaturation(0);
                    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                    gamingIconSmall.setColorFilter(filter);
                }

                ((PreferenceWithIcon) gamingView).setIconBitmap(Shared.getBitmapFromID(R.drawable.gamingtool100, 0, 0));
                gamingIconSmall.clearColorFilter();
            } catch (Throwable e) {
            }
        }

        // Kept in a static field. Entry values in the XML must be numeric strings because they go
        // through Integer.parseInt.
        animationsAndSounds = findPreference("animationsAndSoundsPref");
        animationsAndSounds.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object val) {
                list = (ListPreference) preference;
                SharedPreferences settings = getSharedPreferences("MWFreeCell", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                int anim = settings.getInt(ANIMATIONS_AND_SOUNDS, 1);
                int newanim = Integer.parseInt((String) val);

                // The value is written, and the game is told to reload, only when it differs from
                // what is stored. Returning true still lets the ListPreference save its own copy.
                if (anim != newanim) {
                    anim = newanim;
                    editor.putInt(ANIMATIONS_AND_SOUNDS, anim);
                    editor.commit();
                    try {
                        FreeCell.newSettings();
                    } catch (Throwable e) {
                    }
                }
                return true;
            }
        });

        final CheckBoxPreference progressionCheckBox = (CheckBoxPreference) findPreference(PREF_NAME_PROGRESSION_UI);
        // The initial state comes from the progression manager, not from the XML default or the
        // settings file.
        progressionCheckBox.setChecked(SFLProgressionManager.instance().isUiEnabled());
        progressionCheckBox.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference pref) {
                // By the time a CheckBoxPreference runs its click listener, it has already toggled
                // itself, so isChecked() is the new value. For example, unchecking a checked box
                // passes false and logs "ProgressionOff".
                SFLProgressionManager.instance().setUiEnabled(progressionCheckBox.isChecked());
                FreeCell.logEvent("Progression" + (progressionCheckBox.isChecked() ? "On" : "Off"));
                return true;
            }
        });

        final CheckBoxPreference notificationsCheckBox = (CheckBoxPreference) findPreference("notificationsCheckBox");
        notificationsCheckBox.setChecked(SFLProgressionManager.instance().isNotificationsEnabled());
        notificationsCheckBox.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference pref) {
                // Same pattern as the progression row. The manager keeps the value, and onPause
                // saves it through saveData.
                SFLProgressionManager.instance().setNotificationsEnabled(notificationsCheckBox.isChecked());
                FreeCell.logEvent("Notifications" + (notificationsCheckBox.isChecked() ? "On" : "Off"));
                return true;
            }
        });

        Preference hints = findPreference("hintsPref");
        hints.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                CheckBoxPreference cb = (CheckBoxPreference) preference;
                SharedPreferences settings = getSharedPreferences("MWFreeCell", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();

                // Both branches store the checkbox's new state, so the stored flag always equals
                // cb.isChecked() after a click.
                if (cb.isChecked()) {
                    editor.putBoolean(HINTS, true);
                    needCommit = true;
                    editor.commit();
                } else {
                    editor.putBoolean(HINTS, false);
                    needCommit = true;
                    editor.commit();
                }
                return true;
            }
        });

        Preference soundCheck = findPreference("soundsCheckBox");
        soundCheck.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                CheckBoxPreference cb = (CheckBoxPreference) preference;
                SharedPreferences settings = getSharedPreferences("MWFreeCell", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();

                // The stored sound flag follows the checkbox's new state exactly.
                if (cb.isChecked()) {
                    editor.putBoolean(SOUNDS, true);
                    needCommit = true;
                    editor.commit();
                } else {
                    editor.putBoolean(SOUNDS, false);
                    needCommit = true;
                    editor.commit();
                }

                // Click sounds on the settings list and Done button are updated only while the
                // game view exists. They are looked up fresh because they live in the toolbar
                // layout.
                try {
                    if (FreeCell.mwview != null) {
                        ListView listView = (ListView) findViewById(android.R.id.list);
                        listView.setSoundEffectsEnabled(cb.isChecked());
                        Button done = (Button) findViewById(R.id.settings_done);
                        done.setSoundEffectsEnabled(cb.isChecked());
                    }
                } catch (Throwable e) {
                }
                return true;
            }
        });

        Preference orList = findPreference("orPref");
        // On small screens the orientation row is disabled and removed from its category.
        if (FreeCell.smallScreen) {
            orList.setEnabled(false);
            removePreferenceFromGroup(orList, "preferenceCategoryPrefs");
        }
        orList.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object val) {
                list = (ListPreference) preference;
                SharedPreferences settings = getSharedPreferences("MWFreeCell", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                int orientation = settings.getInt(ORIENTATION, 0);
                int neworientation = orientation;

                // List values "1", "2" and "3" map to stored 0, 1 and 2. Any other value leaves
                // neworientation equal to the old one, so nothing is written. For example, picking
                // "3" stores 2, which supportInfo reports as Landscape.
                if (val.toString().equals("1"))
                    neworientation = 0;
                else if (val.toString().equals("2"))
                    neworientation = 1;
                else if (val.toString().equals("3"))
                    neworientation = 2;

                // The game is told to reload only on an actual change.
                if (neworientation != orientation) {
                    orientation = neworientation;
                    editor.putInt(ORIENTATION, orientation);
                    editor.commit();
                    try {
                        FreeCell.newSettings();
                    } catch (Throwable e) {
                    }
                }
                return true;
            }
        });

        Preference bgList = findPreference("bgPref");
        bgList.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object val) {
                list = (ListPreference) preference;
                SharedPreferences settings = getSharedPreferences("MWFreeCell", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                backgroundIndex = settings.getInt(BACKGROUND, 0);
                int newIndex = backgroundIndex;

                // Values "1" to "3" map to stored indexes 0 to 2. For example, with 1 saved,
                // picking "1" gives newIndex 0, which differs, so it is written and the event
                // sent.
                if (val.toString().equals("1"))
                    newIndex = 0;
                else if (val.toString().equals("2"))
                    newIndex = 1;
                else if (val.toString().equals("3"))
                    newIndex = 2;
                else if (val.toString().equals("4")) {
                    // "4" opens the image picker and returns false so the list keeps its old
                    // selection. The custom image arrives later through onActivityResult and
                    // CropActivity.
                    getImage(0);
                    return false;
                }

                // Writing, reloading and the BackgroundChanged event (marked not custom) all
                // happen only when the index changes.
                if (newIndex != backgroundIndex) {
                    backgroundIndex = newIndex;
                    editor.putInt(BACKGROUND, backgroundIndex);
                    needCommit = true;
                    editor.commit();
                    try {
                        FreeCell.newSettings();
                    } catch (Exception e) {
                    }
                    sendBackgroundChangedEvent(false);
                }
                return true;
            }
        });

        final ImageListPreference cfList = (ImageListPreference) findPreference("cfPref");
        // When FreeCell.cardW is below 65, the card-face row is disabled and removed. Otherwise it
        // shows the stored "cfValue", defaulting to STD_BOLD.
        if (FreeCell.cardW < 65) {
            cfList.setEnabled(false);
            removePreferenceFromGroup(cfList, "preferenceCategoryVisual");
        } else {
            cfList.setValue(FreeCell.settings.getString("cfValue", "STD_BOLD"));
        }

        cfList.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {
                String c = (String) value;

                String curStr = FreeCell.settings.getString("cfValue", "STD_BOLD");
                // Nothing happens unless the face differs from the stored one. In order, it saves
                // the new face, selects it, resizes every card, reloads settings and sends
                // SFL.CardFaceChanged.
                if (!curStr.equals(c)) {
                    SharedPreferences.Editor editor = FreeCell.settings.edit();
                    editor.putString("cfValue", c);
                    editor.commit();
                    FreeCell.chooseCardFace(c);

                    // If there is no game view, reading FreeCell.mwview.cards throws. The throw is
                    // caught here, and the remaining steps still run.
                    try {
                        for (int i = 0; i < FreeCell.mwview.cards.length; i++) {
                            FreeCell.mwview.cards[i].refreshCardSize(FreeCell.mwview.imageManager);
                        }
                    } catch (Throwable e) {
                    }

                    try {
                        FreeCell.newSettings();
                    } catch (Throwable e) {
                    }
                    SFLEventManager.instance().sendEvent(new SFLEvent("SFL.CardFaceChanged"));
                }
                return true;
            }
        });

        final Preference tapCheck = findPreference("tapMoveCheckBox");
        tapCheck.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                CheckBoxPreference cb = (CheckBoxPreference) preference;
                SharedPreferences settings = getSharedPreferences("MWFreeCell", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();

                // Same pattern as hints: the stored tap-move flag follows the checkbox's new
                // state.
                if (cb.isChecked()) {
                    editor.putBoolean(TAPMOVE, true);
                    needCommit = true;
                    editor.commit();
                } else {
                    editor.putBoolean(TAPMOVE, false);
                    needCommit = true;
                    editor.commit();
                }
                return true;
            }
        });

        final Preference toastCheck = findPreference("moveRuleCheckBox");
        toastCheck.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                CheckBoxPreference cb = (CheckBoxPreference) preference;
                SharedPreferences settings = getSharedPreferences("MWFreeCell", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();

                // The move-rule message flag is stored from the checkbox's new state.
                if (cb.isChecked()) {
                    editor.putBoolean(TOAST, true);
                    needCommit = true;
                    editor.commit();
                } else {
                    editor.putBoolean(TOAST, false);
                    needCommit = true;
                    editor.commit();
                }
                return true;
            }
        });

        final Preference dimCheck = findPreference("highlightMovesCheckBox");
        dimCheck.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                CheckBoxPreference cb = (CheckBoxPreference) preference;
                SharedPreferences settings = getSharedPreferences("MWFreeCell", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();

                // The highlight flag is stored from the checkbox's new state.
                if (cb.isChecked()) {
                    editor.putBoolean(HIGHLIGHT_MOVABLE_CARDS, true);
                    needCommit = true;
                    editor.commit();
                } else {
                    editor.putBoolean(HIGHLIGHT_MOVABLE_CARDS, false);
                    needCommit = true;
                    editor.commit();
                }
                return true;
            }
        });

        final CheckBoxPreference congratsCheck = (CheckBoxPreference) findPreference("congratsCheckBox");
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // At 120 dpi or lower, or on a non-English device, the congratulations row is disabled and
        // removed from its category.
        if (dm.densityDpi <= 120 || !DeviceLanguage.isEnglish()) {
            congratsCheck.setEnabled(false);
            removePreferenceFromGroup(congratsCheck, "preferenceCategoryPrefs");
        }

        // The checkbox shows the opposite of FreeCell.congratsOff.
        if (FreeCell.congratsOff)
            congratsCheck.setChecked(false);
        else
            congratsCheck.setChecked(true);

        congratsCheck.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                CheckBoxPreference cb = (CheckBoxPreference) preference;
                SharedPreferences settings = getSharedPreferences("MWFreeCell", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();

                // A checked box means congratulations are on, so CONGRATS and congratsOff are both
                // set false; unchecking sets both true. The static field is updated so the running
                // game sees it at once.
                if (cb.isChecked()) {
                    editor.putBoolean(CONGRATS, false);
                    needCommit = true;
                    FreeCell.congratsOff = false;
                    editor.commit();
                } else {
                    editor.putBoolean(CONGRATS, true);
                    needCommit = true;
                    FreeCell.congratsOff = true;
                    editor.commit();
                }
                return true;
            }
        });

        final Preference fullscreenCheck = findPreference("fullscreenCheckBox");
        fullscreenCheck.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                CheckBoxPreference cb = (CheckBoxPreference) preference;
                SharedPreferences settings = getSharedPreferences("MWFreeCell", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();

                // The flag is saved first and then applied to the game activity. If the game
                // activity is absent, the failure is ignored and the saved value takes effect
                // later.
                if (cb.isChecked()) {
                    editor.putBoolean(FULLSCREEN, true);
                    editor.commit();
                    try {
                        FreeCell.appInstance.setFullscreen(true);
                    } catch (Throwable e) {
                    }
                } else {
                    editor.putBoolean(FULLSCREEN, false);
                    editor.commit();
                    try {
                        FreeCell.appInstance.setFullscreen(false);
                    } catch (Throwable e) {
                    }
                }
                return true;
            }
        });

        Preference aliasView = findPreference("aliasPref");
        aliasView.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // AliasConfig is flagged as opened from settings before it starts, so it can read
                // the flag during its own creation.
                AliasConfig.fromSettings = true;
                Intent myIntent = new Intent(getBaseContext(), AliasConfig.class);
                startActivity(myIntent);
                return true;
            }
        });

        Preference friendEmail = findPreference("tellFriendPref");
        friendEmail.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // The subject and chooser title go into fields, so each click reloads them from
                // string resources.
                subjectText = getString(R.string.friendEmailSubject);
                sendMail = getString(R.string.tellFriend);
                // Sharing unlocks an achievement when play services exist and sends tracking event
                // 6 tagged "settings".
                if (FreeCell.playServices != null) {
                    FreeCell.playServices.unlockAchievement(R.string.achievement_shout_it_out);
                }
                UAEventTracking.sendEventExtra(6, "settings");
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                String appName = getString(R.string.app_name);
                String bodyText;
                // When FreeCell.STORE is 1, the body links to a fixed store page; otherwise it
                // uses the webAddress string resource. Either link ends in a space before it is
                // formatted into friendEmailBody with the app name.
                if (FreeCell.STORE == 1) {
                    String appURL = "http://gamestudio.example/amazonApps/freecell.php ";

                    bodyText = getString(R.string.friendEmailBody, appName, appURL);
                } else {
                    String webAddress = getString(R.string.webAddress) + " ";
                    bodyText = getString(R.string.friendEmailBody, appName, webAddress);
                }

                // set the type
                emailIntent.setType("text/plain");

                // add a list of recipients
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{});
                // add the subject
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subjectText);
                // add the message
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, bodyText);
                // Counts every share started from this screen.
                FreeCell.tafs++;
                FreeCell.setProcessKillTempTimeoutFactor(3); //  time out the auto process killer by 3x
                startActivity(Intent.createChooser(emailIntent, sendMail));
                return true;
            }
        });

        Preference webViewFB = findPreference("facebookPref");
        webViewFB.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    // If no activity can handle the link, startActivity throws and the error is
                    // ignored, leaving the user on settings.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.facebook.com/gamestudio#!/gamestudio?view=info"));
                    startActivity(browserIntent);
                } catch (Throwable e) {
                }

                return true;
            }
        });

        Preference webViewTwit = findPreference("twitterPref");
        webViewTwit.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    // Failures such as no browser being available are swallowed, as for the other
                    // social row.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://mobile.twitter.com/GameStudio"));
                    startActivity(browserIntent);
                } catch (Throwable e) {
                }
                return true;
            }
        });

        // Opens the rules screen on top of settings; no settings change.
        Preference rulesView = findPreference("rulesPref");
        rulesView.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent myIntent = new Intent(getBaseContext(), Rules.class);
                startActivity(myIntent);
                return true;
            }
        });

        // Closes settings and, 50 ms later on this thread's looper, asks the game view to offer
        // its learn-to-play prompt. The delay makes the call run after finishing has begun, and it
        // is skipped if the game view is gone.
        Preference tutorialPref = findPreference("tutorialPref");
        tutorialPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    instance.finish();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (FreeCell.mwview != null) {
                                FreeCell.mwview.promptLearnToPlay();
                            }
                        }
                    }, 50);
                } catch (Throwable e) {
                }
                return true;
            }
        });

        // Launches AboutDeals on top of settings.
        Preference aboutView = findPreference("aboutPref");
        aboutView.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent myIntent = new Intent(getBaseContext(), AboutDeals.class);
                startActivity(myIntent);
                return true;
            }
        });

        // Launches the scoring explanation on top of settings.
        Preference scoringView = findPreference("scoringPref");
        scoringView.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent myIntent = new Intent(getBaseContext(), Scoring.class);
                startActivity(myIntent);
                return true;
            }
        });

        Preference webViewPriv = findPreference("privacyPref");
        webViewPriv.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The page is shown inside MobilityWeb, which receives it in the "website" extra.
                Intent myIntent = new Intent(getBaseContext(), MobilityWeb.class);
                myIntent.putExtra("website", "http://www.gamestudio.example/androideulaprivacy.php");
                try {
                    startActivity(myIntent);
                } catch (Throwable e) {
                }
                return true;
            }
        });

        Preference supportEmail = findPreference("supportEmailPref");
        supportEmail.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Each click reloads the recipient, subject, chooser title and problem text from
                // resources. The body is the problem text followed directly by the supportInfo()
                // report.
                supportEmails = getString(R.string.supportEmailAddress);
                subjectText = getString(R.string.supportSubject);
                sendMail = getString(R.string.sendEmail);
                problemText = getString(R.string.emailProblem);

                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                // set the type
                emailIntent.setType("plain/text");
                // add a list of recipients
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{supportEmails});
                // add the subject
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subjectText);
                // add the message
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, problemText + supportInfo());
                FreeCell.setProcessKillTempTimeoutFactor(3); //  time out the auto process killer by 3x
                startActivity(Intent.createChooser(emailIntent, sendMail));
                return true;
            }
        });

        // The tell-a-friend row is removed on non-English devices, after its listener is already
        // attached.
        if (!DeviceLanguage.isEnglish()) removePreferenceFromGroup(friendEmail, "preferenceCategorySocial");

        Preference whatsNewPref = findPreference("whatsNewPref");
        whatsNewPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                try {
                    // The force-show flag is committed before finishing, and whatsNew runs on the
                    // game view 50 ms later, only if it still exists.
                    FreeCell.settings.edit().putBoolean("whatsnewforceshow", true).commit();
                    instance.finish();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (FreeCell.mwview != null) {
                                FreeCell.mwview.whatsNew();
                            }
                        }
                    }, 50);
                } catch (Throwable e) {
                }
                return true;
            }
        });

        Context context = getApplicationContext();
        Preference webView = findPreference("copyrightPref");
        // The summary reads the version label plus getAppVersion(), which gives "0" when the
        // package lookup fails.
        String sum = context.getString(R.string.freecellversion) + " " + getAppVersion();
        webView.setSummary(sum);
        webView.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent myIntent = new Intent(getBaseContext(), MobilityWeb.class);
                // STORE 1 opens a store-specific page; any other value opens the main site.
                if (FreeCell.STORE == 1)
                    myIntent.putExtra("website", "http://www.gamestudio.example/amazonApps/amazonAppStore.php");
                else
                    myIntent.putExtra("website", "http://www.gamestudio.example");
                startActivity(myIntent);
                return true;
            }
        });

        Button done = (Button) findViewById(R.id.settings_done);
        done.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Settings close first. Then the game saves its prefs and reloads settings, and
                // any failure, such as a missing game view, is ignored.
                finish();
                try {
                    FreeCell fc = FreeCell.appInstance;
                    FreeCell.mwview.saveGamePrefs();
                    FreeCell.newSettings();
                } catch (Exception e) {
                }
            }
        });

        Button reset = (Button) findViewById(R.id.settings_reset);
        // Hidden but still taking its space in the layout, since INVISIBLE keeps the view's size.
        reset.setVisibility(View.INVISIBLE);

        try {
            // Click sounds on the list and Done button start out matching the game's MWView.sounds
            // flag.
            if (FreeCell.mwview != null) {
                ListView listView = (ListView) findViewById(android.R.id.list);
                listView.setSoundEffectsEnabled(MWView.sounds);
                done.setSoundEffectsEnabled(MWView.sounds);
            }
        } catch (Throwable e) {
        }

        //Scroll to Preference if requested
        if (preferenceToAutoScrollTo != null && !preferenceToAutoScrollTo.equals("")) {
            // Both keys are cleared right after use, so only this creation follows them.
            autoScrollThroughSettings(preferenceToAutoScrollTo, preferenceToAutoClick);
            preferenceToAutoScrollTo = null;
            preferenceToAutoClick = null;
        }

    }//end onCreate

    /**
     * Posts SFL.BackgroundChanged with an IsCustom property. The built-in list passes false; it is
     * public and static so other classes can announce a custom image.
     */
    public static void sendBackgroundChangedEvent(boolean isCustom) {
        SFLEvent event = new SFLEvent("SFL.BackgroundChanged");
        event.setProperty("IsCustom", isCustom);
        SFLEventManager.instance().sendEvent(event);
    }

    /**
     * Scrolls without clicking anything.
     */
    public static void setAutoScrollToPreference(String preferenceKey) {
        setAutoScrollAndClickPreferences(preferenceKey, null);
    }

    /**
     * The keys are only stored here; the scroll and click happen in the next onCreate of this
     * activity.
     */
    public static void setAutoScrollAndClickPreferences(String scrollPreferenceKey, String clickPreferenceKey) {
        preferenceToAutoScrollTo = scrollPreferenceKey;
        preferenceToAutoClick = clickPreferenceKey;
    }

    /**
     * Waits 500 ms so the list has its items, then scrolls. If a click key is given, it clicks
     * that row 500 ms after the scroll starts. An empty or null destination does nothing.
     */
    private void autoScrollThroughSettings(final String destinationPreferenceKey, final String clickPreferenceKey) {
        if (destinationPreferenceKey != null && !destinationPreferenceKey.equals("")) {
            final PreferenceScreen pScreen = (PreferenceScreen) findPreference("preferenceScreen");
            final ListView preferenceListView = (ListView) findViewById(android.R.id.list);
            try {
                preferenceListView.postDelayed(new Runnable() {
                    public void run() {
                        //scroll to destination
                        try {
                            // smoothScrollToPosition(position, boundPosition) heads for the last
                            // item but stops while the destination row is still visible. The
                            // effect is to scroll down as far as possible with the destination on
                            // screen. Failures are swallowed.
                            preferenceListView.smoothScrollToPosition(preferenceListView.getAdapter().getCount() - 1, findPreferencePosition(destinationPreferenceKey));
                            //click the preference
                            if (clickPreferenceKey != null && !clickPreferenceKey.equals("")) {
                                preferenceListView.postDelayed(new Runnable() {
                                    public void run() {
                                        try {
                                            // A click key that is not found gives position -1, and
                                            // the resulting exception is swallowed.
                                            pScreen.onItemClick(null, null, findPreferencePosition(clickPreferenceKey), 0);
                                        } catch (Throwable e) {
                                        }
                                    }
                                }, 500);
                            }
                        } catch (Throwable e) {
                        }
                    }
                }, 500);
            } catch (Throwable t) {
                Log.e("Preferences", "autoScrollThroughSettings() -> Smooth Scroll", t);
            }
        }
    }

    /**
     * Linear search of the root adapter, whose items include category headers, so a row's position
     * counts the headers above it. Returns -1 when the key is unknown or the row has been removed.
     */
    private int findPreferencePosition(String preferenceKey) {
        PreferenceScreen pScreen = (PreferenceScreen) findPreference("preferenceScreen");
        ListAdapter adapter = pScreen.getRootAdapter();
        Preference preference = findPreference(preferenceKey);

        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).equals(preference)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Looks up the row's position by key and clicks it; an unknown key gives -1 and the failure is
     * swallowed.
     */
    private void clickPreference(String preferenceKey) {
        try {
            clickPreference(findPreferencePosition(preferenceKey));
        } catch (Throwable e) {
        }
    }

    /**
     * Simulates a tap by handing the adapter position to the screen's onItemClick; any failure is
     * ignored.
     */
    private void clickPreference(int preferencePosition) {
        try {
            PreferenceScreen pScreen = (PreferenceScreen) findPreference("preferenceScreen");
            pScreen.onItemClick(null, null, preferencePosition, 0);
        } catch (Throwable e) {
        }
    }

    /**
     * Reads versionName for the fixed package name; any lookup failure leaves the default "0".
     */
    private String getAppVersion() {
        Context context = getApplicationContext();
        String version = "0";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo("com.cyreno.freecell", 0);
            version = pi.versionName;
        } catch (Exception e) {
        }
        return version;
    }

    /**
     * Builds the plain-text report appended to support emails. Each of its three sections has its
     * own try, so a failure in one still leaves the lines from the others.
     */
    @SuppressWarnings("deprecation")
    public String supportInfo() {

        StringBuffer report = new StringBuffer();

        // Gather app info
        try {
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            report.append("Android FreeCell Version=" + info.versionName + "\n");
        } catch (Throwable t) {
            // Wording differs from the success line so a failed lookup is easy to spot in the
            // report.
            report.append("FreeCell Version=Unknown\n");
        }

        // Gather info about the device and prefs
        try {
            report.append("Android Ver=" + Build.VERSION.RELEASE + " Level=" + Build.VERSION.SDK_INT + "\n");
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int dpi = dm.densityDpi;
            int w = FreeCell.calculateWidth();
            int h = FreeCell.calculateHeight();
            double d = FreeCell.calculateDensity();
            // Width and height are reported in portrait order. For example, 1920x1080 becomes
            // Width=1080 Height=1920.
            if (w > h) {
                // swap, so width w/h is usual portrait mode
                int temp = w;
                w = h;
                h = temp;
            }

            // approximate screen dimension
            double x = FreeCell.calculateScreenDiagonal();
            // Inches and density are printed with two decimals, such as 5.4567 printing as 5.46.
            // String.format uses the default locale, so some devices print a comma as the
            // separator.
            report.append("Width=" + w + " Height=" + h + " DPI=" + dpi + " Inches=" + String.format("%.2f", x) + " Density=" + String.format("%.2f", d) + "\n");

            report.append("Manuf=" + Build.MANUFACTURER + " Brand=" + Build.BRAND + "\n");
            report.append("Model=" + Build.MODEL + " Device=" + Build.DEVICE + "\n");
            SharedPreferences settings = getSharedPreferences("MWFreeCell", Context.MODE_PRIVATE);
            // An animation setting of 1, which is also the default, reports as Many; any other
            // value reports as Few.
            boolean animsMany = settings.getInt(ANIMATIONS_AND_SOUNDS, 1) == 1;

            report.append("Sounds=" + (settings.getBoolean(SOUNDS, true) ? "On" : "Off"));
            report.append(" Anim&Sounds=" + (animsMany ? "Many" : "Few"));
            report.append(" AutoHints=" + (settings.getBoolean(HINTS, true) ? "On" : "Off"));

            report.append("\nFullscreen=" + (settings.getBoolean(FULLSCREEN, true) ? "On" : "Off"));

            String[] orientStrings = {"Auto", "Portrait", "Landscape"};
            // The orientation handler only writes 0, 1 or 2, and these index Auto, Portrait and
            // Landscape here. An out-of-range value would throw and end this section with the
            // error line.
            report.append(" Orientation=" + orientStrings[settings.getInt(ORIENTATION, 0)]);

            report.append("\nDontKeepActivities=" + (FreeCell.isDontKeepActivitiesOptionSet(this) ? "On" : "Off"));

            // tell if we're logged into gpgs
            report.append("\nGPGS=");
            // Reports Unknown without a play-services object, Unavailable when it reports
            // unavailable, and otherwise the login state.
            if (FreeCell.playServices == null) {
                report.append("Unknown");
            } else if (!FreeCell.playServices.isAvailable()) {
                report.append("Unavailable");
            } else {
                report.append(FreeCell.playServices.isConnected() ? "Logged In" : "Logged Out");
            }

            report.append(" GoalAnims=" + (SFLProgressionManager.instance().isUiEnabled() ? "On" : "Off"));
            report.append(" Notifications=" + (SFLProgressionManager.instance().isNotificationsEnabled() ? "On" : "Off"));
        } catch (Throwable t) {
            report.append("An error occurred getting device info\n");
        }

        try {
            report.append("\nStore=" + FreeCell.STORE);
            report.append(" AdControl=2.1.4");
            // The last ad networks are reported only when the game activity and its ad control
            // exist.
            if (FreeCell.appInstance != null && FreeCell.appInstance.adControl != null)
                report.append("\nAd net=" + FreeCell.appInstance.adControl.getLastAdNets() + "\n");
        } catch (Throwable t) {
        }

        return report.toString();
    }

    /**
     * Before the activity finishes, any image picker it started and is still waiting on is closed,
     * and the pending code is cleared.
     */
    @Override
    public void finish() {
        if (waitingOnRequestCode != null) {
            finishActivity(waitingOnRequestCode);
            waitingOnRequestCode = null;
        }
        super.finish();
    }

    /**
     * The parameter is used as the request code. When offline, the picker is asked for local
     * images only. The code is recorded before the picker starts so finish() can close it, and
     * failure to start shows a toast.
     */
    private void getImage(int responseCode) {
        try {
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            photoPickerIntent.setType("image/*");

            if (!Shared.isNetworkAvailable()) {
                photoPickerIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            }

            waitingOnRequestCode = responseCode;
            FreeCell.setProcessKillTempTimeoutFactor(3); //  time out the auto process killer by 3x
            startActivityForResult(photoPickerIntent, responseCode);
        } catch (Throwable t) {
            showToastMessage(R.string.unableselimg);
        }
    }

    /**
     * The pending code is cleared for every result. A successful pick moves on to cropping;
     * cancelling or failing reopens the background list so the user can choose again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        waitingOnRequestCode = null;

        switch (requestCode) {
            case REQ_CODE_PICK_IMAGE_BG:
                if (resultCode == RESULT_OK)
                    accessImageAndLaunchCropActivity(imageReturnedIntent);
                else
                    try {
                        clickPreference("bgPref");
                    } catch (Throwable e) {
                    }
                break;
        }
    }

    /**
     * The picked image's URI goes in CropActivity's static field, and background cropping is
     * switched on, before the activity starts. A null result intent does nothing.
     */
    private void accessImageAndLaunchCropActivity(Intent data) {
        if (data != null) {
            try {
                CropActivity.imageUri = data.getData();
                CropActivity.enableBackgroundCropping();
                Intent myIntent = new Intent(getBaseContext(), CropActivity.class);
                startActivity(myIntent);
            } catch (Throwable t) {
                showToastMessage(R.string.unableselimg);
            }
        }
    }

    @Override
    protected void onPause() {
        // Progression data is saved on each pause so checkbox changes persist even if the process
        // ends.
        super.onPause();
        // the Goals and Levels / Goal Reminders rows change the progression settings
        SFLProgressionManager.instance().saveData();
        // Releases the toast layout tied to this activity so it is not kept after the screen
        // leaves.
        CustomToast.destroyLayout(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static reference so other code does not reach a destroyed activity.
        instance = null;
    }

    /**
     * The category key must name a PreferenceGroup. A missing key, or one that is not a group, is
     * ignored and the row stays.
     */
    private void removePreferenceFromGroup(Preference pref, String categoryName) {
        try {
            PreferenceGroup pg = (PreferenceGroup) findPreference(categoryName);
            pg.removePreference(pref);
        } catch (Throwable e) {
        }
    }

    private void showToastMessage(int strID) {
        Context context = getApplicationContext();
        // The toast uses the application context's strings and 7000L as its duration, centred.
        CustomToast toast = CustomToast.makeText(this, context.getString(strID), 7000L);
        toast.setPosition(CustomToast.Position.CENTER);
        toast.setBackgroundColor(0xffffffff);   // opaque white
        toast.setTextColor(0xff000000);         // opaque black
        toast.show();
    }

    private void displayCropFailedDialog() {
        // The flag is cleared before the dialog is built, so a failure to show it does not make it
        // repeat on the next resume.
        showCropFailedMessage = false;
        try {
            new AlertDialog.Builder(this).setMessage(R.string.cropFailedMessage).setNeutralButton(R.string.ok, null).create().show();
        } catch (Throwable e) {
        }
    }

}
