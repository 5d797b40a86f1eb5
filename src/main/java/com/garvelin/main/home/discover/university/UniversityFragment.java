/*
 * Builds a four-page home screen: a pager fed by the child fragment manager shows feed, discover,
 * profile and conversations, and four custom-view tabs added to the host activity's action bar
 * select the same pages. Swipes and tab taps both go through setCurrentPage, which moves the other
 * widget to match, sets the title, logs the tap and refreshes the option menu. The mChangingPage
 * flag stops the callback that the other widget fires during that move from doing the work a
 * second time. getFragment creates each page once and reuses it afterwards.
 */
package com.garvelin.main.home.discover.university;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;
import com.garvelin.R;
import com.garvelin.framework.BubblyFragment;
import com.garvelin.framework.BubblyPagerAdapter;
import com.garvelin.main.home.conversations.ConversationsFragment;
import com.garvelin.main.home.discover.DiscoverFragment;
import com.garvelin.main.home.posts.FeedFragment;
import com.garvelin.main.home.profile.ProfileFragment;
import com.garvelin.persistent_fields.PersistentField;
import com.garvelin.persistent_fields.PreferenceField;
import com.garvelin.utils.Logger;

public class UniversityFragment extends BubblyFragment {

    private ActionBar.Tab mTabFeed, mTabDiscover, mTabProfile, mTabConversations;
    private Fragment mFeedFragment, mDiscoverFragment, mProfileFragment, mConversationsFragment;
    private ViewPager mViewPager;

    public static void start(FragmentActivity act) {
        start(act, new UniversityFragment(), null, PHONE_FRAGMENT_ID, false);
    }

    @PersistentField private int lastNotifiedPage = -1;

    @PreferenceField("top_menu_current")//Default is 0; 0 is feed
    private int lastDisplayedPage = 0;

    @PersistentField private boolean resetActionBar = true;

    private volatile int optionMenuVersion = 0;

    /**
     * True only while setCurrentPage runs; it is checked at the start of that method to drop
     * nested calls.
     */
    private boolean mChangingPage = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_home, container, false);
        final FragmentManager fm = getChildFragmentManager();
        mViewPager = (ViewPager) v.findViewById(R.id.pager);

        // Pages are held by the child fragment manager, so they belong to this fragment rather
        // than to the activity.
        mViewPager.setAdapter(new HomePagerAdapter(fm, this));
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setCurrentPage(position, false);
            }
        });

        //Set up tabs
        final ActionBar actionBar = mBubblyActivity.getSupportActionBar();

        // Tab order here is the page order 0 to 3, so tab.getPosition() can be used directly as a
        // page index.
        mTabFeed = actionBar.newTab().setCustomView(R.layout.tab_feed).setTabListener(tabListener);
        mTabDiscover = actionBar.newTab().setCustomView(R.layout.tab_discover).setTabListener(tabListener);
        mTabProfile = actionBar.newTab().setCustomView(R.layout.tab_profile).setTabListener(tabListener);
        mTabConversations = actionBar.newTab().setCustomView(R.layout.tab_conversation).setTabListener(tabListener);

        actionBar.addTab(mTabFeed);
        actionBar.addTab(mTabDiscover);
        actionBar.addTab(mTabProfile);
        actionBar.addTab(mTabConversations);

        return v;
    }

    /**
     * A field initializer, so it is assigned when the fragment is constructed, before onCreateView
     * hands it to the tabs.
     */
    private final ActionBar.TabListener tabListener = new ActionBar.TabListener() {
        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) { }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            setCurrentPage(tab.getPosition(), false);
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) { }
    };

    public class HomePagerAdapter extends BubblyPagerAdapter {

        public HomePagerAdapter(FragmentManager fm, UniversityFragment fragment) {
            super(fm, fragment);
        }

        @Override
        public Fragment getItem(int i) {
            return getFragment(i);
        }

        @Override
        public int getCount() {
            // Fixed at four, matching the four tabs and the four cases in getFragment.
            return 4;
        }
    }

    /**
     * Returns the cached page for positions 0 to 3, creating it on first request; any other
     * position is logged as an error and yields null.
     */
    private Fragment getFragment(int position) {
        Fragment frag = null;
        switch (position) {
            case 0:
                if (mFeedFragment == null) mFeedFragment = new FeedFragment();
                frag = mFeedFragment;
                break;
            case 1:
                if (mDiscoverFragment == null) mDiscoverFragment = new DiscoverFragment();
                frag = mDiscoverFragment;
                break;
            case 2:
                if (mProfileFragment == null) {
                    mProfileFragment = new ProfileFragment();

                    // The profile page gets an empty argument bundle, set once when it is created.
                    Bundle args = new Bundle();
                    mProfileFragment.setArguments(args);
                }
                frag = mProfileFragment;
                break;
            case 3:
                if (mConversationsFragment == null) mConversationsFragment = new ConversationsFragment();
                frag = mConversationsFragment;
                break;
            default:
                Logger.e(this, "Call to getCorrectFragment(" + position + "): Don't know what to do with value " + position);
                break;
        }

        return frag;
    }

    /**
     * Syncs the pager and tabs to the given page, sets the title and logs the tap.
     */
    private void setCurrentPage(int position, boolean resume) {
        // Both tab and page callbacks land here. Moving one re-triggers the other's callback, and
        // that nested call returns at once so the title and tap are handled only once.
        if (mChangingPage) return;
        mChangingPage = true;
        try {
            // Moves the pager and the tab strip to position. For example, a swipe to page 2 calls
            // this with 2: the pager is already there, but the tab index differs, so tab 2 is
            // selected and its onTabSelected call returns at the guard. The profile title and
            // NAV_TAP_ME then follow once.
            setCurrentPageTabs(position);

            switch (position) {
                case 0:
                    mBubblyActivity.setTitleText(R.string.home);
                    logAnalyticEvent("NAV_TAP_HOME");
                    break;
                case 1:
                    mBubblyActivity.setTitleText(R.string.discover_title);
                    logAnalyticEvent("NAV_TAP_DISCOVER");
                    break;
                case 2:
                    mBubblyActivity.setTitleText(R.string.profile);
                    logAnalyticEvent("NAV_TAP_ME");
                    break;
                case 3:
                    mBubblyActivity.setTitleText(R.string.conversations);
                    logAnalyticEvent("IM: Tab View");
                    break;
            }
        } finally {
            // Cleared in finally so that an exception cannot leave later tab or page changes
            // ignored.
            mChangingPage = false;
            // Always refresh the option menu, even if updating the page failed
            mBubblyActivity.invalidateOptionsMenu();
        }
    }

    /**
     * Each widget is moved only when it is not already at position, so a widget that is already in
     * place is not set again.
     */
    private void setCurrentPageTabs(int position) {
        if (mViewPager.getCurrentItem() != position) {
            mViewPager.setCurrentItem(position);
        }

        final ActionBar actionBar = mBubblyActivity.getSupportActionBar();
        if (actionBar.getSelectedNavigationIndex() != position) {
            actionBar.setSelectedNavigationItem(position);
        }
    }
}
