/*
 * Tutorial screen: it hides the action bar and pages through tutorial fragments in a
 * SensitiveViewPager bound to a PageIndicator. Pages come from getFragment, which creates one
 * fragment per position on first request and caches it in a field, so later requests return the
 * same instance. UserListPagerAdapter reports three pages, so the pager shows positions 0 to 2. A
 * list click listener can also swap fragments into the tablet slot and log analytics by position,
 * using currentPosition to ignore repeat selections.
 */
package com.garvelin.main.home.tutorial;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.garvelin.R;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.framework.BubblyFragment;
import com.garvelin.framework.BubblyPagerAdapter;
import com.garvelin.main.theme.theme;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.SensitiveViewPager;

import java.util.ArrayList;
import java.util.List;

public class TutorialActivity extends BubblyActivity {

	private ActionBar.Tab mTabT;
	private ActionBar.Tab mTabTw;
	private ActionBar.Tab mTabFb;
	private ActionBar.Tab mTabAt;
	private ActionBar.Tab mTabEm;

	private UserListPagerAdapter mUserListPagerAdapter;
	private SensitiveViewPager mViewPager;
	private Fragment mRecommendedFragment;
	private Fragment mContactsFragment;
	private Fragment mFacebookFragment;
	private Fragment mTwitterFragment;
	private Fragment mFifthFragment;

	/**
	 * Tracks the position last chosen through listClickListener; it starts at 0, so clicking
	 * position 0 before any other item does nothing.
	 */
	private int currentPosition = 0;
	private final List<String> objects = new ArrayList<String>();
	private ActionBar actionBar;

	public static void start(Context c) {
		c.startActivity(new Intent(c, TutorialActivity.class));
	}

	/**
	 * Replaces the tablet slot only when a different position is chosen, logs that tap, then
	 * refreshes the adapter so its rows can redraw against the new currentPosition.
	 */
	private AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			if (currentPosition != position) {

				getSupportFragmentManager()
						.beginTransaction()
						.replace(BubblyFragment.TABLET_FRAGMENT_ID,
								getFragment(position)).commit();

				processAnalytics(position);
				currentPosition = position;
				// The list must be backed by an ArrayAdapter, or this cast throws
				// ClassCastException.
				ArrayAdapter<?> adapter = (ArrayAdapter<?>) parent.getAdapter();
				adapter.notifyDataSetChanged();

			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		setContentView(R.layout.activity_tutorial_fragment);
		theme.setTheme(this);
		actionBar = getSupportActionBar();
		actionBar.hide();

		mUserListPagerAdapter = new UserListPagerAdapter(
				getSupportFragmentManager());

		mViewPager = (SensitiveViewPager) findViewById(R.id.pager);
		// The adapter has to be set before the indicator is bound, because the indicator's
		// setViewPager requires the pager to already have an adapter.
		mViewPager.setAdapter(mUserListPagerAdapter);

		final PageIndicator titleIndicator = (PageIndicator) findViewById(R.id.titles);
		titleIndicator.setViewPager(mViewPager);

	}

	/**
	 * Returns the cached fragment for a position, creating it on first request; for example,
	 * position 2 yields a ThirdTutorialFragment, and a second call returns that same object. The
	 * position must be 0 to 4: any other value leaves frag null, and setArguments then throws
	 * NullPointerException.
	 */
	private Fragment getFragment(int position) {

		Fragment frag = null;
		Bundle args = null;
		switch (position) {
		case 0:
			if (mRecommendedFragment == null) {
				mRecommendedFragment = new FirstTutorialFragment();
			}
			frag = mRecommendedFragment;
			break;

		case 1:
			if (mContactsFragment == null) {
				mContactsFragment = new SecondTutorialFragment();
			}
			frag = mContactsFragment;
			break;

		case 2:
			if (mFacebookFragment == null) {
				mFacebookFragment = new ThirdTutorialFragment();
			}
			frag = mFacebookFragment;
			break;

		case 3:
			if (mTwitterFragment == null) {
				mTwitterFragment = new FourthTutorialFragment();
			}
			frag = mTwitterFragment;
			break;

		case 4:
			if (mFifthFragment == null) {
				mFifthFragment = new FifthTutorialFragment();
			}
			frag = mFifthFragment;
			break;

		}

		// args is never assigned, so every returned fragment gets null arguments.
		frag.setArguments(args);
		return frag;
	}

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
			// Only the first three positions are paged, so the pager never requests positions 3
			// and 4 from getFragment.
			return 3;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return objects.get(position);
		}
	}

	/**
	 * Logs a tap event for positions 0 to 3 and stores the matching follow event name under
	 * "follow" in the workflow bundle. For example, position 1 logs
	 * DISCOVER_FINDFRIENDS_CONTACTS_TAP and stores DISCOVER_FINDFRIENDS_CONTACTS_FOLLOW, while
	 * position 4 logs nothing and leaves the bundle untouched.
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
		if (stashFollow != null) {
			getWorkflowBundle().putString("follow", stashFollow);
		}
	}
}
