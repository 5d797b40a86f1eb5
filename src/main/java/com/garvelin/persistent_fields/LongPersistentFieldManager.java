/*
 * Saves a long field of the object passed as resId into a Bundle under the manager's key, and sets
 * it back from there; 0L is the default value.
 */
package com.garvelin.persistent_fields;

import android.os.Bundle;

import java.lang.reflect.Field;

public class LongPersistentFieldManager extends PersistentFieldManager
{
  /* Life Cycle **********************************************************************************/

  LongPersistentFieldManager(Field f, PersistentFieldCache.Scope scope, String key)
  {
    super(f, scope, key);
  }

  /* Public methods ******************************************************************************/
  
  @Override
  public Object getDefaultValue()
  {
    return 0L;
  }

  @Override
  public void store(Object resId, Bundle state) throws IllegalAccessException
  {
    state.putLong(getKey(), field.getLong(resId));
  }

  @Override
  public void retrieve(Object resId, Bundle state) throws IllegalAccessException
  {
    // getLong gives 0L when the key is absent; field.set unboxes the Long into the long field.
    field.set(resId, state.getLong(getKey()));
  }
}
