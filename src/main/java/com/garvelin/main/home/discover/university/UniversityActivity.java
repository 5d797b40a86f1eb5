/*
 * Presents four sections, titled from objects, in one of two layouts chosen by whether the
 * inflated layout contains R.id.listview: a list beside a detail container, or action bar tabs
 * over a swipeable pager. Both layouts get their pages from getFragment, which creates each
 * section fragment once and then reuses it, and both report a tap through processAnalytics. In
 * list mode the click listener swaps the detail fragment and records currentPosition, which the
 * list adapter reads to highlight the chosen row. In tab mode the tab listener and the page
 * listener drive each other, so the selected tab, page, icon and title stay together.
 */
package com.garvelin.main.home.discover.university;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.garvelin.R;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.framework.BubblyFragment;
import com.garvelin.framework.BubblyPagerAdapter;
import com.garvelin.main.home.discover.UserListFragment;
import com.garvelin.main.shared.CheckableTextView;
import com.garvelin.main.theme.theme;
import com.garvelin.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own tab listener, which is registered only in tab mode.
 */
public class UniversityActivity extends BubblyActivity implements ActionBar.TabListener {

    // -1 so that the simulated first click in two-pane mode loads the first fragment
    private int currentPosition = -1;

    /**
     * Cached section fragments, one per position 0 to 3, created on first request in getFragment,
     * so a section revisited through the list or the pager gets the same instance.
     */
    private Fragment mRecommendedFragment, mContactsFragment, mFacebookFragment, mTwitterFragment;
    private ViewPager mViewPager;
    /**
     * Tabs exist only in tab mode and stay null in list mode, so setCorrectIcon may run only from
     * tab or page callbacks.
     */
    private ActionBar.Tab mTabAt, mTabEm, mTabFb, mTabTw;

    /**
     * Section titles by position, shared by the list adapter, the pager titles and the action bar
     * title; onCreate fills it before any adapter reads it, and its four entries match the four
     * positions handled elsewhere.
     */
    private final List<String> objects = new ArrayList<String>();

