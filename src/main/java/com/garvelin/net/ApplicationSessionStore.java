/*
 * Keeps the signed-in user's session, profile and linked social or telco account data in one named
 * preferences file, reading and writing it through static methods. The User and University are
 * cached in static fields, filled from their stored JSON with Gson on first read after startup or
 * clearAll. storeUserInformation writes most login data in one editor commit; the per-provider
 * methods each commit their own small group of keys. The order of the push-preference key array
 * decides the numbers that getPushNotificationSettings reports.
 */
package com.garvelin.net;

import android.content.SharedPreferences.Editor;

import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.interfaces.ProfileImage;
import com.garvelin.model.cug.University;
import com.garvelin.model.user.User;
import com.garvelin.utils.DeviceStore;
import com.garvelin.utils.Logger;
import com.garvelin.utils.PreferencesHelper;
import com.garvelin.utils.SimpleCypher;
import com.garvelin.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import org.json.JSONObject;

import twitter4j.auth.AccessToken;

/**
 * This class handles storing of session related information.
 * 
 * These values may be kept in sharedPreferences or could be encrypted.
 * 
 */
public class ApplicationSessionStore {
	/**
	 * Log tag passed to Logger by the static methods, which have no instance to log against.
	 */
	public static final String TAG = ApplicationSessionStore.class.getSimpleName();

	// COMMON CONSTANTS
	private static final String SESSION_TOKEN 					= "session.token.bubbly.renew";
	/**
	 * Read through isFreeDataAllowed, which treats a missing value as true.
	 */
	private static final String FREE_DATA_ALLOWED				= "free.data.allowed";
	public static final String SESSION_START_TIME				= "session.start.time.bubbly";
	public static final String PROFILE_SUB_EXPIRE_DAYS 			= "profile.sub.expiry";
	public static final String PROFILE_SUB_REQUIRED				= "profile.sub.required";
	private static final String CUG_PROFILE						= "cug.university";
	private static final String CONTACT_TIME					= "contact.time";
	public static final String PROFILE_USER_JSON 				= "profile.user_json";
	public static final String PROFILE_EMAIL					= "profile.email";
	private static final String LOGIN_METHOD					= "login.method";

	// TWITTER CONSTANTS
	public static final String TWITTER_ENABLED 					= "twitter_enabled";
	private static final String TWITTER_PROFILE_IMAGE_URL		= "twitter.profile.url";
	private static final String TWITTER_ACCESSTOKEN 			= "twitter.access.token";
	private static final String TWITTER_VERIFIER 				= "twitter.verifier";
	public static final String TWITTER_USERNAME 				= "profile.twitter.username";

	// FACEBOOK CONSTANTS
	public static final String FACEBOOK_ENABLED					= "facebook_enabled";
	private static final String FACEBOOK_ID						= "profile.facebook.id";
	public static final String FACEBOOK_NAME					= "profile.facebook.screenname";
	private static final String FACEBOOK_URL					= "facebook_photo_url";
	private static final String FACEBOOK_TOKEN					= "facebook_access_token";
	public static final String FACEBOOK_PERMISSION           	= "facebook.publish.permission";
	public static final String PROFILE_FACEBOOKTIMELINE         = "profile.facebook.timeline.boolean";
	public static final String FACEBOOK_FANPAGE_ID              = "facebook.fan.page.selected.id";
	public static final String FACEBOOK_FANPAGE_NAME            = "facebook.fan.page.selected.name";
	public static final String FACEBOOK_FANPAGE_TOKEN           = "facebook.fan.page.selected.access.token";

	// GOOGLE CONSTANTS
	private static final String GOOGLE_TOKEN					= "google_token";
	private static final String GOOGLE_EMAIL					= "google_email";
	private static final String GOOGLE_NAME						= "google_name";
	private static final String GOOGLE_PHOTO					= "google_photo";

	// YAHOO CONSTANTS
	private static final String YAHOO_ID	                    = "yahoo.id";
	private static final String YAHOO_TOKEN                     = "yahoo.token";
	private static final String YAHOO_EMAIL                     = "yahoo.email";
	private static final String YAHOO_NAME                      = "yahoo.name";

