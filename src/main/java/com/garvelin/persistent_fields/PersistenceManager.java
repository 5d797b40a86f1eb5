package com.garvelin.persistent_fields;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garvelin.utils.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Maintains the persistent fields of one Activity and of the Fragments it hosts: the INSTANCE fields
 * go into the saved instance state, the WORKFLOW fields are read from the workflow Bundle that
 * travels with the Intents between Activities, and the PREFERENCE fields are kept in the
 * SharedPreferences of the given name.
 * <p>
 * The Fragments' INSTANCE fields are kept by this manager, per Fragment, inside the Activity's
 * saved instance state. This is why the Activity restores its state before its Fragments are
 * recreated.
 */
public class PersistenceManager
{
  /* Private Constants ***************************************************************************/

  /** The key of the workflow Bundle, both in the Intent extras and in the saved instance state */
  private static final String WORKFLOW_KEY = PersistenceManager.class.getName() + ".workflow";

  /** The key of the Bundle holding the Fragments' states inside the Activity's saved instance state */
  private static final String FRAGMENTS_KEY = PersistenceManager.class.getName() + ".fragments";

  /* Private Members *****************************************************************************/

  private Activity activity;

  private String preferencesName;

  private Map<Class, PersistentFieldCache> caches = new HashMap<Class, PersistentFieldCache>();

  private Bundle workflowBundle = new Bundle();

  /**
   * The saved INSTANCE fields of each Fragment, one Bundle per Fragment key.
   */
  private Bundle fragmentStates = new Bundle();

  /* Life Cycle **********************************************************************************/

  /**
   * Create the manager of the supplied Activity. The Activity is not used before onCreate, so this
   * can be done while the Activity is being constructed.
   * @param activity the Activity whose fields, and whose Fragments' fields, are maintained
   * @param preferencesName the name of the SharedPreferences holding the PreferenceField values
   */
  public PersistenceManager(Activity activity, String preferencesName)
  {
    this.activity = activity;
    this.preferencesName = preferencesName;
  }

  /* Public methods ******************************************************************************/

  /**
   * Sets the persistent fields of the Activity: the INSTANCE fields from the saved instance state,
   * the WORKFLOW fields from the workflow Bundle (restored from the saved instance state, or else
   * received with the Intent) and the PREFERENCE fields from the SharedPreferences.
   * @param savedInstanceState the saved state, null on a first creation
   */
  public void onCreate(Bundle savedInstanceState)
  {
    if (savedInstanceState != null)
    {
      Bundle workflow = savedInstanceState.getBundle(WORKFLOW_KEY);
      if (workflow != null)
      {
        workflowBundle = workflow;
      }
      Bundle fragments = savedInstanceState.getBundle(FRAGMENTS_KEY);
      if (fragments != null)
      {
        fragmentStates = fragments;
      }
    }
    else
    {
      Intent intent = activity.getIntent();
      Bundle workflow = (intent == null) ? null : intent.getBundleExtra(WORKFLOW_KEY);
      if (workflow != null)
      {
        // A copy, so that the changes made here do not show in the received Intent
        workflowBundle = new Bundle(workflow);
      }
    }

    PersistentFieldCache cache = getCache(activity.getClass());
    cache.retrieve(activity, PersistentFieldCache.Scope.INSTANCE, savedInstanceState);
    cache.retrieve(activity, PersistentFieldCache.Scope.WORKFLOW, workflowBundle);
    cache.retrievePreferences(activity, getSharedPreferences());
  }

  /**
   * Stores the INSTANCE fields of the Activity in the supplied Bundle, along with the Fragments'
   * states saved so far and the workflow Bundle.
   * @param outState the Activity's saved instance state
   */
  public void onSaveState(Bundle outState)
  {
    getCache(activity.getClass()).store(activity, PersistentFieldCache.Scope.INSTANCE, outState, false);
    // Copies, as the Fragments' states can still change after this call while outState is kept
    outState.putBundle(WORKFLOW_KEY, new Bundle(workflowBundle));
    outState.putBundle(FRAGMENTS_KEY, new Bundle(fragmentStates));
  }

