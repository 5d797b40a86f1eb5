/*
 * Shows the user's activity feed in a pull-to-refresh list, loading pages of activity ids from the
 * server with an after_id cursor. A pull clears the cursor and requests with direction 2, which
 * replaces the list; reaching the last row requests with direction 3, which appends, and only
 * while a cursor is set. mDataItems is the same list the adapter reads, so the listener edits it
 * and then notifies the adapter. The first load runs once per fragment instance from onResume, and
 * every successful load clears the badge and broadcasts that change.
 */
package com.garvelin.main.home.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.garvelin.R;
import com.garvelin.api.user.ActivityGetParser;
import com.garvelin.api.user.ActivityGetRequest;
import com.garvelin.framework.BubblyFragment;
import com.garvelin.main.home.HomeActivity;
import com.garvelin.main.login.urlparser.DeepLinks;
import com.garvelin.main.record.RecordVoiceActivity;
import com.garvelin.main.shared.DataContent;
import com.garvelin.main.shared.PullToRefreshListViewWithPop;
import com.garvelin.net.GenericParseCompletedListener;
import com.garvelin.net.RequestBuilder;
import com.garvelin.utils.SessionStore;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.ArrayList;
import java.util.Map;

public class ActivityFragment extends BubblyFragment implements PullToRefreshBase.OnRefreshListener<ListView>, PullToRefreshBase.OnLastItemVisibleListener {

    private PullToRefreshListViewWithPop mPullRefreshListView;
    private ActivityAdapter mActivityAdapter;
    /**
     * Shared by reference with ActivityAdapter; only the request listener adds to or clears it.
     */
    private ArrayList<String> mDataItems = new ArrayList<String>();
    /**
     * Cursor for the next page; null both starts from the first page and marks that no more pages
     * are loaded.
     */
    private String mAfterId = null;
    /**
     * Limits the automatic load to the first resume; later loads come only from a pull or from
     * scrolling to the end.
     */
    private boolean isRefreshed = false;

    public static void start(FragmentActivity act) {
        start(act, new ActivityFragment(), null, PHONE_FRAGMENT_ID, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mBubblyActivity instanceof HomeActivity) {
            ((HomeActivity) mBubblyActivity).setNonTopNaviActionBar();
        }

        mBubblyActivity.setTitleText(R.string.activity);
        mBubblyActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mBubblyActivity.getSupportActionBar().setHomeButtonEnabled(true);

        if (!isRefreshed) {
            isRefreshed = true;
            // Append with a null cursor fetches the first page into the still empty list.
            downloadActivityAsync(3);
        }

        DeepLinks.moveDeeper(mBubblyActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_activity, container, false);

        mPullRefreshListView = (PullToRefreshListViewWithPop)v.findViewById(R.id.pull_refresh_list);
        mPullRefreshListView.setOnRefreshListener(this);
        mPullRefreshListView.setOnLastItemVisibleListener(this);

        // Passes mDataItems itself so the adapter sees every change made in onSuccess.
        mActivityAdapter = new ActivityAdapter(mBubblyActivity, R.layout.list_item_feed, mDataItems);
        mPullRefreshListView.setAdapter(mActivityAdapter);
        // Stays as the loading view until the first reply replaces it or fills the list.
        mPullRefreshListView.setEmtpyView(DataContent.LOADING);

        return v;
    }

    private class GetActivityListener extends GenericParseCompletedListener {

        /**
         * 2 replaces the list with the reply, 3 appends to it.
         */
        private int mAddItemDirection;
        // The cursor the request was sent with.
        private final String mRequestAfterId;

        GetActivityListener(int addItemDirection) {
            mAddItemDirection = addItemDirection;
            // Read when the request is built, before any later request or reply can change
            // mAfterId.
            mRequestAfterId = mAfterId;
        }

        @Override
        public void onFinally(Context context) {
            // Ends the pull spinner after both success and error.
            mPullRefreshListView.onRefreshComplete();
        }

        @Override
        public void onError(Context context, int errorCode) {
            // With nothing shown, the failure view offers a retry that runs a full refresh;
            // otherwise the default error handling runs only while the fragment is visible.
            if (mDataItems.isEmpty()) {
                View.OnClickListener buttonClick = new View.OnClickListener() {
                    public void onClick(View v) {
                        onRefresh(mPullRefreshListView);
                    }
                };
                mPullRefreshListView.setEmtpyView(DataContent.NETWORKFAIL, buttonClick);
            } else if (isVisible()) {
                super.onError(context, errorCode);
            }
        }

        @Override
        public void onSuccess(Context context, Map<String, Object> response) {

            ArrayList<String> activities = (ArrayList<String>)response.get("items");

            // The old rows stay until this reply arrives, then are replaced in one step.
            if (mAddItemDirection == 2) {
                mDataItems.clear();
            }

            // Ids already in the list are skipped and keep their first position; contains scans
            // the whole list for each item.
            for (String activity : activities) {
                if (!mDataItems.contains(activity)) {
                    mDataItems.add(activity);
                }
            }

            String afterid = (String)response.get("after_id");

            // Paging continues only when the server gives a new after_id (compared ignoring case)
            // and the page held at least 10 raw items, duplicates included. Otherwise mAfterId
            // becomes null, which stops onLastItemVisible from loading more. A reply for a page
            // already handled leaves paging as it is.
            boolean currentPage = mAddItemDirection != 3 || TextUtils.equals(mRequestAfterId, mAfterId);
            if (currentPage && afterid != null && afterid.equalsIgnoreCase(mAfterId) == false && activities.size() >= 10) {
                mAfterId = afterid;
                mPullRefreshListView.addLoadingFooter();
            } else if (currentPage) {
                mAfterId = null;
                mPullRefreshListView.removeLoadingFooter();
            }

            // Checked after merging, so the empty view offering to record appears only when the
            // feed has no items at all.
            if (mDataItems.isEmpty()) {
                View.OnClickListener buttonClick = new View.OnClickListener() {
                    public void onClick(View v) {
                        RecordVoiceActivity.startRecord(mBubblyActivity, null, null, null, null, false);
                    }
                };
                mPullRefreshListView.setEmtpyView(DataContent.ACTIVITY, buttonClick);
            }

            mActivityAdapter.notifyDataSetChanged();
            // Runs after every successful load, whether refresh or page.
            SessionStore.setBadge("");

            // And now send out a refresh badge notifier
            mBubblyActivity.sendBroadcast(new Intent("badge_update_broadcast"));

        }

    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // Cleared before the request is built so the refresh asks for the first page.
        mAfterId = null;
        downloadActivityAsync(2);
    }

    @Override
    public void onLastItemVisible() {
        // A null cursor means the last page was reached or no page with a cursor has come back
        // yet.
        if (mAfterId != null) {
            downloadActivityAsync(3);
        }
    }

    private void downloadActivityAsync(int addItemDirection) {
        // The request and its listener both read mAfterId at this moment, which is what the
        // listener's stale-page check relies on.
        RequestBuilder.request(new ActivityGetRequest(mAfterId))
                .parsedBy(new ActivityGetParser())
                .notifying(new GetActivityListener(addItemDirection))
                .within(this)
                .go();
    }
}
