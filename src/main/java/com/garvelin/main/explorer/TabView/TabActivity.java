/*
 * Hosts the file explorer as a ViewPager tied to action bar tabs. Swiping a page selects the tab
 * at the same index, and selecting a tab moves the pager there; both paths reset the tab icons.
 * The pager adapter reports two pages and gets them from getFragment, which creates each fragment
 * on first request and keeps it in a field for reuse. getFolderGalleryFragment reaches into the
 * cached page 0 fragment.
 */
package com.garvelin.main.explorer.TabView;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.garvelin.R;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.framework.BubblyPagerAdapter;
import com.garvelin.main.theme.theme;

import java.util.ArrayList;
import java.util.List;

public class TabActivity extends BubblyActivity implements ActionBar.TabListener {
    private Fragment mContactsFragment;
    private Fragment mRecommendedFragment;
    private Fragment mVideoFragmnet;
	private ViewPager mViewPager;

	private int currentPosition = 0 ;
    /**
     * Nothing in this class adds to this list, so getPageTitle returns null for every page.
     */
    private final List<String> objects = new ArrayList<String>();
	private ActionBar.Tab mTabAt;
	private ActionBar.Tab mTabEm;
	private ActionBar.Tab mTabVideo;
	 public static void start(Context c)
	    {
	        c.startActivity(new Intent(c, TabActivity.class));
	    }
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_explore_tab_view);
	    theme.setTheme(this);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(getString(R.string.app_name));		
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// All three tabs report to this activity; only the first two are added below.
		mTabAt = actionBar.newTab().setTabListener(this);
		mTabEm = actionBar.newTab().setTabListener(this);
		mTabVideo = actionBar.newTab().setTabListener(this);
		
        UserListPagerAdapter mUserListPagerAdapter = new UserListPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mUserListPagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the tab bar in step with swipes; the page index is used directly as the
                // tab index.
                getSupportActionBar().setSelectedNavigationItem(position);
                setCorrectIcon(position);
            }

            private void safeSetTitle(int position) {
                List<Fragment> fragment = getSupportFragmentManager().getFragments();
                if (fragment.size() > position) {

                }
            }
        });
		
		// Tabs are added after mViewPager is set, because adding the first tab selects it and
		// onTabSelected moves the pager.
		actionBar.addTab(mTabAt);
		actionBar.addTab(mTabEm);
	}

	/**
	 * Ignores position and resets both added tabs to their normal icons on every call.
	 */
	private void setCorrectIcon(int position) {
        mTabEm.setIcon(R.drawable.ic_file_normal);
        mTabAt.setIcon(R.drawable.ic_image_normal);
	}
	public class UserListPagerAdapter extends BubblyPagerAdapter {

        public UserListPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager, null);
        }

        @Override
        public Fragment getItem(int i) {
            return getFragment(i);
        }
        
        @Override
        public int getCount() {
            // Two pages, so the pager requests positions 0 and 1 from getFragment.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int i) {
            // Bounds check keeps a missing title as null instead of an index error.
            return i < objects.size() ? objects.get(i) : null;
        }

    }
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        mViewPager.setCurrentItem(tab.getPosition());
        setCorrectIcon(tab.getPosition());
    }

    @Override
    	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

    	}

    	@Override
    	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

    	}


    /**
     * Requires page 0 to have been created by getFragment first; before that the field is null and
     * this call throws.
     */
    public void getFolderGalleryFragment(int position)
    {
        ((Fragment_FolderGallery)mContactsFragment).setFilesFromFolder(position);
    }
    
    /**
     * Position must be 0, 1 or 2; any other value leaves frag null and setArguments throws. Repeat
     * requests for a position return the same cached instance.
     */
    private Fragment getFragment(int position) {

        Fragment frag = null ;
        Bundle args = null ;
        switch(position) {
            case 0: {
                if(mContactsFragment == null) 
                {
                    mContactsFragment = new Fragment_FolderGallery();
                }
                frag = mContactsFragment;


                break;
            }
            case 1: {
                if(mRecommendedFragment == null) 
                {
                    mRecommendedFragment = new Fragment_File();
                }
                frag = mRecommendedFragment;
                break;
            }
            case 2: {
                if(mVideoFragmnet == null)
                {
                    mVideoFragmnet = new Fragment_Video();
                }
                frag = mVideoFragmnet;
                break;
            }
        }
        // args is always null here, so each returned fragment gets null arguments.
        frag.setArguments(args);
        return frag ;
    }
}
