/*
 * Saves a float field of the object passed as resId into a Bundle under the manager's key, and
 * sets it back from there; 0f is the default value.
 */
package com.garvelin.persistent_fields;

import android.os.Bundle;

import java.lang.reflect.Field;

public class FloatPersistentFieldManager extends PersistentFieldManager
{
  /* Life Cycle **********************************************************************************/

  FloatPersistentFieldManager(Field f, PersistentFieldCache.Scope scope, String key)
  {
    super(f, scope, key);
  }

  /* Public methods ******************************************************************************/
  
  @Override
  public Object getDefaultValue()
  {
    return 0f;
  }

  @Override
  public void store(Object resId, Bundle state) throws IllegalAccessException
  {
    state.putFloat(getKey(), field.getFloat(resId));
  }

  @Override
  public void retrieve(Object resId, Bundle state) throws IllegalAccessException
  {
    // getFloat gives 0f when the key is absent; field.set unboxes the Float into the float field.
    field.set(resId, state.getFloat(getKey()));
  }
}
