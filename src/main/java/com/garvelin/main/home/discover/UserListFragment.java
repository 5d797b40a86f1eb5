/*
 * Shows one kind of user list, picked by an int mode passed in the arguments: followers or
 * following of a user, likers of a post, top users per country, recommended users, friends found
 * through Facebook, Twitter or the address book, or people to pick for a conversation.
 * onCreateView reads the mode and builds the views, onResume starts the first load, and
 * getUsersAsync sends the request that fits the mode. Every user request reports to a
 * UserDownloaderListener, which merges the returned ids into mDataItems, the list that backs the
 * UserAdapter, and keeps the paging cursor mAfterId. Top-country mode first loads the country list
 * and then users for the selected country. newQueryText filters the loaded ids in the background
 * against cached User objects.
 */
package com.garvelin.main.home.discover;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.garvelin.R;
import com.garvelin.api.InviteSmsGetParser;
import com.garvelin.api.InviteSmsGetRequest;
import com.garvelin.api.post.LikesGetRequest;
import com.garvelin.api.shared.GenericCountryParser;
import com.garvelin.api.user.CountriesTopUserGetRequest;
import com.garvelin.api.user.FollowUserRequest;
import com.garvelin.api.user.FollowerFollowingGetRequest;
import com.garvelin.api.user.FollowersGetRequest;
import com.garvelin.api.user.FollowingGetRequest;
import com.garvelin.api.user.TopBloggersGetRequest;
import com.garvelin.api.user.UserGenericParser;
import com.garvelin.api.user.UserGetRequest;
import com.garvelin.api.user.UsersGenericParser;
import com.garvelin.api.user.UsersRecommendedGetParser;
import com.garvelin.api.user.UsersRecommendedGetRequest;
import com.garvelin.framework.BubblyFragment;
import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.main.home.HomeActivity;
import com.garvelin.main.home.conversations.CommonQuery;
import com.garvelin.main.home.conversations.Group.GroupCreate;
import com.garvelin.main.home.conversations.NewConversationActivity;
import com.garvelin.main.home.posts.FeedFragment;
import com.garvelin.main.home.profile.ProfileActivity;
import com.garvelin.main.home.profile.ProfileFragment;
import com.garvelin.main.home.search.SearchResultActivity;
import com.garvelin.main.invite.FindFriendsRequest;
import com.garvelin.main.purchase.PremiumPurchaseActivity;
import com.garvelin.main.shared.DataContent;
import com.garvelin.main.shared.PullToRefreshListViewWithPop;
import com.garvelin.main.social.FacebookAuthenticationActivity;
import com.garvelin.main.social.TwitterAuthenticationActivity;
import com.garvelin.main.theme.theme;
import com.garvelin.model.ObjectLruCache;
import com.garvelin.model.conversations.Conversation;
import com.garvelin.model.conversations.Participant;
import com.garvelin.model.user.User;
import com.garvelin.net.ApplicationSessionStore;
import com.garvelin.net.ErrorCodes;
import com.garvelin.net.GenericParseCompletedListener;
import com.garvelin.net.RequestBuilder;
import com.garvelin.net.SimpleParseCompletedListener;
import com.garvelin.net.SingleObjectParseCompletedListener;
import com.garvelin.persistent_fields.PersistentField;
import com.garvelin.utils.Constants;
import com.garvelin.utils.Logger;
import com.garvelin.utils.Toaster;
import com.garvelin.utils.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

public class UserListFragment extends BubblyFragment {

    private static final String TARGET_USERID = "targetUserId";

    /**
     * Argument keys read back in onCreateView; the static start helpers and bundle builders write
     * them.
     */
    private static final String USER_LISTING = "users.listing";
    private static final String POST_ID = "post_id";
    private static final String TOP_COUNTRY = "top.country.start";

    /**
     * Listing modes stored under USER_LISTING. mUserListing keeps -1 when no mode is given, and
     * every switch in this class then falls through to its default and does nothing.
     */
    private static final int FOLLOWER_LIST_CONTENT = 1;
    private static final int FOLLOWING_LIST_CONTENT = 2;
    private static final int LIKED_LIST_CONTENT = 3;
    private static final int TOP_COUNTRY_LISTING = 0;
    private static final int FIND_FRIENDS_ON_FACEBOOK = 4;
    private static final int FIND_FRIENDS_IN_CONTACTS = 5;
    private static final int RECOMMENDED_USERS = 6;
    private static final int FIND_FRIENDS_ON_TWITTER = 7;
    private static final int NEW_CONVERSATION_USERS = 8;
    /**
     * Holds the invite SMS text request built by the contacts invite button.
     */
    RequestBuilder builder = null;
    Conversation conversation = null;
    /**
     * Read from the arguments only when the host activity is a NewConversationActivity; it picks
     * what the new-conversation button does and whether onSuccess filters out existing
     * participants.
     */
    int AddMemberType;
    String conversationId;
    /**
     * Static, so the picked user ids outlive this fragment and are shared by every instance;
     * onCreateView clears it except in CREATE_GROUP mode.
     */
    public static ArrayList<String> mNewConversationUser = new ArrayList<String>();
    EditText groupEditText;
    private PullToRefreshListViewWithPop mPullRefreshListView;
    private ListView mListView;
    /**
     * Created only in top-country mode, once the country list has arrived.
     */
    private CountryAdapter mCountryAdapter;
    private UserAdapter mUserAdapter;
    @PersistentField
    private String mSelectedCountry;
    private String mUserCountry;
    /**
     * User ids backing mUserAdapter, in display order; all loads, paging, search and removals
     * change this same list in place.
     */
    private ArrayList<String> mDataItems = new ArrayList<String>();
    /**
     * Snapshot of mDataItems taken when a search starts; it is non-empty only while a search query
     * is active.
     */
    private ArrayList<String> mDataItemsSearchBackup = new ArrayList<String>();
    /**
     * Paging cursor from the last reply; null means there is no next page. Only the follower and
     * following requests send it.
     */
    private String mAfterId = null;
    private String mTargetUserId = null;
    private String mPostId = null;
    /**
     * Analytics event name for follows made from a find-friends or recommended list; it stays null
     * in the other modes.
     */
    private String fromWhere = null;
    // Id of a user unfollowed elsewhere; removed from the own following list on resume.
    private static String deletedUserId;
    /**
     * Set once any user request finishes, with success or error; while false, onResume starts a
     * fresh load.
     */
    private boolean isRefreshed = false;
    private boolean isLoggedInUser = false;
    /**
     * In top-country mode it decides whether getUsersAsync asks for countries or for that
     * country's users, and it gates spinner selections.
     */
    private boolean countryListLoaded = false;
    /**
     * True when the inflated layout holds a side ListView for countries, which only the tablet
     * layout is expected to have.
     */
    private boolean mTwoPane = false;
    private int mUserListing = -1;
    private View mInviteLayout;
    private TextView mInviteFriends;
    private String InviteSms;
    @PersistentField
    private int mInviteVisibility = View.GONE;
    private Parcelable listState = null;
    /**
     * Running contacts lookup; onPause cancels it.
     */
    private GetContacts mRequest = null;
    private SearchUsersTask searchTask;
    /**
     * Set when a load failed on an empty list, so that showEmptyScreenMessage shows the retry view
     * and not the mode's empty text.
     */
    private boolean networkFail = false;
    private ClickableSpan clickSpan = new ClickableSpan() {
        @Override
        public void onClick(View widget) {
        }
    };

