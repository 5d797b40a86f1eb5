/*
 * Saves and restores a short or Short field through a Bundle under its key.
 */
package com.garvelin.persistent_fields;

import android.os.Bundle;

import java.lang.reflect.Field;

public class ShortPersistentFieldManager extends PersistentFieldManager
{
  /* Life Cycle **********************************************************************************/

  ShortPersistentFieldManager(Field f, PersistentFieldCache.Scope scope, String key)
  {
    super(f, scope, key);
  }

  /* Public methods ******************************************************************************/
  
  @Override
  public Object getDefaultValue()
  {
    // A boxed zero matches the first checkpoint: a field still at 0 gives
    // Short(0).equals(Short(0)), so isModified stays false.
    return (short)0;
  }

  @Override
  public void store(Object resId, Bundle state) throws IllegalAccessException
  {
    state.putShort(getKey(), field.getShort(resId));
  }

  @Override
  public void retrieve(Object resId, Bundle state) throws IllegalAccessException
  {
    // Bundle.getShort yields 0 for a missing key, but the cache calls this only after containsKey
    // succeeds.
    field.set(resId, state.getShort(getKey()));
  }
}
