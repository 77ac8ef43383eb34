/*
 * Shared keys and values used across the app: preference and intent-extra names, the broadcast
 * action, the stored data file name, notification ids and request codes.
 */
package com.ralsavan.notifapp;

public class ConstantValues {
  public static final String PREFS_DOCK_STYLE = "PREFS_DOCK_STYLE";
  public static final String PREFS_DOCK_STYLE_AUTO = "PREFS_DOCK_STYLE_AUTO";
  public static final String PREFS_DOCK_STYLE_MANUAL = "PREFS_DOCK_STYLE_MANUAL";
  /**
   * ConversationActivity requests ads only once more than this many days have passed since first
   * install.
   */
  public static final int DAYS_DELAY_ADS = 3;
  public static final String ON_NOTIF_BROADCAST = "ON_NOTIF_BROADCAST";
  public static final String WHATSAPP_NAME = "WHATSAPP";
  public static final String WHATSAPP_PACKAGE = "com.whatsapp";
  public static final String FILE_DATA = "unread.dat";
  public static final long TTS_DELAY_SILENCE = 500;
  /**
   * Evaluates to 922; the three notification ids are distinct.
   */
  public static final int NOTIFICATION_GENERAL_ID = 911 + 11;
  public static final int NOTIFICATION_GHOSTMODE_ID = 911;
  public static final int NOTIFICATION_ALARM_ID = 911 + 22;
  public static final String FAKE_FILE_PREFIX = "DoubleCheck_";
  public static final String FAKE_FILE_FOLDER = "DoubleCheck";
  public static final int INTENT_PREFERENCES = 2003;
  public static final int INTENT_GET_IMAGE = 2004;
  public static final String PARAM_MESSAGES = "PARAM_MESSAGES";
  public static final String PARAM_USER_NAME = "PARAM_USER_NAME";
  public static final String PARAM_FIRST_MESSAGE = "PARAM_FIRST_MESSAGE";
}
