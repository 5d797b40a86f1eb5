package com.garvelin.main.home.posts;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garvelin.R;
import com.garvelin.analytics.ABTestManager;
import com.garvelin.api.post.FeedGetRequest;
import com.garvelin.api.post.PostsGenericParser;
import com.garvelin.api.stickers.StickerRecommendedGetParser;
import com.garvelin.api.stickers.StickerRecommendedGetRequest;
import com.garvelin.api.user.UsersGenericParser;
import com.garvelin.api.user.UsersRecommendedGetParser;
import com.garvelin.api.user.UsersRecommendedGetRequest;
import com.garvelin.audio.Player;
import com.garvelin.framework.BubblyFragment;
import com.garvelin.interfaces.ProfileImage;
import com.garvelin.main.home.GenericPostItemListener;
import com.garvelin.main.home.HomeFragment;
import com.garvelin.main.home.discover.UserListFragment;
import com.garvelin.main.home.profile.ProfileFragment;
import com.garvelin.main.invite.FindFriendsRequest;
import com.garvelin.main.purchase.PremiumPurchaseActivity;
import com.garvelin.main.shared.DataContent;
import com.garvelin.main.shared.PullToRefreshListViewWithPop;
import com.garvelin.model.ObjectLruCache;
import com.garvelin.model.post.BlogPost;
import com.garvelin.model.post.UploadBlogPost;
import com.garvelin.model.stickers.Sticker;
import com.garvelin.model.stickers.StickerPack;
import com.garvelin.model.user.User;
import com.garvelin.net.ApplicationSessionStore;
import com.garvelin.net.CachePragma;
import com.garvelin.net.GenericParseCompletedListener;
import com.garvelin.net.RequestBuilder;
import com.garvelin.net.SingleObjectParseCompletedListener;
import com.garvelin.utils.ContextUtils;
import com.garvelin.utils.Logger;
import com.garvelin.utils.SessionStore;
import com.garvelin.utils.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Home tab 0: the feed of posts from the people the user follows, ten per page, with
 * pull-to-refresh and paging by after_id, and suggestion cards between the posts. mDataItems holds
 * post ids and card strings "type:value,value,..." (read by FeedAdapter and SuggestCardView); the
 * posts themselves are read from ObjectLruCache. A card follows every CARD_INTERVAL posts; cards
 * left over once the last page is in follow the last post, so a short or empty feed still shows
 * them.
 */
public class FeedFragment extends BubblyFragment {

    /**
     * The feed on screen, or null. Screens that change what a card shows (a follow, a profile
     * edit, a new voice intro) call it, and the cards are loaded again.
     */
    public static FeedUpdateActionListener mFeedCardActionListener;

    /**
     * Shows the "follow all" link on the recommend card. Each new recommended list sets it; the
     * link clears it once used.
     */
    public static boolean FollowAllStatus = false;

    // Posts deleted elsewhere, such as from PostFragment; dropped from the list on resume.
    private static ArrayList<String> deletedPostIds = new ArrayList<String>();

    public static void setFeedCacheInvalid(String id) {
        deletedPostIds.add(id);
    }

    private static final int CARD_INTERVAL = 5;

    /**
     * The order in which cards are placed in the feed.
     */
    private static final String[] CARD_ORDER = {
            "complete_profile", "recommend", "contact", "facebook", "twitter", "sticker"
    };

    private PullToRefreshListViewWithPop mPullRefreshListView;
    private FeedAdapter mAdapter;
    private final ArrayList<String> mDataItems = new ArrayList<String>();
    private final ArrayList<String> mPosts = new ArrayList<String>();
    private final Map<String, String> mCards = new HashMap<String, String>();
    /**
     * null means there is no further page to request.
     */
    private String mAfterId = null;
    /**
     * Set by the first page; until then no card is placed, so cards do not show above a feed
     * still loading.
     */
    private boolean mFeedLoaded = false;
    /**
     * Makes the first download happen once per fragment instance, even when the view is recreated.
     */
    private boolean isRefreshed = false;