    /**
     * List-mode click handler; clicking the row already shown does nothing, so the fragment is not
     * replaced and the tap is not logged again.
     */
    private AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (currentPosition != position) {

                Fragment newFrag = getFragment(position);
                getSupportFragmentManager().beginTransaction().replace(BubblyFragment.TABLET_FRAGMENT_ID, newFrag).commit();

                processAnalytics(position);

                // Stored before the adapter refresh below, because getView compares each row with
                // currentPosition to pick its checked state and selected icon.
                currentPosition = position;

                ((ArrayAdapter) parent.getAdapter()).notifyDataSetChanged(); //Set the highlighting back on the list
            }
        }
    };

    public static void start(Context c) {
        c.startActivity(new Intent(c, UniversityActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_university);
        theme.setTheme(this);
        ListView mListView = (ListView) findViewById(R.id.listview);

        objects.add("About");
        objects.add("Dashboard");
        objects.add("Events");
        objects.add("Contact");
        // The mode comes from the layout: a non-null mListView means the list and the detail
        // container are present.
        final boolean mTwoPane = (mListView != null);

        if (mTwoPane) {
            mListView.setAdapter(new FindFriendsArrayAdapter(this, R.layout.list_item_home));

            //set the item click listener
            mListView.setOnItemClickListener(listClickListener);

            //Simulate a click on the first position:
            listClickListener.onItemClick(mListView, null, 0, 0);
        } else {

            ActionBar actionBar = getSupportActionBar();
            actionBar.setNavigationMode(com.actionbarsherlock.app.ActionBar.NAVIGATION_MODE_TABS);

            mTabAt = actionBar.newTab().setTabListener(this);
            mTabEm = actionBar.newTab().setTabListener(this);
            mTabFb = actionBar.newTab().setTabListener(this);
            mTabTw = actionBar.newTab().setTabListener(this);

            // The adapter and pager are in place before the tabs are added below, since tab
            // selection reaches onTabSelected, which moves mViewPager.
            UserListPagerAdapter mUserListPagerAdapter = new UserListPagerAdapter(getSupportFragmentManager());
            mViewPager = (ViewPager) findViewById(R.id.pager);
            mViewPager.setAdapter(mUserListPagerAdapter);

            mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // Keeps the tab strip in step with a swipe; tab index and page index are the
                    // same number.
                    getSupportActionBar().setSelectedNavigationItem(position);
                    setCorrectIcon(position);

                    // Set the title
                    setTitleText(objects.get(position));
                }

                private void safeSetTitle(int position) {
                    final List<Fragment> items = getSupportFragmentManager().getFragments();
                    if (items.size() > position) {
                        ((UserListFragment) items.get(position)).setTitle();
                    }
                }
            });

            // Tabs are added in position order 0 to 3, so tab.getPosition() lines up with pager
            // pages, objects and getFragment.
            actionBar.addTab(mTabAt);
            actionBar.addTab(mTabEm);
            actionBar.addTab(mTabFb);
            actionBar.addTab(mTabTw);
        }

        //Set the title
        setTitleText(objects.get(0));

        //Analytics
        logAnalyticEvent("DISCOVER_FINDFRIENDS_VIEW");
    }

    /**
     * Shows the selected drawable only on the tab at position and the plain one on the others; for
     * position 1 only mTabEm is switched to its selected icon. It also logs the tap for that
     * position.
     */
    private void setCorrectIcon(int position) {
        mTabAt.setIcon(position == 0 ? R.drawable.tab_chitkara_about_selected : R.drawable.tab_chitkara_about);
        mTabEm.setIcon(position == 1 ? R.drawable.tab_chitkara_mng_selected : R.drawable.tab_chitkara_managment);
        mTabFb.setIcon(position == 2 ? R.drawable.tab_chitkara_event_selected : R.drawable.tab_chitkara_event);
        mTabTw.setIcon(position == 3 ? R.drawable.tab_chitkara_contact_selected : R.drawable.tab_chitkara_contact);

        processAnalytics(position);
    }

    @Override
    public File getCacheDir() {
        // Routes this context's cache directory to the one FileUtils provides.
        return FileUtils.getCacheDir();
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Tab position equals page index, so the pager follows the tapped tab.
        mViewPager.setCurrentItem(tab.getPosition());
        setCorrectIcon(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        // do nothing
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        // do nothing
    }

    /**
     * List-mode adapter that holds no items of its own: the count and row text come from objects,
     * and the checked row is currentPosition.
     */
    private class FindFriendsArrayAdapter extends ArrayAdapter<Integer> {

        private final LayoutInflater layoutInflater;
        private final int layoutId;

        public FindFriendsArrayAdapter(Context context, int layoutId) {
            super(context, layoutId);
            this.layoutInflater = LayoutInflater.from(context);
            this.layoutId = layoutId;
        }

        @Override
        public int getCount() {
            // Overridden because the adapter is built empty; without it the list would show no
            // rows.
            return objects.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call instead of reusing convertView, and the
            // layout's root view must be a CheckableTextView or this cast fails.
            final CheckableTextView view = (CheckableTextView) layoutInflater.inflate(this.layoutId, parent, false);

            view.setText(objects.get(position));
            view.setChecked(currentPosition == position);

            // Same icon rule as setCorrectIcon: the selected drawable goes only on the current
            // row, and a position above 3 gets no icon.
            switch (position) {
                case 0:
                    view.setCompoundDrawablesWithIntrinsicBounds(currentPosition == position ? R.drawable.tab_chitkara_about_selected : R.drawable.tab_chitkara_about, 0, 0, 0);
                    break;
                case 1:
                    view.setCompoundDrawablesWithIntrinsicBounds(currentPosition == position ? R.drawable.tab_chitkara_mng_selected : R.drawable.tab_chitkara_managment, 0, 0, 0);
                    break;
                case 2:
                    view.setCompoundDrawablesWithIntrinsicBounds(currentPosition == position ? R.drawable.tab_chitkara_event_selected : R.drawable.tab_chitkara_event, 0, 0, 0);
                    break;
                case 3:
                    view.setCompoundDrawablesWithIntrinsicBounds(currentPosition == position ? R.drawable.tab_chitkara_contact_selected : R.drawable.tab_chitkara_contact, 0, 0, 0);
                    break;
            }

            return view;
        }
    }

    /**
     * Tab-mode pager adapter whose pages come from the same cached fragments as list mode.
     */
    public class UserListPagerAdapter extends BubblyPagerAdapter {

        public UserListPagerAdapter(FragmentManager fm) {
            super(fm, null);
        }

        /**
         * Return the Fragment associated with a specified position.
         */
        @Override
        public Fragment getItem(int i) {
            return getFragment(i);
        }

        @Override
        public int getCount() {
            // Fixed at four, matching the four tabs and the four titles in objects.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return objects.get(position);
        }
    }

    /**
     * Maps positions 0 to 3 to their cached fragments, creating each on first use, and sets their
     * arguments to null; only these four positions are handled.
     */
    private Fragment getFragment(int position) {
        Fragment frag = null;
        final Bundle args = null;
        switch (position) {
            case 0:
                if (mRecommendedFragment == null) {
                    mRecommendedFragment = new FirstFragment();
                }
                frag = mRecommendedFragment;
                break;
            case 1:
                if (mContactsFragment == null) {
                    mContactsFragment = new SecondFragment();
                }
                frag = mContactsFragment;
                break;
            case 2:
                if (mFacebookFragment == null) {
                    mFacebookFragment = new ThirdFragment();
                }
                frag = mFacebookFragment;
                break;
            case 3:
                if (mTwitterFragment == null) {
                    mTwitterFragment = new FourthFragment();
                }
                frag = mTwitterFragment;
                break;
        }

        frag.setArguments(args);
        return frag;
    }

    /**
     * Logs the tap event for a section and stores its matching follow event under the key "follow"
     * in the workflow bundle. For example, position 1 logs DISCOVER_FINDFRIENDS_CONTACTS_TAP and
     * stores DISCOVER_FINDFRIENDS_CONTACTS_FOLLOW.
     */
    private void processAnalytics(int position) {
        String stashFollow = null;
        switch (position) {
            case 0:
                logAnalyticEvent("DISCOVER_FINDFRIENDS_RECOMMENDED_TAP");
                stashFollow = "DISCOVER_FINDFRIENDS_RECOMMENDED_FOLLOW";
                break;
            case 1:
                logAnalyticEvent("DISCOVER_FINDFRIENDS_CONTACTS_TAP");
                stashFollow = "DISCOVER_FINDFRIENDS_CONTACTS_FOLLOW";
                break;
            case 2:
                logAnalyticEvent("DISCOVER_FINDFRIENDS_FACEBOOK_TAP");
                stashFollow = "DISCOVER_FINDFRIENDS_FACEBOOK_FOLLOW";
                break;
            case 3:
                logAnalyticEvent("DISCOVER_FINDFRIENDS_TWITTER_TAP");
                stashFollow = "DISCOVER_FINDFRIENDS_TWITTER_FOLLOW";
                break;
        }
        // A position outside 0 to 3 logs nothing and leaves the stored follow value unchanged.
        if (stashFollow != null) {
            getWorkflowBundle().putString("follow", stashFollow);
        }
    }
}
