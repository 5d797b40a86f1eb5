/*
 * Keeps a handful of app-wide values, such as the push registration id, upgrade-check marker,
 * subscription status, badge and several warning and notification flags, in one private
 * SharedPreferences file through a single shared PreferencesHelper. Each setter writes one key and
 * commits at once, returning whether the commit succeeded. Each getter reads that key back.
 * PreferencesHelper.setApplicationContext must run before any of these methods, because the helper
 * looks up the file through that static context on every call.
 */
package com.garvelin.utils;

/**
 * @category Utilities_API
 * <h1>SessionStore: Session data storage to maintain state across sessions.</h1>
 */
public class SessionStore  {
    //#region Constants
    public static final String SHARED_PREFERENCE_FILE = "bubblyPreference";
    public static final String UPGRADE_VERSION_CHECK = "upgrade.version.check.settings";
    public static final String GCM_NOTIFICATION_PUSH_ON_SERVER_STATUS = "gcm.notification";
    public static final String PUSH_REGISTRATION_ID = "push.registration.id";
    public static final String IGNORE_LOCATION_SERVICES_WARNING = "ignore_location_services_warning";
    public static final String IGNORE_GOOGLE_PLAY_WARNING = "ignore_google_play_warning";
    public static final String DEPRECATED_PROFILE_USER_ID = "profile.user.id";
    public static final String DEPRECATED_PROFILE_USERNAME = "profile.username";
    public static final String DISPLAYED_LOCATION_WARNING = "displayed_location_warning";
	public static final String SUB_STATUS = "sub_status";

    /**
     * Built when the class loads but holds only the file name, so it needs no context until the
     * first read or write.
     */
    private static PreferencesHelper helper = new PreferencesHelper(SHARED_PREFERENCE_FILE);
    //#endregion

    //#region Convenience methods
    public static String getPushRegistrationId() {return helper.getString(PUSH_REGISTRATION_ID);}
    /**
     * Passing null writes null through putString, which SharedPreferences treats as removing the
     * key, so the getter then returns null.
     */
    public static boolean setPushRegistrationId(String regId) {return helper.storeString(PUSH_REGISTRATION_ID, regId);}
    public static String getUpgradeVersionCheck() {return helper.getString(UPGRADE_VERSION_CHECK);}
    public static boolean setUpgradeVersionCheck(String current) {return helper.storeString(UPGRADE_VERSION_CHECK, current);}
	/**
	 * Boolean getters return false for a key never stored, so each warning counts as not ignored
	 * or not shown until its setter writes true.
	 */
	public static boolean isLocationServicesWarningIgnored() {return helper.getBoolean(IGNORE_LOCATION_SERVICES_WARNING);}
	public static boolean setSubscribeStatus(String status) {return helper.storeString(SUB_STATUS, status);}
	/**
	 * Returns null if no status has been stored.
	 */
	public static String getSubscribeStatus() {return helper.getString(SUB_STATUS);}
	public static boolean setLocationServicesWarningIgnored(boolean value) {return helper.storeBoolean(IGNORE_LOCATION_SERVICES_WARNING, value);}
    public static boolean isGooglePlayServicesWarningIgnored() {return helper.getBoolean(IGNORE_GOOGLE_PLAY_WARNING);}
    public static boolean setGooglePlayServicesWarningIgnored(boolean value) {return helper.storeBoolean(IGNORE_GOOGLE_PLAY_WARNING, value);}
    public static boolean setGcmNotificationStatus(boolean status) {return helper.storeBoolean(GCM_NOTIFICATION_PUSH_ON_SERVER_STATUS, status);}
    public static boolean isGcmNotificationStatus() {return helper.getBoolean(GCM_NOTIFICATION_PUSH_ON_SERVER_STATUS);}
    public static boolean hasDisplayedLocationWarning() {return helper.getBoolean(DISPLAYED_LOCATION_WARNING);}
    public static boolean setDisplayedLocationWarning(boolean value) {return helper.storeBoolean(DISPLAYED_LOCATION_WARNING, value);}
	/**
	 * The badge is kept as text under a literal key, so a numeric badge must be turned into a
	 * String by the caller.
	 */
	public static boolean setBadge(String badge) {return helper.storeString("badge", badge);}
	public static String getBadge() {return helper.getString("badge");}
    //#endregion
}
