package com.garvelin.main.invite;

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

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts four user-list sections, in this fixed order: recommended, contacts, Facebook and Twitter.
 * Indexes 0 to 3 mean the same section in the tabs, the tablet list rows, getFragment and
 * processAnalytics, so a reorder must touch all of them. The tablet layout swaps fragments from a
 * side list, and the phone layout uses action bar tabs over a ViewPager.
 */
public class FindFriendsActivity extends BubblyActivity implements
		ActionBar.TabListener {
	/**
	 * The {@link ViewPager} that will host the section contents.
	 */
	private ViewPager mViewPager;
	private ActionBar.Tab mTabAt;
	private ActionBar.Tab mTabEm;
	private ActionBar.Tab mTabFb;
	private ActionBar.Tab mTabTw;
	private Fragment mRecommendedFragment;
	private Fragment mContactsFragment;
	private Fragment mFacebookFragment;
	private Fragment mTwitterFragment;

	public static void start(Context c) {
		Intent i = new Intent(c, FindFriendsActivity.class);
		c.startActivity(i);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_friends);
		theme.setTheme(this);

		// The list view only exists in the two-pane (tablet) layout.
		ListView mListView = (ListView) findViewById(R.id.listview);
		// The layout picked for the device decides the mode. The tab fields and mViewPager are
		// only set in the phone branch and stay null in two-pane mode.
		boolean mTwoPane = mListView != null;
		if (mTwoPane) {
			mListView.setAdapter(new FindFriendsArrayAdapter(this,
					R.layout.list_item_home));
			mListView.setOnItemClickListener(listClickListener);
			listClickListener.onItemClick(mListView, null, 0, 0);

		} else {
			// Set up the action bar.
			final ActionBar actionBar = getSupportActionBar();

			// Specify that we will be displaying tabs in the action bar.
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

			// For each of the sections in the app, create a tab.

			mTabAt = actionBar.newTab().setTabListener(this);
			mTabEm = actionBar.newTab().setTabListener(this);
			mTabFb = actionBar.newTab().setTabListener(this);
			mTabTw = actionBar.newTab().setTabListener(this);

			// Create the adapter that will return a fragment for each of the
			// four
			// primary sections of the app.
			UserListPagerAdapter mUserListPagerAdapter = new UserListPagerAdapter(
					getSupportFragmentManager());

			// Set up the ViewPager with the sections adapter.
			mViewPager = (ViewPager) findViewById(R.id.pager);
			mViewPager.setAdapter(mUserListPagerAdapter);

			// When swiping between different sections, select the corresponding
			// tab.
			// We can also use ActionBar.Tab#select() to do this if we have a
			// reference to the
			// Tab.
			mViewPager
					.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
						@Override
						public void onPageSelected(int position) {
							getSupportActionBar().setSelectedNavigationItem(
									position);
							setCorrectIcon(position);

                            safeSetTitle(position);
						}

                        private void safeSetTitle(int position) {
                            List<Fragment> items = getSupportFragmentManager().getFragments();
                            // The guard skips pages whose fragment the manager does not hold yet.
                            // The cast expects every held fragment to be a UserListFragment.
                            if (items.size() > position) {
                                UserListFragment userListFragment = (UserListFragment) items.get(position);
                                userListFragment.setTitle();
                            }
                        }
                    });

			// For each of the sections in the app, add a tab to the action bar.
			actionBar.addTab(mTabAt);
			actionBar.addTab(mTabEm);
            // When getCloseGroup() is true, only the recommended and contacts tabs are added,
            // and the pager reports only those two pages.
            if (!theme.getCloseGroup()) {
                actionBar.addTab(mTabFb);
                actionBar.addTab(mTabTw);
            }

		}

		setTitleText(R.string.recommended_users_title);
		logAnalyticEvent("DISCOVER_FINDFRIENDS_VIEW");

	}

	/**
	 * Shows the selected icon on the tab at position and the normal icon on the others. It is
	 * called from both onPageSelected and onTabSelected. The tap event is logged through
	 * processAnalytics only from onTabSelected, which runs once per section change.
	 */
	private void setCorrectIcon(int position) {
		mTabAt.setIcon(position == 0 ? R.drawable.btn_recommended_selected
				: R.drawable.btn_findfriends_normal_reco);
		mTabEm.setIcon(position == 1 ? R.drawable.btn_contact_selected
				: R.drawable.btn_findfriends_normal_contact);
		mTabFb.setIcon(position == 2 ? R.drawable.btn_fb_selected
				: R.drawable.btn_findfriends_normal_facebook);
		mTabTw.setIcon(position == 3 ? R.drawable.btn_tw_selected
				: R.drawable.btn_findfriends_normal_twitter);
	}

	/**
	 * The tab index is used directly as the pager page index.
	 */
	@Override
	public void onTabSelected(ActionBar.Tab tab,
			FragmentTransaction fragmentTransaction) {
		// When the given tab is selected, switch to the corresponding page in
		// the ViewPager.
		mViewPager.setCurrentItem(tab.getPosition());
		setCorrectIcon(tab.getPosition());
		processAnalytics(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab,
			FragmentTransaction fragmentTransaction) {

	}

	@Override
	public void onTabReselected(ActionBar.Tab tab,
			FragmentTransaction fragmentTransaction) {

	}

	private FragmentHolder listClickListener = new FragmentHolder();

    /**
     * Handles clicks in the tablet list. It replaces the fragment in TABLET_FRAGMENT_ID only when
     * the clicked row differs from currentPosition, so clicking the current row does nothing.
     */
    class FragmentHolder implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (currentPosition != position) {
				getSupportFragmentManager().beginTransaction()
						.replace(BubblyFragment.TABLET_FRAGMENT_ID, getFragment(position)).commit();
				processAnalytics(position);
				// This must be set before notifyDataSetChanged, because getView reads it to pick
				// the checked row and its icon.
				currentPosition = position;
				((android.widget.ArrayAdapter) parent.getAdapter())
						.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Shared by the click handler and the list adapter. It starts at -1, so the first click always shows a fragment.
	 */
	private int currentPosition = -1;

	/**
	 * Rows are string resource ids in section order, and each row index must match getFragment.
	 */
	private class FindFriendsArrayAdapter extends ArrayAdapter<Integer> {

		private final LayoutInflater layoutInflater;
		private final int layoutId;
		private final List<Integer> objects = new ArrayList<Integer>();

		public FindFriendsArrayAdapter(Context context, int resource_id) {
			// No items are passed to super. The row count comes from the overridden getCount,
			// which returns 4.
			super(context, resource_id);
			this.layoutInflater = LayoutInflater.from(context);
			layoutId = resource_id;
			objects.add(R.string.recommended_users_title);
			objects.add(R.string.find_friends);
			objects.add(R.string.facebook);
			objects.add(R.string.twitter);

		}

		@Override
		public int getCount() {
			return objects.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CheckableTextView textView = (CheckableTextView) layoutInflater
					.inflate(layoutId, parent, false);
			Integer stringResource = objects.get(position);
			textView.setText(stringResource);
			textView.setChecked(currentPosition == position);

			switch (position) {
			case 0:
				textView.setCompoundDrawablesWithIntrinsicBounds(
						(currentPosition == position) ? R.drawable.btn_recommended_selected
								: R.drawable.btn_recommended_normal, 0, 0, 0);
				break;
			case 1:
				textView.setCompoundDrawablesWithIntrinsicBounds(
						(currentPosition == position) ? R.drawable.btn_contact_selected
								: R.drawable.btn_contact_normal, 0, 0, 0);
				break;
			case 2:
				textView.setCompoundDrawablesWithIntrinsicBounds(
						(currentPosition == position) ? R.drawable.btn_fb_selected
								: R.drawable.btn_fb_normal, 0, 0, 0);
				break;
			case 3:
				textView.setCompoundDrawablesWithIntrinsicBounds(
						(currentPosition == position) ? R.drawable.btn_tw_selected
								: R.drawable.btn_tw_normal, 0, 0, 0);
				break;
			}
			return textView;
		}
	}

	/**
	 * A pager adapter that returns a fragment corresponding to
	 * one of the sections/tabs/pages.
	 */
	public class UserListPagerAdapter extends BubblyPagerAdapter {

		public UserListPagerAdapter(FragmentManager fm) {
			super(fm, null);
		}

		@Override
		public Fragment getItem(int i) {
			return getFragment(i);
		}

		@Override
		public int getCount() {
			// Show 4 total pages, or only the 2 tabbed pages when getCloseGroup() is true.
			return theme.getCloseGroup() ? 2 : 4;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return "OBJECT " + (position + 1);
		}
	}

	/**
	 * Creates each section's fragment once and reuses it. The arguments bundle is set again on
	 * every call. An index outside 0 to 3 leaves fragment null, and setArguments then throws a
	 * NullPointerException.
	 */
	private Fragment getFragment(int i) {
		Bundle args = null;
		Fragment fragment = null;
		switch (i) {
		case 0:
			if (mRecommendedFragment == null) {
				mRecommendedFragment = new UserListFragment();
			}
			fragment = mRecommendedFragment;
			args = UserListFragment.getRecommendedUsersBundle();
			break;
		case 1:
			if (mContactsFragment == null) {
				mContactsFragment = new UserListFragment();
			}
			fragment = mContactsFragment;
			args = UserListFragment.getContactsFriendsBundle();
			break;
		case 2:
			if (mFacebookFragment == null) {
				mFacebookFragment = new UserListFragment();
			}
			fragment = mFacebookFragment;
			args = UserListFragment.getFacebookFriendsBundle();
			break;
		case 3:
			if (mTwitterFragment == null) {
				mTwitterFragment = new UserListFragment();
			}
			fragment = mTwitterFragment;
			args = UserListFragment.getTwitterFriendsBundle();
			break;
		}
		fragment.setArguments(args);
		return fragment;

	}

	// Logs the tap for the section and stashes the matching follow event.
	private void processAnalytics(int position) {
		// A position outside 0 to 3 logs nothing and leaves the stashed follow event as it was.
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
		if (stashFollow != null) {
			// Each section change overwrites this key, so it always names the section shown last.
			getWorkflowBundle().putString("follow",stashFollow);
		}
	}
}