    private final FeedUpdateActionListener cardActionListener = new FeedUpdateActionListener() {
        @Override
        public void onCompleteActionSuccess() {
            if (mAdapter != null) {
                loadCards();
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Each receiver registered here is unregistered in onDestroy.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(activity);
        lbm.registerReceiver(mPostSuccessfulReceiver, new IntentFilter("share_post_successful"));
        lbm.registerReceiver(mPostDeletedReceiver, new IntentFilter("post_deleted"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFeedCardActionListener = cardActionListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mPullRefreshListView = (PullToRefreshListViewWithPop) inflater.inflate(
                R.layout.fragment_feed, container, false);

        mPullRefreshListView.setOnRefreshListener(refreshListener);
        mPullRefreshListView.setOnLastItemVisibleListener(lastItemListener);
        mPullRefreshListView.setOnItemClickListener(itemClickListener);

        if (mAdapter == null) {
            mAdapter = new FeedAdapter(mBubblyActivity, mDataItems);
            mAdapter.setPostItemListener(new GenericPostItemListener(mAdapter, this));
        }
        mPullRefreshListView.setAdapter(mAdapter);

        if (!isRefreshed) {
            isRefreshed = true;
            mPullRefreshListView.setEmtpyView(DataContent.LOADING);
            refresh();
        }

        Fragment parent = getParentFragment();
        if (parent instanceof HomeFragment) {
            ((HomeFragment) parent).setupRecordButtonAnimation(mPullRefreshListView);
        }

        return mPullRefreshListView;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!deletedPostIds.isEmpty()) {
            mPosts.removeAll(deletedPostIds);
            deletedPostIds.clear();
            if (mAdapter != null) {
                rebuildItems();
            }
        }
    }

    @Override
    public void notifyOnScreen() {
        super.notifyOnScreen();

        // The record button belongs to the feed.
        Fragment parent = getParentFragment();
        if (parent instanceof HomeFragment) {
            ((HomeFragment) parent).getButtonAnimator().setEnabled(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mFeedCardActionListener == cardActionListener) {
            mFeedCardActionListener = null;
        }
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mPostSuccessfulReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mPostDeletedReceiver);
    }

    /* REFRESH METHODS BEGIN */
    private void refresh() {
        // Cleared so the next reply's after_id is not compared with a cursor from the old list.
        mAfterId = null;
        downloadFeedAsync(2);
        // A finished profile card (100%) is shown until the feed is refreshed.
        mCards.remove("complete_profile");
        loadCards();
    }

    /**
     * Direction 2 replaces the list with the first page, direction 3 appends the page after
     * mAfterId.
     */
    private void downloadFeedAsync(int addItemDirection) {
        RequestBuilder
                .request(new FeedGetRequest(mAfterId, null))
                .singleThreaded("FeedGetRequest")
                .parsedBy(new PostsGenericParser())
                .notifying(new GetFeedListener(addItemDirection))
                .within(this)
                .cachePragma(CachePragma.SERVER_THEN_CACHE)
                .go();
    }

    private class GetFeedListener extends GenericParseCompletedListener {
        private int mAddItemDirection;
        // The cursor the request was sent with.
        private final String mRequestAfterId;

        GetFeedListener(int addItemDirection) {
            mAddItemDirection = addItemDirection;
            mRequestAfterId = mAfterId;
        }

        @Override
        public void onError(Context context, int errorCode) {
            if (mDataItems.isEmpty()) {
                View.OnClickListener buttonClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        refresh();
                    }
                };
                mPullRefreshListView.setEmtpyView(DataContent.NETWORKFAIL, buttonClick);
            } else if (isVisible()) {
                super.onError(context, errorCode);
            }
        }

        @Override
        public void onFinally(Context context) {
            mPullRefreshListView.onRefreshComplete();
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onSuccess(Context context, Map<String, Object> response) {
            ArrayList<String> posts = (ArrayList<String>) response.get("items");
            // The feed carries the operator subscription status; Home's menu offers Unsubscribe by it.
            SessionStore.setSubscribeStatus((String) response.get("subscribe_status"));
            if (mAddItemDirection == 2) {
                mPosts.clear();
                mFeedLoaded = true;
            }
            // A page can repeat posts already shown, e.g. when the last-item event fires twice.
            for (String post : posts) {
                if (!mPosts.contains(post)) {
                    mPosts.add(post);
                }
            }

            // A reply for a page already handled leaves paging as it is.
            if (mAddItemDirection == 3 && !TextUtils.equals(mRequestAfterId, mAfterId)) {
                rebuildItems();
                return;
            }

            // Paging continues only when the server returns a new after_id and the page was full.
            String afterid = (String) response.get("after_id");
            if (afterid != null && !afterid.equalsIgnoreCase(mAfterId) && posts.size() >= 10) {
                mAfterId = afterid;
                mPullRefreshListView.addLoadingFooter();
            } else {
                mAfterId = null;
                mPullRefreshListView.removeLoadingFooter();
            }

            rebuildItems();
        }
    }
    /* REFRESH METHODS END */

    /* CARD METHODS BEGIN */
    /**
     * Works out the profile card and asks the server for the other cards' users and sticker. Each
     * card is replaced when its answer arrives, and dropped when the answer is empty.
     */
    private void loadCards() {
        updateProfileCard();

        RequestBuilder.request(new UsersRecommendedGetRequest())
                .parsedBy(new UsersRecommendedGetParser())
                .singleThreaded("FeedRecommendedUsers")
                .notifying(new UserCardListener("recommend"))
                .within(this)
                .go();

        if (ApplicationSessionStore.isFacebookConnected()) {
            FindFriendsRequest fbFriends = new FindFriendsRequest();
            fbFriends.setFriendsFacebook();
            RequestBuilder.request(fbFriends)
                    .parsedBy(new UsersGenericParser())
                    .singleThreaded("FeedFacebookFriends")
                    .notifying(new UserCardListener("facebook"))
                    .within(this)
                    .go();
        } else {
            mCards.remove("facebook");
        }

        if (ApplicationSessionStore.isTwitterConnected()) {
            FindFriendsRequest twFriends = new FindFriendsRequest();
            twFriends.setFriendsTwitter();
            RequestBuilder.request(twFriends)
                    .parsedBy(new UsersGenericParser())
                    .singleThreaded("FeedTwitterFriends")
                    .notifying(new UserCardListener("twitter"))
                    .within(this)
                    .go();
        } else {
            mCards.remove("twitter");
        }

        new ContactCardTask().execute();

        if (ABTestManager.getInstance().getStickerRecommendedValueDynamic()) {
            RequestBuilder.request(new StickerRecommendedGetRequest())
                    .parsedBy(new StickerRecommendedGetParser())
                    .notifying(new StickerCardListener())
                    .within(this)
                    .go();
        } else {
            mCards.remove("sticker");
        }

        rebuildItems();
    }

    /**
     * "complete_profile:steps,action": steps is how many of bio, voice intro, background photo and
     * user photo are missing, action the first missing one, numbered 1 to 4 in that order as
     * SuggestCardView reads it. Example: only a bio set gives "complete_profile:3,2". A complete
     * profile drops the card, but a card already shown becomes "complete_profile:0,0", the 100%
     * card.
     */
    private void updateProfileCard() {
        User me = ApplicationSessionStore.getCurrentUser();
        if (me == null) {
            mCards.remove("complete_profile");
            return;
        }
        boolean[] missing = {
                Utils.isNullOrEmpty(me.getDescription()),
                Utils.isNullOrEmpty(me.getIntroAudioUrl()),
                Utils.isNullOrEmpty(me.getBackgroundUrl()),
                Utils.isNullOrEmpty(me.getProfileImage(ProfileImage.ImageType.UNCHANGED))
        };
        int steps = 0;
        int action = 0;
        for (int i = 0; i < missing.length; i++) {
            if (missing[i]) {
                steps++;
                if (action == 0) {
                    action = i + 1;
                }
            }
        }
        if (steps > 0) {
            mCards.put("complete_profile", "complete_profile:" + steps + "," + action);
        } else if (mCards.containsKey("complete_profile")) {
            mCards.put("complete_profile", "complete_profile:0,0");
        }
    }

    /**
     * Turns a list of user ids into a card of the users not yet followed, other than the user.
     */
    private class UserCardListener extends SingleObjectParseCompletedListener<ArrayList<String>> {
        private final String mType;

        UserCardListener(String type) {
            super("items");
            mType = type;
        }

        @Override
        public void onReceived(Context context, ArrayList<String> userIds) {
            String myId = mBubblyApplication.getCurrentUserId();
            List<String> suggested = new ArrayList<String>();
            if (userIds != null) {
                for (String userId : userIds) {
                    User user = ObjectLruCache.getUserByIdFromMemCache(userId);
                    if (user != null && !user.isFollowed() && !userId.equals(myId)) {
                        suggested.add(userId);
                    }
                }
            }
            if (suggested.isEmpty()) {
                mCards.remove(mType);
            } else {
                mCards.put(mType, mType + ":" + TextUtils.join(",", suggested));
                if (mType.equals("recommend")) {
                    FollowAllStatus = true;
                }
            }
            rebuildItems();
        }
    }

    /**
     * Matches the e-mail addresses and phone numbers of the device's contacts. Reading them may
     * take a while, so it runs off the UI thread.
     */
    private class ContactCardTask extends AsyncTask<Void, Void, String[]> {
        @Override
        protected String[] doInBackground(Void... params) {
            // The application context, which stays valid if the fragment goes meanwhile.
            Context context = mBubblyApplication;
            try {
                return new String[] { Utils.getContactEmails(context), Utils.getContactMSISDNs(context) };
            } catch (SecurityException e) {
                // Contacts may not be read; the feed simply has no contact card.
                Logger.w(FeedFragment.this, "Contacts not readable: " + e.getMessage());
                return new String[] { "", "" };
            }
        }

        @Override
        protected void onPostExecute(String[] lists) {
            if (!isAdded()) {
                return;
            }
            // With nothing to match no request is sent.
            if (Utils.isNullOrEmpty(lists[0] + lists[1])) {
                mCards.remove("contact");
                rebuildItems();
            } else {
                FindFriendsRequest contactFriends = new FindFriendsRequest();
                contactFriends.setFriendsContacts(lists[0], lists[1]);
                RequestBuilder.request(contactFriends)
                        .parsedBy(new UsersGenericParser())
                        .notifying(new UserCardListener("contact"))
                        .within(FeedFragment.this)
                        .go();
            }
        }
    }

    /**
     * "sticker:pack,key": the recommended pack's first sticker, where key is the sticker's memory
     * cache key (pack name + "$$" + sticker name), e.g. "sticker:Animals,Animals$$Cat".
     */
    private class StickerCardListener extends SingleObjectParseCompletedListener<List<StickerPack>> {
        StickerCardListener() {
            super("packs");
        }

        @Override
        public void onReceived(Context context, List<StickerPack> packs) {
            StickerPack pack = (packs == null || packs.isEmpty()) ? null : packs.get(0);
            if (pack == null || pack.getStickers() == null || pack.getStickers().isEmpty()) {
                mCards.remove("sticker");
            } else {
                Sticker sticker = pack.getStickers().get(0);
                ObjectLruCache.addStickerToMemoryCache(sticker);
                mCards.put("sticker", "sticker:" + pack.getName() + ","
                        + sticker.getPackName() + "$$" + sticker.getStickerName());
            }
            rebuildItems();
        }
    }

    /**
     * Lays the posts and cards out into mDataItems, then redraws. Example: 12 posts, two cards and
     * more pages give post 1-5, card 1, post 6-10, card 2, post 11-12.
     */
    private void rebuildItems() {
        mDataItems.clear();
        if (mFeedLoaded) {
            List<String> cards = new ArrayList<String>();
            for (String type : CARD_ORDER) {
                String card = mCards.get(type);
                if (card != null) {
                    cards.add(card);
                }
            }
            int nextCard = 0;
            for (int i = 0; i < mPosts.size(); i++) {
                mDataItems.add(mPosts.get(i));
                if ((i + 1) % CARD_INTERVAL == 0 && nextCard < cards.size()) {
                    mDataItems.add(cards.get(nextCard++));
                }
            }
            if (mAfterId == null) {
                while (nextCard < cards.size()) {
                    mDataItems.add(cards.get(nextCard++));
                }
            }

            // When the feed is empty, the button opens the top users for the device's country.
            if (mDataItems.isEmpty() && mPullRefreshListView != null) {
                View.OnClickListener buttonClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UserListFragment.startTopCountry(mBubblyActivity, ContextUtils.getCountryCode());
                    }
                };
                mPullRefreshListView.setEmtpyView(DataContent.FEED, buttonClick);
            }
        }
        mAdapter.notifyDataSetChanged();
    }
    /* CARD METHODS END */

