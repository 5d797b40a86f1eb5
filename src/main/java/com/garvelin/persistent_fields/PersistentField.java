package com.garvelin.persistent_fields;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotate fields of Activities and Fragments whose values must be saved with the instance state
 * and set again when the Activity or Fragment is recreated, e.g. when the application gets rotated.
 * <p>
 * If the key is empty, it defaults to the fully qualified field name.
 */
@Documented
@Retention(value=RetentionPolicy.RUNTIME)
@Target(value=ElementType.FIELD)
public @interface PersistentField
{
  /**
   * The key to use for the name of the element as stored in the Bundle of the saved instance state.
   * If left empty, the fully qualified name of the field is used by default.
   * @return the name of this key
   */
  String value() default "";
}
