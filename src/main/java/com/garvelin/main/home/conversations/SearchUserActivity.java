package com.garvelin.main.home.conversations;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.garvelin.R;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.framework.BubblyFragment;
import com.garvelin.main.theme.theme;

/**
 * Hosts SearchFragment. The picked user id is returned to the caller through setResult.
 */
public class SearchUserActivity extends BubblyActivity {

    /**
     * Start search user activity
     *
     * @param activity    the activity to return the search result to
     * @param requestCode the request code used
     */
    public static void start(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, SearchUserActivity.class), requestCode);
    }

    /**
     * Start search user activity
     *
     * @param fragment    the fragment to return the result to
     * @param requestCode the request code used
     */
    public static void start(BubblyFragment fragment, int requestCode) {
        fragment.startActivityForResult(new Intent(fragment.getActivity(), SearchUserActivity.class), requestCode);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        theme.setTheme(this);


        FrameLayout mFragmentLayout = (FrameLayout) findViewById(R.id.fragment_container);
        // The fragment is added only when the layout has fragment_container.
        if (mFragmentLayout != null) {
            // Check whether the activity is using the layout version with
            // the fragment_container FrameLayout. If so, we must add the first fragment
            if (savedInstanceState == null) {
                SearchFragment.start(this);
            }
        }
    }
}
