/*
 * Builds the discover screen: entries for trending posts, posts near the device, top users of the
 * device's country, celebrities and hashtag categories, each tapping through to another fragment.
 * Each resume fires two async requests. One sends hashtag info into the categories view. The
 * other, unless the theme closes groups, loads the celebrity country list, which decides whether
 * the celebrity entry opens one country directly or a country picker dialog. A location wrapper
 * created in onCreateView passes fixes and a locality label to an inner listener, and updates
 * start when the fragment comes on screen and stop when it goes off screen or pauses. The near-me
 * entry reads the last fix that listener stored.
 */
package com.garvelin.main.home.discover;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvelin.R;
import com.garvelin.api.shared.CelebCountriesGetRequest;
import com.garvelin.api.shared.GenericCountryParser;
import com.garvelin.api.shared.GetHashTagInfoParser;
import com.garvelin.api.shared.HashTagInfoGetRequest;
import com.garvelin.components.location.GoogleLocationServicesImpl;
import com.garvelin.components.location.LocationUpdateListener;
import com.garvelin.framework.BubblyFragment;
import com.garvelin.main.home.HomeFragment;
import com.garvelin.main.home.PostListFragment;
import com.garvelin.main.theme.theme;
import com.garvelin.net.CachePragma;
import com.garvelin.net.RequestBuilder;
import com.garvelin.net.SingleObjectParseCompletedListener;
import com.garvelin.utils.ContextUtils;
import com.garvelin.utils.Logger;
import com.garvelin.utils.Toaster;
import com.garvelin.utils.Utils;

import java.util.ArrayList;

public class DiscoverFragment extends BubblyFragment implements CelebCountryDialogFragment.CelebCountryDialogListener {
    private GoogleLocationServicesImpl locationWrapper;
    private ArrayList<String> mCountries;
    /**
     * Last fix delivered by LocationListenerImpl; it is null until the first update, and the
     * near-me click reports that case with a toast.
     */
    private Location location;
    private DiscoverCategories discoverCategories;
    /**
     * Set only once a celebrity country list arrives; until then both requests on resume ask the
     * server first, and afterwards they read the cache first.
     */
    private boolean isRefreshed = false;
    /**
     * Kept as a field because the celebrity countries response arrives after onCreateView and
     * attaches its click behaviour here.
     */
    private TextView tvCelebs;

