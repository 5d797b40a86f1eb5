package com.garvelin.framework;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

/**
 * Turns pager selection changes into notifyOnScreen and notifyOffScreen calls on BubblyFragment
 * pages.
 */
public abstract class BubblyPagerAdapter extends FragmentPagerAdapter
{
	/**
	 * -1 means nothing is selected yet; getCurrentChildFragment then returns null.
	 */
	private int currentPosition = -1;	// Invalid position
	
	private BubblyFragment currentFragment;	// Page installed at currentPosition
	
	private FragmentManager fm;
	
	/**
	 * Constructor
	 * @param fm
	 * @param parentContainer (optional)
	 */
	public BubblyPagerAdapter(FragmentManager fm, BubblyFragment parentContainer)
	{
		super(fm);
		this.fm = fm;
		if (parentContainer != null)
		{
			parentContainer.setPager(this);
		}
	}
	
	
	public BubblyFragment getCurrentChildFragment()
	{
		return (currentPosition < 0) ? null : currentFragment;
	}
	

	/**
	 * When a ViewPager is in use, Fragments are managed in an opaque fashion, that is
	 * both the current Fragment and a mid-transition Fragment will be onResume. In order to deliver
	 * the notification of when a Fragment is selected, onScreen() and offScreen() methods
	 * have been extended.
	 * 
	 * For these methods to be delivered, we have to detect a change in pager position.
	 */
	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object)
	{
		// This is called a lot - don't do anything except on true primary transitions
		
		super.setPrimaryItem(container, position, object);
		// setPrimaryItem fires on every layout pass; work is done only when the position changes.
		if (currentPosition != position)
		{
			// Complete the release of the current primary item.

			BubblyFragment vacatingCurrent = getCurrentChildFragment();
			if ((vacatingCurrent != null) && (currentPosition != position))
			{
				vacatingCurrent.notifyOffScreen();
			}
			
			// Install the new primary item
			
			currentPosition = position;
			BubblyFragment selectedFragment = (BubblyFragment)object;
			currentFragment = selectedFragment;
			selectedFragment.setParentPager(this);	// Let the fragment know about this pager
			selectedFragment.notifyOnScreen();
		}
	}
	
	
	@Override
	public CharSequence getPageTitle(int position)
	{
		// Titles are 1-based: position 0 gives "OBJECT 1".
		return "OBJECT " + (position+1);
	}
}
