package com.garvelin.persistent_fields;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;

import com.garvelin.utils.Logger;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides a caching environment for processing annotations and extracting the field names as well as used
 * to identify the associated data types.
 */
public class PersistentFieldCache
{
  /* Public Enums ********************************************************************************/

  public enum Scope
  {
    /**
     * The fields maintained by an Activity or Fragment as long as the instance is alive. They are
     * saved just prior to destruction and set again before the Activity starts from where it left off.
     */
    INSTANCE,

    /**
     * These fields must be stored and retrieved by an external source. This is aimed at creating
     * workflows for Activities and Fragments. Used in order to link Activities to each other, either
     * back to those that have invoked them or to subsequent Activities and Fragments.
     * <p>
     * This field should not be used to store general persistent fields across Activities, use
     * PreferenceField instead.
     */
    WORKFLOW,
    
    /**
     * These fields are stored via shared preferences and used to store values that need to be 
     * retained across Activities in the same application, including previous runs.
     */
    PREFERENCE,
  }

  /* Private Members *****************************************************************************/
  
  private List<PersistentFieldManager> preferenceFields = new ArrayList<PersistentFieldManager>();
  private List<PersistentFieldManager> instanceFields = new ArrayList<PersistentFieldManager>();
  private List<PersistentFieldManager> workflowFields = new ArrayList<PersistentFieldManager>();
  
  /* Life Cycle **********************************************************************************/

  /**
   * Create a cache helper for the supplied object
   * @param clazz the class for which we are looking at persistent fields.
   */
  public PersistentFieldCache(Class clazz)
  {
    // Only the support-library Fragment is accepted, so a subclass of the platform
    // android.app.Fragment fails this check.
    boolean isActivity = Activity.class.isAssignableFrom(clazz); 
    boolean isFragment = Fragment.class.isAssignableFrom(clazz); 

    // Any other class is rejected here, before any field is scanned.
    if (!(isActivity || isFragment))
    {
      throw new IllegalArgumentException("Class must be either an Activity or a Fragment");
    }
    
    try
    {
      Class cls = clazz;
      
      // Base classes can contain persistent fields. We should also look at based classes and find for these fields
      while (cls != null)
      {
        // getDeclaredFields returns private fields but not inherited ones, so the superclass loop
        // is what picks up base-class fields. Subclass fields are listed before base-class fields,
        // and the loop ends after Object.
        for (Field f : cls.getDeclaredFields())
        {
          // Note that a field can carry several annotations, in which case several lists get updated
          if (f.isAnnotationPresent(PersistentField.class)) 
          {
            PersistentField a = f.getAnnotation(PersistentField.class);
            // An empty value falls back to the declaring class and field name inside the manager
            // constructor.
            String key = a.value();
            // A field with several annotations gets a separate manager per scope, each keeping its
            // own checkpoint.
            PersistentFieldManager field = createPersistentField(f, Scope.INSTANCE, key);
            instanceFields.add(field);
          }
          if (f.isAnnotationPresent(PreferenceField.class))
          {
            PreferenceField a = f.getAnnotation(PreferenceField.class);
            String key = a.value();
            PersistentFieldManager field = createPersistentField(f, Scope.PREFERENCE, key);
            preferenceFields.add(field);
          }
          if (f.isAnnotationPresent(WorkflowField.class))
          {
            WorkflowField a = f.getAnnotation(WorkflowField.class);
            String key = a.value();
            PersistentFieldManager field = createPersistentField(f, Scope.WORKFLOW, key);
            workflowFields.add(field);
          }
        }
        cls = cls.getSuperclass();
      }
    }
    catch (SecurityException e)
    {
      // The SecurityException is rethrown unchecked, so construction fails instead of returning a
      // cache with some lists partly filled.
      throw new RuntimeException("Cannot analyze " + clazz.getName() + ": " + e, e);
    }
  }
  
  /**
   * A factory method creating the PersistentFieldManager for the specified field, determining the appropriate
   * subclass of the manager field to store the value.
   */
  private PersistentFieldManager createPersistentField(Field f, Scope scope, String key)
  {
    PersistentFieldManager fm;
    // The order of the checks matters. String, the boxed types and ArrayList all implement
    // Serializable, and a Parcelable type may also be Serializable, so each must be tested before
    // the Serializable fallback.
    Class fieldClass = f.getType();
    if (fieldClass == boolean.class || fieldClass == Boolean.class)
    {
      fm = new BooleanPersistentFieldManager(f, scope, key);
    }
    else if (fieldClass == byte.class || fieldClass == Byte.class)
    {
      fm = new BytePersistentFieldManager(f, scope, key);
    }
    else if (fieldClass == short.class || fieldClass == Short.class)
    {
      fm = new ShortPersistentFieldManager(f, scope, key);
    }
    else if (fieldClass == int.class || fieldClass == Integer.class)
    {
      fm = new IntegerPersistentFieldManager(f, scope, key);
    }
    else if (fieldClass == long.class || fieldClass == Long.class)
    {
      fm = new LongPersistentFieldManager(f, scope, key);
    }
    else if (fieldClass == float.class || fieldClass == Float.class)
    {
      fm = new FloatPersistentFieldManager(f, scope, key);
    }
    else if (fieldClass == double.class || fieldClass == Double.class)
    {
      fm = new DoublePersistentFieldManager(f, scope, key);
    }
    else if (fieldClass == String.class)
    {
      fm = new StringPersistentFieldManager(f, scope, key);
    }
    else if (fieldClass == ArrayList.class)
    {
      // This is an exact match on ArrayList. Any ArrayList field, whatever its declared element
      // type, is handled as a list of String. A List or ArrayList subclass goes to the later
      // checks instead.
      fm = new StringArrayListPersistentFieldManager(f, scope, key);
    }
    else if (Parcelable.class.isAssignableFrom(fieldClass))
    {
      fm = new ParcelablePersistentFieldManager(f, scope, key);
    }
    else if (Serializable.class.isAssignableFrom(fieldClass))
    {
      fm = new SerializablePersistentFieldManager(f, scope, key); 
    }
    else
    {
      // An unsupported type makes the whole cache constructor fail, not just this field.
      throw new RuntimeException("Cannot persist " + f + ": The field's type is not supported");
    }

    if (Logger.DETAILED_FRAMEWORK)
    {
      Logger.d(this, "Created " + fm);
    }
    
    return fm;
  }
  
