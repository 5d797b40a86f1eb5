package com.garvelin.persistent_fields;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Identifies the fields we are storing into a shared object across activities as well
 * as internally for the purpose of store/recall of partial execution, and through the
 * key in order to identify the chain of activities that have been involved in order
 * to get to the current workflow states.
 * <p>
 * If the key is empty, it defaults to the fully qualified field name.
 */
@Documented
@Retention(value=RetentionPolicy.RUNTIME)
@Target(value=ElementType.FIELD)
public @interface WorkflowField
{
  /**
   * The key to use for the name of the element as stored in the Bundle for Activities and Fragments
   * capture of states for the purpose of maintaining state in the current workflow.
   * <p>
   * This key should be unique per Activity. If left empty, the fully qualified name of the field is used by default.
   * @return the name of this key, that must be unique within an Activity but is only used
   *         for the purpose of switching between activities.
   */
  String value();

}
