/*
 * Lets the user find another user by keyword and returns the chosen user's id to the host
 * activity. The action-bar SearchView sends a search request for each non-empty text change and
 * for each submit. Replies fill the shared UserID list that SearchUserAdapter displays. Tapping a
 * row puts that id in the activity result and finishes. mSearchGeneration is raised on every query
 * event, and each SearchListener records its value, so a reply to an outdated query is dropped.
 * mRunnable and requestBuilder hold the pending and in-flight text searches so the next keystroke
 * can cancel them.
 */
package com.garvelin.main.home.conversations;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.garvelin.R;
import com.garvelin.api.user.UsersGenericParser;
import com.garvelin.api.user.UsersSearchRequest;
import com.garvelin.framework.BubblyFragment;
import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.main.shared.PullToRefreshListViewWithPop;
import com.garvelin.net.CachedResponseHandler;
import com.garvelin.net.RequestBuilder;
import com.garvelin.net.SingleObjectParseCompletedListener;
import com.garvelin.utils.Toaster;
import com.garvelin.utils.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.ArrayList;

public class SearchFragment extends BubblyFragment {

    /**
     * Shows a new SearchFragment in the given activity through the base class's start helper.
     */
    public static void start(FragmentActivity act) {
        start(act, new SearchFragment(), null, PHONE_FRAGMENT_ID, false);
    }

    private SearchUserAdapter mAdapter;

    /**
     * Holds the ids shown in the list. The adapter receives this same list object, so the listener
     * clears and refills it in place and then notifies the adapter.
     */
    private ArrayList<String> UserID = new ArrayList<String>();
    private SearchView mSearchView;
    private AutoCompleteTextView mAutoCompleteTextView;
    private MenuItem mSearchItem;

