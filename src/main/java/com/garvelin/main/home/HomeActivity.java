package com.garvelin.main.home;

import android.app.ActionBar;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.FrameLayout;

import com.garvelin.GEMRegistration;
import com.garvelin.R;
import com.garvelin.api.stickers.StickersGetParser;
import com.garvelin.api.stickers.StickersGetRequest;
import com.garvelin.audio.Player;
import com.garvelin.c2dm.BubblyNotifications;
import com.garvelin.c2dm.NotificationCloseRunnable;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.framework.BubblyFragment;
import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.interfaces.Client;
import com.garvelin.interfaces.CommunicationManager;
import com.garvelin.interfaces.SessionRenewalCompleteCallback;
import com.garvelin.main.home.search.SearchFragment;
import com.garvelin.main.login.WelcomeActivity;
import com.garvelin.main.login.urlparser.DeepLinks;
import com.garvelin.model.stickers.StickerPack;
import com.garvelin.net.RequestBuilder;
import com.garvelin.net.ServerError;
import com.garvelin.net.SingleObjectParseCompletedListener;
import com.garvelin.persistent_fields.PersistentField;
import com.garvelin.stickers.StickerManager;
import com.garvelin.utils.FileUtils;
import com.garvelin.utils.Logger;
import com.garvelin.utils.PreferencesHelper;
import com.garvelin.utils.Utils;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;

/**
 * Home screen that hosts the home fragments. On first creation it schedules the repeating
 * GCMRegistration alarm, clears notifications and runs the app version upgrade check.
 */
public class HomeActivity extends BubblyActivity {

	public static final String POSITION = "position";
	public static final String ACTIVITY_CALLED = "activity.that.called";
	public static final String NEW_POST = "newpost";
	
	/**
	 * Holds the extras of the latest intent. It is set in onCreate and replaced in onNewIntent.
	 */
	@PersistentField public Bundle intentBundle;
	
	/**
	 * One-shot flag. onPause consumes it and resets it to false.
	 */
	private boolean showTab = false;
	private AlarmManager mgr;
	private PendingIntent pi;
	
	public void setShowTab(boolean showTab) {
		this.showTab = showTab;
	}
	
	/**
	 * Hard start: NEW_TASK plus CLEAR_TASK empties the task so this activity becomes its root.
	 * ACTIVITY_CALLED is false, so onResume leaves the fragment back stack alone.
	 */
	public static Intent getHardStartIntent(Context c, int position) {
		Intent i = new Intent(c, HomeActivity.class);
		i.putExtra(POSITION, position);
		i.putExtra(ACTIVITY_CALLED, false);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

		return i;
	}
	
	public static void hardStart(Context c, int position) {		
		c.startActivity(getHardStartIntent(c, position));
	}

	/**
	 * Soft start: CLEAR_TOP plus SINGLE_TOP reuses a running instance through onNewIntent.
	 * ACTIVITY_CALLED is true, so onResume pops all fragments once.
	 */
	public static Intent getSoftStartIntent(Context c, int position, boolean newPost) {
		Intent i = new Intent(c, HomeActivity.class);
		i.putExtra(POSITION, position);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.putExtra(ACTIVITY_CALLED, true);
		i.putExtra(NEW_POST, newPost);

		return i;
	}
	
	public static void softStart(Context c, int position, boolean newPost) {
		c.startActivity(getSoftStartIntent(c, position, newPost));
	}	
	public static void softStart(Context c, int position) {
		softStart(c, position, false);
	}
	
	/**
	 * mgr and pi are only set when this instance scheduled the alarm. If the alarm was already
	 * found active, nothing is cancelled here.
	 */
	void StopAutoRefreshNotification()
	{
		if ( mgr != null)
			mgr.cancel(pi);
	}
	
