package com.garvelin.persistent_fields;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotate fields that must be stored as part of the SharedPreferences of the corresponding application. This can be
 * used in Activities as well as Fragments to maintain values while the application gets shut down or when an activity or fragment 
 * gets recycled, e.g. when the application gets rotated.
 * <p>
 * This data is setup to be retrieved by SharedPreferences and will be shared between all activities defined in this app.
 */
@Documented
@Retention(value=RetentionPolicy.RUNTIME)
@Target(value=ElementType.FIELD)
public @interface PreferenceField 
{
  /**
   * The key to use as the shared preference name. If your value changes across
   * an application's execution lifecycle then this key should be unique. If
   * you expect your application to have other random, persistent variables
   * that should not change, then this place holder key might be shared by several
   * fields in your application.
   * <p>
   * The value of this path defaults to the fully qualified name of the field if
   * it is not explicitely stipulated.
   * @return the fully qualified name of the key 
   */
  String value() default "";  
}
