package com.garvelin.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.List;

/**
 * @category Utilities_API
 * <h1>PreferencesHelper: Android SharedPreferences helper.</h1>
 */
public class PreferencesHelper {
    private String prefsFile;
    /**
     * Static and shared by every instance. It must be set before any read or write, including
     * SessionStore's static helper.
     */
    private static Context context;

    /**
     * Set the application Context for this manager on the application onCreate() method
     * You will need this only if your application uses Android SharedPreferences
     * storage.
     *
     * @param context The application Context
     */
    public static void setApplicationContext (Context context) {
    	PreferencesHelper.context = context;
    }

    /**
     * Primary constructor
     *
     * @param filename The name of the Shared Preferences file
     */
    public PreferencesHelper(String filename) {
        prefsFile = filename;
    }

    /**
     * Clear all values in the shared preference store
     */
    public void clearAll() {
        SharedPreferences.Editor editor = context.getSharedPreferences(prefsFile,Context.MODE_PRIVATE).edit();
        editor.clear();
        // commit() writes synchronously on the calling thread.
        editor.commit();
    }


    /**
     * Get the SharedPreferences file
     *
     * @return SharedPreferences handle. This is the same handle retrieved by getSharedPreferences()
     */
    public SharedPreferences getSharedPrefs() {
        return context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
    }

    /**
     * Convenience method to return the SharedPreferences.Editor instance
     * @return write-only handle to the SharedPreferences file.
     */
    public SharedPreferences.Editor getEditor() {
        // Each call creates a fresh editor. Changes take effect only when that editor is
        // committed.
        return getSharedPrefs().edit();
    }

    ////
    // Key-value storage methods
    ////

    /**
     * Saves a String value to a key in the SharedPreferences file.
     */
    public boolean storeString(String key, String value) {
        // Returns commit()'s result: true only if the value was written to storage.
        return getEditor().putString(key, value).commit();
    }

    /**
     * Saves a List of String values to a key in the SharedPreferences file.
     * This is a convenience method as the Preferences file only stores
     * individual String values. This list is flattened out into a comma-separated String.
     *
     * To read this back, retrieve the string and split by commas.
     */
    public boolean storeStringList(String key, List<String> value) {
        if (value == null) {
            // Putting null removes the key, so getStringList returns null afterwards.
            return getEditor().putString(key, null).commit();
        }
        StringBuilder result = new StringBuilder();
        for (String s : value) {
            result.append(s);
            result.append(',');
        }
        // Drops the trailing comma: ["a","b"] is stored as "a,b", and an empty list as "".
        // Elements that contain commas come back split apart.
        String sharedPreferenceString = (result.length() > 0)
                ? result.substring(0, result.length()-1)
                : "";
        return getEditor().putString(key, sharedPreferenceString).commit();
    }

    /**
     * Saves a boolean value to a key in the SharedPreferences file
     */
    public boolean storeBoolean(String key, boolean value) {
        return getEditor().putBoolean(key, value).commit();
    }

    /**
     * Saves an integer to a key in the SharedPreferences file
     */
    public boolean storeInt(String key, int value) {
        return getEditor().putInt(key, value).commit();
    }

    /**
     * Saves a long int to a key in the SharedPreferences file
     */
    public boolean storeLong(String key, long value) {
        return getEditor().putLong(key, value).commit();
    }

    ////
    // Key-value retrieval methods
    ////

    /**
     * Retrieves a boolean value associated with the supplied key,or the default value if the key
     * is not found in the file.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        return getSharedPrefs().getBoolean(key, defaultValue);
    }

    /**
     * Retrieves a boolean value associated with the supplied key,or false if the key
     * is not found in the file.
     */
    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    /**
     * Retrieves a String value associated with the supplied key,or null if the key
     * is not found in the file.
     */
    public String getString(String key) {
        return getSharedPrefs().getString(key, null);
    }

    /**
     * Retrieves a String value associated with the supplied key, or the specified default value if
     * the key is not found.
     */
    public String getString(String key, String defaultValue) {
        return getSharedPrefs().getString(key, defaultValue);
    }

    /**
     * Retrieves a List of String values associated with the supplied key,or null if the key
     * is not found in the file.
     *
     * @return list of Strings or null
     */
    public List<String> getStringList(String key) {
    	// Simply retrieve the string-value and un-flatten the list. This should contain a comma-separated
    	// list of strings. This is considered null value if we can't find the list in the file.
        String returnVal = getSharedPrefs().getString(key, null);
        // Splitting "" yields [""], so a stored empty list reads back as one empty string.
        // Trailing empty elements are dropped: "a,," reads back as ["a"]. The list has a fixed
        // size.
        return (returnVal != null) ? Arrays.asList(returnVal.split(",")) : null;
    }

    /**
     * Retrieves an integer value associated with the supplied key,or -1 if the key
     * is not found in the file.
     */
    public int getInt(String key) {
        int returnVal = -1;
        try {
            // A stored -1 cannot be told apart from a missing key or a non-int value.
            returnVal = getSharedPrefs().getInt(key, -1);
        } catch (ClassCastException cce) {
            // The value wasn't a int. So Ignore the exception.
        }
        return returnVal;
    }

    /**
     * Retrieves a long int value associated with the supplied key,or 0 if the key
     * is not found in the file.
     */
    public long getLong(String key) {
        // Unlike getInt, a non-long value under this key throws ClassCastException.
        return getSharedPrefs().getLong(key, 0);
    }

}
