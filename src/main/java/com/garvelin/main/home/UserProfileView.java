/*
 * Builds the profile header for one user and drives the intro-audio switch whose centre button
 * plays, right button records and left button deletes. setContent resolves the User from the
 * memory cache, falling back to a cached request, then fills the counts, background, follow button
 * and pager, and sets mLoggedInUser, which decides whether the switch offers recording and
 * deleting. A recording runs through the shared Recorder; its stopped callback queues a
 * UserIntroAudioTask on the background upload queue, and IntroAudioUploadListenerImpl redraws the
 * switch on the UI thread for each new upload state. onAttachedToWindow defers setupView until the
 * view appears, so a pending upload, a running recording or ongoing playback is picked up again.
 * mIntroUrl, mRecorder, mLoggedInUser and mCurrentState are shared by all these paths, and
 * setContent must run before the switch has an action listener.
 */
package com.garvelin.main.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvelin.R;
import com.garvelin.api.user.UserGenericParser;
import com.garvelin.api.user.UserGetRequest;
import com.garvelin.api.user.UserIntroAudioTask;
import com.garvelin.api.user.UserUpdateRequest;
import com.garvelin.audio.PlaybackListener;
import com.garvelin.audio.Player;
import com.garvelin.audio.Recorder;
import com.garvelin.audio.RecorderStateListener;
import com.garvelin.c2dm.BubblyNotifications;
import com.garvelin.components.playbutton.ButtonMode;
import com.garvelin.components.playbutton.MyTwoSidedSwitch;
import com.garvelin.components.playbutton.ProgressState;
import com.garvelin.components.playbutton.ProgressType;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.interfaces.BackgroundUpload;
import com.garvelin.interfaces.BackgroundUploadListener;
import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.interfaces.ProfileImage;
import com.garvelin.interfaces.UserProfileListener;
import com.garvelin.main.home.search.SearchFragment;
import com.garvelin.main.login.urlparser.BubblyLinkMovement;
import com.garvelin.main.shared.SinglePhotoActivity;
import com.garvelin.main.theme.theme;
import com.garvelin.model.ObjectLruCache;
import com.garvelin.model.shared.Product;
import com.garvelin.model.user.UploadIntroAudio;
import com.garvelin.model.user.User;
import com.garvelin.net.CachedResponseHandler;
import com.garvelin.net.LoginResponseParser;
import com.garvelin.net.RequestBuilder;
import com.garvelin.net.SimpleParseCompletedListener;
import com.garvelin.utils.BitmapUtils;
import com.garvelin.utils.ContextUtils;
import com.garvelin.utils.FileUtils;
import com.garvelin.utils.Logger;
import com.garvelin.utils.NuImageDownloadManager;
import com.garvelin.utils.Toaster;
import com.garvelin.utils.Utils;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.SensitiveViewPager;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * Displays the profile header with its paged profile details
 * and the intro audio player/recorder switch.
 */
public class UserProfileView extends LinearLayout {

    /**
     * Set from the shown user's name when the first pager page is built, and used as the text of
     * the playback notification.
     */
    private String userName = "";
    private TextView mPlayIntroText;    
	private MyTwoSidedSwitch mSlider;
	private Player mPlayer;
	private ImageView ivBackground;
	private ProfileAdapter mProfileAdapter;
	private SensitiveViewPager mProfilePager;
	private PageIndicator mProfileIndicator;
	private BubblyActivity mBubblyActivity;
	private BubblyApplication mBubblyApplication;
	private Recorder mRecorder;
    private ImageView statusImageView;
	/**
	 * URL of the shown user's intro audio; null or empty means there is no intro, which mutes the
	 * play button.
	 */
	private String mIntroUrl;
	private LayoutInflater mLayoutInflater;
    private final PlaybackListenerImpl mMediaListener = new PlaybackListenerImpl();
    private final UserProfileRecorderStateListener mRecorderStatus = new UserProfileRecorderStateListener();
    private final BackgroundUploadListener mIntroUploadListener = new IntroAudioUploadListenerImpl();
    /**
     * True when the shown profile belongs to the signed-in user, that is when its user name is
     * null or equals the application's user name. Only then does the switch offer recording and
     * deleting, and only then are queued intro uploads looked up.
     */
    private boolean mLoggedInUser = false;
    private UserProfileListener mUserProfileListener;
    /**
     * Last upload state handled by IntroAudioUploadListenerImpl; a repeated state is ignored. It
     * starts as null, so the first reported state is always handled.
     */
    private BackgroundUpload.State mCurrentState = null;
    private TextView followingButton;
    private TextView followerButton;
    private TextView mBubbleMe;
    private Button followOrEditButton;
    private Button gamificationButton;
    private ImageView mPlayerBg;
    

    
    /**
     * The context is cast to BubblyActivity, so this view can only be created inside such an
     * activity; any other context throws ClassCastException.
     */
    public UserProfileView(final Context context) {
        super(context);
        initLayout((BubblyActivity)context);
    }