    /**
     * Created on the thread that constructs the fragment, so posted searches run on that thread,
     * normally the UI thread.
     */
    final Handler mHandler = new Handler();
    Runnable mRunnable;
    CachedResponseHandler requestBuilder;
    /**
     * Raised on every submit and every text change. A SearchListener applies its reply only if
     * this value has not changed since the listener was created.
     */
    private int mSearchGeneration = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the search view is never set up.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_search, container, false);

        mAdapter = new SearchUserAdapter(mBubblyActivity, UserID);

        PullToRefreshListViewWithPop pullRefreshListView = (PullToRefreshListViewWithPop) v.findViewById(R.id.pull_refresh_list);
        pullRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);

        pullRefreshListView.setAdapter(mAdapter);
        pullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                BubblyApplication app = BubblyApplication.getInstance();
                // List positions are offset by one from UserID indexes, so tapping position 1
                // selects UserID.get(0).
                String userID = UserID.get(position - 1);
                // Choosing the signed-in user shows a toast and leaves the screen open. Any other
                // id is returned under the extra "UserID" with RESULT_OK.
                if (!userID.equals(app.getCurrentUserId())) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("UserID", UserID.get(position - 1));
                    mBubblyActivity.setResult(Activity.RESULT_OK, resultIntent);
                    mBubblyActivity.finish();
                } else {

                    Toaster.toast("That's you." + "Select another user...");

                }

            }
        });


        return v;
    }

    /**
     * Hides each listed item of the shared activity menu and shows the search item.
     */
    @SuppressLint("AlwaysShowAction")
    private void setMenuItemsVisibility(Menu menu) {

        menu.findItem(R.id.find_friends).setVisible(false);
        menu.findItem(R.id.alarm_button).setVisible(false);
        menu.findItem(R.id.search).setVisible(true);
        menu.findItem(R.id.edit_profile).setVisible(false);
        menu.findItem(R.id.new_conversation).setVisible(false);
        menu.findItem(R.id.university).setVisible(false);
        menu.findItem(R.id.aboutapp).setVisible(false);
        menu.findItem(R.id.version).setVisible(false);
        menu.findItem(R.id.logout).setVisible(false);
        menu.findItem(R.id.wifi_direct).setVisible(false);
        menu.findItem(R.id.share).setVisible(false);
        menu.findItem(R.id.settings).setVisible(false);
        menu.findItem(R.id.debug_settings).setVisible(false);
        menu.findItem(R.id.helpfaq).setVisible(false);
        menu.findItem(R.id.sendfeedback).setVisible(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.bubbly_activity_menu, menu);
        setMenuItemsVisibility(menu);

        mSearchItem = menu.findItem(R.id.search);
        mSearchView = (SearchView) mSearchItem.getActionView();
        mSearchView.setQueryHint(getResources().getString(R.string.search_hint));
        ((AutoCompleteTextView) mSearchView.findViewById(R.id.abs__search_src_text)).setThreshold(1);
        mSearchView.setOnQueryTextListener(queryTextListener);
        mSearchView.setOnSuggestionListener(suggestionListener);

        //mAutoCompleteTextView: explicitly make reference to the AutoCompleteTextView which is shown in the SearchView
        mAutoCompleteTextView = (AutoCompleteTextView) mSearchView
                .findViewById(R.id.abs__search_src_text);
        mAutoCompleteTextView.setHintTextColor(getResources().getColor(R.color.light_hint));
        mAutoCompleteTextView.setTextColor(getResources().getColor(android.R.color.white));

        // Opens the search field as soon as the menu is built. The listener returns true for both
        // events, so expanding and collapsing are allowed.
        mSearchItem.expandActionView();
        mSearchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                return true;
            }
        });


    }

    private final SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Submitted searches are not stored in requestBuilder, so later typing cannot cancel
            // them. The generation check alone drops their reply once the query has moved on.
            mSearchGeneration++;
            UsersSearchRequest searchUsers = new UsersSearchRequest();
            searchUsers.setKeyword(query);
            // invoke the request to search for users that have been
            // entered by the user
            RequestBuilder.request(searchUsers)
                    .parsedBy(new UsersGenericParser())
                    .notifying(new SearchListener())
                    .within(mBubblyActivity)
                    .go();

            // Returning true tells the SearchView the submit was handled here.
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {

            final String username = newText;
            // Example: typing "a" then "ab" raises the generation to 1 and then 2. A reply still
            // arriving for "a" carries 1 and is ignored.
            mSearchGeneration++;


            if (!Utils.isNullOrEmpty(username)) {

                // Drops a queued search that has not run yet and cancels one already in flight, so
                // only the newest text is searched.
                if (mRunnable != null) {
                    mHandler.removeCallbacks(mRunnable);
                }

                if (requestBuilder != null) {
                    requestBuilder.cancel();
                }

                // The SearchListener is built when the runnable runs, so it records the generation
                // current at that moment.
                mRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // The runnable can run after the fragment is hidden or detached. In that
                        // case it sends nothing.
                        if (isVisible() && ((getActivity()) != null)) {
                            UsersSearchRequest searchUsers = new UsersSearchRequest();
                            searchUsers.setKeyword(username);
                            // invoke the request to search for users that have been
                            // entered by the user
                            requestBuilder = RequestBuilder.request(searchUsers)
                                    .parsedBy(new UsersGenericParser())
                                    .notifying(new SearchListener())
                                    .dontCache()
                                    .go();
                        }
                    }
                };
                //call search when the query string is typed
                mHandler.post(mRunnable);
            } else {
                // Empty text clears the results right away and stops any queued or running text
                // search.
                UserID.clear();
                mAdapter.notifyDataSetChanged();

                if (mRunnable != null) {
                    mHandler.removeCallbacks(mRunnable);
                }

                if (requestBuilder != null) {
                    requestBuilder.cancel();
                }

            }


            return true;
        }

    };

    private class SearchListener extends SingleObjectParseCompletedListener<ArrayList<String>> {

        /**
         * Records the generation current when the listener is constructed.
         */
        private final int mGeneration = mSearchGeneration;

        SearchListener() {
            // Passes "items" to the base listener, which delivers the parsed list to onReceived.
            super("items");
        }

        @Override
        public void onFinally(Context context) {
            super.onFinally(context);
        }

        @Override
        public void onReceived(Context context, ArrayList<String> userItems) {
            // A null result leaves the current list as it is. An empty list clears it.
            // Results from a search older than the latest query are ignored.
            if (userItems != null && mGeneration == mSearchGeneration) {

                //clear search result
                if (userItems.size() == 0) {
                    UserID.clear();
                    mAdapter.notifyDataSetChanged();
                } else {
                    UserID.clear();
                    UserID.addAll(userItems);
                    mAdapter.notifyDataSetChanged();

                }

            }
        }
    }

    private volatile int optionMenuVersion = 0;
    private final SearchView.OnSuggestionListener suggestionListener = new SearchView.OnSuggestionListener() {
        @Override
        public boolean onSuggestionSelect(int i) {
            // Returning false leaves suggestion selection to the SearchView's default handling.
            return false;
        }

        @Override
        public boolean onSuggestionClick(int i) {

            // Returning true marks a suggestion click as handled, so the SearchView takes no
            // default action.
            return true;
        }
    };


}
