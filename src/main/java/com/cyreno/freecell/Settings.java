package com.cyreno.freecell;

public class Settings
{

  // Static strings used for settings
  public static final String USER_SETTINGS_LAST_DATE_KEY = "UserSettingsLastDate";

  /**
   * The keys below name entries in the preferences store. Changing a string orphans the value
   * already saved under the old name.
   */
  public static final String LAST_RUN_VERSION_CODE = "LastRunVersionCode";
  public static final String LAST_RUN_VERSION_NAME = "LastRunVersionName";

  public static final String NEW_INSTALL_TIMESTAMP = "NewInstallTimestamp";

  /**
   * This is a preference key. Its value is read and written elsewhere.
   */
  public static final String SHOW_GAMING_FLAG = "ShowGaming";

  /*
   * This flag will be true if we have never shown the overlay button before. It will be false else
   * wise.
   */
  public static final String SHOULD_SHOW_WINNING_BUTTON_OVERLAY = "ShouldShowWinningButtonOverlay";
  /*
   * This flag will be true if we have never shown the settings button overlay before. It will be
   * false else wise.
   */
  public static final String SHOULD_SHOW_SETTINGS_BUTTON_OVERLAY = "ShouldShowSettingsButtonOverlay";

  public static final String SCORE = "Score";
  public static final String SOUNDS = "Sounds";
  public static final String BACKUNDO = "BackUndo";
  public static final String TIMEMOVES = "TimeMoves";
  public static final String RUNNING = "Running";
  public static final String ANIMATIONS_AND_SOUNDS = "AnimationsAndSounds";

  public static final String ORIENTATION = "Orientation";
  public static final String HINTS = "Hints";
  public static final String BACKGROUND = "Background";
  public static final String RIGHTHAND = "RightHand";
  public static final String TAPMOVE = "TapMove";
  public static final String FULLSCREEN = "Fullscreen";

  /**
   * These values are stored under ANIMATIONS_AND_SOUNDS. Renumbering them changes the meaning of
   * saved settings.
   */
  static final int AAS_FEW = 0; // Few animations and sounds
  static final int AAS_MANY = 1; // Many animations and sounds

} // End, class Settings.