	// TELCO CONSTANTS
	public static final String TELCO_NUMBER                     = "telco.number";
	public static final String CAMPAIGN_TELCO_NUMBER            = "campagin.telco.number";
	private static final String TELCO_EMAIL                     = "telco.email";

	// CONSTANTS
	private static final String PROFILE_PASSWORD 				= "profile.password";
	private static final String PROFILE_AUTOPLAY_ENABLED		= "autoplay.enabled";
	private static final String CAMPAIGN_STATUS                 = "campaign.status";
	private static final String LOGIN_STATUS                 = "login.status";

	//Keeps track of all push notification settings
	private static String[] PUSH_NOTIFICATIONS = {
		"push.preference.app.updates", 
		"push.preference.post.from.celeb", 
		"push.preference.post.from.friends",
		"push.preference.my.post.liked",
		"push.preference.coment.on.post",
		"push.preference.someone.follows.me",
		"push.preference.new.celeb.added",
		"push.preference.my.post.is.shared",
		"push.preference.post.activities",
		"push.preference.post.mention",
		"push.preference.receive.private.message"
	};

	/**
	 * These constants repeat the strings in PUSH_NOTIFICATIONS, but the number reported for a
	 * setting comes from its array position, not this declaration order: PUSH_PRIVATE_MESSAGE is
	 * declared ninth here yet is the eleventh array entry, so it reports as 11.
	 */
	public static final String PUSH_APP_UPDATES = "push.preference.app.updates";
	public static final String PUSH_POST_FROM_CELEB = "push.preference.post.from.celeb";
	public static final String PUSH_POST_FROM_MY_FRIENDS = "push.preference.post.from.friends";
	public static final String PUSH_MY_POST_IS_LIKED = "push.preference.my.post.liked";
	public static final String PUSH_COMMENT_ON_MY_POST = "push.preference.coment.on.post";
	public static final String PUSH_SOMEONE_FOLLOWS_ME = "push.preference.someone.follows.me";
	public static final String PUSH_NEW_CELEBS_ARE_ADDED = "push.preference.new.celeb.added";
	public static final String PUSH_MY_POST_IS_SHARED = "push.preference.my.post.is.shared";
	public static final String PUSH_PRIVATE_MESSAGE = "push.preference.receive.private.message";
	public static final String PUSH_POST_ACTIVITIES = "push.preference.post.activities";
	public static final String PUSH_POST_MENTION = "push.preference.post.mention";
	/**
	 * In-memory copy of the stored profile JSON; null means the next getCurrentUser call parses it
	 * again from preferences.
	 */
	private static User currentUser;
	private static University currentUniversity;


	/**
	 * Every key in this class is read and written through this one helper and its single
	 * preferences file.
	 */
	private static PreferencesHelper helper = new PreferencesHelper("bubblyPreference");

	/**
	 * Both caches are dropped together with the stored values so later getters re-read an empty
	 * store instead of returning stale objects.
	 */
	public static void clearAll() {
		currentUser = null;
		currentUniversity = null;
		helper.clearAll();
	}

	/**
	 * Passing null clears both the cached user and the stored JSON.
	 */
	public static void setCurrentUser(User user) {
		if (user == null) {
			Logger.i(TAG, "Clearing current user");
			currentUser = null;
			setUserJson(null);
		}
		else {
			// Any RuntimeException during serialisation or the write is logged and swallowed,
			// leaving the cache and the stored JSON as they were.
			try {
				GsonBuilder builder = new GsonBuilder();
				Gson gson = builder.create();
				//Do not mutate until above line is complete, as "user" may not be an instance of "currentUser"
				String json = gson.toJson(user);
				// An empty serialisation is ignored, so neither the store nor the cache changes.
				if (!Utils.isNullOrEmpty(json)) {
					//See if we are changing an older value. If there is no change, skip writing
					String current = getUserJson();
					// When the new JSON equals what is stored, the cached object is not swapped
					// either, so an equal but different User instance passed in does not replace
					// currentUser.
					if (!Utils.isStringEqual(current, json)) {
						Logger.d(TAG, "Writing updated User details for logged in user");
						setUserJson(json);
						currentUser = user;
					}
				}
			} catch (RuntimeException e) {
				Logger.logException(e);
				Logger.w(TAG, "Not updating User JSON in ApplicationSessionStore");
			}
		}
	}
	
