/*
 * Keeps app and debug settings in one named preference file through a shared PreferencesHelper. It
 * offers generic typed get and store calls plus one accessor per known key, and store calls return
 * the helper's boolean result. ContextUtils reads the debug operator override and caches its
 * detected country code here.
 */
package com.garvelin.utils;

import java.util.List;

public class DeviceStore {
    /**
     * Name of the preference file that every accessor reads and writes.
     */
    public static final String PREFERENCE_FILE_NAME = "SystemMessagePreference";
    public static final String PREFERENCE_DETAILED_LOGGING = "logger_detailed_framework";
    public static final String PREFERENCE_NETWORK_DATA = "logger_network_data";
    public static final String PREFERENCE_JSON_LOGGED = "logger_json";
    public static final String PREFERENCE_SHOW_DETAILED_TOASTS = "show_detailed_network_toasts";
    /**
     * The delay is kept as a string and converted to an int by getNetworkDelay.
     */
    public static final String PREFERENCE_NETWORK_DELAY = "async_client_network_delay";
    public static final String PREFERENCE_DEBUG_MCC_MNC = "debug_mcc_mnc";
    public static final String PREFERENCE_NETWORK_CONFIG_NAME = "network_config_name";
    public static final String PREFERENCE_USER_NAME = "user.name";
    public static final String PREFERENCE_PASSWORD = "password";
    public static final String PREFERENCE_PROFILE = "profile";
    public static final String PREFERENCE_FULL_NAME = "full.name";
    public static final String PREFERENCE_DISABLE_ANALYTICS = "analytics_disabled";

    public static final String PREFERENCE_NOTIFICATIONS_CHECK = "upgrade.notifications";

    /**
     * Key under which ContextUtils.getCountryCode caches its country code.
     */
    public static final String PROFILE_LOCATION = "profile.location";
    private static final String IS_TUTORIAL_SHOWN = "is.tutorial.shown";
    private static final String PUBLIC_IS_TUTORIAL_SHOWN = "public.is.tutorial.shown";
    private static final String PRIVATE_IS_TUTORIAL_SHOWN = "private.is.tutorial.shown";
    private static final String STICKER_UPGRADE_POPUP = "sticker_upgrade_popup";

    /**
     * Created once at class load and shared by all static accessors.
     */
    private static PreferencesHelper helper = new PreferencesHelper(PREFERENCE_FILE_NAME);

    /**
     * The generic accessors accept any key, including the constants above; values for missing keys
     * come from PreferencesHelper.
     */
    public static boolean getBooleanPreference(String preferenceName) {
        return helper.getBoolean(preferenceName);
    }

    public static boolean storeBooleanPreference(String preferenceName, boolean value) {
        return helper.storeBoolean(preferenceName, value);
    }

    public static int getIntegerPreference(String preferenceName) {
        return helper.getInt(preferenceName);
    }

    public static boolean storeIntegerPreference(String preferenceName, int value) {
        return helper.storeInt(preferenceName, value);
    }

    public static List<String> getStringListPreference(String preferenceName) {
        return helper.getStringList(preferenceName);
    }

    public static boolean storeStringListPreference(String preferenceName, List<String> value) {
        return helper.storeStringList(preferenceName, value);
    }

    public static boolean isDetailedLogging() {
        return helper.getBoolean(PREFERENCE_DETAILED_LOGGING);
    }

    public static boolean isNetworkDataLogged() {
        return helper.getBoolean(PREFERENCE_NETWORK_DATA);
    }

    public static boolean isJSONLogged() {
        return helper.getBoolean(PREFERENCE_JSON_LOGGED);
    }

    public static boolean showDetailedToasts() {
        return helper.getBoolean(PREFERENCE_SHOW_DETAILED_TOASTS);
    }

    public static String getNetworkConfig() {
        return helper.getString(PREFERENCE_NETWORK_CONFIG_NAME);
    }

    public static int getNetworkDelay() {
        // A missing or empty value gives 0. A non-numeric value such as "abc" also gives 0, and
        // the stored text is overwritten with "0" so later reads parse.
        String delayString = helper.getString(PREFERENCE_NETWORK_DELAY);
        int result = 0;
        if (!Utils.isNullOrEmpty(delayString)) {
            try {
                result = Integer.parseInt(delayString);
            } catch (NumberFormatException nfe) {
                helper.storeString(PREFERENCE_NETWORK_DELAY, "0");
            }
        }

        return result;
    }

    /**
     * Read by ContextUtils.getSimOperator, where a non-empty value replaces the SIM's operator.
     */
    public static String getDebugMCCMNC() {
        return helper.getString(PREFERENCE_DEBUG_MCC_MNC);
    }

    public static String getNotificationsCheck() {
        return helper.getString(PREFERENCE_NOTIFICATIONS_CHECK);
    }

    /**
     * Stores the given text unchanged; no format is checked here.
     */
    public static boolean setNotificationsCheck(String time) {
        return helper.storeString(PREFERENCE_NOTIFICATIONS_CHECK, time);
    }

    public static boolean getStickerUpgradePopupShown() {
        return helper.getBoolean(STICKER_UPGRADE_POPUP);
    }

    public static boolean setStickerUpgradePopupShown(boolean value) {
        return helper.storeBoolean(STICKER_UPGRADE_POPUP, value);
    }

    public static boolean isAnalyticsDisabled() {
        return helper.getBoolean(PREFERENCE_DISABLE_ANALYTICS);
    }

    public static String getCountryCode() {
        // Returns the cached code unchecked; ContextUtils.getCountryCode validates it before use.
        return helper.getString(PROFILE_LOCATION);
    }

    public static boolean setCountryCode(String countryCode) {
        // Writes through the helper's editor directly instead of storeString, and returns the
        // result of commit.
        return helper.getEditor().putString(PROFILE_LOCATION, countryCode).commit();
    }

}
