package com.garvelin.framework;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.garvelin.components.ImageView.ProfileImageView;
import com.garvelin.interfaces.AnalyticReceiver;
import com.garvelin.interfaces.AsynchronousActivity;
import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.interfaces.Client;
import com.garvelin.persistent_fields.PersistenceManager;
import com.garvelin.utils.Logger;
import com.leanplum.LeanplumActivityHelper;

import java.util.Map;

/**
 * Base activity for the app. It forwards lifecycle events to the application and keeps the
 * persistence manager and visibility tracker in step with its BubblyFragments. It also shows an
 * indeterminate spinner while the net client reports activity.
 */
public abstract class BubblyActivity extends SherlockFragmentActivity implements AnalyticReceiver
{
	/**
	 * Units implementing this interface must override onBackKeyPressed to return true iff it handled
	 * processing the back key. 
	 */
	public interface BackPressListener
	{
		public boolean onBackKeyPressed();
	}
	

	/**
	 * BubblyApplication instance.
	 */
	protected BubblyApplication mBubblyApplication;
	
	/**
	 * Stays true until onDestroy; see isValid.
	 */
	private boolean valid = true;

	private ProgressDialogBuilder mProgressDialog;
	private TextView mTitleText;
	ProfileImageView imageView;
	private BackPressListener mBackPressListener;
	/**
	 * Built at field initialisation, before onCreate runs. All fragment, intent and saved-state
	 * persistence calls go through this one instance.
	 */
	private PersistenceManager persistenceManager = new PersistenceManager(this, "bubblyPreference");
    
	
	
	
	// Helpers
    private LeanplumActivityHelper leanplum;
	
	// Structures to manage visibility of this object on the display by touchpoint
	private VisibilityTracker visibilityTracker = new VisibilityTracker();
	
	// Net client interface
	private Client netClient;
	
	public PersistenceManager getPersistenceManager() 
	{
		return persistenceManager;
	}
	
	
	public ProgressDialogBuilder getProcessDialog()
	{
		// Created lazily and kept for the activity's life; fragments share it through
		// BubblyFragment.getProcessDialog.
		if(mProgressDialog == null)
		{
			mProgressDialog = new ProgressDialogBuilder(this);
		}
		
		return mProgressDialog;
	}
	
	public void dismissProcessDialog()
	{
		// Does nothing when the dialog was never requested.
		if(mProgressDialog != null)
		{	
			mProgressDialog.dismiss();
		}
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        if (Logger.DETAILED_FRAMEWORK) 
        {
            Logger.i(this,"==================== onCreate =====================");

            Intent intent = getIntent();
            if (intent != null) 
            {
                Logger.d(this,"With intent: " + intent);
            }
            if (savedInstanceState != null) 
            {
                Logger.d(this,"Restoring from: " + savedInstanceState);
            }
        }      
        
        // The application instance is fetched first because every later lifecycle step and all
        // analytic methods go through it. The flag tells it whether this is a re-creation from
        // saved state.
        mBubblyApplication = BubblyApplication.getInstance();
        mBubblyApplication.onActivityCreate(this,savedInstanceState != null);
        
        // Read once here. onResume and onPause register and remove the same listener on this
        // client.
        netClient = mBubblyApplication.getNetClient();
		
        // Must run before any content is set on the window. The indeterminate spinner toggled in
        // onResume and by the async listener depends on this feature.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // Persistent state is restored before super.onCreate because the framework recreates saved
        // fragments inside that call, and their onCreate already reaches the manager through
        // onFragmentCreate.
        persistenceManager.onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);