	/**
	 * With no stored JSON Gson yields null, so the cache stays null and every call tries the parse
	 * again; malformed JSON instead erases the stored string, so later calls return null quietly.
	 */
	public static User getCurrentUser() {
		if (currentUser == null) {
			try {
				String str = getUserJson();
				Gson gson = new GsonBuilder().create();
				currentUser = gson.fromJson(str, User.class);
			} catch (JsonSyntaxException e) {
				Logger.logException(e);
				//Clear out the string so that the app can recover from such situation
				setUserJson(null);
			}
		}
		return currentUser;
	}

	private static void setUserJson(String json) {
		helper.storeString(PROFILE_USER_JSON, json);
	}

	private static String getUserJson() {
		return helper.getString(PROFILE_USER_JSON);
	}

	/**
	 * Loaded lazily like the user, but malformed JSON is only logged and not erased, so each call
	 * parses and logs it again.
	 */
	public static University getCurrentUniversity(){
		if (currentUniversity == null) {
			try {
				String str = getUniversityJson();
				Gson gson = new GsonBuilder().create();
				currentUniversity = gson.fromJson(str, University.class);
			} catch (JsonSyntaxException e) {
				Logger.logException(e);
			}
		}
		
		return currentUniversity;
	}

	/**
	 * Writes only the raw JSON; an already cached University is not replaced, and
	 * getCurrentUniversity keeps returning it until clearAll empties the cache.
	 */
	public static void setUniversity(String s) {
		helper.storeString(CUG_PROFILE, s);
	}

	private static String getUniversityJson(){
		return helper.getString(CUG_PROFILE);
	}

	public static String getEmailAddress() {
		return helper.getString(PROFILE_EMAIL);
	}

