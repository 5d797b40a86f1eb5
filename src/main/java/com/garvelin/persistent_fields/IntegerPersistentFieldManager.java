/*
 * Moves an int field of the object passed as resId to and from either a Bundle or a
 * SharedPreferences, using the same key for both, with 0 as the default in each.
 */
package com.garvelin.persistent_fields;

import android.content.SharedPreferences;
import android.os.Bundle;

import java.lang.reflect.Field;

/**
 * Implements both the Bundle and the SharedPreferences store and retrieve, as int fields are also
 * used as PreferenceField.
 */
public class IntegerPersistentFieldManager extends PersistentPreferenceFieldManager
{
  /* Life Cycle **********************************************************************************/

  IntegerPersistentFieldManager(Field f, PersistentFieldCache.Scope scope, String key)
  {
    super(f, scope, key);
  }

  /* Public methods ******************************************************************************/
  
  @Override
  public Object getDefaultValue()
  {
    return 0;
  }

  @Override
  public void store(Object resId, Bundle state) throws IllegalAccessException
  {
    state.putInt(getKey(), field.getInt(resId));
  }

  @Override
  public void retrieve(Object resId, Bundle state) throws IllegalAccessException
  {
    // A Bundle without the key gives 0.
    field.set(resId, state.getInt(getKey()));
  }

  @Override
  public void store(Object resId, SharedPreferences.Editor editor) throws IllegalAccessException
  {
    // Only stages the value in the editor; it reaches the preferences once the caller commits the
    // editor.
    editor.putInt(getKey(), field.getInt(resId));
  }

  @Override
  public void retrieve(Object resId, SharedPreferences s) throws IllegalAccessException
  {
    // Gives 0 when the preferences lack the key; a value stored under the key with another type
    // makes getInt throw ClassCastException.
    field.set(resId, s.getInt(getKey(), 0));
  }
}
