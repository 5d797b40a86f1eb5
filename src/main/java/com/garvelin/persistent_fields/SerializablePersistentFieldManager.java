/*
 * Saves and restores a Serializable field through a Bundle; the cache's factory picks it only
 * after the Parcelable check fails, so a type that is both goes to the Parcelable manager.
 */
package com.garvelin.persistent_fields;

import android.os.Bundle;

import java.io.Serializable;
import java.lang.reflect.Field;

public class SerializablePersistentFieldManager extends PersistentFieldManager
{
  /* Life Cycle **********************************************************************************/

  SerializablePersistentFieldManager(Field f, PersistentFieldCache.Scope scope, String key)
  {
    super(f, scope, key);
  }

  /* Public methods ******************************************************************************/
  
  @Override
  public Object getDefaultValue()
  {
    // A null start value means a field that is still null reads as unmodified.
    return null;
  }

  @Override
  public void store(Object resId, Bundle state) throws IllegalAccessException
  {
    state.putSerializable(getKey(), (Serializable)field.get(resId));
  }

  @Override
  public void retrieve(Object resId, Bundle state) throws IllegalAccessException
  {
    field.set(resId, state.getSerializable(getKey()));
  }
}