    /**
     * Records one user id for onResume to drop from the logged-in user's following list. It is
     * static, so it works no matter which instance is showing.
     */
    public static void setFeedCacheInvalid(String id) {
        deletedUserId = id;
    }

    /**
     * Opens the followers list of userId as a new fragment; "add.margin" makes onCreateView add
     * side margins to the list.
     */
    public static void startFollower(FragmentActivity act, String userId) {
        Bundle b = new Bundle();
        b.putString(TARGET_USERID, userId);
        b.putInt(USER_LISTING, FOLLOWER_LIST_CONTENT);
        b.putBoolean("add.margin", true);
        start(act, new UserListFragment(), b, PHONE_FRAGMENT_ID, true);
    }

    public static void startFollowing(FragmentActivity act, String userId) {
        Bundle b = new Bundle();
        b.putString(TARGET_USERID, userId);
        b.putInt(USER_LISTING, FOLLOWING_LIST_CONTENT);
        b.putBoolean("add.margin", true);
        start(act, new UserListFragment(), b, PHONE_FRAGMENT_ID, true);
    }

    public static void startTopCountry(FragmentActivity act, String countryCode) {
        Bundle b = new Bundle();
        b.putString(TOP_COUNTRY, countryCode);
        b.putInt(USER_LISTING, TOP_COUNTRY_LISTING);
        start(act, new UserListFragment(), b, PHONE_FRAGMENT_ID, true);
    }

    public static void startLiked(FragmentActivity act, String postId) {
        Bundle b = new Bundle();
        b.putString(POST_ID, postId);
        b.putInt(USER_LISTING, LIKED_LIST_CONTENT);
        b.putBoolean("add.margin", true);
        start(act, new UserListFragment(), b, PHONE_FRAGMENT_ID, true);
    }

    /**
     * Arguments for the conversation picker mode; type and conversationId are read in onCreateView
     * only when the host is a NewConversationActivity.
     */
    public static Bundle newConversationUsersBundle(int type, String conversationId) {
        Bundle b = new Bundle();
        b.putInt(USER_LISTING, NEW_CONVERSATION_USERS);
        b.putInt(NewConversationActivity.ACTIVITY_TYPE, type);
        b.putString(NewConversationActivity.CONVERSATION_ID, conversationId);
        return b;
    }

    public static Bundle getFacebookFriendsBundle() {
        Bundle b = new Bundle();
        b.putInt(USER_LISTING, FIND_FRIENDS_ON_FACEBOOK);
        return b;
    }

    public static Bundle getContactsFriendsBundle() {
        Bundle b = new Bundle();
        b.putInt(USER_LISTING, FIND_FRIENDS_IN_CONTACTS);
        return b;
    }

    public static Bundle getRecommendedUsersBundle() {
        Bundle b = new Bundle();
        b.putInt(USER_LISTING, RECOMMENDED_USERS);
        return b;
    }

    public static Bundle getTwitterFriendsBundle() {
        Bundle b = new Bundle();
        b.putInt(USER_LISTING, FIND_FRIENDS_ON_TWITTER);
        return b;
    }

