/*
 * Saves and restores a String field in both a Bundle and SharedPreferences, so it serves every
 * scope the cache handles, including PREFERENCE.
 */
package com.garvelin.persistent_fields;

import android.content.SharedPreferences;
import android.os.Bundle;

import java.lang.reflect.Field;

public class StringPersistentFieldManager extends PersistentPreferenceFieldManager
{
  /* Life Cycle **********************************************************************************/

  StringPersistentFieldManager(Field f, PersistentFieldCache.Scope scope, String key)
  {
    super(f, scope, key);
  }

  /* Public methods ******************************************************************************/
  
  @Override
  public Object getDefaultValue()
  {
    // With a null start value, storePreferences skips a field that is still null, since isModified
    // stays false until it is set.
    return null;
  }

  @Override
  public void store(Object resId, Bundle state) throws IllegalAccessException
  {
    state.putString(getKey(), (String)field.get(resId));
  }

  @Override
  public void retrieve(Object resId, Bundle state) throws IllegalAccessException
  {
    field.set(resId, state.getString(getKey()));
  }

  @Override
  public void store(Object resId, SharedPreferences.Editor editor) throws IllegalAccessException
  {
    editor.putString(getKey(), (String)field.get(resId));
  }

  @Override
  public void retrieve(Object resId, SharedPreferences s) throws IllegalAccessException
  {
    // The null fallback is not reached through retrievePreferences, which calls this only when the
    // key is present.
    field.set(resId, s.getString(getKey(), null));
  }
}