    public static void start(FragmentActivity act) {
        start(act, new DiscoverFragment(), null, PHONE_FRAGMENT_ID, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the keyboard hidden whenever this screen's window gets focus.
        mBubblyActivity.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_discover, container, false);
        theme.setupDiscoverPage(v);
        TextView tvTrending = (TextView) v.findViewById(R.id.discover_trending);
        tvTrending.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startTrendingFragment();
            }
        });
        tvCelebs = (TextView) v.findViewById(R.id.discover_celebs);
        View myLocationButton = v.findViewById(R.id.discover_bubbles_near_me);
        myLocationButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // There are three outcomes. With location services available and a fix stored, the
                // near-me list opens at that latitude and longitude. Available but with no fix
                // yet, it only toasts. Unavailable, it clears ignored warnings and restarts
                // updates so a fix can arrive.
                if (GoogleLocationServicesImpl.isLocationAvailable(mBubblyActivity)) {
                    if (location == null) {
                        Toaster.toast(R.string.location_not_yet_ready);
                    } else {
                        PostListFragment.startNearMe(mBubblyActivity, location.getLatitude(), location.getLongitude());
                    }
                } else {
                    locationWrapper.resetIgnoreWarnings();
                    locationWrapper.startUpdates();
                }
            }
        });

        TextView tvTopUsers = (TextView) v.findViewById(R.id.discover_top_users_text);
        // Read once and captured by the click listener, so the label text and the top users list
        // it opens use the same code.
        final String countryCode = ContextUtils.getCountryCode();
        tvTopUsers.setText(getResources().getString(R.string.top_user_country, Utils.getLocalizedCountry(countryCode)));
        LinearLayout tvTopUsersLayout = (LinearLayout) v.findViewById(R.id.discover_top_users);
        tvTopUsersLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                logAnalyticEvent("DISCOVER_TOP_USERS_TAP");
                // Stores the follow event name under the "follow" key of the workflow bundle, the
                // key PremiumCelebFragment's fromWhere field is annotated with; the trending and
                // celebrity taps store their own names the same way.
                mBubblyActivity.getWorkflowBundle().putString("follow", "DISCOVER_TOP_USERS_FOLLOW");
                UserListFragment.startTopCountry(mBubblyActivity, countryCode);
            }
        });

        discoverCategories = (DiscoverCategories) v.findViewById(R.id.discover_categories);
        // This local TextView shadows the Location field inside this method only; it is the
        // near-me label that the location listener rewrites.
        TextView location = (TextView) v.findViewById(R.id.discover_bubbles_near_me_text);
        TextView nmHeaderTextView = (TextView) v.findViewById(R.id.discover_bubbles_near_me_header);
        // Until this runs the wrapper is null, which locationUpdating and locationPaused treat as
        // neither updating nor paused.
        locationWrapper = new GoogleLocationServicesImpl(getBubblyActivity(), true, true, new LocationListenerImpl(location));

        theme.setTopUserText(tvTopUsers, mBubblyActivity);
        theme.setDiscoverCeleb(nmHeaderTextView, tvCelebs, mBubblyActivity);
        return v;

    }

    @Override
    public void onResume() {
        super.onResume();
        // Passing isRefreshed picks the cache policy: false on the first resume means server
        // first, and true after countries have loaded means cache first. Because only the
        // celebrity listener sets the flag, hashtags stay server first whenever the celebrity
        // request is skipped.
        getHashTagInfoAsync(isRefreshed);
        if (!theme.getCloseGroup()) {
            celebCountryAsync(isRefreshed);
        }
    }

    @Override
    public void notifyOnScreen() {
        super.notifyOnScreen();
        //post to analytics
        logAnalyticEvent("DISCOVER_VIEW");
        Fragment parent = getParentFragment();

        if (parent instanceof HomeFragment) {
            HomeFragment home = (HomeFragment) parent;
            // Disables the parent home screen's button animator while discover is visible.
            home.getButtonAnimator().setEnabled(false);
        }

        //If location updates have been paused, resume them.
        if (locationPaused()) {
            locationWrapper.startUpdates();
        }
    }

    @Override
    public void notifyOffScreen() {
        super.notifyOffScreen();

        //If location updates are active, stop them.
        if (locationUpdating()) {
            locationWrapper.stopUpdates();
        }
    }

    @Override
    public void onPause() {
        // Updates are stopped before the superclass pause runs, matching what notifyOffScreen
        // does.
        if (locationUpdating()) {
            locationWrapper.stopUpdates();
        }
        super.onPause();
    }

    /**
     * Both helpers return false while the wrapper is still null, so screen callbacks before
     * onCreateView leave location alone.
     */
    private boolean locationUpdating() {
        return locationWrapper != null && locationWrapper.isUpdating();
    }

    private boolean locationPaused() {
        return locationWrapper != null && !locationWrapper.isUpdating();
    }

    private void celebCountryAsync(boolean useCache) {
        RequestBuilder.request(new CelebCountriesGetRequest())
                .parsedBy(new GenericCountryParser())
                .notifying(new CelebCountryListener())
                .within(this)
                .cachePragma(useCache ? CachePragma.CACHE_THEN_SERVER : CachePragma.SERVER_THEN_CACHE)
                .go();

    }

    private class CelebCountryListener extends SingleObjectParseCompletedListener<ArrayList<String>> {
        CelebCountryListener() {
            super("countries");
        }

        @Override
        public void onReceived(Context context, ArrayList<String> countries) {
            // The list is kept for the country dialog and for PremiumCelebFragment, and the flag
            // switches later resumes to cache first.
            mCountries = countries;
            isRefreshed = true;
            // An empty list leaves tvCelebs without any click listener.
            if (mCountries.size() > 0) {
                String countryCode = ContextUtils.getCountryCode();
                for (String code : mCountries) {
                    // Matching ignores case, but the tag stores the device's own code; for example
                    // list entry "GB" and device code "gb" tags "gb". Once tagged, the entry opens
                    // that country's celebrities directly.
                    if (code.equalsIgnoreCase(countryCode)) {
                        tvCelebs.setTag(countryCode);
                        tvCelebs.setOnClickListener(mCelebListener);
                    }
                }
                // The tag stays on the view, so once a match has been seen a later response never
                // switches back to the dialog. Without a match, a tap opens
                // CelebCountryDialogFragment over the whole list, which reports back through
                // onCountrySelected.
                if (tvCelebs.getTag() == null) {
                    tvCelebs.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            FragmentManager fm = mBubblyActivity.getSupportFragmentManager();
                            CelebCountryDialogFragment celebDialog = new CelebCountryDialogFragment();
                            celebDialog.setArguments(CelebCountryDialogFragment.getBundle(mCountries));
                            celebDialog.setListener(DiscoverFragment.this);
                            celebDialog.show(fm, "celeb_dialog");
                        }
                    });

                }


            }
        }
    }

    /**
     * Shared by the direct tap and the dialog choice; passes the chosen code and the full country
     * list on to PremiumCelebFragment.
     */
    private void startCelebFragment(String countryCode) {
        logAnalyticEvent("DISCOVER_CELEBRITIES_TAP");
        mBubblyActivity.getWorkflowBundle().putString("follow", "DISCOVER_CELEBRITIES_FOLLOW");
        PremiumCelebFragment.start(mBubblyActivity, countryCode, mCountries);
    }

    private OnClickListener mCelebListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Reads the code tagged in CelebCountryListener.
            String countryCode = (String) v.getTag();
            startCelebFragment(countryCode);
        }
    };

    private void startTrendingFragment() {
        logAnalyticEvent("DISCOVER_TRENDING_TAP");
        mBubblyActivity.getWorkflowBundle().putString("follow", "DISCOVER_TRENDING_FOLLOW");
        PostListFragment.startTrending(mBubblyActivity);
    }

    @Override
    public void onCountrySelected(String countryCode) {
        startCelebFragment(countryCode);
    }

    /**
     * Same cache rule as celebCountryAsync, driven by the same flag.
     */
    private void getHashTagInfoAsync(boolean useCache) {
        RequestBuilder.request(new HashTagInfoGetRequest()).parsedBy(new GetHashTagInfoParser())
                .notifying(new HashTagInfoListener())
                .cachePragma(useCache ? CachePragma.CACHE_THEN_SERVER : CachePragma.SERVER_THEN_CACHE)
                .within(this)
                .go();
    }

    private class HashTagInfoListener extends SingleObjectParseCompletedListener<ArrayList<GetHashTagInfoParser.HashTags>> {

        HashTagInfoListener() {
            super("items");
        }

        @Override
        public void onReceived(Context context, ArrayList<GetHashTagInfoParser.HashTags> hashtags) {
            // Each response replaces the hashtags shown by the categories view.
            discoverCategories.setHashTags(hashtags);
        }

    }

    /**
     * Bridges wrapper callbacks to this fragment: fixes go to the location field, and locality
     * names and provider status go to the near-me label.
     */
    private class LocationListenerImpl implements LocationUpdateListener {
        TextView myLocationView;

        private LocationListenerImpl(TextView view) {
            this.myLocationView = view;
        }

        @Override
        public void updateLocation(Location location) {
            Logger.d(DiscoverFragment.this, "Received location update: " + String.valueOf(location));
            DiscoverFragment.this.location = location;
        }

        @Override
        public void updateLocationName(final String localityName) {
            // The text change is posted to the UI thread. The activity is checked again inside the
            // runnable because the fragment can detach between posting and running, and
            // getResources needs it attached.
            Activity activity = DiscoverFragment.this.getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (DiscoverFragment.this.getActivity() != null) {
                            Resources res = DiscoverFragment.this.getResources();
                            // A null locality shows the unknown-place text instead of formatting
                            // null into the message.
                            if (localityName == null) {
                                myLocationView.setText(R.string.find_posts_near_unknown);
                            } else {
                                String display = res.getString(R.string.find_posts_near, localityName);
                                myLocationView.setText(display);
                            }
                        }
                    }
                });
            }
        }

        @Override
        public void canReceiveLocationUpdates() {
            Logger.d(DiscoverFragment.this, "Can receive location");
            // Availability resets the label to the unknown-place text until a locality name
            // arrives, while a missing provider shows the no-provider text below.
            myLocationView.setText(R.string.find_posts_near_unknown);
        }

        @Override
        public void cannotReceiveLocationUpdates() {
            Logger.d(DiscoverFragment.this, "Cannot receive location");
            myLocationView.setText(R.string.find_posts_no_provider);
        }
    }
}