    /**
     * Sets the action bar title for the current mode. onCreateView calls it only for the follower,
     * following and liked modes, and the top-country title is set in onResume and
     * CountryDownloaderListener.
     */
    public void setTitle() {
        switch (mUserListing) {
            case FOLLOWER_LIST_CONTENT:
                mBubblyActivity.setTitleText(R.string.followers);
                break;
            case FOLLOWING_LIST_CONTENT:
                mBubblyActivity.setTitleText(R.string.following);
                break;
            case TOP_COUNTRY_LISTING:
                mBubblyActivity.setTitleText(R.string.top_user_country_title);
                break;
            case LIKED_LIST_CONTENT:
                mBubblyActivity.setTitleText(R.string.likes_post);
                break;
            case FIND_FRIENDS_ON_FACEBOOK:
                mBubblyActivity.setTitleText(R.string.find_friends);
                break;
            case FIND_FRIENDS_IN_CONTACTS:
                mBubblyActivity.setTitleText(R.string.find_friends);
                break;
            case RECOMMENDED_USERS:
                mBubblyActivity.setTitleText(R.string.recommended_users_title);
                break;
            case FIND_FRIENDS_ON_TWITTER:
                mBubblyActivity.setTitleText(R.string.find_friends);
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getArguments() must be non-null here, so every instance has to be created with one of
        // the bundles built above.
        mUserListing = getArguments().getInt(USER_LISTING, -1);
        mTargetUserId = getArguments().getString(TARGET_USERID);
        mPostId = getArguments().getString(POST_ID);
        mUserCountry = getArguments().getString(TOP_COUNTRY);

        // A restored country wins over the argument and is also copied into mUserCountry. That
        // makes CountryDownloaderListener add it to the country list even when the server's list
        // lacks it.
        if (Utils.isNullOrEmpty(mSelectedCountry)) mSelectedCountry = mUserCountry;
        else {
            Logger.d(this, "Restoring user-selected country " + mSelectedCountry);
            mUserCountry = mSelectedCountry;
        }

        // A null target counts as the logged-in user, so the find-friends, liked and top-country
        // modes also set isLoggedInUser; only the follower and following empty messages and the
        // unfollow removal in onResume read it.
        if (mTargetUserId == null || mTargetUserId.equals(mBubblyApplication.getCurrentUserId())) {
            isLoggedInUser = true;
        }

        switch (mUserListing) {
            case FIND_FRIENDS_ON_FACEBOOK:
                fromWhere = "DISCOVER_FINDFRIENDS_FACEBOOK_FOLLOW";
                break;
            case FIND_FRIENDS_IN_CONTACTS:
                fromWhere = "DISCOVER_FINDFRIENDS_CONTACTS_FOLLOW";
                break;
            case RECOMMENDED_USERS:
                fromWhere = "DISCOVER_FINDFRIENDS_RECOMMENDED_FOLLOW";
                break;
            case FIND_FRIENDS_ON_TWITTER:
                fromWhere = "DISCOVER_FINDFRIENDS_TWITTER_FOLLOW";
                break;
        }
        // Writes the event name into the activity's workflow bundle under "follow" so other
        // screens can tell where a follow came from.
        if (fromWhere != null) {
            Bundle bundle = mBubblyActivity.getWorkflowBundle();
            bundle.putString("follow", fromWhere);
        }

        View v;
        if (mUserListing == TOP_COUNTRY_LISTING) {
            v = inflater.inflate(R.layout.fragment_user_list_tablet, container, false);
        } else {
            v = inflater.inflate(R.layout.fragment_user_list, container, false);
        }

        mListView = (ListView) v.findViewById(R.id.listview);
        // Two-pane mode is inferred from the layout: only a layout holding R.id.listview gives a
        // countries side list.
        mTwoPane = mListView != null;

        mInviteLayout = v.findViewById(R.id.invite_button_overlay);
        mInviteFriends = (TextView) v.findViewById(R.id.invite_button);
        TextView newConversation = (TextView) v.findViewById(R.id.new_conversation_button);
        // New-conversation button. With one picked user in NEW_CONVERSATION mode it asks the host
        // activity to create the conversation; with more it opens GroupCreate and finishes the
        // host. In Add_MEMBER mode it passes the picked users to AddMember, and in CREATE_GROUP
        // mode it returns RESULT_OK. With no users picked it does nothing.
        newConversation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                for (int i = 0; i < mNewConversationUser.size(); i++) {
                    String UserId = mNewConversationUser.get(i);
                    Log.d("Userid", mNewConversationUser.get(i));

                }
                if (mNewConversationUser.size() > 0) {
                    if (AddMemberType == NewConversationActivity.NEW_CONVERSATION) {
                        if (mNewConversationUser.size() == 1) {
                            Conversation conversation = new Conversation(mNewConversationUser);

                            // The cast holds only while the host is a NewConversationActivity, and
                            // the button is hidden for all other hosts.
                            NewConversationActivity act = (NewConversationActivity) getActivity();
                            act.createConversation(conversation);
                        } else {

                            Intent intent = new Intent(getActivity(), GroupCreate.class);
                            getActivity().startActivity(intent);
                            getActivity().finish();

                        }
                    } else if (AddMemberType == NewConversationActivity.Add_MEMBER) {
                        Toaster.toast("Add Member");


                        Conversation conversation = new Conversation(mNewConversationUser);
                        NewConversationActivity act = (NewConversationActivity) getActivity();
                        act.AddMember(conversation);

                    } else if (AddMemberType == NewConversationActivity.CREATE_GROUP) {
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    }
                }

            }
        });
        if (getActivity() instanceof NewConversationActivity) {
            AddMemberType = getArguments().getInt(NewConversationActivity.ACTIVITY_TYPE, -1);
            conversationId = getArguments().getString(NewConversationActivity.CONVERSATION_ID);


            // The picked list is kept in CREATE_GROUP mode, so users picked before are still set
            // when the picker returns to the group flow.
            if (AddMemberType != NewConversationActivity.CREATE_GROUP) {
                mNewConversationUser.clear();
            }
            if (AddMemberType != NewConversationActivity.NEW_CONVERSATION) {
                newConversation.setText(mBubblyActivity.getString(R.string.add_member));
            }

            theme.setInviteButton(newConversation);

        } else {
            newConversation.setVisibility(View.GONE);
        }
        theme.setInviteButton(mInviteFriends);


        // The invite overlay stays hidden until a first load has finished, and always in
        // recommended mode. On a later rebuild of the view it takes back the visibility saved in
        // onPause, since isRefreshed lives on the fragment and not the view.
        if (RECOMMENDED_USERS == mUserListing || !isRefreshed) {
            mInviteLayout.setVisibility(View.GONE);
        } else {
            if (isRefreshed) mInviteLayout.setVisibility(mInviteVisibility);
        }

        mPullRefreshListView = (PullToRefreshListViewWithPop) v.findViewById(R.id.pull_refresh_list);
        mPullRefreshListView.setOnRefreshListener(refreshListener);
        mPullRefreshListView.setOnLastItemVisibleListener(lastItemListener);

        if (getArguments().getBoolean("add.margin", false)) {
            // The cast assumes the list's parent in the inflated layout is a LinearLayout.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mPullRefreshListView.getLayoutParams();
            int margin = (int) getResources().getDimension(R.dimen.singlepane_margin);
            params.leftMargin = margin;
            params.rightMargin = margin;
            mPullRefreshListView.setLayoutParams(params);
        }
        mPullRefreshListView.setOnItemClickListener(itemClickListener);
        // The adapter wraps mDataItems itself, not a copy, so every change to that list shows
        // after notifyDataSetChanged.
        mUserAdapter = new UserAdapter(mBubblyActivity, R.layout.list_item_user, mDataItems);
        mUserAdapter.setFollowListener(followListener);
        mPullRefreshListView.setAdapter(mUserAdapter);

        if (mBubblyActivity instanceof HomeActivity) {
            ((HomeActivity) mBubblyActivity).setNonTopNaviActionBar();
        }

        mBubblyActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mBubblyActivity.getSupportActionBar().setHomeButtonEnabled(true);
        if (mUserListing == FOLLOWER_LIST_CONTENT
                || mUserListing == FOLLOWING_LIST_CONTENT
                || LIKED_LIST_CONTENT == mUserListing) {
            setTitle();
        }
        // Contacts mode always shows the invite button. A tap fetches the SMS invite text, and
        // InviteSmsListener then opens the share chooser with it, falling back to a bundled string
        // on error.
        if (mUserListing == FIND_FRIENDS_IN_CONTACTS) {
            mInviteLayout.setVisibility(View.VISIBLE);
            mInviteFriends.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logAnalyticEvent("DISCOVER_FINDFRIENDS_CONTACTSINVITEBUTTON_TAP");
                    getProcessDialog().setMessage(R.string.loading, true).show();
                    builder = RequestBuilder.request(new InviteSmsGetRequest())
                            .parsedBy(new InviteSmsGetParser()).
                            notifying(new InviteSmsListener());
                    builder.go();
                }
            });
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applies an unfollow recorded through setFeedCacheInvalid, but only to the logged-in
        // user's own following list; the id is then cleared so it is used once.
        if (deletedUserId != null && mUserListing == FOLLOWING_LIST_CONTENT && isLoggedInUser) {
            mDataItems.remove(deletedUserId);
            deletedUserId = null;
        }
        // The country adapter exists only after the country list has loaded, so this re-installs
        // the country picker when the fragment comes back, for example from a profile screen.
        if (null != mCountryAdapter && mUserListing == TOP_COUNTRY_LISTING) {
            if (mTwoPane) {
                mBubblyActivity.setTitleText(R.string.top_user_country_title);
            } else {
                mBubblyActivity.setTitleText("");
            }
            setTopCountryActionBar(mSelectedCountry);
        }

        if (mDataItems.size() == 0)
            showEmptyScreenMessage();

        // The first load uses direction 3, the append path, with mAfterId still null, so it asks
        // for the first page without clearing anything. Later resumes only redraw what is already
        // loaded.
        if (!isRefreshed) {
            getUsersAsync(3);
            mPullRefreshListView.setEmtpyView(DataContent.LOADING);
        } else {
            mUserAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saved here because the view may be rebuilt before the fragment is resumed again;
        // onCreateView reapplies it.
        mInviteVisibility = mInviteLayout.getVisibility();

        if (mTwoPane) {
            listState = mListView.onSaveInstanceState();
        }
        // Top-country mode changes the shared action bar, so it is put back to standard navigation
        // here and fully reset in onStop.
        if (mUserListing == TOP_COUNTRY_LISTING) {
            ActionBar actionBar = mBubblyActivity.getSupportActionBar();
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setListNavigationCallbacks(null, null);
        }
        // Stops the contacts lookup so its onPostExecute does not touch views after the fragment
        // is paused.
        if (mRequest != null) {
            mRequest.cancel(true);
            mRequest = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mUserListing == TOP_COUNTRY_LISTING) mBubblyActivity.setupActionBar();
    }

    /**
     * Installs the country picker: the side list in two-pane mode, or a spinner as the action
     * bar's custom view otherwise. A non-null selectCountry also selects that entry. In two-pane
     * mode that selection goes straight through listClickListener, so it loads users at once, and
     * the saved scroll position is restored after it.
     */
    private void setTopCountryActionBar(String selectCountry) {
        if (mTwoPane) {
            mListView.setAdapter(mCountryAdapter);
            mListView.setOnItemClickListener(listClickListener);
            if (selectCountry != null) {
                int position = mCountryAdapter.getPosition(selectCountry);
                listClickListener.onItemClick(mListView, null, position, 0);
                if (listState != null)
                    mListView.onRestoreInstanceState(listState);
            }
        } else {
            ActionBar actionBar = mBubblyActivity.getSupportActionBar();
            View customNav = LayoutInflater.from(mBubblyActivity)
                    .inflate(R.layout.actionbar_spinner_layout, null);
            IcsSpinner mTopMenuSpinner = (IcsSpinner) customNav.findViewById(R.id.spinner_topMenu);
            mTopMenuSpinner.setAdapter(mCountryAdapter);
            mTopMenuSpinner.setOnItemSelectedListener(itemSeletecdListener);
            if (selectCountry != null) {
                int position = mCountryAdapter.getPosition(selectCountry);
                Logger.d(this, "Configuring menu bar with selected country: " + selectCountry + " -> " + position);
                // getPosition gives -1 for a country not in the adapter, and the spinner is then
                // left on its default entry.
                if (position >= 0) mTopMenuSpinner.setSelection(position);
            }

            // Show the country spinner as the action bar's custom view
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(customNav);


        }
    }

    /**
     * A selection loads users only while countryListLoaded is true. The flag is cleared after
     * starting the load, and UserDownloaderListener.onFinally sets it back when the load ends. So
     * a selection made while a load is running, or the spinner's own first callback when the flag
     * is false, only re-arms the flag. Example: flag true, pick entry 3, users load for that
     * country and the flag is false until the reply.
     */
    private IcsAdapterView.OnItemSelectedListener itemSeletecdListener = new IcsAdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(IcsAdapterView<?> parent, View view, int position, long id) {
            if (countryListLoaded) {
                mSelectedCountry = mCountryAdapter.getItem(position);
                getUsersAsync(2);
                countryListLoaded = false;
            } else {
                countryListLoaded = true;
            }

        }

        @Override
        public void onNothingSelected(IcsAdapterView<?> parent) {
        }

    };

    /**
     * Two-pane clicks reuse the spinner listener with a null parent and view, which onItemSelected
     * never reads; the redraw lets the adapter mark the new selection.
     */
    private AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mTwoPane) {
                itemSeletecdListener.onItemSelected(null, null, position, id);
                ((ArrayAdapter) parent.getAdapter()).notifyDataSetChanged();
            }
        }
    };

    /**
     * Asks for the next page only while a cursor is set; UserDownloaderListener clears mAfterId
     * when paging ends, so a list end reached after that sends nothing.
     */
    private PullToRefreshBase.OnLastItemVisibleListener lastItemListener = new PullToRefreshBase.OnLastItemVisibleListener() {

        @Override
        public void onLastItemVisible() {
            if (mAfterId != null) getUsersAsync(3);
        }
    };

    /**
     * addItemDirection is passed to the listener: 2 replaces mDataItems with the reply, and 3
     * appends to it and takes part in the paging check. Contacts mode sends its request from
     * GetContacts after reading the address book, so no builder is made here for it.
     */
    private void getUsersAsync(int addItemDirection) {
        RequestBuilder builder = null;
        switch (mUserListing) {
            case FOLLOWER_LIST_CONTENT:
                builder = RequestBuilder.request(new FollowersGetRequest(mTargetUserId, mAfterId))
                        .parsedBy(new UsersGenericParser())
                        .singleThreaded("FollowersGetRequest for" + mTargetUserId)
                        .notifying(new UserDownloaderListener(addItemDirection));
                break;
            case FOLLOWING_LIST_CONTENT:
                builder = RequestBuilder.request(new FollowingGetRequest(mTargetUserId, mAfterId))
                        .parsedBy(new UsersGenericParser())
                        .singleThreaded("FollowingGetRequest for" + mTargetUserId)
                        .notifying(new UserDownloaderListener(addItemDirection));
                break;
            case NEW_CONVERSATION_USERS:
                builder = RequestBuilder.request(new FollowerFollowingGetRequest())
                        .parsedBy(new UsersGenericParser())
                        .singleThreaded("FollowerFollowingGetRequest")
                        .notifying(new UserDownloaderListener(addItemDirection));
                break;
            case LIKED_LIST_CONTENT:
                builder = RequestBuilder.request(new LikesGetRequest(mPostId))
                        .parsedBy(new UsersGenericParser())
                        .singleThreaded("LikesGetRequest for" + mPostId)
                        .notifying(new UserDownloaderListener(addItemDirection));
                break;
            case TOP_COUNTRY_LISTING:
                // Before the country list is loaded this asks for countries;
                // CountryDownloaderListener then sets the flag and calls back here to fetch the
                // top users.
                if (countryListLoaded) {
                    builder = RequestBuilder.request(new TopBloggersGetRequest(mSelectedCountry)).parsedBy(new UsersGenericParser())
                            .singleThreaded("TopBloggersGetRequest for" + mSelectedCountry)
                            .notifying(new UserDownloaderListener(addItemDirection));

                } else {
                    builder = RequestBuilder.request(new CountriesTopUserGetRequest())
                            .parsedBy(new GenericCountryParser())
                            .singleThreaded("CountriesTopUserGetRequest")
                            .notifying(new CountryDownloaderListener());
                }
                break;
            case FIND_FRIENDS_ON_FACEBOOK:
                FindFriendsRequest getFbFriends = new FindFriendsRequest();
                getFbFriends.setFriendsFacebook();
                builder = RequestBuilder.request(getFbFriends)
                        .parsedBy(new UsersGenericParser())
                        .singleThreaded("getFbFriends")
                        .notifying(new UserDownloaderListener(addItemDirection));
                break;
            case RECOMMENDED_USERS:
                builder = RequestBuilder.request(new UsersRecommendedGetRequest())
                        .parsedBy(new UsersRecommendedGetParser())
                        .singleThreaded("UsersRecommendedGetRequest")
                        .notifying(new UserDownloaderListener(addItemDirection));
                break;
            case FIND_FRIENDS_IN_CONTACTS:
                mRequest = new GetContacts(addItemDirection);
                mRequest.execute();
                break;
            case FIND_FRIENDS_ON_TWITTER:
                FindFriendsRequest getTwFriends = new FindFriendsRequest();
                getTwFriends.setFriendsTwitter();
                builder = RequestBuilder.request(getTwFriends)
                        .parsedBy(new UsersGenericParser())
                        .singleThreaded("getTwFriends")
                        .notifying(new UserDownloaderListener(addItemDirection));
                break;
            default:
                break;
        }

        if (builder != null) {
            builder.within(this);
            builder.go();
        }
    }

    /**
     * Pull to refresh drops the cursor and reloads with direction 2, so the first page replaces
     * the current list.
     */
    private PullToRefreshBase.OnRefreshListener<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {
        @Override
        public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            mAfterId = null;
            getUsersAsync(2);
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            BubblyApplication.getInstance().logAnalyticEvent("PROFILE_TAP");
            if (getActivity() instanceof HomeActivity || getActivity() instanceof SearchResultActivity) {
                // Positions are one ahead of mDataItems, so position 1 opens the first id. Home
                // and search hosts push a profile fragment, other hosts open a profile activity,
                // and the conversation picker opens nothing.
                ProfileFragment.startByUserId(mBubblyActivity, mDataItems.get(position - 1));
            } else if (!(getActivity() instanceof NewConversationActivity))
                ProfileActivity.start(mBubblyActivity, null, mDataItems.get(position - 1));
        }
    };

    private View.OnClickListener followListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The row view carries its User as the tag. Analytics are logged only when the user is
            // not followed yet, but the follow request is sent either way and its reply goes to
            // FollowUserListener.
            User user = (User) v.getTag();
            if (mBubblyActivity != null && !user.isFollowed()) {
                if (fromWhere != null) mBubblyActivity.logAnalyticEvent(fromWhere);
                mBubblyActivity.logAnalyticEvent("FOLLOW");
            }
            RequestBuilder.request(new FollowUserRequest(user))
                    .parsedBy(new UserGenericParser())
                    .notifying(new FollowUserListener())
                    .within(mBubblyActivity)
                    .go();
        }
    };

    /**
     * Shared reply handler for every user-list request; it holds the direction chosen when the
     * request was made.
     */
    private class UserDownloaderListener extends GenericParseCompletedListener {
        private int mAddItemDirection;
        // The cursor the request was sent with.
        private final String mRequestAfterId;

        UserDownloaderListener(int addItemDirection) {
            mAddItemDirection = addItemDirection;
            mRequestAfterId = mAfterId;
        }

        /**
         * Runs after both success and error, so the pull spinner always stops, the next onResume
         * will not reload, and country selections are re-armed.
         */
        @Override
        public void onFinally(Context context) {
            mPullRefreshListView.onRefreshComplete();
            isRefreshed = true;
            countryListLoaded = true;
        }

        @Override
        public void onError(Context context, int errorCode) {
            // 582 means the social account is not connected. Facebook maps to type 1 and Twitter
            // to type 2 for findFriends, and other modes get type 0, whose button only clears
            // isRefreshed.
            if (errorCode == ErrorCodes.SERVER_582_NOT_CONNECTED) {
                String social = "";
                int type = 0;
                switch (mUserListing) {
                    case FIND_FRIENDS_ON_FACEBOOK:
                        social = getResources().getString(R.string.facebook);
                        type = 1;
                        break;
                    case FIND_FRIENDS_ON_TWITTER:
                        social = getResources().getString(R.string.twitter);
                        type = 2;
                        break;
                    default:
                        break;
                }
                final int ftype = type;
                View.OnClickListener buttonClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        findFriends(ftype);
                    }
                };
                String textFull = getResources().getString(R.string.add_social, social);
                mPullRefreshListView.setEmtpyView(DataContent.FINDFRIENDS, 0, textFull, buttonClick);
                networkFail = false;
            } else if (mDataItems.isEmpty()) {
                View.OnClickListener buttonClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        refreshListener.onRefresh(mPullRefreshListView);
                    }
                };
                mPullRefreshListView.setEmtpyView(DataContent.NETWORKFAIL, buttonClick);
                networkFail = true;
            } else super.onError(context, errorCode);
        }

        @Override
        public void onSuccess(Context context, Map<String, Object> response) {
            // "items" is expected to hold the user ids of this page.
            ArrayList<String> users = (ArrayList<String>) response.get("items");

            if (mAddItemDirection == 2)
                mDataItems.clear();

            // Picker mode keeps only users found in the memory cache, fills an empty display name
            // from the user name, and sorts by display name. The reply list is then refilled with
            // the sorted ids, so ids not in the cache are dropped.
            if (mUserListing == NEW_CONVERSATION_USERS) {
                ArrayList<User> usersList = new ArrayList<User>();
                for (String userId : users) {
                    User u = ObjectLruCache.getUserByIdFromMemCache(userId);
                    if (u != null) {
                        if (Utils.isNullOrEmpty(u.getDisplayName()))
                            u.setDisplayName(u.getUserName());
                        usersList.add(u);
                    }
                }
                Collections.sort(usersList, new Comparator<User>() {
                    @Override
                    public int compare(User f1, User f2) {
                        return f1.getDisplayName().compareTo(f2.getDisplayName());
                    }
                });
                users.clear();
                for (User u : usersList) users.add(u.getId());

                // When adding members, the conversation is read from local storage so that its
                // current participants can be left out below.
                if (AddMemberType != -1 && AddMemberType == NewConversationActivity.Add_MEMBER) {
                    CommonQuery C_query = new CommonQuery(getActivity());
                    conversation = C_query.getConversation(conversationId);
                    conversation.postCreate(getActivity());
                }
            }
            // Ids already in the list are skipped, so a repeated page or overlapping replies add
            // no duplicates. Once conversation is set, participants are skipped as well.
            for (String user : users) {
                if (!mDataItems.contains(user)) {
                    if (conversation != null) {
                        if (!checkParticipant(user)) {
                            mDataItems.add(user);
                        }
                    } else mDataItems.add(user);
                }
            }
            String afterid = (String) response.get("after_id");
            // A next page is armed only when the server sends a cursor different from the current
            // one and this page held at least 10 ids. For example, 10 ids with a new after_id add
            // the loading footer, while 9 ids or a repeated after_id end paging by clearing
            // mAfterId. A reply for a page already handled leaves paging as it is.
            boolean currentPage = mAddItemDirection != 3 || TextUtils.equals(mRequestAfterId, mAfterId);
            if (currentPage && afterid != null && !afterid.equalsIgnoreCase(mAfterId) && users.size() >= 10) {
                mAfterId = afterid;
                mPullRefreshListView.addLoadingFooter();
            } else if (currentPage) {
                mAfterId = null;
                mPullRefreshListView.removeLoadingFooter();
            }

            // After a Facebook friends load with a connected account, the invite overlay is shown
            // and bound to inviteFacebookFriends.
            if (mUserListing == FIND_FRIENDS_ON_FACEBOOK && mDataItems != null &&
                    ApplicationSessionStore.isFacebookConnected()) {
                mInviteLayout.setVisibility(View.VISIBLE);
                mInviteFriends.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logAnalyticEvent("DISCOVER_FINDFRIENDS_FACEBOOKINVITEBUTTON_TAP");
                        inviteFacebookFriends();
                    }
                });
            }

            if (mDataItems.size() == 0)
                showEmptyScreenMessage();
            mUserAdapter.notifyDataSetChanged();
            networkFail = false;
        }
    }

    /**
     * Chooses the empty-list view: a retry view after a failed load, otherwise a text for the
     * mode. The Facebook and Twitter modes show a connect button while that account is not
     * connected. theme.getCloseGroup() switches the find-friends texts to their "engage" versions.
     */
    private void showEmptyScreenMessage() {
        int resId;
        if (networkFail) {
            View.OnClickListener buttonClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refreshListener.onRefresh(mPullRefreshListView);
                }
            };
            mPullRefreshListView.setEmtpyView(DataContent.NETWORKFAIL, buttonClick);
        } else
            switch (mUserListing) {
                case FOLLOWER_LIST_CONTENT:
                    if (isLoggedInUser)
                        resId = R.string.empty_message_your_followers_message1;
                    else
                        resId = R.string.empty_message_followers_message1;
                    mPullRefreshListView.setEmtpyView(DataContent.SEARCH, resId, "", null);
                    break;
                case FOLLOWING_LIST_CONTENT:
                    if (isLoggedInUser)
                        resId = R.string.empty_message_your_following_message1;
                    else
                        resId = R.string.empty_message_following_message1;
                    mPullRefreshListView.setEmtpyView(DataContent.SEARCH, resId, "", null);
                    break;
                case LIKED_LIST_CONTENT:
                    resId = R.string.no_likes_on_post;
                    mPullRefreshListView.setEmtpyView(DataContent.SEARCH, resId, "", null);
                    break;
                case TOP_COUNTRY_LISTING:
                    resId = R.string.no_data;
                    mPullRefreshListView.setEmtpyView(DataContent.SEARCH, resId, "", null);
                    break;
                case RECOMMENDED_USERS:
                    resId = R.string.no_data;
                    mPullRefreshListView.setEmtpyView(DataContent.SEARCH, resId, "", null);
                    break;
                case FIND_FRIENDS_ON_FACEBOOK:
                    if (ApplicationSessionStore.isFacebookConnected()) {
                        if (theme.getCloseGroup())
                            resId = R.string.empty_string_find_friends_facebook_engage;
                        else
                            resId = R.string.empty_string_find_friends_facebook;
                        mPullRefreshListView.setEmtpyView(DataContent.SEARCH, resId, "", null);
                    } else {
                        View.OnClickListener buttonClick = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // FIND_FRIENDS_ON_FACEBOOK - 3 is 4 - 3 = 1, the Facebook case in
                                // findFriends.
                                findFriends(FIND_FRIENDS_ON_FACEBOOK - 3);
                            }
                        };
                        String textFull = getResources().getString(R.string.add_social,
                                getResources().getString(R.string.facebook));
                        mPullRefreshListView.setEmtpyView(DataContent.FINDFRIENDS, 0,
                                textFull, buttonClick);
                    }
                    break;
                case FIND_FRIENDS_IN_CONTACTS:
                    if (theme.getCloseGroup())
                        resId = R.string.empty_string_find_friends_contact_engage;
                    else
                        resId = R.string.empty_string_find_friends_contact;
                    mPullRefreshListView.setEmtpyView(DataContent.SEARCH, resId, "", null);
                    break;
                case FIND_FRIENDS_ON_TWITTER:
                    if (ApplicationSessionStore.isTwitterConnected()) {
                        if (theme.getCloseGroup())
                            resId = R.string.empty_string_find_friends_twitter_engage;
                        else
                            resId = R.string.empty_string_find_friends_twitter;
                        mPullRefreshListView.setEmtpyView(DataContent.SEARCH, resId, "", null);
                    } else {
                        View.OnClickListener buttonClickTwitter = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // FIND_FRIENDS_ON_TWITTER - 5 is 7 - 5 = 2, the Twitter case in
                                // findFriends.
                                findFriends(FIND_FRIENDS_ON_TWITTER - 5);
                            }
                        };
                        String textFull = getResources().getString(R.string.add_social,
                                getResources().getString(R.string.twitter));
                        mPullRefreshListView.setEmtpyView(DataContent.FINDFRIENDS, 0,
                                textFull, buttonClickTwitter);
                    }
                    break;
                default:
                    break;
            }
    }

    /**
     * Starts the Facebook login for 1 or the Twitter login for 2. Clearing isRefreshed makes
     * onResume load the list again when the user comes back from that screen.
     */
    private void findFriends(final int ftype) {
        isRefreshed = false;
        switch (ftype) {
            case 1:
                FacebookAuthenticationActivity.start(mBubblyActivity, Constants.EMAIL_PERMISSIONS);
                break;
            case 2:
                TwitterAuthenticationActivity.start(mBubblyActivity);
                break;
            default:
                break;
        }
    }

    /**
     * Case-insensitive match of a user id against the loaded conversation's participants; it is
     * only called while conversation is non-null.
     */
    boolean checkParticipant(String User) {
        for (Participant userParticipant : conversation.getParticipants()) {
            if (User.equalsIgnoreCase(userParticipant.getUserId())) {
                return true;
            }
        }
        return false;
    }

    private void inviteFacebookFriends() {
    }

    /**
     * An empty query cancels any running search and puts back the snapshot. A non-empty one
     * snapshots the full list only on the first letter, so every later query filters the full
     * list. Example: 20 ids loaded, typing "a" saves all 20, typing "ab" filters those same 20,
     * and clearing the query restores all 20.
     */
    public void newQueryText(String newText) {
        if (Utils.isNullOrEmpty(newText) == true) {
            if (searchTask != null) {
                searchTask.cancel(true);
                searchTask = null;
            }
            if (mDataItemsSearchBackup.size() > 0) {
                mDataItems.clear();
                mDataItems.addAll(mDataItemsSearchBackup);
                mDataItemsSearchBackup.clear();
            }
        } else {
            if (mDataItemsSearchBackup.size() == 0) mDataItemsSearchBackup.addAll(mDataItems);
            new SearchUsersTask().execute(newText);
        }
        mUserAdapter.notifyDataSetChanged();
    }

    /**
     * Filters user ids against cached User objects off the main thread. Only the newest task is
     * kept, since onPreExecute cancels the previous one and a cancelled AsyncTask skips
     * onPostExecute.
     */
    private class SearchUsersTask extends AsyncTask<String, Void, Void> {

        private ArrayList<String> results = new ArrayList<String>();
        /**
         * Copied when the task is created on the main thread, so later changes to the snapshot do
         * not affect a running filter.
         */
        private final ArrayList<String> source = new ArrayList<String>(mDataItemsSearchBackup);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (searchTask != null) searchTask.cancel(true);
            searchTask = this;
        }

        @Override
        protected Void doInBackground(String... params) {
            for (String userId : source) {
                User u = ObjectLruCache.getUserByIdFromMemCache(userId);
                // Ids without a cached User are left out of the results.
                if (u != null && u.containsSearchQuery(params[0])) results.add(u.getId());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            mDataItems.clear();
            mDataItems.addAll(results);
            mUserAdapter.notifyDataSetChanged();
            searchTask = null;
        }

    }

    /**
     * Reads the address book's emails and phone numbers off the main thread, then sends them as a
     * find-friends request from the main thread.
     */
    private class GetContacts extends AsyncTask<Void, Void, String[]> {
        int addItemDirection;

        GetContacts(int addItemDirection) {
            this.addItemDirection = addItemDirection;
        }

        protected String[] doInBackground(Void... arg0) {
            String contactList = Utils.getContactEmails(getActivity());
            String phoneList = Utils.getContactMSISDNs(getActivity());
            return new String[]{contactList, phoneList};
        }

        protected void onPostExecute(String[] lists) {
            // With no emails and no phone numbers at all, no request is sent: the spinner stops
            // and the empty contacts message is shown.
            if (Utils.isNullOrEmpty(lists[0] + lists[1])) {
                mPullRefreshListView.onRefreshComplete();
                showEmptyScreenMessage();
            } else {
                FindFriendsRequest getContactFriends = new FindFriendsRequest();
                getContactFriends.setFriendsContacts(lists[0], lists[1]);
                RequestBuilder.request(getContactFriends)
                        .parsedBy(new UsersGenericParser())
                        .notifying(new UserDownloaderListener(addItemDirection))
                        .within(UserListFragment.this)
                        .go();
            }
        }
    }

    /**
     * Reads the "countries" entry of the reply. A success makes the country picker and at once
     * loads the top users for mSelectedCountry.
     */
    private class CountryDownloaderListener extends SingleObjectParseCompletedListener<ArrayList<String>> {

        CountryDownloaderListener() {
            super("countries");
        }

        @Override
        public void onReceived(Context context, ArrayList<String> countries) {
            // Set before getUsersAsync below, so that call asks for top users and not for the
            // country list again.
            countryListLoaded = true;
            if (!countries.contains(mUserCountry)) countries.add(mUserCountry);
            mCountryAdapter = new CountryAdapter(mBubblyActivity,
                    R.layout.spinner_item_simple, countries, mSelectedCountry);
            mCountryAdapter.setTwoPane(mTwoPane);
            if (mTwoPane) {
                mBubblyActivity.setTitleText(R.string.top_user_country_title);
            } else {
                mBubblyActivity.setTitleText("");
            }

            // Passing null installs the picker without selecting an entry; CountryAdapter is given
            // mSelectedCountry itself.
            setTopCountryActionBar(null);
            getUsersAsync(2);
            networkFail = false;
        }

        @Override
        public void onError(Context context, int errorCode) {
            // A 582 error is ignored here; other errors show the retry view on an empty list or go
            // to the base handler.
            if (errorCode != ErrorCodes.SERVER_582_NOT_CONNECTED) {
                if (mDataItems.isEmpty()) {
                    View.OnClickListener buttonClick = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            refreshListener.onRefresh(mPullRefreshListView);
                        }
                    };
                    mPullRefreshListView.setEmtpyView(DataContent.NETWORKFAIL, buttonClick);
                    networkFail = true;
                } else super.onError(context, errorCode);
            }
        }
    }

    /**
     * Reply for a follow tap. Code 556 opens the premium purchase screen and 577 shows the blocked
     * message; other codes go to the base handler.
     */
    private class FollowUserListener extends SimpleParseCompletedListener {
        @Override
        public void onError(Context context, int errorCode) {
            switch (errorCode) {
                case 556:
                    PremiumPurchaseActivity.start(mBubblyActivity);
                    break;
                case 577:
                    Toaster.toast(R.string.action_blocked_message);
                    break;
                default:
                    super.onError(context, errorCode);
                    break;
            }
        }

        @Override
        public void onSuccess(Context context) {
            // On success it reloads the logged-in user, whose reply is parsed but has no listener,
            // redraws the rows, and tells the feed's action listener when one is set.
            RequestBuilder.request(new UserGetRequest().setMe()).parsedBy(new UserGenericParser()).go();
            mUserAdapter.notifyDataSetChanged();
            if (FeedFragment.mFeedCardActionListener != null) {
                FeedFragment.mFeedCardActionListener.onCompleteActionSuccess();
            }
        }
    }

    /**
     * Reads the invite text from the "Msg" entry of the reply into InviteSms.
     */
    private class InviteSmsListener extends SingleObjectParseCompletedListener<String> {
        protected InviteSmsListener() {
            super("Msg");
        }

        public final void onSuccess(Context context, Map<String, Object> parameters) {
            super.onSuccess(context, parameters);
            Logger.d("InviteSms", parameters.toString());
        }

        @Override
        public void onError(Context context, int errorCode) {
            InviteSms = getResources().getString(R.string.invite_message_sms);
        }

        /**
         * Runs after success or error, so the share chooser always opens; on error it carries the
         * bundled invite_message_sms text.
         */
        @Override
        public void onFinally(Context context) {
            dismissProcessDialog();
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, InviteSms);
            startActivity(Intent.createChooser(intent, "Share"));
        }

        @Override
        public void onReceived(Context context, String Msg) {
            InviteSms = Msg;
            Logger.d("InviteSms", Msg);
        }
    }

}
