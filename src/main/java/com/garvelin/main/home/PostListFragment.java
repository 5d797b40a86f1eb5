/*
 * Shows a pull-to-refresh list of post ids, either posts near a location or popular posts,
 * depending on the listing kind that one of the two static starters puts in the arguments.
 * onCreateView binds an adapter to mDataItems and loads the first page only once per fragment
 * instance. GetFeedListener merges each reply into mDataItems without duplicates and keeps the
 * after_id cursor, which the last-item listener uses to ask for more. Pull-to-refresh clears the
 * cursor and replaces the list. Tapping a row opens the post, the author's profile or the premium
 * purchase screen, depending on the post's flags.
 */
package com.garvelin.main.home;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garvelin.R;
import com.garvelin.api.post.PostsNearGenericParser;
import com.garvelin.api.post.PostsNearGetRequest;
import com.garvelin.api.post.PostsPopularGetRequest;
import com.garvelin.api.post.PostsPopularParser;
import com.garvelin.audio.Player;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.framework.BubblyFragment;
import com.garvelin.main.home.discover.UserListFragment;
import com.garvelin.main.home.posts.PostFragment;
import com.garvelin.main.home.profile.ProfileFragment;
import com.garvelin.main.purchase.PremiumPurchaseActivity;
import com.garvelin.main.shared.DataContent;
import com.garvelin.main.shared.PullToRefreshListViewWithPop;
import com.garvelin.main.theme.theme;
import com.garvelin.model.ObjectLruCache;
import com.garvelin.model.post.BlogPost;
import com.garvelin.model.post.UploadBlogPost;
import com.garvelin.net.GenericParseCompletedListener;
import com.garvelin.net.RequestBuilder;
import com.garvelin.utils.ContextUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.ArrayList;
import java.util.Map;

public class PostListFragment extends BubblyFragment {

	public final static int POST_NEAR_ME = 0;
	public final static int TRENDING_POSTS = 1;
	private final static String POST_LISTING = "posts.listing";
	private final static String LATITUDE = "latitude";
	private final static String LONGITUDE = "longitude";

	/**
	 * Holds POST_NEAR_ME or TRENDING_POSTS; setTitle and downloadFeed switch on it, and any other
	 * value makes both do nothing.
	 */
	private int mPostListing;
	private double mLatitude;
	private double mLongitude;
	private GenericPostAdapter mAdapter;
	private PullToRefreshListViewWithPop mPullRefreshListView;
	/**
	 * Shared by the adapter and GetFeedListener, so changes made by the listener show up after
	 * notifyDataSetChanged.
	 */
	private ArrayList<String> mDataItems = new ArrayList<String>();
	/**
	 * The paging cursor; null means there is no further page, which blocks lastItemListener.
	 */
	private String mAfterId = null;
	/**
	 * Kept as a field so a recreated view, for example after coming back from the back stack,
	 * reuses mDataItems instead of loading again.
	 */
	private boolean isRefreshed = false;

	public static void startNearMe(BubblyActivity act, double latitide, double longitude) {
		Bundle args = new Bundle();
		args.putInt(POST_LISTING, POST_NEAR_ME);
		args.putDouble(LATITUDE, latitide);
		args.putDouble(LONGITUDE, longitude);
		start(act, new PostListFragment(), args, PHONE_FRAGMENT_ID, true);
	}