        setupActionBar(); 
        // The spinner starts hidden; onResume sets it from the client's actual state.
        setSupportProgressBarIndeterminateVisibility(false);
    }
    
    
    @Override
    protected void onStart() 
    {
		if (Logger.DETAILED_FRAMEWORK)
		{
			Logger.d(this,"==================== onStart ======================");
		}
		
        mBubblyApplication.onActivityStart(this);
        super.onStart();     
    }
    
    
	@Override
	protected void onResume()
	{
		Logger.i(this, "=================== onResume ======================");
        getLeanPlumHelper().onResume();
        
        mBubblyApplication.onActivityResume(this);
        
    	// The listener is only registered between onResume and onPause, so busy/free changes made
    	// while paused are missed. The next line reads the current state to catch up.
    	netClient.addAsynchronousActivityListener(asyncActivityListener);
        setSupportProgressBarIndeterminateVisibility(netClient.isAsynchronousActivity());
        
		persistenceManager.synchronizePreferenceState();
		
        super.onResume();
	}


	@Override
	protected void onPause()
	{
		Logger.i(this, "==================== onPause ======================");
		super.onPause();
        getLeanPlumHelper().onPause();

        persistenceManager.synchronizePreferenceState();
        
    	netClient.removeAsynchronousActivityListener(asyncActivityListener);
    	
        mBubblyApplication.onActivityPause(this);
	}
	
	
    @Override
    protected void onStop() 
    {
		if (Logger.DETAILED_FRAMEWORK)
		{
			Logger.d(this,"==================== onStop =======================");
		}
		
        super.onStop();
        getLeanPlumHelper().onStop();
        mBubblyApplication.onActivityStop(this);
    }
    
    
    @Override
    protected void onDestroy() 
    {
		if (Logger.DETAILED_FRAMEWORK)
		{
			Logger.d(this,"=================== onDestroy =====================");
		}
		
		// Cleared before super.onDestroy so background work polling isValid stops as soon as
		// destruction begins.
		valid = false;
        super.onDestroy();
    }
    
    
    private LeanplumActivityHelper getLeanPlumHelper() 
    {
        if (leanplum == null) 
        {
            leanplum = new LeanplumActivityHelper(this);
        }
        return leanplum;
    }
    
    
    /**
     * Returns whether this activity is still valid, i.e., whether
     * onDestroy has not been called yet.
     * <p/>
     * Operations on non-UI threads should invoke this method
     * periodically, and terminate if it becomes invalid.
     * 
     * @return  {@code true} if still valid; {@code false} otherwise
     */
    public boolean isValid() 
    {
    	return valid;
    }
    
    
    //
    // Fragment lifecycle notifications
    //
    
    public VisibilityTracker getVisibilityTracker() 
    {
    	return visibilityTracker;
    }
    
    
    public void onFragmentCreate(BubblyFragment fragment, Bundle savedInstanceState) 
    {
        persistenceManager.onFragmentCreate(fragment, null);
        visibilityTracker.onCreate(fragment);     
    }
    
    
    public void onFragmentResume(BubblyFragment fragment) 
    {
        persistenceManager.synchronizePreferenceState(fragment);
    }
    
    
    
    /**
     * Notification that the specified Fragment is appearing on-screen.
     * <p/>
     * Typically, this is identical to {@link #onFragmentResume(BubblyFragment)} but
     * when using {@link android.support.v4.view.ViewPager} and its derivatives, {@code onResume}
     * may occur on all Fragments in the ViewPager while {@code onScreen} occurs
     * only on the primary screened Fragment.
     * 
     * @param fragment
     *            The Fragment appearing on-screen.
     */    
    public void onFragmentAppear(BubblyFragment fragment)
    {
    	visibilityTracker.onScreen(fragment);
    }
    
    
    
    /**
     * Notification that the specified Fragment is in process of being
     * paused.
     * 
     * @param fragment
     *            The Fragment in the process of being paused.
     */
    
    public void onFragmentPause(BubblyFragment fragment) 
    {
        persistenceManager.synchronizePreferenceState(fragment);
    }
    

    /**
     * Notification that the specified Fragment is removed from the screen. 
     * 
     * Typically, this is identical to {@link #onFragmentPause(BubblyFragment)} but
     * when using {@link android.support.v4.view.ViewPager} and its derivates, {@code onPause}
     * may occur on all Fragments in the ViewPager while {@code offScreen} occurs
     * only on the previously screened Fragment.
     * 
     * @param fragment
     *            The fragment leaving the screen.
     */
    public void onFragmentDisappear(BubblyFragment fragment) 
    {
    	visibilityTracker.offScreen(fragment);
    }
    
    
    /**
     * Notification that the specified Fragment is saving its state.
     * 
     * @param fragment The Fragment saving its state.
     * @param outState 
     */
    
    public void onFragmentSaveInstanceState(BubblyFragment fragment, Bundle outState) 
    {
    	persistenceManager.onFragmentSaveInstanceState(fragment, null);
    }
    

    /**
     * Notification that the specified Fragment is in the process of being
     * detached.
     * 
     * @param fragment
     *            The Fragment in the process of being detached.
     */
    
    public void onFragmentDetach(BubblyFragment fragment) 
    {
        persistenceManager.onFragmentDetach(fragment,null);
        visibilityTracker.onDestroy(fragment);
    }
    
    //
    //  Action bar
    //
    
    public void setupActionBar()
    {
    	// Without an action bar, mTitleText and imageView stay null. The title setters tolerate
    	// that, but visibleActionbarIcon requires the action bar to have been set up here.
    	if (getSupportActionBar() != null)
    	{
	    	final View customNav = LayoutInflater.from(this).inflate(R.layout.actionbar_title_only, null);
		    mTitleText = (TextView)customNav.findViewById(R.id.text_topMenu);
			imageView =  (ProfileImageView)customNav.findViewById(R.id.imageView);
			mTitleText.setVisibility(View.GONE);
			imageView.setVisibility(View.GONE);
	
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setCustomView(customNav);
			getSupportActionBar().setDisplayShowCustomEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	}
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		switch (item.getItemId())
		{
		    // The home/up button takes the same path as the back key, so a registered
		    // BackPressListener can intercept it too.
		    case android.R.id.home:
		        onBackPressed();
		        break;
		    default:
		        result = super.onOptionsItemSelected(item);
		}
		return result;
	}
    
    
    //
    //	Back key
    //
    
    
    
    /**
     * 
     * If needed, any unit wishing to process the back key event by itself must place
     * the listener here and handle the back key event itself.
     * 
     * @param listener
     */
    public void setBackPressListener(BackPressListener listener)
    {
		// Only replacing one non-null listener with a different one is logged; passing null clears
		// the listener silently.
		if ((listener != null) && (mBackPressListener != null) && (listener != mBackPressListener))
		{
			Logger.w(this, "WARNING: setBackPressListener called replacing the current listener (" +
						   mBackPressListener + ") with another (" + listener + ")");
		}

    	mBackPressListener = listener;
    }
    
    
	@Override
	public void onBackPressed()
	{
		Logger.d(this, "onBackPressed()");
		boolean pressed = false;
		
		if (mBackPressListener != null)
		{
			pressed = mBackPressListener.onBackKeyPressed();
		}
		
		// The keyboard is hidden whether or not the listener consumed the press, using the title
		// view's window token. Failures here are only printed, so they never block navigation.
		try
		{
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (mTitleText != null)
			{
				imm.hideSoftInputFromWindow(mTitleText.getWindowToken(), 0);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		// Default back handling runs only when no listener is set or it returned false.
		if (!pressed)
		{
			super.onBackPressed();
		}
	}
	
	public void setDisplayTitleText(boolean display)
	{
		if(mTitleText != null)
		{
			if(display)
				mTitleText.setVisibility(View.VISIBLE);
			else mTitleText.setVisibility(View.GONE);
		}
	}
	
	public void setTitleText(String title)
	{
		if(mTitleText != null)
		{
			mTitleText.setVisibility(View.VISIBLE);
			mTitleText.setText(title);
		}
	}
	
	public void setTitleText(int msg)
	{
		if(mTitleText != null)
		{
			mTitleText.setVisibility(View.VISIBLE);
			mTitleText.setText(msg);
		}
	}
	
	/**
	 * A non-null URL loads the remote icon; otherwise the group drawable is used, with
	 * setBackground only from API 16. The home icon is hidden while this image shows.
	 */
	public void visibleActionbarIcon(String imageurl)
	{
		if(imageurl != null)
			imageView.setGroupIcon(imageurl);
		else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			imageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.group));
		else imageView.setBackground(getResources().getDrawable(R.drawable.group));
			

		imageView.setVisibility(View.VISIBLE);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
	}
    
    
    public MessageNotification mMessageNotificationLayout;
	public void initializeNotification()
	{
		mMessageNotificationLayout = new MessageNotification(BubblyActivity.this);
	}
    
    
	/**
	 * AnalyticReceiver interface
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
    
    
    /**
     * This activity behavior is extended to
     * <p/>
     * -- stamp the outgoing intent through the persistence manager.
     */
    
    @SuppressLint("NewApi")
	@Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) 
    {
        // The intent is stamped before the framework dispatches it, so whatever the manager adds
        // travels with it.
        persistenceManager.stamp(intent);
        super.startActivityForResult(intent, requestCode, options);
    }
    
    
	/**
	 * This activity behavior is extended to maintain  
	 * <p/>
	 * -- persistent fields
	 */
	
    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
        if (Logger.DETAILED_FRAMEWORK) 
        {
        	Logger.d(this,"=============== onSaveInstanceState ===============");
        }
        
        // The manager writes after the framework, into the same outState.
        super.onSaveInstanceState(outState);
        persistenceManager.onSaveState(outState);
    }
    
    
    public Bundle getWorkflowBundle()
    {
    	return persistenceManager.getWorkflowBundle();
    }
    
    
	//
	// Asynchronous Activity Listener
	//    
	
    /*
     * Methods to handle updating the views when loading.
     * Busy/free notifications may arrive on any thread; they are posted to the UI thread when needed.
     */
    
    private Runnable setIndeterminate = new Runnable() 
    {
    	@Override
   	    public void run() 
    	{
			try 
			{
				setSupportProgressBarIndeterminateVisibility(true);
			} 
			catch (RuntimeException rte) 
			{
				// Protect against the occasional invocation on a dead Activity.
			}
    	}};
    	
    	
   	private Runnable setDeterminate = new Runnable() 
   	{
   		@Override
   	    public void run() 
   		{
   			try 
   			{
   				setSupportProgressBarIndeterminateVisibility(false);
   			} 
   			catch (RuntimeException rte) 
   			{
   				// Protect against the occasional invocation on a dead Activity.
   			}
   		}};
    		
    		
   	/**
   	 * Busy/free may be reported from any thread. On the main thread the runnable runs at once, so
   	 * the spinner changes without waiting behind queued messages; elsewhere it is posted with
   	 * runOnUiThread.
   	 */
   	private AsynchronousActivity asyncActivityListener = new AsynchronousActivity()
   	{
   		@Override
   		public void notifyBusy()
   		{
    		if (Looper.myLooper() == Looper.getMainLooper())
    		{
    			setIndeterminate.run();
    		}
    		else
    		{
    			runOnUiThread(setIndeterminate);
    		}
   		}
   	        
   		@Override
   		public void notifyFree()
   		{
    		if (Looper.myLooper() == Looper.getMainLooper())
    		{
    			setDeterminate.run();
    		}
    		else
    		{
    			runOnUiThread(setDeterminate);
    		}
   		}
   	};

}