  /**
   * Store the modified values from the object in the supplied SharedPreferences.Editor
   */
  public void storePreferences(Object clazz, SharedPreferences.Editor preferences)
  {
    // Only modified fields are written. The caller still has to commit or apply the editor.
    for (PersistentFieldManager f : preferenceFields)
    {
      try
      {
        if (f.isModified(clazz))
        {
          Logger.i(this, "Writing modified preference '" + f.getKey() + "' from field: " + f.getName() + "=" + f.getValue(clazz));
          // The base store throws a RuntimeException unless the manager overrides it, and only
          // IllegalAccessException is caught here.
          f.store(clazz, preferences);
          // Checkpointing after the write means the next call skips this field until it changes
          // again.
          f.checkpoint(clazz);
        }
      }
      catch (IllegalAccessException e)
      {
        Logger.w(this, "IllegalAccessException writing to " + f);
      }
    }
  }

  /**
   * Reads all preference fields present in the supplied preferences into the object.
   * @param clazz the object into which to write the values
   * @param preferences the preferences defined in the context of this activity
   */
  public void retrievePreferences(Object clazz, SharedPreferences preferences)
  {
    for (PersistentFieldManager f : preferenceFields)
    {
      try
      {
        // If the key is absent, the field keeps whatever value it has now.
        if (preferences.contains(f.getKey()))
        {
          f.retrieve(clazz, preferences);
          if (Logger.DETAILED_FRAMEWORK)
          {
            Logger.d(this, "Read preference '" + f.getKey() + "' into field: " + f.getName() + "=" + f.getValue(clazz));
          }
          // Checkpointing the value just read keeps it from counting as modified on the next
          // storePreferences.
          f.checkpoint(clazz);
        }
      }
      catch (IllegalAccessException e)
      {
        Logger.w(this, "IllegalAccessException reading from " + f);
      }
    }
  }

  /**
   * Stores all persistent name value pairs of the given scope in the supplied bundle.
   * @param clazz the class or object providing the values to store
   * @param scope the scope from which to write the persistent fields
   * @param bundle the bundle into which to store the values
   * @param checkModified store only those values that have been modified since previously stored
   */
  public void store(Object clazz, Scope scope, Bundle bundle, boolean checkModified)
  {
    // PREFERENCE is rejected by getPersistentFields, so preference fields must go through
    // storePreferences and retrievePreferences.
    List<PersistentFieldManager> fields = getPersistentFields(scope);
    
    for (PersistentFieldManager f : fields)
    {
      try
      {
        // When checkModified is false, every field of the scope is written, even if unchanged.
        if (!checkModified || f.isModified(clazz))
        {
          if (Logger.DETAILED_FRAMEWORK)
          {
            Logger.i(this, "Saving " + f.getScope() + " field with key '" + f.getKey() + "': " + f.getName() + "=" + f.getValue(clazz));
          }
          f.store(clazz, bundle);
          f.checkpoint(clazz);
        }
      }
      catch (IllegalAccessException e)
      {
        Logger.w(this, "IllegalAccessException writing to " + f);
      }
    }
  }
  
  /**
   * Retrieves all persistent name value pairs from the supplied Bundle and calls the suitable accessors on the
   * associated object to store the values there.
   * @param clazz the class or object to which to write the values
   * @param scope the scope from which to read the persistent fields
   * @param bundle the bundle providing the values
   */
  public void retrieve(Object clazz, Scope scope, Bundle bundle)
  {
    // A null bundle, such as the saved state on a first creation, leaves every field untouched.
    if (bundle != null)
    {
      List<PersistentFieldManager> fields = getPersistentFields(scope);
      for (PersistentFieldManager f : fields)
      {
        try
        {
          // Only keys present in the bundle are applied, so fields missing from it keep their
          // current values.
          if (bundle.containsKey(f.getKey()))
          {
            f.retrieve(clazz, bundle);
            if (Logger.DETAILED_FRAMEWORK)
            {
              Logger.d(this, "Set " + f.getScope() + " field with key '" + f.getKey() + "': " + f.getName() + "=" + f.getValue(clazz));
            }
            f.checkpoint(clazz);
          }
        }
        catch (IllegalAccessException e)
        {
          Logger.w(this, "IllegalAccessException reading from " + f);
        }
      }
    }
  }
  
  /* Package methods *****************************************************************************/
  
  List<PersistentFieldManager> getPersistentFields(Scope scope)
  {
    // Only INSTANCE and WORKFLOW map to a list. PREFERENCE and null both throw
    // IllegalArgumentException.
    List<PersistentFieldManager> fields;
    
    if (Scope.INSTANCE.equals(scope))
    {
      fields = instanceFields;
    }
    else if (Scope.WORKFLOW.equals(scope))
    {
      fields = workflowFields;
    }
    else
    {
      throw new IllegalArgumentException("Invalid scope '" + scope + "'");
    }
    return fields;
  }
}
