/*
 * Base for managers that also persist to SharedPreferences; it only reports that support, so each
 * subclass still overrides the SharedPreferences store and retrieve.
 */
package com.garvelin.persistent_fields;

import java.lang.reflect.Field;

/**
 * PersistentFieldManager for preferences.
 */
public abstract class PersistentPreferenceFieldManager extends PersistentFieldManager
{
  /* Life Cycle **********************************************************************************/

  /**
   * Creates a new instance
   */
  PersistentPreferenceFieldManager(Field f, PersistentFieldCache.Scope scope, String key)
  {
    super(f, scope, key);
  }

  /* Public methods ******************************************************************************/
  
  @Override
  public boolean supportsPreferences()
  {
    // The inherited SharedPreferences store and retrieve still throw at this level.
    return true;
  }
}
