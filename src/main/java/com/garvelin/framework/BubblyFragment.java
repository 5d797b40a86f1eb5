package com.garvelin.framework;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewParent;

import com.actionbarsherlock.app.SherlockFragment;
import com.garvelin.interfaces.AnalyticReceiver;
import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.persistent_fields.PersistentField;
import com.garvelin.utils.Logger;
import com.garvelin.utils.Toaster;
import com.garvelin.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * Base fragment that reports its lifecycle to the host BubblyActivity. It tracks whether it is
 * really on screen, which differs from being resumed inside a ViewPager, and can route activity
 * results to a child page.
 */
public abstract class BubblyFragment extends SherlockFragment implements AnalyticReceiver
{
	protected static final String ADD_MARGIN = "add.margin";
		
	// Fragment containers for the phone and tablet layouts
	public static final int PHONE_FRAGMENT_ID = R.id.fragment_container;
	public static final int TABLET_FRAGMENT_ID = R.id.fragment_container_tablet;
	
	
	//
	// Instance fields
	//
	
	/**
	 * Parent activity
	 */
	protected BubblyActivity mBubblyActivity;
	
	/**
	 * BubblyApplication instance.
	 */
	protected BubblyApplication mBubblyApplication;
	
	
	/**
	 * The pager this fragment owns, set by the BubblyPagerAdapter constructor. parentPager is the
	 * pager showing this fragment, set only once it selects this page.
	 */
	private BubblyPagerAdapter pager;		// non-null when derivate displays a ViewPager
	private BubblyPagerAdapter parentPager;
	
	/**
	 * Value is true while this fragment is being displayed to the user.
	 */
	private boolean onScreen = false;
	
	
	/**
	 * Cached ActivityResults - when an ActivityResult arrives while no child fragment
	 * is available to process it, it is stored in this ArrayList until it can be delivered.
	 */	
	@PersistentField
	private ArrayList<CachedActivityResult> activityResults = new ArrayList<CachedActivityResult>();
	
	
    @Override
    public void onAttach(Activity activity) 
    {
        if (Logger.DETAILED_FRAMEWORK) 
        {
        	Logger.d(this,"------------------- onAttach ----------------------");
            Logger.d(this,"Attached to " + activity);
        }

        // The host must be a BubblyActivity; any other activity fails this cast.
        mBubblyActivity = (BubblyActivity) activity;
		mBubblyApplication = BubblyApplication.getInstance();
		super.onAttach(activity);
    }    
    
    
    public void onCreate(Bundle savedInstanceState) 
    {
        if (Logger.DETAILED_FRAMEWORK)
        {
        	Logger.i(this,"------------------- onCreate ----------------------");
            if (savedInstanceState != null)
            {
                Logger.d(this,"Restoring from: " + savedInstanceState);
            }
        }
		super.onCreate(savedInstanceState);
		// mBubblyActivity is already set here because onAttach always precedes onCreate.
		mBubblyActivity.onFragmentCreate(this,savedInstanceState);
    }
    
    
    public void onStart() 
    {
    	if (Logger.DETAILED_FRAMEWORK)
    	{
    		Logger.d(this,"------------------- onStart -----------------------");
    	}
    	
    	super.onStart();
    	mBubblyApplication.onFragmentStart(this);
    }

    
    /**
     * This fragment is a ViewPager - its contents are fragments contained within the pager,
     * represented by PagerAdapter. This method sets the BubblyPagerAdapter managed by this Fragment.
     */
    void setPager(BubblyPagerAdapter pager)
    {
    	this.pager = pager;
    }
    
    
    private boolean isAPager()
    {
    	return (pager != null);
    }
    
    
    /**
     * When this fragment's BubblyPagerAdapter has selected a fragment contained in
     * the pager, this is the methods that will return that fragment.
     * <p/>
     * This is <b>not</b> the parent pager, but the pager this fragment is <b>managing</b>.
     */
    private BubblyFragment getCurrentChildPage()
    {
    	return (pager == null) ? null : pager.getCurrentChildFragment();
    }
    
    
    /**
     * Notification that the parent pager has selected this fragment.
     * <p/>
     * This is ONLY made if this fragment is displayed in a ViewPager.
     * We need this to determine whether to notifyOnScreen().
     */
    void setParentPager(BubblyPagerAdapter parentPager)
    {
    	this.parentPager = parentPager;
    }
    
    
    /**
     * Returns {@code true} when this fragment is known to be in a pager, or when
     * one of the ancestors of its view is a ViewPager.
     * 
     * @return {@code true} if this fragment is displayed in a ViewPager; {@code false} otherwise
     */
    private boolean isInPager() 
    {
    	// Uses the cached parent pager once that pager has selected this fragment; otherwise walks
    	// the view's ancestors. Before the view exists getView is null and the answer is false.
    	boolean inPager = false;
    	
    	if (parentPager != null) 
    	{
    		inPager = true; // Cached
    	}
    	else 
    	{
    		// Traverse the parents of this view, looking for a ViewPager
    		
    		for (View v = getView(); null != v; ) 
    		{
    			if (v instanceof ViewPager) 
    			{
    				inPager = true;
    				break;
    			}
    			
    			ViewParent parent = v.getParent();
    			v = (parent instanceof View) ? (View) parent : null;
    		}
    	}
    	
    	return inPager;
    }
    
    
    /**
     * Returns the fragment currently selected by the parent pager.
     * </p>
     * This is <b>not</b> the pager this fragment is managing, but rather the pager this fragment
     * is a child within.
     */
    private BubblyFragment getParentPagerCurrentPage()
    {
    	return (parentPager == null) ? null : parentPager.getCurrentChildFragment();
    }
    
    
    /**
     * Process-wide cache shared by every fragment: -1 means not yet tested, 0 means one pane, 1
     * means two panes. Once set it is never recomputed, even if a later activity uses another
     * layout.
     */
    public static int isTwoPanel = -1;
    
    
    /**
     * Method to determine if the current screen is showing only one pane (typically a phone)
     * or two pane (typically a tablet).
     * <p/>
     * NOTE: this code makes the assumption that there will be a listview with the id listview on a
     * two pane layout. If the framework code changes the ui that assumption will not work.
     * 
     * The lookup is done from the content view of the window's decor view.
     * The result is cached in {@link #isTwoPanel}.
     * 
     * @return the result of the test
     */
    