    /* UI HOOKS BEGIN */
    private PullToRefreshBase.OnRefreshListener<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {
        @Override
        public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            // Playback stops before the list is rebuilt.
            Player.getInstance().stop();
            refresh();
        }
    };

    private PullToRefreshBase.OnLastItemVisibleListener lastItemListener = new PullToRefreshBase.OnLastItemVisibleListener() {
        @Override
        public void onLastItemVisible() {
            // null means the last page was reached.
            if (mAfterId != null) {
                downloadFeedAsync(3);
            }
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Row 0 is the pull-to-refresh header. Cards take their own taps, and the loading
            // footer is not an item.
            int index = position - 1;
            if (index < 0 || index >= mDataItems.size() || mCards.containsValue(mDataItems.get(index))) {
                return;
            }
            // A cache miss or an upload in progress ignores the tap. Paywalled posts open the
            // author's profile, unsubscribed ones open the purchase screen.
            BlogPost post = ObjectLruCache.getPostFromMemCache(mDataItems.get(index));
            if (post != null && !(post instanceof UploadBlogPost)) {
                if (post.isCelebrityPaywalled()) {
                    ProfileFragment.startByUser(mBubblyActivity, post.getUser());
                } else if (!post.isSubscribed()) {
                    PremiumPurchaseActivity.start(mBubblyActivity);
                } else {
                    PostFragment.start(mBubblyActivity, post.getId(), true);
                }
            }
        }
    };
    /* UI HOOKS END */

    /* BROADCAST METHODS FOR POST STATUS */
    private BroadcastReceiver mPostSuccessfulReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d(FeedFragment.this, "Received " + intent);
            // A shared post shows at the top of the first page.
            if (mAdapter != null) {
                mAfterId = null;
                downloadFeedAsync(2);
            }
        }
    };

    private BroadcastReceiver mPostDeletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d(FeedFragment.this, "Received " + intent);
            if (mPosts.remove(intent.getStringExtra("post_id")) && mAdapter != null) {
                rebuildItems();
            }
        }
    };
    /* END BROADCAST METHODS */
}
