/*
 * Parses the response to a notification registration. It publishes the returned token as a result
 * parameter and copies each push preference flag from the nested "prefs" object into the
 * "bubblyPreference" store. Each server key maps to exactly one stored key, and both branches
 * write the same eleven stored keys, so no flag keeps a value from an earlier parse. A string that
 * is not a JSON object makes the JSONObject constructor throw JSONException before anything is put
 * or stored.
 */
package com.garvelin.api.notifications;

import com.garvelin.net.BaseJSONParserImpl;
import com.garvelin.utils.PreferencesHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationAddParser  extends BaseJSONParserImpl
{
    @Override
    protected void processJSONInternal(String string) throws JSONException
    {
        // Opens the same named store that AddOrDeleteShareRequest and PostCreateRequest read their
        // Facebook page settings from.
        PreferencesHelper mPrefsLogin = new PreferencesHelper("bubblyPreference");
        JSONObject dataProfile = new JSONObject(string);

        // The token goes into the parser's result parameters via putParam, not into preferences. A
        // missing key yields whatever getStringSafe returns for absent values.
        putParam("notification_token", getStringSafe(dataProfile, "notification_token"));

        JSONObject prefs= getJSONObjectSafe(dataProfile, "prefs");
        if (prefs != null)
        {
            // A key missing from "prefs" is stored as whatever default getBooleanSafe returns, so
            // each stored key is still written. Stored keys are matched by exact string, so each
            // key string must stay exactly as written.
            boolean pushPrefs = getBooleanSafe(prefs, "app_update");
            mPrefsLogin.storeBoolean("push.preference.app.updates", pushPrefs);

            pushPrefs = getBooleanSafe(prefs, "celeb_post");
            mPrefsLogin.storeBoolean("push.preference.post.from.celeb", pushPrefs);

            pushPrefs = getBooleanSafe(prefs, "friend_post");
            mPrefsLogin.storeBoolean("push.preference.post.from.friends", pushPrefs);

            pushPrefs = getBooleanSafe(prefs, "like");
            mPrefsLogin.storeBoolean("push.preference.my.post.liked", pushPrefs);

            pushPrefs = getBooleanSafe(prefs, "comment");
            mPrefsLogin.storeBoolean("push.preference.coment.on.post", pushPrefs);

            pushPrefs = getBooleanSafe(prefs, "follow");
            mPrefsLogin.storeBoolean("push.preference.someone.follows.me", pushPrefs);

            pushPrefs = getBooleanSafe(prefs, "new_celeb");
            mPrefsLogin.storeBoolean("push.preference.new.celeb.added", pushPrefs);

            pushPrefs = getBooleanSafe(prefs, "share");
            mPrefsLogin.storeBoolean("push.preference.my.post.is.shared", pushPrefs);

            pushPrefs = getBooleanSafe(prefs, "related_activities");
            mPrefsLogin.storeBoolean("push.preference.post.activities", pushPrefs);

            pushPrefs = getBooleanSafe(prefs, "mention");
            mPrefsLogin.storeBoolean("push.preference.post.mention", pushPrefs);

            pushPrefs = getBooleanSafe(prefs, "message");
            mPrefsLogin.storeBoolean("push.preference.receive.private.message", pushPrefs);
        }
        else
        {
            // No preferences returned: every push preference is turned off
            mPrefsLogin.storeBoolean("push.preference.app.updates", false);
            // This list must stay in step with the eleven keys written in the branch above, or a
            // flag would survive from an earlier response.
            mPrefsLogin.storeBoolean("push.preference.post.from.celeb", false);
            mPrefsLogin.storeBoolean("push.preference.post.from.friends", false);
            mPrefsLogin.storeBoolean("push.preference.my.post.liked", false);
            mPrefsLogin.storeBoolean("push.preference.coment.on.post", false);
            mPrefsLogin.storeBoolean("push.preference.someone.follows.me", false);
            mPrefsLogin.storeBoolean("push.preference.new.celeb.added", false);
            mPrefsLogin.storeBoolean("push.preference.my.post.is.shared", false);
            mPrefsLogin.storeBoolean("push.preference.post.activities", false);
            mPrefsLogin.storeBoolean("push.preference.post.mention", false);
            mPrefsLogin.storeBoolean("push.preference.receive.private.message", false);
        }
    }
}
