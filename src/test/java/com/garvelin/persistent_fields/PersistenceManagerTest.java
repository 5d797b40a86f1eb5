/*
 * Checks under Robolectric that fields marked @PersistentField, on an activity and on the fragment
 * it hosts, keep their values when the activity is destroyed and rebuilt. HostActivity owns one
 * PersistenceManager. It passes the creation bundle to the manager before super.onCreate, and the
 * outgoing bundle after super.onSaveInstanceState. HostedFragment reaches that same manager
 * through its activity, in its own onCreate and onSaveInstanceState. The test changes values on a
 * first instance, saves its state into a bundle, destroys it, and builds a second activity from
 * that bundle.
 */
package com.garvelin.persistent_fields;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The persistent fields of an activity and of its fragment survive the activity's recreation, with
 * the manager called the way BubblyActivity and BubblyFragment call it.
 */
@RunWith(RobolectricTestRunner.class)
public class PersistenceManagerTest {

    public static class HostActivity extends FragmentActivity {
        PersistenceManager persistenceManager = new PersistenceManager(this, "bubblyPreference");

        @PersistentField
        private int mAuthorizeNetwork = 0;

        @PersistentField
        private String text;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Runs before super.onCreate, which restores any saved fragment, so the manager has
            // read the bundle by the time HostedFragment.onCreate calls onFragmentCreate on it.
            persistenceManager.onCreate(savedInstanceState);
            super.onCreate(savedInstanceState);
            // Adds the fragment only on a first start. On recreation the fragment manager brings
            // back the tagged fragment from the bundle, and adding another would put a second
            // fragment under "hosted".
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction().add(new HostedFragment(), "hosted").commit();
            }
        }

        @Override
        protected void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Writes the marked field values into outState, the same bundle the test later hands
            // to the second activity.
            persistenceManager.onSaveState(outState);
        }
    }

    public static class HostedFragment extends Fragment {
        @PersistentField
        private boolean resetActionBar = true;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // getActivity() is cast to HostActivity, so this fragment works only inside that
            // activity. It uses the activity's manager rather than one of its own.
            super.onCreate(savedInstanceState);
            ((HostActivity) getActivity()).persistenceManager.onFragmentCreate(this, null);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            ((HostActivity) getActivity()).persistenceManager.onFragmentSaveInstanceState(this, null);
        }
    }

    @Test
    public void fieldsAreRestoredAfterRecreation() {
        // setup() takes the activity through create, start and resume, so the fragment added in
        // onCreate is attached when findFragmentByTag looks for it.
        ActivityController<HostActivity> first = Robolectric.buildActivity(HostActivity.class).setup();
        // These values differ from the field initialisers (0, null and true), so a pass cannot
        // come from a fresh instance's defaults.
        first.get().mAuthorizeNetwork = 3;
        first.get().text = "draft";
        ((HostedFragment) first.get().getSupportFragmentManager().findFragmentByTag("hosted")).resetActionBar = false;

        Bundle state = new Bundle();
        // The state is saved between pause and stop; afterwards the bundle holds what both
        // onSaveInstanceState methods wrote.
        first.pause().saveInstanceState(state).stop().destroy();

        // A separate controller builds the second activity, so the only link to the first is the
        // bundle.
        HostActivity second = Robolectric.buildActivity(HostActivity.class).setup(state).get();
        assertEquals(3, second.mAuthorizeNetwork);
        assertEquals("draft", second.text);
        HostedFragment fragment = (HostedFragment) second.getSupportFragmentManager().findFragmentByTag("hosted");
        // This fragment comes from the bundle, because onCreate adds none when savedInstanceState
        // is non-null.
        assertTrue(fragment != null && !fragment.resetActionBar);
    }
}