    public boolean isTwoPane()
    {
    	boolean ret = true;
    	
		if (isTwoPanel != -1)
		{
			ret = (isTwoPanel == 1);
		} 
		else if (mBubblyActivity == null)
		{
			ret = false;
		} 
		else
		{
			// Two panes are detected only by a view with id listview in the content view. The
			// first test run with an attached activity fixes the cached answer, so it must come
			// after that layout is inflated.
			View rootView = mBubblyActivity.getWindow().getDecorView().findViewById(android.R.id.content);
			if (rootView.findViewById(R.id.listview) != null)
			{
				isTwoPanel = 1;
				ret = true;
			}
			else
			{
				isTwoPanel = 0;
				ret = false;
			}
		}
		
    	return ret;
    }
    
    /*
     * Getter and Setter to let subclass share a common dialog
     * e.g: on: ProfileFragment-->containing Fragment //mostly fragment used in that fragment
     */
    
    public ProgressDialogBuilder getProcessDialog()
    {
    	// Requires an attached fragment, unlike dismissProcessDialog below.
    	return mBubblyActivity.getProcessDialog();
    }
    
    public void dismissProcessDialog()
    {
    	if(mBubblyActivity != null)
    		mBubblyActivity.dismissProcessDialog();
    }
    
    @Override
    public void onResume() 
    {
        Logger.i(this,"------------------- onResume ----------------------");
        super.onResume();
        mBubblyActivity.onFragmentResume(this);
        
		// Inside a ViewPager every nearby page is resumed. Only the page the parent pager has
		// selected goes on screen here; the others wait for BubblyPagerAdapter.setPrimaryItem.
		if (!onScreen)
		{
			// Notify onScreen if the Fragment is not in a ViewPager,
			// or the ViewPager currently has this Fragment selected
			
			boolean containingPagerPrimary = !isInPager() || (getParentPagerCurrentPage() == this);
			if (containingPagerPrimary)
			{
				notifyOnScreen();
			}
		}
    }
    
    
    /**
     * Notification that this Fragment has been selected on the screen.
     * <p/>
     * Notification can occur during the onResume() lifecycle method or during selection by a ViewPager.
     */
    public void notifyOnScreen() 
    {
    	// Guarded by onScreen so the activity sees each appearance once, whether it comes from
    	// onResume or from the pager.
    	if (!onScreen) 
    	{
    		onScreen = true;
            Logger.i(this,"................... onScreen ......................");
 
    		mBubblyActivity.onFragmentAppear(this);
    	}
    }
    
    
    
    
    /**
     * This Fragment extends the default onActivityResult behavior to re-orient callbacks to the
     * current child fragment of its pager (or of a two pane layout), when the subclass agrees
     * via {@link #delegateActivityResultToChildFragment(int, int, Intent)}. When no child is
     * currently selected, the result is cached.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
       	// Delegation needs this fragment to be a pager or two-pane and the subclass to agree
       	// through the hook. With the default hook returning false, everything goes to super. In
       	// two-pane without a pager there is no current child, so results are cached.
       	if ((isAPager() || isTwoPane()) && delegateActivityResultToChildFragment(requestCode,resultCode,data))
       	{
       		// Because this Fragment begat a ViewPager, determine if the View is currently sufficient to 
    		// delegate this method to the child fragment of the ViewPager
    		
    		BubblyFragment f = getCurrentChildPage();
    		if (f == null)
    		{
    			// There is no current child fragment to handle the Activity result, so it must be cached.
    			
    			CachedActivityResult car = new CachedActivityResult(requestCode,resultCode,data);
        		if (Logger.DETAILED_FRAMEWORK)
        		{
        			Logger.d(this,"Caching " + car);
        		}
    	
        		// Queue this Activity result callback
        			
        		activityResults.add(car);
    		}
    		else
    		{
        		if (Logger.DETAILED_FRAMEWORK)
        		{
        			Logger.d(this,"Forwarding onActivityResult(requestCode=" + requestCode + ", resultCode=" + resultCode + ") to " + f);
        		}

        		// Straight delegation
        		
    			f.onActivityResult(requestCode, resultCode, data);
    		}
       	}
    	else 
    	{
    		// Perform straight default behavior.
    		
        	if (Logger.DETAILED_FRAMEWORK)
        	{
            	Logger.d(this,"Ignoring onActivityResult(requestCode=" + requestCode + ", resultCode=" + resultCode + ")");
        	}
    		super.onActivityResult(requestCode, resultCode, data);
    	}
    }
    
    
    /**
     * Delivers the cached ActivityResults to the specified fragment and removes them from the cache.
     */
    public void sendCachedActivityResults(BubblyFragment incoming)
    {
        if (Logger.DETAILED_FRAMEWORK)
        {
        	if (activityResults.size() == 0)
        	{
        		Logger.d(this,"No cached Activity results on " + this);
        	}
        	else
        	{
            	Logger.d(this,"Sending cached Activity results from " + this + " to " + incoming);
        	}
        }
        
        // Results are delivered in arrival order. Each is removed before being sent, so it is
        // handed over at most once.
        Iterator<CachedActivityResult> iterator = activityResults.iterator();
        while (iterator.hasNext())
        {
        	CachedActivityResult result = iterator.next();
            if (Logger.DETAILED_FRAMEWORK)
            {
        		Logger.d(this,"  Sending delayed " + result + " to " + incoming);
            }
            
        	iterator.remove();
        	result.send(incoming);
        }    		

    }
    
    
    /**
     * Hook for subclasses: return true to have this result forwarded to the current child page, or
     * cached until one exists.
     */
    public boolean delegateActivityResultToChildFragment(int requestCode, int resultCode, Intent data) 
    {
    	return false;
    }

    
    