	/**
	 * The uuid is passed to SimpleCypher as the key; if encryption throws, the trace is printed
	 * and the null result is passed on to storeString.
	 */
	public static boolean storePassword(String password, String uuid){
		String encPass = null;
		try {
			encPass = SimpleCypher.encrypt(uuid, password);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return helper.storeString(PROFILE_PASSWORD, encPass);
	}

	/**
	 * The same uuid given to storePassword must be supplied here; a decrypt failure is logged and
	 * reported as null, the same as no stored password.
	 */
	public static String getPassword(String uuid){
		String password = helper.getString(PROFILE_PASSWORD);
		if(password != null){
			try {
				password = SimpleCypher.decrypt(uuid, password);
			} catch (Exception e) {
				Logger.logException(e);
				password = null;
			}
		}

		return password;
	}

	/**
	 * Calls straight through getCurrentUser, so it needs a stored user; with none this throws
	 * NullPointerException.
	 */
	public static String getUserProfilePicture(){
		return getCurrentUser().getProfileImage(ProfileImage.ImageType.UNCHANGED);
	}

	public static String getUserProfileBackground(){
		return getCurrentUser().getBackgroundUrl();	
	}

	/**
	 * Writes through the editor and returns the commit result, like the other store methods.
	 */
	public static boolean storeEmail(String email) {
		Editor edit = helper.getEditor();
		edit.putString(PROFILE_EMAIL, email);
		return edit.commit();
	}

	/**
	 * Everything put on this editor is saved together by the single commit at the end. The country
	 * code and the push-setting reset are written through other calls before that commit, so they
	 * persist even when the commit fails.
	 */
	public static boolean storeUserInformation(LoginResponse response){
		BubblyApplication application = BubblyApplication.getInstance();
		String oldUserId = application.getCurrentUserId();

		Editor edit = helper.getEditor();
		edit.putString(PROFILE_USER_JSON, response.getProfileJson());
		// A university is written only when none is cached or stored, so a later login never
		// replaces an earlier CUG profile.
		if(getCurrentUniversity() == null){
			edit.putString(CUG_PROFILE, response.getCugProfileJson());
			currentUniversity = response.getUniversity();
		}

		LoginResponse.Settings settings = response.getSettings();
		edit.putString(PROFILE_EMAIL, settings.getEmail());
		
		// Set country code.
		DeviceStore.setCountryCode(settings.getCountryCode());
		
		edit.putString(PROFILE_SUB_EXPIRE_DAYS, settings.getSubscriptionExpiration());
		edit.putBoolean(PROFILE_SUB_REQUIRED, settings.isSubscriptionRequired());
		// Both provider branches write explicit false or null values so that links saved for an
		// earlier login are overwritten rather than kept.
		if (settings.isFacebookEnabled()) {
			edit.putBoolean(FACEBOOK_ENABLED, true);
			edit.putString(FACEBOOK_NAME, settings.getFacebookUserName());
			edit.putBoolean(PROFILE_FACEBOOKTIMELINE, settings.isFacebookTimelineEnabled());
		} else {
			edit.putBoolean(FACEBOOK_ENABLED, false);
			edit.putString(FACEBOOK_NAME, null);
			edit.putBoolean(PROFILE_FACEBOOKTIMELINE, false);
		}
		if (settings.isTwitterEnabled()) {
			edit.putBoolean(TWITTER_ENABLED, true);
			edit.putString(TWITTER_USERNAME, settings.getTwitterUserName());
		} else {
			edit.putBoolean(TWITTER_ENABLED, false);
			edit.putString(TWITTER_USERNAME, null);
		}
		edit.putString(TELCO_NUMBER,settings.getPhoneNumber());
		edit.putBoolean(FREE_DATA_ALLOWED, settings.isFreeDataAllowed());
		
		// The new id must not be null because equals is called on it. For example, old "42" and
		// new "42" keep the push settings; an old id of null or "17" counts as a switch and sets
		// every push preference back on.
		String newUserId = response.getUserId();
		boolean switchingToNewUser = !newUserId.equals(oldUserId);
		if (switchingToNewUser) {
			clearPushNotificationSettings();
		}
		
		// The cache takes the response's User object directly and is not parsed from the profile
		// JSON written above.
		currentUser = response.getUser();
		return edit.commit();
	}

	public static boolean storeSessionToken(String token){
		return helper.getEditor().putString(SESSION_TOKEN, token).commit();
	}

	public static String getSessionToken() {
		return helper.getString(SESSION_TOKEN);
	}

	/**
	 * Defaults to true when the login settings were never stored.
	 */
	public static boolean isFreeDataAllowed() {
		return helper.getBoolean(FREE_DATA_ALLOWED, true);
	}

	public static boolean storeFacebookToken(String token){
		return helper.getEditor().putString(FACEBOOK_TOKEN, token).commit();
	}

	/**
	 * The photo URL is built from the Facebook id; optString returns an empty string for a missing
	 * field, so a missing id leaves an empty segment in the URL.
	 */
	public static boolean storeFacebookUser(JSONObject fbUser){
		Editor edit = helper.getEditor();
		edit.putString(FACEBOOK_ID, fbUser.optString("id"));
		edit.putString(FACEBOOK_URL, "http://graph.facebook.com/" + fbUser.optString("id") + "/picture?width=600&height=600");
		edit.putString(FACEBOOK_NAME, fbUser.optString("first_name"));
		return edit.commit();
	}

	public static boolean storeGoogleParams(String token, String email, String name, String url){
		Editor edit = helper.getEditor();
		edit.putString(GOOGLE_TOKEN, token);
		edit.putString(GOOGLE_EMAIL, email);
		edit.putString(GOOGLE_NAME, name);
		edit.putString(GOOGLE_PHOTO, url);
		return edit.commit();
	}

	/**
	 * The token secret is kept under the verifier key, so getTwitterVerifier returns the access
	 * token's secret.
	 */
	public static boolean storeTwitterParams(AccessToken accessToken, twitter4j.User twitterUser){
		Editor edit = helper.getEditor();
		edit.putString(TWITTER_ACCESSTOKEN, accessToken.getToken());
		edit.putString(TWITTER_VERIFIER, accessToken.getTokenSecret());
		edit.putString(TWITTER_PROFILE_IMAGE_URL, twitterUser.getOriginalProfileImageURL());
		edit.putString(TWITTER_USERNAME, twitterUser.getName());
		return edit.commit();
	}

	public static boolean storeYahooTokens(String token, String email, String name) {
		Editor edit = helper.getEditor();
		edit.putString(YAHOO_TOKEN, token);
		edit.putString(YAHOO_EMAIL, email);
		edit.putString(YAHOO_NAME, name);
		return edit.commit();
	}

	/**
	 * Stores the number and email together; the one-argument overload below changes only the
	 * number and leaves any stored email.
	 */
	public static boolean storeTelcoValues(String number, String email) {
		Editor edit = helper.getEditor();
		edit.putString(TELCO_NUMBER, number);
		edit.putString(TELCO_EMAIL, email);
		return edit.commit();
	}

	public static boolean storeCampaignTelcoValues(String telcoNumber) {
		Editor edit = helper.getEditor();
		edit.putString(CAMPAIGN_TELCO_NUMBER, telcoNumber);
		return edit.commit();
	}

	/**
	 * Shares the TELCO_NUMBER key with storeUserInformation, so the most recent of the two writes
	 * wins.
	 */
	public static boolean storeTelcoValues(String telco) {
		Editor edit = helper.getEditor();
		edit.putString(TELCO_NUMBER, telco);
		return edit.commit();
	}

	public static String getFacebookToken(){
		return helper.getString(FACEBOOK_TOKEN);
	}

	public static String getFacebookPhoto(){
		return helper.getString(FACEBOOK_URL);
	}

	public static String getFacebookName(){
		return helper.getString(FACEBOOK_NAME);
	}

	public static String getFacebookId(){
		return helper.getString(FACEBOOK_ID);
	}

	public static boolean isFacebookConnected(){
		return helper.getBoolean(FACEBOOK_ENABLED);
	}

	public static boolean isFacebookTimelineEnabled(){
		return helper.getBoolean(PROFILE_FACEBOOKTIMELINE);
	}

	public static String getGoogleToken(){
		return helper.getString(GOOGLE_TOKEN);
	}

	public static String getGoogleEmail(){
		return helper.getString(GOOGLE_EMAIL);
	}

	public static String getGoogleName(){
		return helper.getString(GOOGLE_NAME);
	}

	public static String getGooglePhoto(){
		return helper.getString(GOOGLE_PHOTO);
	}

	public static String getTwitterAccessToken() {
		return helper.getString(TWITTER_ACCESSTOKEN);
	}

	public static String getTwitterVerifier() {
		return helper.getString(TWITTER_VERIFIER);
	}

	public static String getTwitterProfileUrl() {
		return helper.getString(TWITTER_PROFILE_IMAGE_URL);
	}

	public static String getTwitterUserName() {
		return helper.getString(TWITTER_USERNAME);
	}

	public static boolean isTwitterConnected(){
		return helper.getBoolean(TWITTER_ENABLED);
	}

	public static String getYahooId() {
		return helper.getString(YAHOO_ID);
	}

	public static String getYahooToken() {
		return helper.getString(YAHOO_TOKEN);
	}

	public static String getYahooEmail() {
		return helper.getString(YAHOO_EMAIL);
	}

	public static String getYahooName() {
		return helper.getString(YAHOO_NAME);
	}

	public static String getTelcoNumber() {
		return helper.getString(TELCO_NUMBER);
	}

	public static String getCampaignTelcoNumber() {
		return helper.getString(CAMPAIGN_TELCO_NUMBER);
	}

	public static String getTelcoEmail() {
		return helper.getString(TELCO_EMAIL);
	}

	/**
	 * Starts at true, but the helper's boolean read replaces it whenever that read succeeds.
	 */
	public static boolean isSubscriptionRequired(){
		boolean subscriptionRequired = true;

		// Values stored as strings make getBoolean throw ClassCastException; the string is then
		// read and rewritten as a boolean so later calls succeed. For example "TRUE" becomes true,
		// and any other text becomes false.
		try{
			subscriptionRequired = helper.getBoolean(PROFILE_SUB_REQUIRED);
		}catch(java.lang.ClassCastException ex){
			// older values were stored as strings; convert them to booleans
			String oldSubsRequired = helper.getString(PROFILE_SUB_REQUIRED);
			if(oldSubsRequired.equalsIgnoreCase("true")){
				subscriptionRequired = true;
				helper.storeBoolean(PROFILE_SUB_REQUIRED, subscriptionRequired);
			}else{
				subscriptionRequired = false;
				helper.storeBoolean(PROFILE_SUB_REQUIRED, subscriptionRequired);
			}
		}

		return subscriptionRequired;
	}

	public static String getSubscriptionExpireDate(){
		return helper.getString(PROFILE_SUB_EXPIRE_DAYS);
	}
	
	/**
	 * The enabled flag is set to false rather than removed; the Facebook id, name and photo URL
	 * are kept.
	 */
	public static boolean clearFacebookInformation() {
		Editor editor = helper.getEditor();
		editor.putBoolean(FACEBOOK_ENABLED, false);
		editor.remove(FACEBOOK_TOKEN);
		editor.remove(FACEBOOK_FANPAGE_ID);
		editor.remove(FACEBOOK_FANPAGE_NAME);
		editor.remove(FACEBOOK_FANPAGE_TOKEN);
		editor.remove(FACEBOOK_PERMISSION);
		return editor.commit();
	}
	
	/**
	 * Removes the token, secret and image URL but keeps the Twitter username.
	 */
	public static boolean clearTwitterInformation() {
		Editor editor = helper.getEditor();
		editor.putBoolean(TWITTER_ENABLED, false);
		editor.remove(TWITTER_ACCESSTOKEN);
		editor.remove(TWITTER_VERIFIER);
		editor.remove(TWITTER_PROFILE_IMAGE_URL);
		return editor.commit();
	}

	/**
	 * Removes all four Yahoo keys, including the id that no method in this class writes.
	 */
	public static boolean clearYahooInformation() {
		Editor edit = helper.getEditor();
		edit.remove(YAHOO_ID);
		edit.remove(YAHOO_TOKEN);
		edit.remove(YAHOO_EMAIL);
		edit.remove(YAHOO_NAME);
		return edit.commit();
	}

	/**
	 * Opts in to all push notification settings.
	 */
	public static void clearPushNotificationSettings() {
		// Each key is written through its own storeBoolean call, so a failure partway can leave
		// only some settings switched on.
		for (String key: PUSH_NOTIFICATIONS) {
			helper.storeBoolean(key, true);
		}
	}

	/**
	 * Returns the 1-based array positions of the enabled settings joined by commas, for example
	 * "1,3" when only the first and third are on, or an empty string when none are.
	 */
	public static String getPushNotificationSettings() {
		StringBuilder prefs = new StringBuilder();
		for (int i = 0; i < PUSH_NOTIFICATIONS.length; i++) {
			boolean enabled = helper.getBoolean(PUSH_NOTIFICATIONS[i]);
			if (enabled) {
				if (prefs.length() == 0) {
					prefs.append(i+1);
				}
				else {
					prefs.append(",").append(i+1);
				}
			}
		}
		return prefs.toString();
	}

	/**
	 * Defaults to true when no value has been stored.
	 */
	public static boolean isAutoplayEnabled() {
		return helper.getBoolean(PROFILE_AUTOPLAY_ENABLED, true);
	}

	public static void setCampaignStatus(boolean status){
		Editor edit = helper.getEditor();
		edit.putBoolean(CAMPAIGN_STATUS, status);
		edit.commit();
	}

	/**
	 * Defaults to false when no status has been stored.
	 */
	public static boolean getCampaignStatus(){
		return helper.getBoolean(CAMPAIGN_STATUS, false);
	}

	/**
	 * The commit result is ignored, so a failed write is not reported to the caller.
	 */
	public static void setContactTime(){
		Editor edit = helper.getEditor();
		edit.putString(CONTACT_TIME, Utils.getCurrentTimestamp());
		edit.commit();
	}

	public static String getContactTime() {
		// Returns null when setContactTime has never run.
		return helper.getString(CONTACT_TIME, null);
	}
	
	/**
	 * Stored as an int; getLoginMethod reads it back through the helper's default.
	 */
	public static boolean setLoginMethod(int loginMethodId){
		Editor edit = helper.getEditor();
		edit.putInt(LOGIN_METHOD, loginMethodId);
		return edit.commit();
	}
	
	public static int getLoginMethod(){
		return helper.getInt(LOGIN_METHOD);
	}
}
