/*
 * Shows one user's profile as a pull-to-refresh list whose rows are string keys: a "PROFILE"
 * header first, then post ids, pending upload ids or an "EMPTY" placeholder. The static start
 * methods put a user id or name into the arguments, and onCreate decides from them whether the
 * profile belongs to the logged-in user. A refresh always has two steps: ProfileInfoListener
 * stores the fetched user, builds the adapter on first load, and then asks for the first page of
 * posts. GetFeedListener then fills the shared mDataItems list and the mAfterId cursor, which the
 * last-item listener uses to fetch further pages. Local broadcasts about posts and media scans,
 * the image picker callbacks and the static mProfileAction and deletedPostIds values feed changes
 * back into the same list or into the image-upload flow.
 */
package com.garvelin.main.home.profile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.garvelin.R;
import com.garvelin.api.conversations.ConversationAddRequest;
import com.garvelin.api.conversations.ConversationParser;
import com.garvelin.api.post.PostUploadTask;
import com.garvelin.api.post.PostsGenericParser;
import com.garvelin.api.post.PostsGetRequest;
import com.garvelin.api.user.BlockAddOrRemoveRequest;
import com.garvelin.api.user.FollowUserRequest;
import com.garvelin.api.user.UserGenericParser;
import com.garvelin.api.user.UserGetRequest;
import com.garvelin.api.user.UserUpdateRequest;
import com.garvelin.audio.Player;
import com.garvelin.audio.Recorder;
import com.garvelin.components.image.ImagePick;
import com.garvelin.components.image.PictureCallBackInterface;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.framework.BubblyFragment;
import com.garvelin.interfaces.BackgroundUpload;
import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.interfaces.UserProfileListener;
import com.garvelin.main.home.GenericPostAdapter;
import com.garvelin.main.home.GenericPostItemListener;
import com.garvelin.main.home.HomeActivity;
import com.garvelin.main.home.HomeFragment;
import com.garvelin.main.home.ProfileAdapter;
import com.garvelin.main.home.conversations.MessageFragment;
import com.garvelin.main.home.discover.UserListFragment;
import com.garvelin.main.home.posts.FeedFragment;
import com.garvelin.main.home.posts.PostFragment;
import com.garvelin.main.preferences.ProfileSettingActivity;
import com.garvelin.main.purchase.PremiumPurchaseActivity;
import com.garvelin.main.shared.DataContent;
import com.garvelin.main.shared.PullToRefreshListViewWithPop;
import com.garvelin.main.shared.SinglePhotoActivity;
import com.garvelin.model.ObjectLruCache;
import com.garvelin.model.conversations.Conversation;
import com.garvelin.model.post.BlogPost;
import com.garvelin.model.post.UploadBlogPost;
import com.garvelin.model.user.User;
import com.garvelin.net.ApplicationSessionStore;
import com.garvelin.net.CachePragma;
import com.garvelin.net.ErrorCodes;
import com.garvelin.net.GenericParseCompletedListener;
import com.garvelin.net.LoginResponseParser;
import com.garvelin.net.RequestBuilder;
import com.garvelin.net.SimpleParseCompletedListener;
import com.garvelin.net.SingleObjectParseCompletedListener;
import com.garvelin.persistent_fields.PersistentField;
import com.garvelin.persistent_fields.WorkflowField;
import com.garvelin.provider.BubblyProvider;
import com.garvelin.utils.FileUtils;
import com.garvelin.utils.Logger;
import com.garvelin.utils.MediaStoreUtilities;
import com.garvelin.utils.Toaster;
import com.garvelin.utils.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.nineoldandroids.animation.ValueAnimator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProfileFragment extends BubblyFragment {
    /**
     * Argument keys that getBundle writes and onCreate reads back.
     */
    private static final String USERNAME = "username";
    private static final String USERID = "userid";

    /**
     * Identity of the shown user. Either value may be null at start; ProfileInfoListener fills
     * both from the server reply.
     */
    private String mUsername;
    private String mUserId;

    private PullToRefreshListViewWithPop mPullRefreshListView;

    /**
     * Stays null until it is found in the memory cache or fetched. setupActionBar, the report
     * dialog and the follower taps all dereference it.
     */
    private User mUserProfile;
    private ProfileAdapter mAdapter;
    /**
     * Makes onCreateView start a refresh only the first time it runs for this instance, even if
     * the view is created again.
     */
    private boolean isRefreshed = false;
    /**
     * Row keys for ProfileAdapter, which is handed this same list, so edits show up after
     * notifyDataSetChanged. Index 0 is "PROFILE" when loaded; itemClickListener reads it at
     * position minus one.
     */
    private ArrayList<String> mDataItems = new ArrayList<String>();
    /**
     * Paging cursor for the next page. Null means there is nothing more to load; only
     * GetFeedListener.onSuccess and the first-page reloads change it.
     */
    private String mAfterId = null;
    /**
     * Decides the menu groups, whether autoplay is used, whether upload-queue rows are shown and
     * whether the recorder is cancelled.
     */
    private boolean isLoggedInUser = false;
    /**
     * Both listeners are created once per instance: one goes to the adapter, the other to every
     * ImagePick call.
     */
    private final UserProfileListener userProfileListener = new UserProfileListenerImpl();
    private final PictureCallBackInterface pictureCallback = new PictureCallBackInterfaceImpl();
    private boolean cropImage;

    /**
     * Set when a profile or background image pick starts. onActivityResult and the picture
     * callbacks read its pick type, so it must outlive the external picker activity.
     */
    @PersistentField
    private ImagePick mImagePick;

    @PersistentField
    private boolean mAutoPlay = true;

    /**
     * Action asked for by the three-argument startByUserId. onResume or ProfileInfoListener
     * carries it out and then sets it back to NONE.
     */
    public enum ProfileAction {
        ADD_IMAGE,
        ADD_BACKGROUND,
        ADD_AUDIO,
        ADD_BIO,
        NONE
    }

    /**
     * When non-null, it is logged as an extra analytics event each time a follow is sent.
     */
    @WorkflowField("follow")
    private String fromWhere;

    /**
     * Static, so it is set before the fragment exists and is used up by whichever instance reaches
     * onResume or its first profile load next.
     */
    private static ProfileAction mProfileAction = ProfileAction.NONE;

    /* START METHODS BEGIN */
    public static void startByUser(BubblyActivity act, User user) {
        // A null user is only logged; no fragment starts.
        if (user == null) {
            Logger.w(act, "User is null - not starting ProfileFragment");
        } else {
            Bundle b = getBundle(null, user.getUserId());
            // The last flag passed to start is false only when the host activity is already a
            // ProfileActivity.
            start(act, new ProfileFragment(), b, PHONE_FRAGMENT_ID, !(act instanceof ProfileActivity));
        }
    }

    public static void startByUserId(BubblyActivity act, String userId) {
        Bundle b = getBundle(null, userId);
        start(act, new ProfileFragment(), b, PHONE_FRAGMENT_ID, !(act instanceof ProfileActivity));
    }

    /**
     * The action is stored statically before start, so the new instance finds it in onResume.
     */
    public static void startByUserId(BubblyActivity act, String userId, ProfileAction profileAction) {
        Bundle b = getBundle(null, userId);
        mProfileAction = profileAction;
        start(act, new ProfileFragment(), b, PHONE_FRAGMENT_ID, !(act instanceof ProfileActivity));
    }

    public static void startByUserName(BubblyActivity act, String userName) {
        Bundle b = getBundle(userName, null);
        start(act, new ProfileFragment(), b, PHONE_FRAGMENT_ID, !(act instanceof ProfileActivity));
    }

    /**
     * Exactly one key gets a real value from the callers here. onCreate treats both keys null as
     * the logged-in user's own profile.
     */
    private static Bundle getBundle(String username, String userid) {
        Bundle b = new Bundle();
        b.putString(USERNAME, username);
        b.putString(USERID, userid);
        return b;
    }

    // This can be called to indicate that the appropriate adapter feed must be cleared, such as after a post deletion
    private static ArrayList<String> deletedPostIds = new ArrayList<String>();

    /**
     * Each call adds an id, duplicates included. onResume removes every listed id from mDataItems.
     */
    public static void setFeedCacheInvalid(String id) {
        deletedPostIds.add(id);
    }

    /* START METHODS END */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are always present because every start method passes a Bundle.
        mUsername = getArguments().getString(USERNAME);
        mUserId = getArguments().getString(USERID);

        // With neither key set, the fragment shows the current user. A matching id or name also
        // counts as the current user.
        if (mUsername == null && mUserId == null) {
            mUserId = mBubblyApplication.getCurrentUserId();
            mUsername = mBubblyApplication.getUserName();
            isLoggedInUser = true;
        }
        else if ((mUserId != null && mUserId.equals(mBubblyApplication.getCurrentUserId()))
                || (mUsername != null && mUsername.equals(mBubblyApplication.getUserName()))) {
            isLoggedInUser = true;
        }

        // The id lookup wins over the name. A cache hit lets onCreateView build the adapter at
        // once without waiting for the network; on a miss mUserProfile stays null.
        if (mUserId != null) {
            mUserProfile = ObjectLruCache.getUserByIdFromMemCache(mUserId);
        } else if (mUsername != null) {
            mUserProfile = ObjectLruCache.getUserByNameFromMemCache(mUsername);
        }

        // Needed so that onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
    }

    /**
     * Needs mUserProfile to be set when another user's profile is shown. It is only called after
     * that field has been filled.
     */
    private void setupActionBar() {
        if (!isLoggedInUser) {
            mBubblyActivity.setTitleText(mUserProfile.getUserName());
            mBubblyActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            mBubblyActivity.getSupportActionBar().setHomeButtonEnabled(true);
        } else if (getParentFragment() == null) {
            mBubblyActivity.setTitleText(R.string.profile);
            mBubblyActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            mBubblyActivity.getSupportActionBar().setHomeButtonEnabled(true);
        } else { // we're a sub-fragment
            // Nested inside a parent fragment, so up navigation is turned off here.
            mBubblyActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            mBubblyActivity.getSupportActionBar().setHomeButtonEnabled(false);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The three receivers registered here are unregistered in onDestroy.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(activity);
        lbm.registerReceiver(mPostSuccessfulReceiver, new IntentFilter("share_post_successful"));
        lbm.registerReceiver(mPostDeletedReceiver, new IntentFilter("post_deleted"));
        // Matches only intents with a content scheme and an image MIME type, so the scan-complete
        // broadcast must carry such a Uri to arrive.
        IntentFilter mediaUriFilter = new IntentFilter("MediaStoreUtilities.onScanComplete");
        mediaUriFilter.addDataScheme("content");
        try {
            mediaUriFilter.addDataType("image/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // Ignore -- it's valid
        }
        lbm.registerReceiver(mMediaScannerReceiver, mediaUriFilter);
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {

            // The list position is one ahead of mDataItems: position 1 reads index 0. Rows with no
            // cached post, and pending uploads, ignore the tap.
            BlogPost lBlogPost = ObjectLruCache.getPostFromMemCache(mDataItems
                    .get(position - 1));
            if (lBlogPost != null
                    && !(lBlogPost instanceof UploadBlogPost)) {
                // A subscribed post opens PostFragment; any other post opens the premium purchase
                // screen.
                if(lBlogPost.isSubscribed()) {
                    PostFragment.start(mBubblyActivity,
                            mDataItems.get(position - 1), true);
                }
                else {
                    // Go to premium purchase activity
                    PremiumPurchaseActivity.start(mBubblyActivity);
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The root of the inflated layout is the pull-to-refresh list itself, and it is returned
        // as the fragment's view.
        mPullRefreshListView = (PullToRefreshListViewWithPop) inflater.inflate(
                R.layout.fragment_feed, container, false);

        mPullRefreshListView.setOnRefreshListener(refreshListener);
        mPullRefreshListView.setOnLastItemVisibleListener(lastItemListener);
        mPullRefreshListView.setOnItemClickListener(itemClickListener);

        // With no cached profile, only a refresh starts and ProfileInfoListener builds the adapter
        // later. With a cached one, the header row, adapter and action bar are set up now, then
        // the refresh runs once.
        if (mUserProfile == null) {
            if (!isRefreshed) {
                isRefreshed = true;
                refresh();
            }
        } else {
            setupActionBar();
            if (mDataItems.size() == 0) {
                mDataItems.add("PROFILE");
            }
            if (mAdapter == null) {
                initAdapter();
            }
            mPullRefreshListView.setAdapter(mAdapter);
            if (!isRefreshed) {
                isRefreshed = true;
                refresh();
            }
        }

        // Nested under HomeFragment, the record-button animation is tied to this list's scrolling.
        Fragment parent = getParentFragment();
        if(parent instanceof HomeFragment)
        {
            HomeFragment home = (HomeFragment) parent;
            home.setupRecordButtonAnimation(mPullRefreshListView);
        }

        return mPullRefreshListView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // There are three states. Own profile shows the edit group. Another user who is not
        // blocked shows the group whose item calls blockUser(true). A blocked user, or a profile
        // not yet loaded, shows the group whose item calls blockUser(false).
        inflater.inflate(R.menu.profile_fragment_menu, menu);
        if (isLoggedInUser) {
            menu.setGroupVisible(R.id.group_profile, true);
            menu.setGroupVisible(R.id.group_profile_others_block, false);
            menu.setGroupVisible(R.id.group_profile_others_unblock, false);
        } else if (mUserProfile != null && !mUserProfile.isBlocked()) {
            menu.setGroupVisible(R.id.group_profile, false);
            menu.setGroupVisible(R.id.group_profile_others_block, false);
            menu.setGroupVisible(R.id.group_profile_others_unblock, true);
        } else {
            menu.setGroupVisible(R.id.group_profile, false);
            menu.setGroupVisible(R.id.group_profile_others_block, true);
            menu.setGroupVisible(R.id.group_profile_others_unblock, false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the ids handled here; any other item goes to the superclass.
        boolean handled = true;
        if (item.getItemId() == R.id.profile_more_current_edit) {
            logAnalyticEvent("PROFILE_SETTINGS_EDITPROFILE_TAP");
            ProfileSettingActivity.start(mBubblyActivity, false);
        } else if (item.getItemId() == R.id.group_profile_others_unblock_block) {
            blockUser(true);
        } else if (item.getItemId() == R.id.group_profile_others_block_unblock) {
            blockUser(false);
        } else if (item.getItemId() == R.id.group_profile_others_block_report_abuse
                || item.getItemId() == R.id.group_profile_others_unblock_report_abuse) {
            // Both report-abuse items, one in each group for other users, open the same dialog.
            reportAbuse(R.string.report_abuse, R.string.report_moderation_text);
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void reportAbuse(int title, int message) {

        // OK opens ReportModerationActivity with the shown user's name; Cancel only closes the
        // dialog. mUserProfile must be set by the time OK is pressed.
        AlertDialog mAlertDialog = new AlertDialog.Builder(mBubblyActivity).create();

        mAlertDialog.setTitle(title);
        mAlertDialog.setMessage(getResources().getString(message));

        mAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources()
                        .getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent in = new Intent(mBubblyActivity,
                                ReportModerationActivity.class);
                        in.putExtra("targetUserName",
                                mUserProfile.getUserName());
                        startActivity(in);
                    }
                }
        );

        mAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources()
                        .getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }
        );

        mAlertDialog.show();

    }

    private void initAdapter() {
        // The adapter gets the same mDataItems list, not a copy, so the list changes made by this
        // fragment become the adapter's rows.
        mAdapter = new ProfileAdapter(mBubblyActivity, R.layout.list_item_feed, mDataItems);
        mAdapter.setPostItemListener(new ProfilePostItemListener(mAdapter, this));
        mAdapter.setUser(mUserId, mUsername, isLoggedInUser);
        mAdapter.setUserProfileListener(userProfileListener);

        // Only do auto-play on first instance
        if (isLoggedInUser) {
            mAutoPlay = false;
        }
        if (mAutoPlay) {
            mAdapter.setAutoPlayTopPost();
            mAutoPlay = false;
        }

    }

    /**
     * Asks for confirmation before block (true) or unblock (false). If the profile id is not known
     * yet, only a toast is shown and nothing is sent.
     */
    private void blockUser(final boolean block) {
        int string;
        if (block) {
            string = R.string.sure_to_block;
        } else {
            string = R.string.sure_to_unblock;
        }

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.block_user)
                .setMessage(string)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (mUserProfile.getId() == null) {
                            Toaster.toast(R.string.block_wait_profile_info);
                        } else {
                            blockUserAsync(block, mUserProfile.getId());
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }

    /**
     * The reply goes to BlockUserListener, bound to this fragment through within(this).
     */
    private void blockUserAsync(boolean blockuser, String pUser) {
        RequestBuilder
                .request(new BlockAddOrRemoveRequest(blockuser, pUser))
                .parsedBy(new UserGenericParser())
                .notifying(new BlockUserListener())
                .within(this)
                .go();
    }

    /**
     * Parses the "user" field into a string key and looks it up in the id cache.
     */
    private class BlockUserListener extends SingleObjectParseCompletedListener<String> {
        BlockUserListener() {
            super("user");
        }

        @Override
        public void onError(Context context, int errorCode)
        {
            // Errors are shown only while the fragment is visible.
            if(ProfileFragment.this.isVisible()) {
                super.onError(context, errorCode);
            }
        }

        @Override
        public void onReceived(Context context, String userName)
        {
            // On a cache hit this replaces mUserProfile and toasts the new block state. The id and
            // name are filled in only when the fragment was started by name.
            User user = ObjectLruCache.getUserByIdFromMemCache(userName);
            if (user != null) {
                mUserProfile = user;

                if (mUserProfile.isBlocked()) {
                    Toaster.toast(R.string.successfully_blocked_user);
                } else {
                    Toaster.toast(R.string.successfully_unblocked_user);
                }

                if (mUserId == null) {
                    mUserId = user.getId();
                    mUsername = user.getUserName();
                }
            }
            // The adapter gets the user again even when the lookup missed. invalidateOptionsMenu
            // runs onCreateOptionsMenu again so the block and unblock groups match the new state.
            mAdapter.setUser(mUserId, mUsername, isLoggedInUser);
            mBubblyActivity.runOnUiThread(new Runnable() {

                @SuppressLint("NewApi")
                @Override
                public void run() {
                    mAdapter.notifyDataSetChanged();
                    mBubblyActivity.invalidateOptionsMenu();
                }
            });
        }
    }

    /**
     * Handles avatar taps inside post rows.
     */
    class ProfilePostItemListener extends GenericPostItemListener {

        public ProfilePostItemListener(GenericPostAdapter adapter,
                                       BubblyFragment bubblyFragment) {
            super(adapter, bubblyFragment);

        }

        @Override
        public void profileClick(String userId) {
            // String.matches treats mUserId as a regular expression, which for an id without
            // special characters works as equality. A tap on the shown user stays here, and any
            // other user opens a new profile.
            if (!userId.matches(mUserId))
                ProfileFragment.startByUserId(mBubblyFragment.getBubblyActivity(),
                        userId);
        }

    }

    /* UI HOOKS BEGIN */
    PullToRefreshBase.OnRefreshListener<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {

        @Override
        public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            // Pull-to-refresh stops audio playback, then fetches the profile again; that in turn
            // reloads the first page of posts.
            Player.getInstance().stop();
            refresh();
        }
    };

    PullToRefreshBase.OnLastItemVisibleListener lastItemListener = new PullToRefreshBase.OnLastItemVisibleListener() {

        @Override
        public void onLastItemVisible() {
            // Direction 3 appends the next page, and only when a cursor exists. Once mAfterId is
            // null, reaching the end loads nothing more.
            if (mAfterId != null) {
                downloadProfileFeedsAsync(3,
                        mUserId, isLoggedInUser);
            }

            Fragment parent = getParentFragment();
            if(parent instanceof HomeFragment)
            {
                HomeFragment home = (HomeFragment) parent;
                // On another user's profile inside HomeFragment, reaching the last row slides the
                // record button in.
                if(!isLoggedInUser)
                {
                    // Slide in record button
                    home.getButtonAnimator().slideIn();
                }
            }
        }
    };
    /* UI HOOKS END */

    /* REFRESH METHODS BEGIN */
    private void refresh() {
        // Always starts with the profile request; the feed follows from ProfileInfoListener only
        // when the user is found.
        getProfileInfoAsync(mUserId, mUsername);
    }

    private void getProfileInfoAsync(String pTargetUserId, String pTargetUserName) {

        // With neither id nor name, nothing is sent. The id wins when both are known.
        if (pTargetUserId != null || pTargetUserName != null) {

            UserGetRequest profileInformation = new UserGetRequest();

            if (pTargetUserId != null) {
                profileInformation.setUserId(pTargetUserId);
            } else {
                profileInformation.setUserName(pTargetUserName);
            }

            // The request is sent only while the host activity reports that it is valid.
            if(getBubblyActivity().isValid()) {
                RequestBuilder
                        .request(profileInformation)
                        .parsedBy(new UserGenericParser())
                        .notifying(new ProfileInfoListener())
                        .within(this)
                        .go();
            }
        }
    }

    /**
     * Receives the key of the fetched user and drives the first page of the feed.
     */
    private class ProfileInfoListener extends SingleObjectParseCompletedListener<String> {

        ProfileInfoListener() {
            super("user");
        }
        @Override
        public void onError(Context context, int errorCode)
        {
            // Handle error when user does not exist
            if(errorCode == ErrorCodes.SERVER_513_INVALID_USER_ID)
            {
                // For an unknown user, a visible fragment shows a toast and pops the back stack.
                // Other errors get default handling, also only while visible.
                if(ProfileFragment.this.isVisible()) {
                    // Show an informative message and get back to previous fragment.
                    Toaster.toast(R.string.not_a_valid_user, Toast.LENGTH_SHORT, Gravity.TOP);
                    FragmentManager fm = getFragmentManager();
                    fm.popBackStack();
                }
            }
            else if(ProfileFragment.this.isVisible()) {
                super.onError(context, errorCode);
            }
        }

        @Override
        public void onFinally(Context context)
        {
            // Ends the refresh spinner after success or failure. The null check covers a reply
            // that arrives when there is no view.
            if(mPullRefreshListView != null) {
                mPullRefreshListView.onRefreshComplete();
            }
        }
        @SuppressLint("NewApi")
        @Override
        public void onReceived(Context context, String user)
        {
            // If the returned key is not in the id cache, nothing else happens: the adapter,
            // paging and feed stay as they are.
            mUserProfile = ObjectLruCache.getUserByIdFromMemCache(user);
            if (mUserProfile != null) {
                mUserId = mUserProfile.getId();
                mUsername = mUserProfile.getUserName();

                setupActionBar();

                // The first successful load creates and attaches the adapter. A pending ADD_AUDIO
                // action runs here because it needs the adapter, which onResume may not have had.
                if (mAdapter == null) {
                    initAdapter();
                    mPullRefreshListView.setAdapter(mAdapter);
                    if (mProfileAction == ProfileAction.ADD_AUDIO) {
                        mAdapter.recordIntroAudio();
                        mProfileAction = ProfileAction.NONE;
                    }
                } else {
                    mAdapter.setUser(mUserId, mUsername, isLoggedInUser);
                }

                // The list is empty only when no cached profile existed at view creation, so the
                // header row is added here instead.
                if (mDataItems.size() == 0) {
                    mDataItems.add("PROFILE");

                    mBubblyActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                }
                // The cursor is reset so that direction 2 requests the first page and then
                // replaces the list.
                mAfterId = null;
                downloadProfileFeedsAsync(2,
                        mUserId, isLoggedInUser);

            }
        }
    }

    private void followerAsync(User pFollowUser) {

        // The FOLLOW event, plus fromWhere, is logged only when the user is not followed yet, so
        // the request is a follow.
        if(!pFollowUser.isFollowed())
        {
            mBubblyActivity.logAnalyticEvent("FOLLOW");
            if(fromWhere != null) {
                mBubblyActivity.logAnalyticEvent(fromWhere);
            }
        }


        // FollowUserRequest gets the whole User. The reply goes to FollowUserListener.
        RequestBuilder
                .request(new FollowUserRequest(pFollowUser))
                .parsedBy(new UserGenericParser())
                .notifying(new FollowUserListener())
                .within(this)
                .alwaysNotify(true)
                .go();
    }

    /**
     * Three server codes get their own handling: one opens the purchase screen, one shows a short
     * toast, one a long toast. Any other code goes to the default handling.
     */
    private class FollowUserListener extends SingleObjectParseCompletedListener<String> {
        FollowUserListener() {
            super("user");
        }

        @Override
        public void onError(Context context, int errorCode)
        {
            if (errorCode == 556) {
                // Go to premium purchase activity
                PremiumPurchaseActivity.start(mBubblyActivity);
            }
            else if(errorCode == 577)
            {
                Toaster.toast(R.string.action_blocked_message);
            }
            else if(errorCode == 583)
            {
                Toaster.toastLong(R.string.purchase_without_msisdn);
            }
            else {
                super.onError(context, errorCode);
            }
        }

        @Override
        public void onReceived(Context context, String userId)
        {
            // Re-fetch the logged-in user's info
            RequestBuilder.request(new UserGetRequest().setMe())
                    .parsedBy(new UserGenericParser())
                    .go();

            // The UI update below runs only while the activity is valid. Any RuntimeException
            // inside it is caught and dropped, so a failure here leaves the screen as it was.
            boolean valid = mBubblyActivity.isValid();
            try {
                if(valid) {
                    User userProfile = ObjectLruCache.getUserByIdFromMemCache(userId);
                    if (userProfile != null) {
                        mUserProfile = userProfile;

                        // After a follow, UserListFragment gets null; after an unfollow, it gets
                        // the user's id.
                        if(mUserProfile.isFollowed()) {
                            UserListFragment.setFeedCacheInvalid(null);
                        }
                        else {
                            UserListFragment.setFeedCacheInvalid(userProfile.getId());
                        }

                        // The identity is filled in from the reply only when the fragment was
                        // started by name.
                        if (mUserId == null) {
                            mUserId = userProfile.getId();
                            mUsername = userProfile.getUserName();
                        }
                        mAdapter.setUser(mUserId, mUsername, isLoggedInUser);
                        mBubblyActivity.runOnUiThread(new Runnable() {

                            @SuppressLint("NewApi")
                            @Override
                            public void run() {
                                mAdapter.notifyDataSetChanged();
                            }
                        });

                        // The static FeedFragment listener, when set, is told that the action
                        // finished.
                        if(FeedFragment.mFeedCardActionListener != null)
                            FeedFragment.mFeedCardActionListener.onCompleteActionSuccess();
                    }
                }
            } catch (RuntimeException e) {
                // swallow this
            }
        }
    }

    /**
     * Direction 2 clears the list before adding; any other value, such as 3, appends. The request
     * carries the current mAfterId cursor. It runs on the single-threaded queue
     * "ProfileFeedRequest" and asks for server data first, then the cache.
     */
    protected void downloadProfileFeedsAsync(int pAddItemDirection, String pTargetUserId, boolean isLoggedInUser) {

        PostsGetRequest getPosts = new PostsGetRequest(pTargetUserId);
        getPosts.setAfterId(mAfterId);

        RequestBuilder
                .request(getPosts)
                .singleThreaded("ProfileFeedRequest")
                .parsedBy(new PostsGenericParser())
                .notifying(new GetFeedListener(pAddItemDirection, "PROFILE"))
                .within(this)
                .cachePragma(CachePragma.SERVER_THEN_CACHE)
                .go();

    }

    /**
     * Merges a page of post ids into mDataItems and decides whether paging goes on.
     */
    private class GetFeedListener extends GenericParseCompletedListener
    {
        private int mAddItemDirection;
        private String mMandatoryFirstItem = null;
        // The cursor the request was sent with.
        private final String mRequestAfterId;

        /**
         * mRequestAfterId is captured from mAfterId here, and that is the same cursor the request
         * was just given in downloadProfileFeedsAsync.
         */
        public GetFeedListener(int addItemDirection, String pFirstItem) {
            mAddItemDirection = addItemDirection;
            mMandatoryFirstItem = pFirstItem;
            mRequestAfterId = mAfterId;
        }

        @Override
        public void onError(Context context, int errorCode)
        {
            // While visible, besides the default error handling, the list shows a network-failure
            // empty view whose button starts a full refresh.
            if(ProfileFragment.this.isVisible()) {
                super.onError(context, errorCode);
                View.OnClickListener buttonClick = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        refresh();
                    }
                };
                mPullRefreshListView.setEmtpyView(DataContent.NETWORKFAIL, buttonClick);
            }
        }

        @Override
        public void onFinally(Context context)
        {
            // Runs after success or failure: it stops the spinner and tells the adapter about
            // changes on the UI thread.
            mPullRefreshListView.onRefreshComplete();

            // Need to let the adapter know the data may have changed
            mBubblyActivity.runOnUiThread(new Runnable() {
                public void run() {
                    mAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onSuccess(Context context, Map<String, Object> response)
        {
            // A reply without "items" leaves the list and the cursor unchanged.
            if (response.containsKey("items")) {

                ArrayList<String> blogs = (ArrayList<String>) response
                        .get("items");

                // A first-page reply clears the list, header included, and puts the pending
                // uploads back first. Ids the list already holds are skipped, so the uploads and
                // earlier pages keep their places.
                if (mAddItemDirection == 2) {
                    mDataItems.clear();
                    addQueueItems();
                }
                for (String blog : blogs) {
                    if (!mDataItems.contains(blog)) {
                        mDataItems.add(blog);
                    }
                }

                String afterid = (String) response
                        .get("after_id");

                // Paging continues only when the server returns a new after_id (compared ignoring
                // case) and the page held at least 10 posts. For example, 10 posts with after_id
                // "b" keep "b" and the loading footer; 7 posts, or "b" again, clear mAfterId,
                // which stops lastItemListener from asking for more. A reply for a page already
                // handled leaves paging as it is.
                boolean currentPage = mAddItemDirection != 3
                        || TextUtils.equals(mRequestAfterId, mAfterId);
                if (currentPage
                        && afterid != null
                        && !afterid.equalsIgnoreCase(mAfterId)
                        && blogs.size() >= 10) {
                    mAfterId = afterid;
                    mPullRefreshListView.addLoadingFooter();
                } else if (currentPage) {
                    mAfterId = null;
                    mPullRefreshListView.removeLoadingFooter();
                }

                // Puts the header back at the front. An empty list becomes [PROFILE, EMPTY]; for
                // example, [p1, p2] after a clear becomes [PROFILE, p1, p2]. A list that already
                // starts with it is left alone.
                if(mMandatoryFirstItem != null)
                {
                    if(mDataItems.isEmpty())
                    {
                        mDataItems.add(mMandatoryFirstItem);
                        mDataItems.add("EMPTY");
                    }
                    else if(!mDataItems.get(0).equals(mMandatoryFirstItem))
                    {
                        mDataItems.add(0, mMandatoryFirstItem);
                    }
                }
            }
        }
    }
    /* REFRESH METHODS END */

    /* LISTENER IMPLEMENTATION HOOKS BEGIN */
    class UserProfileListenerImpl implements UserProfileListener {
        /**
         * Callbacks from the adapter's profile header row.
         */
        @Override
        public void recordFinishOrDeleted()
        {
            // The static FeedFragment listener, when set, is told that the recording finished or
            // was deleted.
            if(FeedFragment.mFeedCardActionListener != null)
                FeedFragment.mFeedCardActionListener.onCompleteActionSuccess();
        }

        @Override
        public void followUser(String userId) {
            // Looks the user up in the memory cache by id and passes the result straight to
            // followerAsync.
            User userProfile = ObjectLruCache.getUserByIdFromMemCache(userId);
            followerAsync(userProfile);
        }

        @Override
        public void followerListTap() {
            {
                // Counts are strings, and a count of exactly "0" ignores the tap. The same holds
                // for following.
                if (!mUserProfile.getFollowerCount().equalsIgnoreCase("0")) {
                    logAnalyticEvent("PROFILE_FOLLOWERS_TAP");
                    UserListFragment.startFollower(mBubblyActivity,
                            mUserProfile.getId());
                }
            }
        }

        @Override
        public void followingListTap() {
            if (!mUserProfile.getFollowingCount().equalsIgnoreCase("0")) {
                logAnalyticEvent("PROFILE_FOLLOWING_TAP");
                UserListFragment.startFollowing(mBubblyActivity,
                        mUserProfile.getId());
            }
        }

        @Override
        public void profileImagePressed() {
            profileImagePressedAction();
        }

        @Override
        public void profileBackgroundPressed() {
            profileBackGroundPressAction();
        }

        @Override
        public void bubbleMeTap() {
            // Creates a conversation with the shown user under a loading dialog and stops playback
            // first. On success it stamps the current time, stores the conversation through
            // BubblyProvider and opens MessageFragment.
            Conversation conversation = new Conversation(mUserProfile);

            getProcessDialog().setMessage(R.string.loading, true).show();

            Player.getInstance().stop();

            RequestBuilder.request(new ConversationAddRequest(conversation))
                    .parsedBy(new ConversationParser())
                    .within(ProfileFragment.this)
                    .notifying(new SingleObjectParseCompletedListener<Conversation>("item") {

                        @Override
                        public void onReceived(Context context, Conversation update) {
                            Logger.d(this, "Successfully created conversation: " + update);
                            update.setLastUpdated(Utils.getCurrentTimestamp());

                            BubblyProvider.addConversationsToProvider(context, update);

                            MessageFragment.start(getActivity(), update.getId());
                        }

                        @Override
                        public void onError(Context context, int errorCode) {
                            // Two server codes get their own toasts; any other code gets the
                            // default handling. onFinally always closes the loading dialog.
                            if (errorCode == 577) {
                                Toaster.toast(R.string.create_conversation_error);
                            }
                            else if(errorCode == 534) {
                                Toaster.toast(R.string.requires_subscription);
                            }
                            else {
                                super.onError(context, errorCode);
                            }
                        }

                        @Override
                        public void onFinally(Context context) {
                            super.onFinally(context);
                            dismissProcessDialog();
                        }
                    })
                    .go();
        }
    }
    /* LISTENER IMPLEMENTATION HOOKS END */

    /* PROFILE MANIPULATION FUNCTIONS BEGIN */
    private void profileImagePressedAction() {
        // The path comes from the session store for the logged-in user. An empty path offers the
        // pick options without a viewer; otherwise the photo viewer intent is offered as well.
        String path = ApplicationSessionStore.getUserProfilePicture();

        mImagePick = new ImagePick(ImagePick.PickType.PROFILE, path);
        Intent viewIntent = SinglePhotoActivity.getIntent(getActivity());

        if (Utils.isNullOrEmpty(path)) {
            mImagePick.showPictureSelectOptions(this, pictureCallback, null, false);
        } else {
            mImagePick.showPictureSelectOptions(this, pictureCallback, viewIntent, true);
        }
    }

    private void profileBackGroundPressAction() {
        // Works like the profile image action, but for the background picture and with an
        // analytics event.
        logAnalyticEvent("PROFILE_BACKGROUNDPHOTO_TAP");
        String path = ApplicationSessionStore.getUserProfileBackground();

        mImagePick = new ImagePick(ImagePick.PickType.BACKGROUND, path);
        Intent viewIntent = SinglePhotoActivity.getIntent(getActivity());

        if (Utils.isNullOrEmpty(path)) {
            mImagePick.showPictureSelectOptions(this, pictureCallback, null, false);
        } else {
            mImagePick.showPictureSelectOptions(this, pictureCallback, viewIntent, true);
        }
    }
    /**
     * Callbacks from ImagePick. The loading dialog shown here is closed by the media-scan receiver
     * or by UpdateListener.
     */
    class PictureCallBackInterfaceImpl implements PictureCallBackInterface {
        @Override
        public void imageToBeRegistered(ImagePick imagePick, String file) {
            getProcessDialog().setMessage(R.string.loading, true).show();
        }

        @Override
        public void imageCropped(ImagePick imagePick, String imagePath) {
            Logger.d(this, "imageCropped: " + imagePick);
            getProcessDialog().setMessage(R.string.loading, true).show();

            // The pick type is read from the mImagePick field, not from the imagePick argument.
            boolean isBackground = mImagePick.getPickType() == ImagePick.PickType.BACKGROUND;

            // The upload always uses a fixed file in the image cache directory, profile_bg.jpg or
            // profile.jpg. Whether it exists is only logged; the request is sent either way.
            File f = new File(FileUtils.getImageCacheDir(), isBackground ? "profile_bg.jpg"
                    : "profile.jpg");
            if (f.exists()) {
                Logger.d(this, "File exists to upload");
            }
            UserUpdateRequest request = new UserUpdateRequest();
            if (isBackground) {
                logAnalyticEvent("PROFILE_BACKGROUNDPHOTO_UPLOAD");
                request.updateBackgroundImage(f.getAbsolutePath());
            } else {
                request.updateProfileImage(f.getAbsolutePath());
            }

            // Parsed with LoginResponseParser. UpdateListener closes the dialog and refreshes
            // afterwards.
            RequestBuilder.request(request)
                    .parsedBy(new LoginResponseParser())
                    .notifying(new UpdateListener())
                    .within(ProfileFragment.this)
                    .go();
        }

        @Override
        public void removeImage(ImagePick imagePick) {
            // A null path asks the server to clear that image. A pick type other than background
            // or profile is logged and no request is sent.
            UserUpdateRequest request = new UserUpdateRequest();

            if (mImagePick.getPickType() == ImagePick.PickType.BACKGROUND) {
                request.updateBackgroundImage(null);
            } else if (mImagePick.getPickType() == ImagePick.PickType.PROFILE) {
                request.updateProfileImage(null);
            } else {
                Logger.e(this, "mImagePick is the wrong type: " + mImagePick);
                return;
            }

            RequestBuilder.request(request)
                    .parsedBy(new LoginResponseParser())
                    .notifying(new UpdateListener())
                    .within(ProfileFragment.this)
                    .go();
        }

    }

    /**
     * onFinally closes the dialog and refreshes the profile after success or failure, so the
     * header shows the server's current images.
     */
    private class UpdateListener extends SimpleParseCompletedListener {
        @Override
        public void onFinally(Context context) {
            dismissProcessDialog();
            refresh();
        }

        @Override
        public void onSuccess(Context context) {
            // The static FeedFragment listener, when set, is told that the image update succeeded.
            if(FeedFragment.mFeedCardActionListener != null)
                FeedFragment.mFeedCardActionListener.onCompleteActionSuccess();

            mAdapter.notifyDataSetChanged();
        }
    }
    /* PROFILE MANIPULATION FUNCTIONS END */

    /* BROADCAST METHODS FOR POST STATUS */
    HomeFragment.PostUpdateNotification updateNotification = new HomeFragment.PostUpdateNotification() {

        @Override
        public void onPostDeleted(String id) {
            // remove returns false for an id that is not in the list, including a missing extra,
            // and then the adapter is not notified.
            if (mDataItems.remove(id)) {
                mAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onPostSuccessful() {
            Logger.d(this, "onPostSuccessful");

            // Only a visible fragment reloads the first page, which replaces the list. Otherwise
            // pending uploads are added again in onResume.
            if (isVisible()) {
                mAfterId = null;
                downloadProfileFeedsAsync(2,
                        mUserId, isLoggedInUser);
            }
        }
    };

    /**
     * Both post receivers only log and forward to updateNotification.
     */
    private BroadcastReceiver mPostSuccessfulReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d(ProfileFragment.this, "Received " + intent);
            updateNotification.onPostSuccessful();
        }
    };

    private BroadcastReceiver mPostDeletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d(ProfileFragment.this, "Received " + intent);
            updateNotification.onPostDeleted(intent.getStringExtra(
                    "post_id"));
        }
    };
    /* END BROADCAST METHODS */

    /* BEGIN MEDIA SCANNER CALLBACK HANDLERS */
    private BroadcastReceiver mMediaScannerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Off screen, the scan result is dropped and the loading dialog stays open.
            if (!isOnScreen()) {
                Logger.d(this, "Ignoring ON_SCAN_COMPLETE: Not on screen");
                return;
            }

            Logger.d(ProfileFragment.this, "Received MediaStore ON_SCAN_COMPLETE with " + intent);
            dismissProcessDialog();

            Uri uri = intent.getData();
            // A scan with no Uri becomes RESULT_CANCELED, which leads to the
            // image-selection-failed toast in onActivityResult.
            int resultCode = (uri == null) ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
            // A media scan result is passed into onActivityResult as request code
            // ImagePick.RECEIVE_MEDIA_URI, as if an activity had returned it.
            onActivityResult(ImagePick.RECEIVE_MEDIA_URI,
                    resultCode, intent);
        }
    };
    /* END MEDIA SCANNER CALLBACK HANDLERS */

    /* UI LIFECYCLE OVERRIDES BEGIN */
    @Override
    public void onResume()
    {
        super.onResume();

        if (isLoggedInUser) {
        }

        // Inside HomeActivity, another user's profile switches to the non-top action bar. A
        // one-time "position" value of 2 scrolls to the top and is removed, so it is used only
        // once and only when the list has rows.
        if(mBubblyActivity instanceof HomeActivity)
        {
            HomeActivity home = (HomeActivity) mBubblyActivity;

            if(!isLoggedInUser)
            {
                home.setNonTopNaviActionBar();
            }

            if(home.intentBundle.getInt("position", -1) == 2 && mDataItems.size() > 0)
            {
                home.intentBundle.remove("position");
                mPullRefreshListView.getRefreshableView().setSelectionAfterHeaderView();
            }
        }

        // Drops every post id marked invalid through setFeedCacheInvalid.
        if (!ProfileFragment.deletedPostIds.isEmpty()) {
            for(String id : deletedPostIds)
            {
                mDataItems.remove(id);
            }
        }

        // Pending uploads are put in again each time the fragment resumes, once the adapter
        // exists.
        if(mAdapter != null)
        {
            addQueueItems();
            mAdapter.notifyDataSetChanged();
        }

        // The pending actions are checked in turn, and each one that runs sets mProfileAction back
        // to NONE.
        if(mProfileAction == ProfileAction.ADD_IMAGE) {
            profileImagePressedAction();
            mProfileAction = ProfileAction.NONE;
        }

        // Opens the background image pick when the pending action is ADD_BACKGROUND.
        if(mProfileAction == ProfileAction.ADD_BACKGROUND) {
            profileBackGroundPressAction();
            mProfileAction = ProfileAction.NONE;
        }
        if(mProfileAction == ProfileAction.ADD_AUDIO && mAdapter != null) {
            // Needs mAdapter, which exists only once the profile has loaded; until then
            // ProfileInfoListener performs it.
            mAdapter.recordIntroAudio();
            mProfileAction = ProfileAction.NONE;
        }

        // Opens the profile settings screen when the pending action is ADD_BIO, with an analytics
        // event first.
        if(mProfileAction == ProfileAction.ADD_BIO) {
            logAnalyticEvent("PROFILE_SETTINGS_EDITPROFILE_TAP");
            ProfileSettingActivity.start(mBubblyActivity, true);
            mProfileAction = ProfileAction.NONE;
        }
    }

    @Override
    public void notifyOnScreen() {
        super.notifyOnScreen();

        // Inside HomeFragment, the record button is enabled only on the logged-in user's own
        // profile.
        Fragment parent = getParentFragment();
        if(parent instanceof HomeFragment)
        {
            HomeFragment home = (HomeFragment) parent;
            if(isLoggedInUser)
            {
                home.getButtonAnimator().setEnabled(true);
            }
            else
            {
                home.getButtonAnimator().setEnabled(false);
            }
        }
    }

    @Override
    public void notifyOffScreen() {
        // Leaving the screen and pausing both cancel recording and clear animations.
        super.notifyOffScreen();
        cancelRecordingAndPlayback();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        cancelRecordingAndPlayback();
    }

    public void cancelRecordingAndPlayback() {
        // The recorder is cancelled only on the own profile and only when the list shows more than
        // one child view. All ValueAnimator animations are cleared in every case.
        if (mPullRefreshListView != null
                && mPullRefreshListView.getRefreshableView().getChildCount() > 1) {
            if (isLoggedInUser) {
                Recorder.getInstance().cancel();
            }
        }
        ValueAnimator.clearAllAnimations();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Unregisters the three receivers that onAttach registered.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mPostSuccessfulReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mPostDeletedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMediaScannerReceiver);
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {

        Logger.d(this, "Received ActivityResult for requestCode=" + requestCode + ", resultCode=" + resultCode);

        // With no pick in progress, the result is only logged.
        if (mImagePick == null) {
            Logger.d(this, "mImagePick is null");
        } else if (resultCode == Activity.RESULT_OK) {
            // Camera and cropped-image results go straight to ImagePick. Media-scan and file-pick
            // results first ask whether to crop. Any other request code with RESULT_OK is ignored.
            // The single | is a plain boolean OR here.
            boolean useCallback = requestCode == ImagePick.PICK_FROM_CAMERA
                    | (requestCode == ImagePick.RECEIVE_CROPPED_IMAGE);
            if (useCallback) {
                mImagePick.onCallBackResult(this, pictureCallback, requestCode, data);
            } else {
                boolean cropRequired = (requestCode == ImagePick.RECEIVE_MEDIA_URI
                        | (requestCode == ImagePick.PICK_FROM_FILE));
                if (cropRequired) {
                    cropOptionShowAlertDialog(requestCode, data);
                }
            }

        } else {
            // Any result other than RESULT_OK shows a failure toast.
            Toaster.toast(R.string.image_selection_failed);
            Logger.d(this, "Getting an image - Activity did not return Activity.RESULT_OK");
        }
    }


    void cropOptionShowAlertDialog(final int requestCode, final Intent data) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Do you want to crop selected image?");
        // Yes passes the original request code and data on to ImagePick.
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                mImagePick.onCallBackResult(ProfileFragment.this, pictureCallback, requestCode,
                        data);
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Declining the crop copies the uncropped image to crop.jpg in the cache
                // directory. It is then passed on as request ImagePick.RECEIVE_CROPPED_IMAGE, the
                // same path a cropped image takes.
                File destDir = FileUtils.getImageCacheDir();
                File destination = new File(destDir, "crop.jpg");
                /* Copying the uncropped image to the requested path */
                Uri imageUri;
                // Results from the media scanner carry a content Uri; others carry a file path
                if (requestCode == ImagePick.RECEIVE_MEDIA_URI) {
                    imageUri = data.getData();
                } else {
                    // The file path comes from the "GetPath" extra and is looked up in external
                    // media to get a Uri.
                    imageUri = MediaStoreUtilities.searchExternalMediaForFile(mBubblyActivity, data.getStringExtra("GetPath"));
                }
                // A failed copy is reported with a toast, and ImagePick is not called.
                try {
                    // The Uri is turned back into a file path, which is the source of the copy.
                    String location = MediaStoreUtilities.searchExternalMediaForUri(mBubblyActivity, imageUri);
                    Logger.i(this, "No Activity for CROP - using internal simple crop.");
                    Logger.d(this, imageUri + " -> " + location);
                    FileUtils.copyFile(location, destination.getAbsolutePath());
                } catch (Exception e) {
                    Logger.logException(e);
                    Toaster.toast(R.string.empty_string_error1);
                    dialog.dismiss();
                    return;
                }
                mImagePick.onCallBackResult(ProfileFragment.this, pictureCallback,
                        ImagePick.RECEIVE_CROPPED_IMAGE, data);
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Only for the logged-in user, and only when the queue list is non-null.
     */
    private void addQueueItems() {
        List<BackgroundUpload> l = BubblyApplication.getInstance().getNetClient()
                .getBackgroundQueue().getQueueItems();
        if (l != null && isLoggedInUser) {
            int position = 0;

            // Inserting starts after the header, and the "EMPTY" placeholder is removed so that it
            // does not sit above real rows.
            if (mDataItems.size() >= 1
                    && mDataItems.get(0).equalsIgnoreCase("PROFILE")) {
                position = 1;

                if (mDataItems.size() > 1
                        && mDataItems.get(1).equalsIgnoreCase("EMPTY")) {
                    mDataItems.remove(1);
                }
            }

            // Each PostUploadTask's post is cached and its id is moved to the next insert
            // position, keeping queue order. Other tasks are skipped. For example, [PROFILE, p1,
            // u1] with queue u1, u2 becomes [PROFILE, u1, u2, p1].
            for (BackgroundUpload b : l) {
                if (b instanceof PostUploadTask) {
                    UploadBlogPost u = ((PostUploadTask) b).getUploadBlogPost();
                    ObjectLruCache.addPostToMemoryCache(u);
                    mDataItems.remove(u.getId());
                    mDataItems.add(position, u.getId());
                    position++;
                }
            }
        }
    }

    /* UI LIFECYCLE OVERRIDES END */
}
