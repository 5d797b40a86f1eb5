/*
 * Saves a byte field of the object passed as resId into a Bundle under the manager's key, and sets
 * it back from there; a boxed (byte)0 is the default value.
 */
package com.garvelin.persistent_fields;

import android.os.Bundle;

import java.lang.reflect.Field;

public class BytePersistentFieldManager extends PersistentFieldManager
{
  /* Life Cycle **********************************************************************************/

  BytePersistentFieldManager(Field f, PersistentFieldCache.Scope scope, String key)
  {
    super(f, scope, key);
  }

  /* Public methods ******************************************************************************/
  
  @Override
  public Object getDefaultValue()
  {
    return (byte)0;
  }

  @Override
  public void store(Object resId, Bundle state) throws IllegalAccessException
  {
    state.putByte(getKey(), field.getByte(resId));
  }

  @Override
  public void retrieve(Object resId, Bundle state) throws IllegalAccessException
  {
    // getByte gives 0 when the key is absent; field.set unboxes the Byte into the byte field.
    field.set(resId, state.getByte(getKey()));
  }
}