	void startAutoRefreshNotification()
	{
        // FLAG_NO_CREATE returns null instead of creating an intent, so a non-null result means a
        // matching PendingIntent already exists.
        boolean alarmUp = (PendingIntent.getService(this, 0,
        		new Intent(this,GEMRegistration.class), 
        			PendingIntent.FLAG_NO_CREATE) != null);

        if (alarmUp)
        {
        	Logger.i(this, "Alarm is already active");
        }
        else
        {
        	Logger.i(this, "Alarm is not active");
        	Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // Adding zero seconds leaves the first trigger at the current time, so the alarm fires
            // at once.
            calendar.add(Calendar.SECOND, 0);

            Intent registrationIntent = new Intent(this, GEMRegistration.class);
            mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // Same request code 0 and target as the lookup above, so the next launch finds this
            // PendingIntent. The interval below is 10 h × 3,600,000 ms = 36,000,000 ms.
            pi = PendingIntent.getService(this, 0, registrationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Repeat every 10 hours
            mgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 36000000L, pi);
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		
		startAutoRefreshNotification();
		
		WelcomeActivity.state = WelcomeActivity.State.COMPLETE;
		
		String userId = mBubblyApplication.getCurrentUserId();
		
		// Without a user id the activity logs out and finishes, and none of the startup below
		// runs.
		if (Utils.isNullOrEmpty(userId)) {
			//TODO This is unusual, log this
			mBubblyApplication.logout(this);
			finish();
		} else {
			Client client = mBubblyApplication.getNetClient();
			
			if (mBubblyApplication.isUserPresent()) {
				try {
					// A failed login notification is only logged; startup continues.
					client.getBackgroundQueue().notifyLogin(userId);
				} catch (IOException e) {
					Logger.logException(e);
				}
			}
			
			// fragment_container only exists in the single-panel layout.
			FrameLayout mFragmentLayout = (FrameLayout) findViewById(R.id.fragment_container);

			//Is this a single panel or dual panel layout?
			if ( mFragmentLayout != null ) {
				//Single panel layout

				//Is this the first time the activity is being presented?
				if (savedInstanceState != null) {
					//This is a restart, no need to add the fragment again
					return;
				}

				//Add the fragment
				HomeFragment.start(this);
			}
			
			// On a restore this is reached only in the dual-panel layout, because the single-panel
			// branch returns early.
			intentBundle = getIntent().getExtras();
	        
			// Only on first creation, so a configuration change does not clear notifications or
			// repeat the upgrade check.
			if (savedInstanceState == null) {
				BubblyNotifications.clearNotifications(this);
				
				//This is the point where the app has started
				checkUpdate();
			}
		}
	}

	@Override   
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so onResume reads ACTIVITY_CALLED from this intent, not the
		// original launch intent.
		setIntent(intent);
		intentBundle=intent.getExtras();
	}
	