	public static void startTrending(BubblyActivity act) {
		Bundle args = new Bundle();
		args.putInt(POST_LISTING, TRENDING_POSTS);
		start(act, new PostListFragment(), args, PHONE_FRAGMENT_ID, true);
	}

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		// The trending starter puts no coordinates, so Bundle.getDouble returns 0.0 for both; they
		// are only read for POST_NEAR_ME.
		mPostListing = getArguments().getInt(POST_LISTING);
		mLatitude = getArguments().getDouble(LATITUDE);
		mLongitude = getArguments().getDouble(LONGITUDE);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mBubblyActivity instanceof HomeActivity) {
			((HomeActivity) mBubblyActivity).setNonTopNaviActionBar();
		}
		setTitle();
		mBubblyActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mBubblyActivity.getSupportActionBar().setHomeButtonEnabled(true);
	}

	private void setTitle() {
		switch (mPostListing) {
		case POST_NEAR_ME:
			theme.setTitle(mBubblyActivity, POST_NEAR_ME);
			break;
		case TRENDING_POSTS:
			mBubblyActivity.setTitleText(R.string.popular_posts_title);
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_post_list, container, false);
		mPullRefreshListView = (PullToRefreshListViewWithPop) v.findViewById(R.id.pull_refresh_list);

		// Set a listener to be invoked when the list should be refreshed.
		mPullRefreshListView.setOnRefreshListener(refreshListener);
		mPullRefreshListView.setOnLastItemVisibleListener(lastItemListener);
		mPullRefreshListView.setOnItemClickListener(itemClickListener);

		mAdapter = new GenericPostAdapter(mBubblyActivity, R.layout.list_item_feed, mDataItems);
		mAdapter.setPostItemListener(new GenericPostItemListener(mAdapter, this));
		mAdapter.setShowDistance(true);
		mPullRefreshListView.setAdapter(mAdapter);

		// Runs only on the first view creation; the empty view shows the loading state until the
		// first reply arrives.
		if (!isRefreshed) {
			isRefreshed = true;
			mPullRefreshListView.setEmtpyView(DataContent.LOADING);
			// 2 replaces the current items
			downloadFeed(2);
		}

		return v;
	}

	private class GetFeedListener extends GenericParseCompletedListener {
		private int mAddItemDirection;

		GetFeedListener(int addItemDirection) {
			mAddItemDirection = addItemDirection;
		}

		@Override
		public void onError(Context context, int errorCode) {
			// TODO-- look ar error code and show suitable msg
			if (mDataItems.isEmpty()) {
				// With nothing on screen, the network-fail view gets a retry button that runs the
				// same path as a pull-to-refresh.
				View.OnClickListener buttonClick = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						refreshListener.onRefresh(mPullRefreshListView);
					}
				};
				mPullRefreshListView.setEmtpyView(DataContent.NETWORKFAIL, buttonClick);
			} else {
				// With items already listed, the default error handling runs only while the
				// fragment is visible.
				if (isVisible()) {
					super.onError(context, errorCode);
				}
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
			// Direction 2 replaces the list and 3 appends. A post id that is already present keeps
			// its old position and is not added again.
			if (mAddItemDirection == 2) {
				mDataItems.clear();
			}
			// avoid duplication
			for (String post : posts) {
				if (!mDataItems.contains(post)) {
					mDataItems.add(post);
				}
			}
			String afterid = (String) response.get("after_id");

			// Fewer than 10 items means there is no further page
			if (afterid == null || afterid.equalsIgnoreCase(mAfterId) || posts.size() < 10) {
				mAfterId = null;
				mPullRefreshListView.removeLoadingFooter();
			} else {
				mAfterId = afterid;
				mPullRefreshListView.addLoadingFooter();
			}

			// An empty result offers a button that opens the top users for the device's country
			// code.
			if (mDataItems.isEmpty()) {
				View.OnClickListener buttonClick = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String countryCode= ContextUtils.getCountryCode();
						UserListFragment.startTopCountry(mBubblyActivity, countryCode);
					}
				};
				mPullRefreshListView.setEmtpyView(DataContent.FEED, buttonClick);
			}

			// notify adapter that data changed
			mAdapter.notifyDataSetChanged();

		}
	}

	/**
	 * addItemDirection is passed unchanged to the listener. Only the trending request sends
	 * mAfterId; the near-me request sends just the coordinates.
	 */
	private void downloadFeed(int addItemDirection) {
		switch (mPostListing) {
		case POST_NEAR_ME:
			RequestBuilder.request(new PostsNearGetRequest(mLatitude, mLongitude)).parsedBy(new PostsNearGenericParser())
					.notifying(new GetFeedListener(addItemDirection)).within(this).go();
			break;
		case TRENDING_POSTS:
			RequestBuilder.request(new PostsPopularGetRequest(mAfterId)).parsedBy(new PostsPopularParser()).notifying(new GetFeedListener(addItemDirection))
					.within(this).go();
			break;
		}
	}

	private PullToRefreshBase.OnRefreshListener<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {
		@Override
		public void onRefresh(PullToRefreshBase<ListView> refreshView) {
			// Audio playback is stopped before the list is reloaded.
			Player.getInstance().stop();
			// Cleared so the refresh asks for the first page and the next reply's after_id is not
			// compared with a cursor from the old list.
			mAfterId = null; // reset
			downloadFeed(2);
		}

	};

	private PullToRefreshBase.OnLastItemVisibleListener lastItemListener = new PullToRefreshBase.OnLastItemVisibleListener() {

		@Override
		public void onLastItemVisible() {
			// Calls made after the last page, when mAfterId is null, are ignored.
			if (mAfterId != null) {
				// 3 appends the next page
				downloadFeed(3);
			}
		}

	};

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Row 0 is the pull-to-refresh header, so tapping at position 1 reads
			// mDataItems.get(0). A post missing from the memory cache does nothing.
			BlogPost post = ObjectLruCache.getPostFromMemCache(mDataItems.get(position - 1));// for refresh header
			// Uploads still in progress are ignored. Paywalled celebrity posts open the author's
			// profile, unsubscribed posts open the purchase screen, and all others open the post
			// itself.
			if (post != null && !(post instanceof UploadBlogPost)) {
				if (post.isCelebrityPaywalled()) {
					ProfileFragment.startByUser(mBubblyActivity, post.getUser());
				} else {
					if (!post.isSubscribed()) {
						PremiumPurchaseActivity.start(mBubblyActivity);
					} else {
						PostFragment.start(mBubblyActivity, post.getId(), true);
					}
				}
			}
		}
	};

}
