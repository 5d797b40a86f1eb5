/*
 * Saves a boolean field of the object passed as resId into a Bundle under the manager's key, and
 * sets it back from there; false is the default value.
 */
package com.garvelin.persistent_fields;

import android.os.Bundle;

import java.lang.reflect.Field;

public class BooleanPersistentFieldManager extends PersistentFieldManager
{
  /* Life Cycle **********************************************************************************/

  BooleanPersistentFieldManager(Field f, PersistentFieldCache.Scope scope, String key)
  {
    super(f, scope, key);
  }

  /* Public methods ******************************************************************************/
  
  @Override
  public Object getDefaultValue()
  {
    return false;
  }

  @Override
  public void store(Object resId, Bundle state) throws IllegalAccessException
  {
    state.putBoolean(getKey(), field.getBoolean(resId));
  }

  @Override
  public void retrieve(Object resId, Bundle state) throws IllegalAccessException
  {
    // A Bundle without the key gives false, so a missing entry resets the field to false.
    field.set(resId, state.getBoolean(getKey()));
  }
}
