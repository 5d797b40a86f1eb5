package com.garvelin.persistent_fields;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.garvelin.utils.Logger;
import com.garvelin.utils.Utils;

import java.lang.reflect.Field;

/**
 * Manages writing and reading to Bundles the values of one specific field. Manages in the same way
 * the use of keys to identify the field within the Bundle.
 */
public abstract class PersistentFieldManager
{
  /* Private Members *****************************************************************************/
  
  Field field;
  
  private PersistentFieldCache.Scope scope;
  
  private String key;
  
  private String nameCache;
  
  private Object previousValue;
  
  /* Life Cycle **********************************************************************************/

  PersistentFieldManager(Field f, PersistentFieldCache.Scope scope, String key)
  {
    this.field = f;
    this.scope = scope;
    // This allows private fields to be read and written through reflection.
    this.field.setAccessible(true);
    this.key = key;
    // Both null and "" fall back to the default key.
    if (Utils.isNullOrEmpty(this.key))
    {
      // The key uses the declaring class, so a field declared in a shared base class gets the same
      // key in every subclass. For example, field count in com.example.Base gives
      // com.example.Base.count.
      this.key = f.getDeclaringClass().getName() + "." + f.getName(); 
    }
    // The description is built once, because toString is used in log and exception messages.
    this.nameCache = "PersistentFieldManager " + getName() + " [Scope=" + scope + ", Type=" + f.getType() + ", Key=" + this.key + "]"; 
    // Starting from the type's default means a field still at its default reads as unmodified. For
    // example, a short field at 0 gives a boxed Short 0, which equals the default (short)0.
    this.previousValue = getDefaultValue(); 
  }

  /* Public methods ******************************************************************************/

  /**
   * Return the SharedPreferences key name to use for the SharedPreferences, or the key to use to store this value in a Bundle. By default
   * this is the fully qualified field name.
   */
  public String getKey()
  {
    return key;
  }
  
  /**
   * Return the value for this object by invoking reflection on this instance
   */
  public Object getValue(Object object)
  {
    Object value;
    try
    {
      value = field.get(object);
    }
    catch (IllegalAccessException e)
    {
      Logger.e(this, "IllegalAccessException getting value from: " + this);
      // On an access failure, null is returned, and isModified treats that like a null field.
      value = null;
    }
    return value;
  }
  
  /**
   * Return the name of this field
   */
  public String getName()
  {
    return field.getDeclaringClass().getSimpleName() + "." + field.getName();
  }
  
  public PersistentFieldCache.Scope getScope()
  {
    return scope;
  }

  /**
   * Set the previous value as the current value of the field.
   * @param object
   */
  public void checkpoint(Object object)
  {
    Object value = getValue(object);
    // The field's object itself is kept, so for reference types only assigning a value that is not
    // equal registers as a change.
    this.previousValue = value;
  }
  
  /**
   * Returns true if the field value has been modified since we last checkpointed the field, using
   * <code>equals</code> on the object value to see if they are modified.
   * @param object the object for which to compare values 
   * @return true unless previous value equals the current value
   */
  public boolean isModified(Object object)
  {
    boolean modified;
    
    Object currentValue = getValue(object);
    
    // If both are null, they have not been modified
    if (currentValue == null && previousValue == null)
    {
      modified = false;
    }
    else
    {
      // Unchanged only if the previous value equals the current value
      modified = !(previousValue != null && previousValue.equals(currentValue));
    }
    return modified;
  }
  
  /**
   * Store the current value for this field from the field on the instance into the supplied Editor.
   * Not supported by default.
   */
  public void store(Object resId, SharedPreferences.Editor editor) throws IllegalAccessException
  {
    // Managers without preference support keep this default and throw.
    throw new RuntimeException("Cannot store in SharedPreferences: " + this);
  }

  /**
   * Read the value from the supplied SharedPreferences and store it in the field.
   * Not supported by default.
   */
  public void retrieve(Object object, SharedPreferences s) throws IllegalAccessException
  {
    throw new RuntimeException("Cannot retrieve from SharedPreferences: " + this);
  }  
  
  /**
   * Returns false by default. Only subclasses that override <code>store(Object, SharedPreferences.Editor)</code>
   * and <code>retrieve(Object, SharedPreferences)</code> should return true.
   */
  public boolean supportsPreferences()
  {
    // Must stay consistent with whether store and retrieve for SharedPreferences are overridden.
    return false;
  }

  /**
   * Return the default value for the supplied field type in order to restore to default the field.
   */
  public abstract Object getDefaultValue();
  
  @Override
  public String toString()
  {
    return nameCache;
  }

  /**
   * Call the correct accessor on the supplied Fragment or Activity to set the field with the
   * matching value from the supplied <code>Bundle</code>.
   * @param fragment the object receiving the value, which must match the instance used at creation time
   * @param state the Bundle providing the values 
   */
  public abstract void retrieve(Object fragment, Bundle state) throws IllegalAccessException;

  /**
   * Call the correct accessor on the supplied Fragment or Activity to store the field value in the
   * supplied <code>Bundle</code>.
   * @param fragment the object providing the value, which must match the instance used at creation time
   * @param state the bundle into which to set the value
   */
  public abstract void store(Object fragment, Bundle state) throws IllegalAccessException;
  
}
