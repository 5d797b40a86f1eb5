/*
 * Saves a double field of the object passed as resId into a Bundle under the manager's key, and
 * sets it back from there; 0.0 is the default value.
 */
package com.garvelin.persistent_fields;

import android.os.Bundle;

import java.lang.reflect.Field;

public class DoublePersistentFieldManager extends PersistentFieldManager
{
  /* Life Cycle **********************************************************************************/

  DoublePersistentFieldManager(Field f, PersistentFieldCache.Scope scope, String key)
  {
    super(f, scope, key);
  }

  /* Public methods ******************************************************************************/
  
  @Override
  public Object getDefaultValue()
  {
    return 0d;
  }

  @Override
  public void store(Object resId, Bundle state) throws IllegalAccessException
  {
    state.putDouble(getKey(), field.getDouble(resId));
  }

  @Override
  public void retrieve(Object resId, Bundle state) throws IllegalAccessException
  {
    // getDouble gives 0.0 when the key is absent; field.set unboxes the Double into the double
    // field.
    field.set(resId, state.getDouble(getKey()));
  }
}
