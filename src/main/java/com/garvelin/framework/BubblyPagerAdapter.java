package com.garvelin.framework;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.garvelin.utils.Logger;

import java.util.List;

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
	
	private BubblyFragment getChildFragmentFromPosition(int pos)
	{
		BubblyFragment frag = null;
		
		List<Fragment> frags = fm.getFragments();
		if (frags == null)
		{
			Logger.w(this,"Request to get fragment at position #" + pos + ", but there are no fragments at all");
		}
		else if (pos >= frags.size())
		{
			Logger.w(this,"Request to get fragment at position #" + pos + ", but there are only " + frags.size() + " fragments");
		}
		else
		{
			// Positions index straight into the manager's fragment list, so its order must match
			// page positions and every entry must be a BubblyFragment.
			frag = (BubblyFragment) frags.get(pos);	// These fragments must be BubblyFragments
		}
		
		return frag;		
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