    public void notifyOffScreen() 
    {
    	if (onScreen) 
    	{
    		onScreen = false;
            Logger.i(this,"................... offScreen .....................");
 
    		mBubblyActivity.onFragmentDisappear(this);
    	}
    }

    
    
    /**
     * Callback for {@code this} Fragment that is passing from the on-screen state to the hidden state.
     * </p>
     * {@code onPause} is called <i>before</i> {@code onSaveInstanceState}.
     * 
     */
    @Override
    public void onPause() 
    {
        Logger.i(this,"-------------------- onPause ----------------------");
        
    	// A page that is no longer the selected one drops the flag without notifying, so the
    	// activity hears only about the selected page leaving.
    	if (onScreen) 
    	{
    		// If the containing pager has this Fragment selected (or there is no pager),
    		// notify centrally about the off-screen state.

    		boolean containingPagerPrimary = !isInPager() || (getParentPagerCurrentPage() == this);
    		if (containingPagerPrimary)
    		{
    			notifyOffScreen();
    		}
    		else
    		{
    			onScreen = false;
    		}
    	}

    	mBubblyActivity.onFragmentPause(this);
    	
        super.onPause();
    }

    
    
    /**
     * Saves the state of {@code this} Fragment and notifies the parent activity,
     * which handles the persistent fields.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) 
    {
    	if (Logger.DETAILED_FRAMEWORK)
    	{
    		Logger.d(this,"-------------- onSaveInstanceState ----------------");
    	}
    	super.onSaveInstanceState(outState);
    	mBubblyActivity.onFragmentSaveInstanceState(this, outState);
    }    

    
    
    @Override
    public void onStop() 
    {
    	if (Logger.DETAILED_FRAMEWORK)
    	{
    		Logger.d(this,"-------------------- onStop -----------------------");
    	}
    	super.onStop();
    }
    

    @Override
    public void onDestroy() 
    {
    	if (Logger.DETAILED_FRAMEWORK)
    	{
    		Logger.d(this,"------------------- onDestroy ---------------------");
    	}
        super.onDestroy();
    }

   
    
    @Override
    public void onDetach() 
    {
        if (Logger.DETAILED_FRAMEWORK) 
        {
        	Logger.d(this,"------------------- onDetach ----------------------");
            Logger.d(this,"Detaching from " + getActivity());
        }
        
        // The activity is told before the reference is cleared. Afterwards isTwoPane answers from
        // the cache or false and dismissProcessDialog does nothing, while methods that use
        // mBubblyActivity directly must not be called.
        mBubblyActivity.onFragmentDetach(this);
        mBubblyActivity = null;
        super.onDetach();
    }
    

    public boolean isOnScreen() 
    {
        return onScreen;
    }    
    
    
	/**
	 * AnalyticReceiver interface
	 * @See  AnalyticReceiver
	 */
    