	public void setNonTopNaviActionBar(){
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		// Switches back to tab navigation only when BubblyFragment.isTwoPanel is 0.
		if (showTab && BubblyFragment.isTwoPanel==0) {
			getSupportActionBar().setNavigationMode(
					ActionBar.NAVIGATION_MODE_TABS);
			showTab = false;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		//We need to check that this new intent is not a task that was 
		//called as a result of the user clicking back from an Activity
		//we visited
		if (getIntent().getBooleanExtra(ACTIVITY_CALLED, false)) {
			//Remove all fragments over this one
			getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			
			//And reset our calling flag - this stops us getting
			//caught in a recursive loop
			setIntent(getIntent().putExtra(ACTIVITY_CALLED, false));
		}
		
		DeepLinks.moveDeeper(this);
	}

	/**
	 * Compares the stored version with the running one. For example, previous "3.4.2" deletes the
	 * old stickers and temp files. "3.9" forces a sync restart, while "3.9.1" has three parts and
	 * counts as 3.6 or above. "4.0", or plain "3", is unknown and deletes both sets of files. A
	 * null or empty previous value skips cleanup but still renews the session and registers.
	 */
	private void checkUpdate() {
		
		//we see last saved change version
		String previous = com.garvelin.utils.SessionStore.getUpgradeVersionCheck();
		Logger.i(this, "onRegistered: previous = "+previous);
		//second we see current Application version
		final String current = mBubblyApplication.getApplicationVersion();
		Logger.i(this, "onRegistered: current = "+current);
		
		//Check the old and new application values, if they differ then we have to reregister to the back ends.
		if(!Utils.isStringEqual(previous, current)){
			Logger.i(this, "Different application version detected: Old="+previous+", Current="+current);
			// now we check previous version is set if not then this is a new version and skip clearing.
			if(!Utils.isNullOrEmpty(previous)){
				boolean knownUpgrade = false;
				// split takes a regex, so the dot must be escaped.
				final String [] parts = previous.split("\\.");

				// Needed even for a non-empty string: ".." splits to an empty array.
				if ( parts.length >= 1 ) {
					if ( Utils.isStringOneOf(parts[0], "1", "2") ) {
						Logger.w(this, "Upgrading from Version 1.x or 2.x client: Clear old temporary files");
						knownUpgrade = true;
						FileUtils.deletePre_3_5_0_TemporaryFiles();
					} else if ( "3".equals(parts[0])) {
						if ( parts.length >= 2 ) {
							if (Utils.isStringOneOf(parts[1], "0", "1", "2", "3", "4")) {
								Logger.i(this, "Upgrading from Version 3.0/1/2/3/4: Delete old-style temp files and stickers");
								knownUpgrade = true;
								//Delete all the old style sticker files, dynamically reloaded when needed
								FileUtils.deletePre_3_6_0_StickerFiles();
								FileUtils.deletePre_3_5_0_TemporaryFiles();
							} else if ("5".equals(parts[1] ) ) {
								Logger.i(this, "Upgrading from Version 3.5: Delete old-style stickers");
								knownUpgrade=true;
								FileUtils.deletePre_3_6_0_StickerFiles();
							} else if ("9".equals(parts[1]) && parts.length == 2 ) {
								Logger.i(this, "Upgrading from Version 3.9: Known sync problems with private messages, reset sync timestamps.");
								knownUpgrade = true;
								final CommunicationManager mgr = BubblyApplication.getInstance().getNetClient().getCommunicationManager();
								mgr.forceSyncRestart();
							} else {
								Logger.i(this, "Upgrading from Version 3.6 or above: No file operations required");
								knownUpgrade = true;
							}
						}
					}
				}

				if (!knownUpgrade) {
					Logger.w(this, "Upgrading from version '" + previous + "': Delete old-style temp files and stickers");
					FileUtils.deletePre_3_6_0_StickerFiles();
					FileUtils.deletePre_3_5_0_TemporaryFiles();
				}
			}

			final CommunicationManager manager = mBubblyApplication.getNetClient().getCommunicationManager();
			Logger.i(this, "Renewing session on upgrade");
			// The new version is saved only after a successful renewal, so a failed renewal
			// repeats the whole check on the next launch. continueStartup also runs only on
			// success. Errors UNKNOWN_HOST_EXCEPTION and CONNECT_EXCEPTION keep the user logged in;
			// any other code logs out.
			manager.renewSession(new SessionRenewalCompleteCallback(){

				@Override
				public void sessionRenewed() {
					Logger.i(this, "Session Renewal on upgrade completed");
					
					//once we done everything we update preference with Present application version value
					com.garvelin.utils.SessionStore.setUpgradeVersionCheck(current);
					continueStartup();
				}

				@Override
				public void sessionRenewalFailed(int HTTPResult) {
					Logger.w(this, "Session Renewal on upgrade failed with HTTP error code: "+HTTPResult);
					if(HTTPResult!=ServerError.UNKNOWN_HOST_EXCEPTION && HTTPResult!=ServerError.CONNECT_EXCEPTION){
						//if there problem we logout user.
						mBubblyApplication.logout(HomeActivity.this);
					}
				}
			});
			//register to GCM again, this is must if Application version chanage
			Logger.i(this, "onRegistered: hit from version check");
			// Starts at once and does not wait for the session renewal.
			registerInBackground();
			
		}else {
			Logger.d(this, "Application version: "+current);
		
			com.garvelin.utils.SessionStore.getPushRegistrationId();
			final boolean GcmStatus=com.garvelin.utils.SessionStore.isGcmNotificationStatus();
			// While the stored status is false, every launch registers again.
			if (GcmStatus) {
				Logger.i(this, "onRegistered: GCM Status true");
			}
			else{
				//if user stuck in between, we always register to gcm if status false
				registerInBackground();
				Logger.i(this, "onRegistered: GCM Status false");
			}
		
			continueStartup();
		}
	}
	
	public void continueStartup() {	
		// Writes null to both profile keys in "bubblyPreference" on every startup.
		PreferencesHelper helper = new PreferencesHelper("bubblyPreference");
        helper.storeString("profile.username", null);
        helper.storeString("profile.user.id", null);
        
        mBubblyApplication.getSocialLinkManager().loadAtList();
        
        RequestBuilder.request(new StickersGetRequest())
						.parsedBy(new StickersGetParser())
						.notifying(new GetStickersListener())
						.go();
       
        
        mBubblyApplication.getSocialLinkManager().loadPopularHashTag();
        
        mBubblyApplication.checkSocialMediaTokens(this, false);
		
	}
	
	/**
	 * Queues a download for each system sticker pack that is not stored locally. A null list is
	 * ignored, and non-system packs are skipped.
	 */
	private class GetStickersListener extends SingleObjectParseCompletedListener<List<StickerPack>> {

		GetStickersListener() {
			super("packs");
		}

		@Override
		public void onReceived(Context context, List<StickerPack> stickerPacks) {
			if (stickerPacks != null) {
				for (StickerPack sp : stickerPacks) {
					if (sp.isSystem()) {
						if (!StickerManager.getInstance().isLocal(sp)) {
							//Begin the download
							StickerManager.getInstance().addDownload(sp);	
						}								
					}
				}
			}
		}
		
	}

    /**
     * Registers on an AsyncTask thread. The registration id is only logged. On IOException it
     * falls back to the C2DM REGISTER service intent.
     */
    private void registerInBackground() {
    	
        Logger.i(this, "About to register with GCM");
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Register with GCM
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(HomeActivity.this);
                    
                    String regId = gcm.register("YOUR_GCM_SENDER_ID");
                    Logger.d(this, "onRegistered: registrationId= "+regId);
                } catch (IOException ex) {
                    Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
                    // Sets the app name in the intent
                    registrationIntent.putExtra("app", PendingIntent.getBroadcast(HomeActivity.this, 0, new Intent(), 0));
                    registrationIntent.putExtra("sender", "YOUR_GCM_SENDER_ID");
                    startService(registrationIntent);
                }
                
                return null;
            }
        }.execute();
    }

	/**
	 * The view's tag is the search term. A null or empty tag does nothing. The follow event name
	 * goes into the workflow bundle before the search screen starts.
	 */
	public void startSearchResultActivity(View v){
		String search = (String) v.getTag();
		if ( !Utils.isNullOrEmpty(search)) {
			logAnalyticEvent("DISCOVER_CATEGORY_" + search + "_TAP");
			//     Put in the follow bundle
			Bundle workflow = getWorkflowBundle();
			workflow.putString("follow", "DISCOVER_CATEGORY_" + search + "_FOLLOW");
			Intent searchResultIntent = SearchFragment.getHashIntent(this, search, null);
			startActivity(searchResultIntent);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	
		// Stops audio playback when the activity goes away.
		Player.getInstance().stop();
		
		//Close notifications on a separate thread
		Thread t = new Thread(new NotificationCloseRunnable(this));
		// The notification close runs on its own thread so onDestroy does not wait for it.
		t.start();
	}

}
