/*
 * Saves and restores a list field through a Bundle as a string list; the cache's factory sends any
 * field declared exactly as ArrayList here.
 */
package com.garvelin.persistent_fields;

import android.os.Bundle;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class StringArrayListPersistentFieldManager extends PersistentFieldManager
{
  /* Life Cycle **********************************************************************************/

  StringArrayListPersistentFieldManager(Field f, PersistentFieldCache.Scope scope, String key)
  {
    super(f, scope, key);
  }

  /* Public methods ******************************************************************************/
  
  @Override
  public Object getDefaultValue()
  {
    // With a null start value, a list that is still null reads as unmodified, so a store with
    // checkModified skips it.
    return null;
  }

  @SuppressWarnings("unchecked")
  @Override
  public void store(Object resId, Bundle state) throws IllegalAccessException
  {
    state.putStringArrayList(getKey(), (ArrayList<String>)field.get(resId));
  }

  @Override
  public void retrieve(Object resId, Bundle state) throws IllegalAccessException
  {
    // The list from the Bundle is assigned straight to the field, with no copy made here.
    field.set(resId, state.getStringArrayList(getKey()));
  }
}