    public UserProfileView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initLayout((BubblyActivity)context);
    }	
    
    /**
     * Switch setup waits until the activity's visibility tracker sees this view appearing.
     * setupView then runs with refresh set to true, so a pending upload is replayed into the
     * switch.
     */
    @Override
    protected void onAttachedToWindow() {
    	super.onAttachedToWindow();
         
         mBubblyActivity.getVisibilityTracker().run(new Runnable(){
             @Override
             public void run() {
                 Logger.d(UserProfileView.this, "Delayed task to set up slider button");
                 setupView();
             }
         }).whenAppearing(this).submit();
    }

	/**
	 * Inflates the layout into this LinearLayout and caches every child view used later. The pager
	 * gets a two-page ProfileAdapter that has no user yet, so setContent must supply one before
	 * the pages are built.
	 */
	private void initLayout(BubblyActivity context) {
		// The player singleton is skipped in the layout editor's preview, so mPlayer stays null
		// there.
		if (!isInEditMode()) {
			mPlayer = Player.getInstance();
		}
        mBubblyActivity = context;    
        mBubblyApplication = BubblyApplication.getInstance();
        mLayoutInflater = LayoutInflater.from(context);
        mLayoutInflater.inflate(R.layout.view_user_profile, this);
        statusImageView = (ImageView) findViewById(R.id.status);
        ivBackground = (ImageView) findViewById(R.id.profile_top_bg);
        followingButton = (TextView) findViewById(R.id.following_button);      
        followerButton = (TextView) findViewById(R.id.follower_button);
        mBubbleMe = (TextView) findViewById(R.id.profile_bubble_me);
        followOrEditButton = (Button) findViewById(R.id.follow_or_edit_button);
        gamificationButton = (Button) findViewById(R.id.gamification_progress);
        mProfilePager = (SensitiveViewPager) findViewById(R.id.profile_pager);        
        mProfileIndicator  = (PageIndicator)findViewById(R.id.profile_indicator);
        mProfileAdapter = new ProfileAdapter(mBubblyActivity);
        mProfilePager.setAdapter(mProfileAdapter);
        // Binds the indicator to the pager and starts it on page 0.
        mProfileIndicator.setViewPager(mProfilePager,0);
        mSlider = (MyTwoSidedSwitch)findViewById(R.id.pintro_media_player_switch);
        theme.TwoSidedSwitch(mSlider);
        mPlayerBg = (ImageView) findViewById(R.id.profile_play_record_bg);
        mPlayIntroText = (TextView) findViewById(R.id.profile_play_record_bg_2);
	}
	
    /**
     * Does nothing unless the delete (left) button is ENABLED. It is GRAYED or DISABLED while a
     * recording or upload runs, so taps then are ignored. On confirmation playback is stopped
     * before the intro is removed.
     */
    private void requestDelete() {
    	if (mSlider.getLeftButtonState() == MyTwoSidedSwitch.SideButtonState.ENABLED){
	    	AlertDialog.Builder builder = new AlertDialog.Builder(mBubblyActivity);
	    	builder.setMessage(R.string.delete_audio_intro_confirmation_text_message);
	    	builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	    	    @Override
	    	    public void onClick(DialogInterface dialog, int id) {
	    	    	Player.getInstance().stop();
	    	    	deleteIntroAudio();
	    	    }
	    	});
	        builder.setNegativeButton(R.string.cancel, null).create().show();  
    	} 
    }
    
    /**
     * Starts a recording when none runs (no recorder, or state 0) and stops it when state is 1.
     * After stopping, the upload begins from the recorder listener's stopped callback, not here.
     */
    public void toggleRecording() {
        // Playback is stopped first so the player and recorder never run at the same time.
        Player.getInstance().stop();  
        // recorder state 0 is idle, 1 is recording
        if (mRecorder == null || mRecorder.getState() == 0) {
        	File cache =  FileUtils.getAudioCacheDir();
	        // Recording only starts with at least 25165824 bytes (24 MiB) usable in the audio
	        // cache directory; with less, a toast is shown and the switch is left untouched.
	        if (FileUtils.getUseableSpace(cache) < 25165824L) {
	        	Toaster.toastLong(R.string.intro_insufficient_free_space);
	        } else {
		        setupRecordingView();
		        // Every recording writes to the same file name in the cache directory, so a new
		        // take replaces the previous one.
		        final String recordingPath = new File(cache, "intro_audio.wav").getAbsolutePath();
		    	mRecorder = Recorder.getInstance();
		    	try {
		    		mRecorder.initialize(recordingPath, mRecorderStatus);
		    		mRecorder.start();  		
		    	} catch (IOException e) {
		    		// Initialising or starting the recorder failed; the toast asks for an SD card
		    		// and resetSwitch puts the buttons back to their idle layout.
		    		Toaster.toastLong(R.string.insert_sdcard);
		    		resetSwitch();
		    	}
	        }
        } else if (mRecorder.getState() == 1) {
        	// Stopping here leads to UserProfileRecorderStateListener.stopped, which uploads the
        	// file.
        	mRecorder.stop();
        }
    }
    
    /**
     * Puts the switch into recording mode: an enabled delete button becomes GRAYED and a missing
     * one DISABLED, an enabled record button becomes GRAYED, and the play button in PLAYING mode
     * acts as the stop control.
     */
    private void setupRecordingView() {
    	if (mSlider.getLeftButtonState() == MyTwoSidedSwitch.SideButtonState.ENABLED) {
    		mSlider.setLeftButtonState(MyTwoSidedSwitch.SideButtonState.GRAYED);
    	} else {
    		mSlider.setLeftButtonState(MyTwoSidedSwitch.SideButtonState.DISABLED);
    	}
    	if (mSlider.getRightButtonState() == MyTwoSidedSwitch.SideButtonState.ENABLED) {
    		mSlider.setRightButtonState(MyTwoSidedSwitch.SideButtonState.GRAYED);
    	}
    	// While recording, playButtonAction sees recorder state 1 and stops the recording instead
    	// of playing.
    	mSlider.setPlayButtonMode(ButtonMode.PLAYING);
    	mSlider.prepareProgress(ProgressType.RECORDING);
    	theme.TwoSidedSwitch(mSlider);
    	// The screen stays on until resetSwitch or finishRecordingAndUpload turns it off again.
    	setKeepScreenOn(true);
    }
    
    /**
     * Runs when recording stops: restores the idle switch, then wraps the recorded file and its
     * length in an UploadIntroAudio and queues it. Progress from then on comes through
     * mIntroUploadListener.
     */
    private void finishRecordingAndUpload() {
    	setKeepScreenOn(false);
        mBubblyApplication.logAnalyticEvent("PROFILE_RECORDINTRO");
        resetSwitch();
    	UploadIntroAudio mIntroAudio = new UploadIntroAudio();
    	// The file location and sample length must be read before mRecorder is cleared below.
    	mIntroAudio.setAudioInputPath(mRecorder.getFileLocation());
    	mIntroAudio.setAudioDuration(mRecorder.getSampleLength());
    	final UserIntroAudioTask upload = new UserIntroAudioTask(mIntroAudio);
    	upload.setBackgroundUploadListener(mIntroUploadListener);
    	mBubblyApplication.getNetClient().getBackgroundQueue().upload(upload);
    	// Clearing the recorder makes the next toggleRecording start a new take, and makes
    	// playButtonAction go back to playback.
    	mRecorder = null;
    }
    
    /**
     * Takes one of two paths: a queued upload of a new intro is only dropped from the queue, while
     * an intro already on the server is removed with an update request that sets it to null.
     */
    private void deleteIntroAudio() {
    	final UserIntroAudioTask upload = findCurrentUploadAudioIntro();   	
    	if (upload != null) {
    		// Removing the task from the queue is enough, because the server never received this
    		// recording; the switch is then reset to the current mIntroUrl.
    		mBubblyApplication.getNetClient().getBackgroundQueue().deleteUpload(upload);
    		resetSwitch();
    	} else  {
    		// On success the signed-in user is read back from the memory cache. Whatever intro URL
    		// it still holds decides whether delete stays enabled and whether play is STOPPED or
    		// MUTED.
    		RequestBuilder.request(new UserUpdateRequest().updateIntroAudio(null)).parsedBy(new LoginResponseParser()).notifying(new SimpleParseCompletedListener() {
                @Override
                public void onSuccess(final Context context) {
                	// Uses the signed-in user's id, not the shown profile, because only the owner
                	// can delete an intro.
                	User u = ObjectLruCache.getUserByIdFromMemCache(mBubblyApplication.getCurrentUserId());
                    setupIntroPlayer(u.getIntroAudioUrl());
                    mSlider.turnOffProgress();
                    if (u.getIntroAudioUrl() != null) {
                    	mSlider.setLeftButtonState(MyTwoSidedSwitch.SideButtonState.ENABLED);
                    	mSlider.setPlayButtonMode(ButtonMode.STOPPED);
                    } else {
                        mSlider.setPlayButtonMode(ButtonMode.MUTED);
                    }     
                    if (mUserProfileListener != null) {
                    	mUserProfileListener.recordFinishOrDeleted();
                    }
                }
            }).within(this).go();                   
    		mBubblyApplication.logAnalyticEvent("PROFILE_DELETEINTRO");
    	}
    }
    
    /**
     * Restores the idle layout from mLoggedInUser and mIntroUrl. The owner gets full mode with
     * record enabled; a visitor gets simple mode. With no intro the play button is MUTED and the
     * text reads no_intro.
     */
    private void resetSwitch() {
		setKeepScreenOn(false);
		// The owner's record button is always re-enabled here, whatever state it had during
		// recording.
		if (mLoggedInUser) {
			mSlider.setSimpleMode(false);
	        mSlider.setRightButtonState(MyTwoSidedSwitch.SideButtonState.ENABLED);
		} else {
        	mSlider.setSimpleMode(true); 
		}
        mSlider.turnOffProgress();
        // A non-empty intro URL enables delete for the owner or shows the play hint for a visitor,
        // and leaves the play button STOPPED and ready.
        if (mIntroUrl != null && !mIntroUrl.equals("")) {
        	if (mLoggedInUser) {
        		mSlider.setLeftButtonState(MyTwoSidedSwitch.SideButtonState.ENABLED);
        	} else {
                mPlayIntroText.setText(getResources().getString(R.string.play_intro_with_indicator));
        	}
        	mSlider.setPlayButtonMode(ButtonMode.STOPPED);
        } else {
        	mPlayIntroText.setText(getResources().getString(R.string.no_intro));
           if (mLoggedInUser) {
        	   mSlider.setLeftButtonState(MyTwoSidedSwitch.SideButtonState.DISABLED);
           }
           mSlider.setPlayButtonMode(ButtonMode.MUTED);
        }
    }

    /**
     * Fills the header for the user given by id, or by name when the id is null. It decides
     * ownership, which controls which buttons and listeners are shown, and prepares the intro
     * switch. It must run before the user can tap the switch, because it installs the switch
     * listener.
     */
    public void setContent(final Context context, final String inUserId, final String inUserName, final UserProfileListener profileListener) {
        // Installs the normal play/record/delete listener. Upload states may replace it for a
        // while, and they put it back here afterwards.
        mSlider.setSwitchActionListener(mListener);
        mUserProfileListener = profileListener;
        final User userProfile;
        // The cache is checked first; on a miss a request is built and cacheOnly is called on its
        // handler, and the cache is read again under the same key.
        if (inUserId != null) {
	        User profile = ObjectLruCache.getUserByIdFromMemCache(inUserId);
	        if (profile == null) {
		        CachedResponseHandler handler = RequestBuilder.request(new UserGetRequest().setUserId(inUserId)).parsedBy(new UserGenericParser()).go();
	    	    handler.cacheOnly();
	    	    userProfile = ObjectLruCache.getUserByIdFromMemCache(inUserId);
	        } else {
	        	userProfile = profile;
	        }
        } else {
        	User profile = ObjectLruCache.getUserByNameFromMemCache(inUserName);
        	if (profile == null) {
		        CachedResponseHandler handler = RequestBuilder.request(new UserGetRequest().setUserName(inUserName)).parsedBy(new UserGenericParser()).go();
	    	    handler.cacheOnly();
	    	    userProfile = ObjectLruCache.getUserByNameFromMemCache(inUserName);
	    	} else {
	    	    userProfile = profile;
	    	}      	
        }
        
        // The adapter keeps the user, so pages built later by the pager show this user's data.
        mProfileAdapter.setUser(userProfile);
        
        if (userProfile.getFollowerCount() != null && userProfile.getFollowingCount() != null) {
            
        	// Counts are compared as strings: exactly "1" picks the singular string with the raw
        	// count, and any other value picks the plural string with User.getTrimValue applied.
        	if (userProfile.getFollowerCount().equals("1")) {
            	followerButton.setText(context.getResources().getString(R.string.number_follower_cap, userProfile.getFollowerCount()));
            } else {
            	followerButton.setText(context.getResources().getString(R.string.number_followers_cap, User.getTrimValue(userProfile.getFollowerCount())));
            }
            followerButton.setBackgroundResource(android.R.color.transparent);
            // A count of "0" shows gray in the default typeface; any other count shows blue in
            // bold, in the same way for followers and following.
            if (userProfile.getFollowerCount().equals("0")) {
            	followerButton.setTextColor(getResources().getColor(R.color.gray99));
            	followerButton.setTypeface(Typeface.DEFAULT);
            	
            } else {
            	followerButton.setTextColor(getResources().getColor(R.color.button_blue));
            	Typeface bolded = Typeface.create(followerButton.getTypeface(), Typeface.BOLD);
                followerButton.setTypeface(bolded);
            }

            followerButton.setOnClickListener(new OnClickListener() {
            	 public void onClick(View view) {
            		 mUserProfileListener.followerListTap();
                 }
            });
            
            followingButton.setText(context.getResources().getString(R.string.number_followings_cap, User.getTrimValue(userProfile.getFollowingCount())));
            followingButton.setBackgroundResource(android.R.color.transparent);
            if (userProfile.getFollowingCount().equals("0")) {
            	followingButton.setTextColor(getResources().getColor(R.color.gray99));
            	followingButton.setTypeface(Typeface.DEFAULT);
            } else {
            	followingButton.setTextColor(getResources().getColor(R.color.button_blue));
            	Typeface bolded = Typeface.create(followingButton.getTypeface(), Typeface.BOLD);
                followingButton.setTypeface(bolded);
            }
            followingButton.setOnClickListener(new OnClickListener() {
                     public void onClick(View view) {
                            mUserProfileListener.followingListTap();
                     }
            });
        } 
        
        String url = userProfile.getBackgroundUrl();
        // With no background URL the default drawable is shown; otherwise the image is loaded with
        // feed_loading as its placeholder, both center-cropped.
        if (url == null) {
	        NuImageDownloadManager.setImage(null, ivBackground, R.drawable.profile_top_default_bg, NuImageDownloadManager.Transform.CENTER_CROP);	
        } else {
	    	NuImageDownloadManager.setImage(url,  ivBackground, 0, R.drawable.feed_loading, NuImageDownloadManager.Transform.CENTER_CROP);   
        }
            		
        
        // Tapping either pager page lets the owner change the background. A visitor sees the
        // background full screen, and only if it has a URL.
        mProfileAdapter.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				if (mLoggedInUser) {
				     mUserProfileListener.profileBackgroundPressed();
				} else {	
					String url = userProfile.getBackgroundUrl();
					if (url != null) {
					    SinglePhotoActivity.start(url, (BubblyActivity)getContext());
					}
				}
			}
		});
       // With an empty description the second page has nothing to show, so the indicator is hidden
       // and paging is disabled.
       if (Utils.isNullOrEmpty(userProfile.getDescription())) {
                ((View) mProfileIndicator).setVisibility(View.GONE);
                mProfilePager.setEnabled(false);
        } else {
                ((View) mProfileIndicator).setVisibility(View.VISIBLE);
                mProfilePager.setEnabled(true);
        }

        // The follow button is styled only when both counts are present. A blocked user overrides
        // the follow or unfollow look and disables the button.
        if (userProfile.getFollowerCount() != null && userProfile.getFollowingCount() != null) {
			if (userProfile.isFollowed()) {
				followOrEditButton.setVisibility(View.VISIBLE);
				followOrEditButton
						.setBackgroundResource(R.drawable.button_profile_unfollow);
				followOrEditButton.setTextColor(context.getResources().getColor(
						R.color.button_blue));
				followOrEditButton.setText(R.string.unfollow_cap);
			} else {
				followOrEditButton.setVisibility(View.VISIBLE);
				followOrEditButton
						.setBackgroundResource(R.drawable.button_profile_follow);
				followOrEditButton.setTextColor(context.getResources().getColor(
						android.R.color.white));
				Product product = userProfile.getProduct(); 
				if (product == null) {
				     followOrEditButton.setText(R.string.follow_cap);
				} else {
					// For a user with a product, the follow label includes the product price
					// instead of the plain follow text.
					followOrEditButton.setText(getResources().getString(R.string.product_follow_cap, product.getPrice()));
				}
			}
			// This check runs after the followed check, so the blocked style replaces whichever
			// follow style was just applied.
			if (userProfile.isBlocked()) {
				followOrEditButton.setVisibility(View.VISIBLE);
				followOrEditButton
						.setBackgroundResource(R.drawable.profile_btn_block);
				followOrEditButton.setTextColor(context.getResources().getColor(
						R.color.button_blue));
				followOrEditButton.setText(R.string.blocked_cap);
				followOrEditButton.setEnabled(false);
			} else {
				followOrEditButton.setEnabled(true);
			}
		}
        
        // A null user name or one equal to the signed-in name marks the owner's own profile. The
        // follow button is then hidden whatever was set above, and the record/delete background
        // replaces the play-intro bar.
        if (userProfile.getUserName() == null || userProfile.getUserName().equals(mBubblyApplication.getUserName())){
    	    followOrEditButton.setVisibility(View.GONE);
            mPlayerBg.setBackgroundResource(R.drawable.profile_player_bg);
            mLoggedInUser = true;
            mPlayIntroText.setVisibility(View.GONE);
            mPlayerBg.setVisibility(View.VISIBLE);
            mSlider.setSimpleMode(false);
            mBubbleMe.setVisibility(View.GONE);
    	} else {
    		mPlayIntroText.setVisibility(View.VISIBLE);
    		mPlayIntroText.setBackgroundResource(R.drawable.playintro_bar);
            mLoggedInUser = false;   
            mPlayerBg.setVisibility(View.GONE);
            mSlider.setSimpleMode(true);	
            mBubbleMe.setVisibility(View.VISIBLE);
    	}
        
        gamificationButton.setVisibility(View.GONE);
        
        // Must come after mLoggedInUser is set, since setupViewInternal picks the button states
        // from it.
        setupIntroPlayer(userProfile.getIntroAudioUrl());
            

               
        followOrEditButton.setOnClickListener(new OnClickListener() {
               public void onClick(View view) {
                     mUserProfileListener.followUser(userProfile.getId());                    
               }
        });
        // The bubble-me action is wired only for other users; on the owner's profile the button is
        // hidden.
        if (!mLoggedInUser) {
	       mBubbleMe.setOnClickListener(new OnClickListener() {
		       @Override
		       public void onClick(View v) {
	                mUserProfileListener.bubbleMeTap();
		      }});
        }
    	
    }
    
    /**
     * Returns the first queued upload whose class is exactly UserIntroAudioTask, or null.
     * Subclasses do not match, and nothing is searched unless the shown profile is the signed-in
     * user's.
     */
    private UserIntroAudioTask findCurrentUploadAudioIntro() {
    	UserIntroAudioTask upload = null;
    	if (mLoggedInUser) {
	        List<BackgroundUpload> l = mBubblyApplication.getNetClient().getBackgroundQueue().getQueueItems();
	        Iterator<BackgroundUpload> iterator = l.iterator();
	        while (iterator.hasNext()) {
	        	BackgroundUpload b = iterator.next();
	        	if (b.getClass() == UserIntroAudioTask.class) {
	        		upload = (UserIntroAudioTask)b;
	        		break;
	        	}
	        }
    	}
    	return upload;
    }
    
    /**
     * Stores the intro URL, clears any progress display and rebuilds the switch without replaying
     * upload states.
     */
    private void setupIntroPlayer(String intro) {
    	mIntroUrl = intro;
    	mSlider.turnOffProgress();
    	setupViewInternal(false);
    }
    
    /**
     * Public entry point for rebuilding the switch, with upload-state replay on.
     */
    public void setupView() {
       setupViewInternal(true);
    }
    
    /**
     * Picks the first matching case in this order: a queued intro upload, then a running
     * recording, then an existing intro, then no intro at all. Each case sets the button states
     * and play mode for that situation.
     */
    private void setupViewInternal(boolean refresh) {
    	final UserIntroAudioTask mCurrentUpload = findCurrentUploadAudioIntro();
    	// A queued upload may come from an earlier view, so this view's listener is attached to it
    	// before its state is shown.
    	if (mCurrentUpload != null) {
    		mCurrentUpload.setBackgroundUploadListener(mIntroUploadListener);
    		mSlider.setLeftButtonState(MyTwoSidedSwitch.SideButtonState.ENABLED);
    		mSlider.setRightButtonState(MyTwoSidedSwitch.SideButtonState.ENABLED);   
    		// stateChanged ignores a state equal to mCurrentState. Feeding QUEUED first means the
    		// real state is then handled even if it matches the stored one. For example, a stored
    		// IN_PROGRESS followed by a real IN_PROGRESS would otherwise leave the switch
    		// untouched.
    		if (refresh) {
	    		//kickstart
	        	mIntroUploadListener.stateChanged(mCurrentUpload, BackgroundUpload.State.QUEUED);
    		}
    		mIntroUploadListener.stateChanged(mCurrentUpload, mCurrentUpload.getCurrentState());
    	} else if (mRecorder != null && mRecorder.getState() == 1) {
    		// During a recording the record button stays enabled as the stop control, and delete
    		// follows whether an intro exists; setupRecordingView then grays both.
    		mSlider.setRightButtonState(MyTwoSidedSwitch.SideButtonState.ENABLED);    		
        	if (mIntroUrl != null && !mIntroUrl.equals("")) {
        		mSlider.setLeftButtonState(MyTwoSidedSwitch.SideButtonState.ENABLED);
        	} else {
        		mSlider.setLeftButtonState(MyTwoSidedSwitch.SideButtonState.DISABLED);
        	}
        	setupRecordingView();
		} else if (!Utils.isNullOrEmpty(mIntroUrl)) {
            // The owner gets delete and record enabled; visitors have both side buttons hidden and
            // see the play-intro hint.
            if (mLoggedInUser) {
                mSlider.setLeftButtonState(MyTwoSidedSwitch.SideButtonState.ENABLED);
                mSlider.setRightButtonState(MyTwoSidedSwitch.SideButtonState.ENABLED);
            } else {
            	mSlider.setLeftButtonState(MyTwoSidedSwitch.SideButtonState.HIDE);
            	mSlider.setRightButtonState(MyTwoSidedSwitch.SideButtonState.HIDE);
                mPlayIntroText.setText(getResources().getString(R.string.play_intro_with_indicator));
            }
        	mSlider.setPlayButtonMode(ButtonMode.STOPPED);            
            
            // It is possible that the user went away from this fragment before the playing finished, so in that case
            // we change the state of the layout to match what the player reports
            switch (mPlayer.setListenerIfPlaying(mMediaListener, mIntroUrl)) {
            case IDLE:
            	mMediaListener.stopped(mIntroUrl);
            	break;
            case PREPARING:
            	mMediaListener.preparing(mIntroUrl);
            	break;
            default:
            	break;
            }
        } else {
        	// No intro: the play button is MUTED, and only the owner keeps the record button.
        	mPlayIntroText.setText(getResources().getString(R.string.no_intro));
            if (mLoggedInUser) {
                mSlider.setLeftButtonState(MyTwoSidedSwitch.SideButtonState.DISABLED);
                mSlider.setRightButtonState(MyTwoSidedSwitch.SideButtonState.ENABLED);
            } else {
            	mSlider.setLeftButtonState(MyTwoSidedSwitch.SideButtonState.HIDE);
            	mSlider.setRightButtonState(MyTwoSidedSwitch.SideButtonState.HIDE);
            }
        	mSlider.setPlayButtonMode(ButtonMode.MUTED);   
        }		
    }
    
    /**
     * Normal switch actions: play toggles intro playback or stops a running recording, right
     * toggles recording, left asks to delete the intro.
     */
    private MyTwoSidedSwitch.SwitchActionListener mListener = new MyTwoSidedSwitch.SwitchActionListener() {
        @Override
        public void playButtonAction() {
            // A running recording takes priority, so the play button stops it instead of starting
            // playback.
            if (mRecorder != null && mRecorder.getState() == 1) {
            	mRecorder.stop();
            } else if (!Utils.isNullOrEmpty(mIntroUrl)) {
				boolean play = mPlayer.toggle(mMediaListener, mIntroUrl);
				// toggle returns true when playback starts. Only then is the event logged and a
				// player notification posted with the background bitmap, the stop icon, an empty
				// first text and userName.
				if (play) {
					mBubblyApplication.logAnalyticEvent("PLAY_AUDIO_INTRO");
					Bitmap bg = BitmapUtils.decodeSampledBitmapFromResource(getContext(), R.drawable.bubbly_bg2);
					Bitmap
					stopBitmap = BitmapFactory.decodeResource(getResources(),
							R.drawable.ico_noti_stop);
					BubblyNotifications.createPlayerNotification(getContext(), "", userName, bg, stopBitmap);
				}
            }
        }
        @Override
        public void rightButtonAction() {
        	toggleRecording();
        }
        @Override
        public void leftButtonAction() {
        	requestDelete();
        }
    };

    
    /**
     * Reflects the shared Player's progress for the intro URL in the switch. The screen stays on
     * from preparing until stopped.
     */
    class PlaybackListenerImpl implements PlaybackListener {
  
        @Override
        public void stopped(final String itemLocation) {
        	Logger.d(this, "stopped");
        	setKeepScreenOn(false);
        	mSlider.turnOffProgress(); 
        	mSlider.setPlayButtonMode(ButtonMode.STOPPED);   
        	// The player notification is cleared only if the player still reports this item as
        	// playing at the moment of the stop callback.
        	if (Player.getInstance().isPlaying(itemLocation)) {
        		BubblyNotifications.clearPlayerNotifications(getContext());
        	}
        }
        @Override
        public void updateDuration(final String itemLocation, final int millisecondsLeftInAudioClip, float progress) {
        	if (Logger.DETAILED_FRAMEWORK) {
        		Logger.d(this, "updateDuration:" + millisecondsLeftInAudioClip +  ":" + progress);
        	}
        	mSlider.updateProgress(progress);
        }
        @Override
        public void preparing(String itemLocation) {
        	Logger.d(this, "preparing");
        	mSlider.prepareProgress(ProgressType.PLAYBACK);
        	mSlider.setPlayButtonMode(ButtonMode.PLAYING);  
        	theme.TwoSidedSwitch(mSlider);
        	setKeepScreenOn(true);
        }
        @Override
        public void playing(String itemLocation, float percentDone) {
        	Logger.d(this, "playing");
        	// Progress is set up here only if it is not already on. This covers a view that
        	// attached to playback already running without receiving preparing.
        	if (!mSlider.ifProgressOn()) {
        		mSlider.prepareProgress(ProgressType.PLAYBACK);
        		mSlider.setPlayButtonMode(ButtonMode.PLAYING);  
        		theme.TwoSidedSwitch(mSlider);
        	}
        }
		@Override
		public void disconnect() {
		}
		@Override
		public void error() {
		}
    }
    
    /**
     * Connects recorder events to the switch; a normal stop starts the upload.
     */
    class UserProfileRecorderStateListener implements RecorderStateListener {
  		@Override
		public void started(Recorder recorder) {
		}
  		
  		@Override
		public void updateProgress(Recorder recorder, float progress) {
  			// As with playback, progress is set up on the first update if it is not already on, so
  			// a recording picked up again still shows it.
  			if (!mSlider.ifProgressOn()) {
    			mSlider.prepareProgress(ProgressType.RECORDING);
    	    	mSlider.setPlayButtonMode(ButtonMode.PLAYING); 
    	    	theme.TwoSidedSwitch(mSlider);
    		}
  			mSlider.updateProgress(progress);
		}
  		
		@Override
		public void updateTime(Recorder recorder, String sampleLengthTime) {
		}
		
		@Override
		public void stopped(Recorder recorder) {
			// The recording ended normally, so the file is queued for upload.
			finishRecordingAndUpload();
		}
		
		@Override
		public void cancelled(Recorder recorder) {
	    	// The recorded file is deleted. The switch is reset only if this view still holds a
	    	// recorder, so a second cancel does not reset it again.
	    	recorder.delete();
	        if(mRecorder != null) {
        		mRecorder = null;
	        	resetSwitch();
	        }
		}
		
		@Override
		public void disconnect(Recorder recorder) {
			// Drops the reference without touching the switch, so later state checks treat
			// recording as idle.
			mRecorder = null;
		}
    }
    
    /**
     * Turns background upload states of the intro task into switch layouts. Every UI change is
     * posted through runOnUiThread because the queue reports from its own code path.
     */
    class IntroAudioUploadListenerImpl implements BackgroundUploadListener {

		@Override
		public void stateChanged(final BackgroundUpload mCurrentUpload, final BackgroundUpload.State mCurrentState) {
        	Logger.d(UserProfileView.this, "Upload state changed: " + UserProfileView.this.mCurrentState + "->" + mCurrentState + " on " + UserProfileView.this);
    		
    		// Only a change of state is handled. The new state is stored before the switch, so the
    		// same state reported twice redraws nothing.
    		if (UserProfileView.this.mCurrentState != mCurrentState) {
            	UserProfileView.this.mCurrentState = mCurrentState;	        
                
                switch(mCurrentState) {
                // IDLE is shown as a failed upload: the progress is left at 33 and a retry
                // listener replaces the normal one until the task is resent or removed.
                case IDLE:
                	((Activity)getContext()).runOnUiThread(new Runnable(){
						@Override
						public void run() {
							mSlider.prepareProgress(ProgressType.RECORDING);
							theme.TwoSidedSwitch(mSlider);
							// A fixed progress value, so the bar shows part-way while the play
							// button offers RETRY.
							mSlider.updateProgress(33.0F);
							mSlider.setLeftButtonState(MyTwoSidedSwitch.SideButtonState.ENABLED);
                            mSlider.setPlayButtonMode(ButtonMode.RETRY);
                            mSlider.setRightButtonState(MyTwoSidedSwitch.SideButtonState.ENABLED);
                            // Play resends the same task. Record drops the task, detaches its
                            // listener, restores mListener and starts a new take. Delete removes
                            // the task after confirmation, and the DELETED state then restores the
                            // listener.
                            mSlider.setSwitchActionListener(new MyTwoSidedSwitch.SwitchActionListener() {

                                @Override
                                public void playButtonAction() {
                                    mSlider.prepareProgress(ProgressType.UPLOAD);
                                    // Upload progress is prepared at once, before the queue
                                    // reports the next state.
                                    mBubblyApplication.getNetClient().getBackgroundQueue().upload(mCurrentUpload);
                                }
                                @Override
                                public void rightButtonAction() {
                                    // The listener is detached first, so dropping the task cannot
                                    // send further state callbacks to this view.
                                    mCurrentUpload.setBackgroundUploadListener(null);
                                    mBubblyApplication.getNetClient().getBackgroundQueue().deleteUpload(mCurrentUpload);
                                    mSlider.setSwitchActionListener(mListener);
                                    toggleRecording();
                                }
                                @Override
                                public void leftButtonAction() {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(mBubblyActivity);
                                    builder.setMessage(R.string.delete_audio_intro_confirmation_text_message);
                                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Only the queued task is removed here; the
                                            // server-side intro is not touched.
                                            mBubblyApplication.getNetClient().getBackgroundQueue().deleteUpload(mCurrentUpload);
                                        }
                                    });

                                    builder.setNegativeButton(R.string.cancel, null).create().show();  
                                }});
						}
                	});                
                	break;
                // While queued, the switch listener is removed and every button is grayed or
                // muted, so taps do nothing.
                case QUEUED:
        	        ((Activity)getContext()).runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                        	mSlider.prepareProgress(ProgressType.UPLOAD);
                        	// With a null listener, taps cannot start playback, recording or
                        	// deletion during the upload.
                        	mSlider.setSwitchActionListener(null);
                            mSlider.setLeftButtonState(MyTwoSidedSwitch.SideButtonState.GRAYED);
                            mSlider.setPlayButtonMode(ButtonMode.MUTED);
                            mSlider.setRightButtonState(MyTwoSidedSwitch.SideButtonState.GRAYED);
                        }});
        	        break;
                // The bar becomes determinate if it is not already on, and starts at 5 until
                // updateUploadProgress sends real percentages.
                case IN_PROGRESS:
                	((Activity)getContext()).runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            if (!mSlider.ifProgressOn()) {
                            	mSlider.setProgressState(ProgressState.DETERMINATE);
                            }
                            mSlider.updateProgress(5.0F);
                        }});
                	break;   
                // After posting, the signed-in user is read back from the cache. Its intro URL
                // rebuilds the player, decides delete and play modes, restores the normal listener
                // and tells the profile listener.
                case POSTED:
                	((Activity)getContext()).runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            // The URL comes from the cached current user, not from the upload
                            // task, so the switch shows what the cache now holds.
                            User u = ObjectLruCache.getUserByIdFromMemCache(mBubblyApplication.getCurrentUserId());
                        	setupIntroPlayer(u.getIntroAudioUrl());
                        	mSlider.setRightButtonState(MyTwoSidedSwitch.SideButtonState.ENABLED);
                        	mSlider.turnOffProgress();
                            if (u.getIntroAudioUrl() != null) {
                            	mSlider.setLeftButtonState(MyTwoSidedSwitch.SideButtonState.ENABLED);
                            	mSlider.setPlayButtonMode(ButtonMode.STOPPED);
                            } else {
                            	mSlider.setLeftButtonState(MyTwoSidedSwitch.SideButtonState.DISABLED);
                                mSlider.setPlayButtonMode(ButtonMode.MUTED);
                            }
                            mSlider.setSwitchActionListener(mListener);
                            if (mUserProfileListener != null) {
                            	mUserProfileListener.recordFinishOrDeleted();
                            }                      
                        }});
                	break;               
                // A deleted upload restores the normal listener and rebuilds the switch from the
                // cached user's intro URL.
                case DELETED:
                	((Activity)getContext()).runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                        	User u = ObjectLruCache.getUserByIdFromMemCache(mBubblyApplication.getCurrentUserId());
                        	mSlider.setSwitchActionListener(mListener);
                        	setupIntroPlayer(u.getIntroAudioUrl());
                        }});
                	break;
                default:
                	break;
                }
            }			
		}

		/**
		 * Percent is passed straight to the switch on the UI thread, whatever the current state.
		 */
		@Override
		public void updateUploadProgress(BackgroundUpload upload,
				final int percent) {
			((Activity)getContext()).runOnUiThread(new Runnable(){
		        @Override
		        public void run() {
		        	mSlider.updateProgress(percent);
		        }});
		}
    	
    }
  
  
    /**
     * Two-page pager adapter: page 0 shows picture, names and location, page 1 the description. It
     * keeps references to the widgets of the pages it built, so setUser and the listener setters
     * can update pages that already exist.
     */
    private class ProfileAdapter extends PagerAdapter {

        // Interfaces
        private Context mlContext;
        /**
         * Listeners are kept so that pages built after they are set still receive them.
         */
        private OnClickListener mlOnClickListener;
        private OnLongClickListener mlOnLongClickListener;

        // View Items
        private LinearLayout mViewLayoutPageOne;
        private LinearLayout mViewLayoutPageTwo;

        // Page One Items
        private TextView userNameText;
        private TextView displayNameText;
        private TextView locationText;
        private ProfileImageView profileImage;

        // Page Two Items
        private TextView descriptionText;
        /**
         * User shown by the pages. It must be set before instantiateItem runs, since page building
         * reads it directly.
         */
        private User mlUser;

        public ProfileAdapter(final Context pContext) {
            this.mlContext = pContext;
        }

        /**
         * Stores the listener and applies it to any page already built; instantiateItem applies it
         * again to new pages.
         */
        public void setOnClickListener(final OnClickListener pListener) {
            this.mlOnClickListener = pListener;
            if (this.mViewLayoutPageOne != null)
                this.mViewLayoutPageOne.setOnClickListener(this.mlOnClickListener);
            if (this.mViewLayoutPageTwo != null)
                this.mViewLayoutPageTwo.setOnClickListener(this.mlOnClickListener);
        }

        public void setOnLongClickListener(final OnLongClickListener pListener) {
            this.mlOnLongClickListener = pListener;
            if (this.mViewLayoutPageOne != null)
                this.mViewLayoutPageOne.setOnLongClickListener(this.mlOnLongClickListener);
            if (this.mViewLayoutPageTwo != null)
                this.mViewLayoutPageTwo.setOnLongClickListener(this.mlOnLongClickListener);
        }

        /**
         * Updates only the widgets of pages already built, and stores the user for pages built
         * later. Location is set only when a country code exists, so an empty code leaves the old
         * text in place.
         */
        public void setUser(final User user) {
            this.mlUser = user;
            if (this.userNameText != null){
            	String name = user.getUserName();
            	this.userNameText.setText(name);
            }
            
            if (this.displayNameText != null)
                this.displayNameText.setText(user.getDisplayName());
            if (this.descriptionText != null) {
                this.descriptionText.setText(user.getDescription());
                
                // The description is re-styled so its hashtags and links open search through the
                // hash intent and respond to taps via BubblyLinkMovement.
                Intent hashIntent = SearchFragment.getHashIntent(mBubblyActivity, null, null);
        		BubblyTextUtils.getStyledString(mBubblyActivity, descriptionText, user.getDescription(), hashIntent);
        		descriptionText.setMovementMethod(BubblyLinkMovement.getInstance());
            }
            if (this.locationText != null && !Utils.isNullOrEmpty(user.getCountryCode()))
			this.locationText.setText(Utils.getLocalizedCountry(user.getCountryCode()));
            setUserProfileImageURL();

        }

        /**
         * Loads the profile images and sets the tap action. With a profile image, the owner gets
         * profileImagePressed and a visitor sees the unchanged image full screen; without one,
         * only the owner's taps do anything.
         */
        public void setUserProfileImageURL() {
            if (this.profileImage != null) {
                this.profileImage.setProfileImages(this.mlUser,ProfileImage.ImageType.PROFILE_IMAGE_SIZE);
                this.profileImage.setMode(ProfileImageView.ProfileMode.VIEW);
                if (this.mlUser.getProfileImage(ProfileImage.ImageType.PROFILE_IMAGE_SIZE) != null) {
	                profileImage.setOnClickListener(new OnClickListener() {
	                	@Override
	                	public void onClick(View v) {
                            if (mLoggedInUser) {
        						mUserProfileListener.profileImagePressed();
                            } else {
                            	SinglePhotoActivity.start(mlUser.getProfileImage(ProfileImage.ImageType.UNCHANGED),(BubblyActivity)getContext());
                            }
	                	}
	                	
	                });
                } else {
	                profileImage.setOnClickListener(new OnClickListener() {
	                	@Override
	                	public void onClick(View v) {
                            if (mLoggedInUser) {
                            	mUserProfileListener.profileImagePressed();
                            }
	                	}
	                });                	
                }
            }
        }

        /**
         * Builds page 0 or page 1 from its layout, stores its widgets in the adapter fields,
         * applies the saved listeners and adds the page to the container. Any position other than
         * 0 builds the description page.
         */
        @Override
        public Object instantiateItem(final ViewGroup pContainer, final int pPosition) {
        	LinearLayout mViewLayout;
        	
            // Position 0 also records the user name in the outer view for the playback
            // notification.
            if (pPosition == 0) {
                mViewLayout = (LinearLayout) mLayoutInflater.inflate(
                        R.layout.pager_item_profile_one, null);
                
                this.profileImage = (ProfileImageView) mViewLayout.findViewById(R.id.profile_picture);
                this.profileImage.setMode(ProfileImageView.ProfileMode.VIEW);
                this.setUserProfileImageURL();
                // User profile display name
                this.displayNameText = (TextView) mViewLayout.findViewById(R.id.profile_display_name);
                this.displayNameText.setText(mlUser.getDisplayName());
                
                // shrink the text size until the display name fits the screen width
                if (!Utils.isNullOrEmpty(mlUser.getDisplayName())) {
	                // Available width is the screen width minus 16dp, converted to pixels.
	                int width = ContextUtils.getScreenWidth() - ContextUtils.convertDpToPixel(mlContext, 16);
	                int initialSize = 24;
	                float currentTextSize = 0;
	                // The size drops by 2 before each measurement, so it starts at 22 and keeps
	                // shrinking until the name's measured width fits. For example, a name that
	                // fits at 20 but not at 22 stops at 20.
	                do {
	                	initialSize = initialSize - 2;
	                	displayNameText.setTextSize(initialSize);
	                	currentTextSize = displayNameText.getPaint().measureText(mlUser.getDisplayName());
	                } while (currentTextSize > width);	
	                // The top padding equals the size given up, in sp. It is 2sp at size 22 and
	                // 6sp at size 18, which keeps the smaller text at the same baseline area.
	                if (initialSize != 24) {
	                	displayNameText.setPadding(displayNameText.getPaddingLeft(), ContextUtils.convertSpToPixel(mlContext, 24 - initialSize), displayNameText.getPaddingRight(), 0);
	                }
                }

                // User profile username
                this.userNameText = (TextView) mViewLayout.findViewById(R.id.profile_user_name);
                this.userNameText.setText(mlUser.getUserName());
                // Writes into the outer view, so the notification title follows the most recently
                // built first page.
                UserProfileView.this.userName = mlUser.getUserName();

                // User profile location
                this.locationText = (TextView) mViewLayout.findViewById(R.id.profile_location);
                if (!Utils.isNullOrEmpty(mlUser.getCountryCode()))
				this.locationText.setText(Utils.getLocalizedCountry(mlUser.getCountryCode()));

                this.mViewLayoutPageOne = mViewLayout;
            } else {
                mViewLayout = (LinearLayout) mLayoutInflater.inflate(
                        R.layout.pager_item_profile_two, null);

                this.descriptionText = (TextView) mViewLayout.findViewById(R.id.profile_bio);
                this.descriptionText.setText(mlUser.getDescription());
                
                // Opening the context menu on the bio passes a non-empty description to
                // ContextUtils.copyContent.
                descriptionText.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {                    
                    @Override
                    public void onCreateContextMenu(
                            ContextMenu menu, View v, 
                            ContextMenu.ContextMenuInfo menuInfo) {
                        if (!Utils.isNullOrEmpty(mlUser.getDescription())) {
                            ContextUtils.copyContent(mlUser.getDescription());
                        }
                    }
                });
                
                Intent hashIntent = SearchFragment.getHashIntent(mBubblyActivity, null, null);
        		BubblyTextUtils.getStyledString(mBubblyActivity, descriptionText, mlUser.getDescription(), hashIntent);
        		descriptionText.setMovementMethod(BubblyLinkMovement.getInstance());
                
                this.mViewLayoutPageTwo = mViewLayout;
            }

            // Listeners set before this page existed are applied now, to both stored pages.
            if (this.mlOnClickListener != null)
                this.setOnClickListener(this.mlOnClickListener);
            if (this.mlOnLongClickListener != null)
                this.setOnLongClickListener(this.mlOnLongClickListener);

            // The page view itself is returned as the key object, which is what isViewFromObject's
            // identity check relies on.
            pContainer.addView(mViewLayout);

            return mViewLayout;
        }

        @Override
        public int getCount() {
            // Always two pages; when the description is empty, setContent disables paging instead
            // of dropping the second page.
            return 2;
        }

        @Override
        public boolean isViewFromObject(View pView, Object pObject) {
            // Pages are keyed by their own view, so identity comparison is enough.
            return pView == pObject;
        }

    }
    
}