	@Override
	public void logAnalyticEvent(String eventName)
	{
		mBubblyApplication.logAnalyticEvent(eventName);
	}

	@Override
	public void endTimedEvent(String eventName)
	{
		mBubblyApplication.endTimedEvent(eventName);
	}

	@Override
	public void logAnalyticEvent(String eventName, String parameter)
	{
		mBubblyApplication.logAnalyticEvent(eventName, parameter);
	}

	@Override
	public void endTimedEvent(String eventName, String parameter)
	{
		mBubblyApplication.endTimedEvent(eventName, parameter);
	}

	@Override
	public void logAnalyticEvent(String eventName, Map<String, String> parameters)
	{
		mBubblyApplication.logAnalyticEvent(eventName, parameters);
	}

	@Override
	public void endTimedEvent(String eventName, Map<String, String> parameters)
	{
		mBubblyApplication.endTimedEvent(eventName, parameters);
	}

	@Override
	public void logAnalyticEvent(String eventName, String throwableDescription, Throwable throwable)
	{
		mBubblyApplication.logAnalyticEvent(eventName, throwableDescription, throwable);
	}
    
    //
    // Activity transition methods
    //
    
	/**
	 * Typed-cast 'getActivity()'
	 */
    public BubblyActivity getBubblyActivity()
    {
    	// Unlike mBubblyActivity, this follows getActivity and is null whenever the fragment is
    	// not attached.
    	return (BubblyActivity) getActivity();
    }
    
    /**
     * Does nothing when the fragment is already visible. The simple class name becomes the
     * transaction tag, and slide animations apply only with the back stack on Honeycomb or later.
     * A commit after the activity saved its state throws IllegalStateException, which is logged
     * and shown as a toast instead of crashing.
     */
    protected static void start(FragmentActivity act, Fragment frag, Bundle args, int containerId, boolean backStack)
    {
		Logger.d(act,"Starting fragment " + frag.getClass().getSimpleName() + (backStack?" and adding to backstack":"") +
					  " with arguments: " + args);
		
		if (!frag.isVisible())
    	{
			frag.setArguments(args);
	
			try
			{
				FragmentTransaction ft = act.getSupportFragmentManager().beginTransaction();
				ft.replace(containerId, frag, frag.getClass().getSimpleName());
	
				if (backStack)
				{
					if (Utils.hasHoneycomb())
					{
						ft.setCustomAnimations(R.anim.fragment_slide_in_right, R.anim.fragment_slide_out_left,
							 				   R.anim.fragment_slide_out_right, R.anim.fragment_slide_in_left);
					}
					ft.addToBackStack(null);
				}
				
				ft.commit();
			}
			catch (IllegalStateException ise)
			{
				RuntimeException re = new RuntimeException("Exception on " + act.getClass().getSimpleName() +
				                                           " starting " + frag.getClass().getSimpleName() +
										                   " Add to backstack?" + backStack + " Bundle: " + args, ise);
				Logger.logException(re);
				Toaster.toast(R.string.empty_string_error1);
			}
    	}
    	
    }

    
    //
    // CachedActivityResult
    //
    
    
    /**
     * Structure for storing cached callbacks to onActivityResult that could not be
     * delivered to a child fragment yet.
     */
    static class CachedActivityResult 
    implements Serializable 
    {
    	int requestCode;
    	int resultCode;
    	Intent data;
    	
    	CachedActivityResult(int requestCode, int resultCode, Intent data) 
    	{
    		this.requestCode = requestCode;
    		this.resultCode = resultCode;
    		this.data = data;
    	}
    	
    	void send(BubblyFragment child) 
    	{
    		child.onActivityResult(requestCode, resultCode, data);
    	}
    	
    	@Override
    	public String toString() 
    	{
    		return "Cached onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")";
    	}
    }
}