  /**
   * Stamps the outgoing Intent with the workflow Bundle, so the started Activity receives it.
   */
  public void stamp(Intent intent)
  {
    intent.putExtra(WORKFLOW_KEY, new Bundle(workflowBundle));
  }

  /**
   * Returns the workflow Bundle of this Activity. Values put in it are passed to the Activities
   * started from now on, and set into their WORKFLOW fields and those of their Fragments.
   */
  public Bundle getWorkflowBundle()
  {
    return workflowBundle;
  }

  /**
   * Writes the modified PREFERENCE fields of the Activity to the SharedPreferences, then reads all
   * of them back, picking up the values written meanwhile by others.
   */
  public void synchronizePreferenceState()
  {
    synchronizePreferences(activity);
  }

  /**
   * Writes the modified PREFERENCE fields of the Fragment to the SharedPreferences, then reads all
   * of them back, picking up the values written meanwhile by others.
   */
  public void synchronizePreferenceState(Fragment fragment)
  {
    synchronizePreferences(fragment);
  }

  /**
   * Sets the persistent fields of a Fragment being created: the INSTANCE fields from the state this
   * manager saved for it, the WORKFLOW fields from the workflow Bundle and the PREFERENCE fields from
   * the SharedPreferences.
   * @param fragment the Fragment being created
   * @param state not used: the Fragment's state is the one this manager kept in the Activity's state
   */
  public void onFragmentCreate(Fragment fragment, Bundle state)
  {
    PersistentFieldCache cache = getCache(fragment.getClass());
    cache.retrieve(fragment, PersistentFieldCache.Scope.INSTANCE, fragmentStates.getBundle(getFragmentKey(fragment)));
    cache.retrieve(fragment, PersistentFieldCache.Scope.WORKFLOW, workflowBundle);
    cache.retrievePreferences(fragment, getSharedPreferences());
  }

  /**
   * Saves the INSTANCE fields of the Fragment, to be written with the Activity's saved instance state
   * by onSaveState.
   * @param fragment the Fragment saving its state
   * @param outState not used: the Fragment's state is kept in the Activity's state
   */
  public void onFragmentSaveInstanceState(Fragment fragment, Bundle outState)
  {
    Bundle state = new Bundle();
    getCache(fragment.getClass()).store(fragment, PersistentFieldCache.Scope.INSTANCE, state, false);
    fragmentStates.putBundle(getFragmentKey(fragment), state);
  }

  /**
   * Forgets the state saved for the detached Fragment, so that a Fragment created later in its place
   * starts afresh.
   * @param fragment the Fragment being detached
   * @param outState not used
   */
  public void onFragmentDetach(Fragment fragment, Bundle outState)
  {
    fragmentStates.remove(getFragmentKey(fragment));
  }

  /* Private methods *****************************************************************************/

  private void synchronizePreferences(Object object)
  {
    PersistentFieldCache cache = getCache(object.getClass());
    SharedPreferences preferences = getSharedPreferences();
    SharedPreferences.Editor editor = preferences.edit();
    cache.storePreferences(object, editor);
    editor.commit();
    cache.retrievePreferences(object, preferences);
  }

  private SharedPreferences getSharedPreferences()
  {
    return activity.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
  }

  /**
   * The annotations of each class are analyzed once per manager.
   */
  private PersistentFieldCache getCache(Class clazz)
  {
    PersistentFieldCache cache = caches.get(clazz);
    if (cache == null)
    {
      cache = new PersistentFieldCache(clazz);
      caches.put(clazz, cache);
      if (Logger.DETAILED_FRAMEWORK)
      {
        Logger.d(this, "Analyzed persistent fields of " + clazz.getName());
      }
    }
    return cache;
  }

  /**
   * Identifies a Fragment across its recreation by its class, its id and its tag, which the
   * FragmentManager restores.
   */
  private String getFragmentKey(Fragment fragment)
  {
    return fragment.getClass().getName() + ":" + fragment.getId() + ":" + fragment.getTag();
  }
}
