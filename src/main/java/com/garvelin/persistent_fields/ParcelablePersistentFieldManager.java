/*
 * Saves a field holding a Parcelable, such as a Bundle, into a Bundle under the manager's key, and
 * sets it back from there; null is the default value.
 */
package com.garvelin.persistent_fields;

import android.os.Bundle;
import android.os.Parcelable;

import java.lang.reflect.Field;

/**
 * Chosen for any field whose type implements Parcelable, such as a Bundle.
 */
public class ParcelablePersistentFieldManager extends PersistentFieldManager
{
  /* Life Cycle **********************************************************************************/

  ParcelablePersistentFieldManager(Field f, PersistentFieldCache.Scope scope, String key)
  {
    super(f, scope, key);
  }

  /* Public methods ******************************************************************************/
  
  @Override
  public Object getDefaultValue()
  {
    return null;
  }

  @Override
  public void store(Object resId, Bundle state) throws IllegalAccessException
  {
    // A field value that does not implement Parcelable fails this cast with a ClassCastException;
    // a null value is stored as null.
    state.putParcelable(getKey(), (Parcelable)field.get(resId));
  }

  @Override
  public void retrieve(Object resId, Bundle state) throws IllegalAccessException
  {
    // Gives null when the key is absent, so the field is then cleared.
    field.set(resId, state.getParcelable(getKey()));
  }
}
