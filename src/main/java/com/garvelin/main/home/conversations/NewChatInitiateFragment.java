/*
 * Lets the user pick one or more users and create a conversation with them. Text typed in the
 * action bar search view is sent to the user search API, and the results fill UserID, which the
 * list shows through mAdaptersearchOnline. Tapping a result moves that id into userList, the
 * selection backed by mAdapter, and switches the list back to it. With chatType 0 each tap creates
 * a conversation at once; otherwise the Done item either creates it directly or hands a group of
 * users to GroupCreate. mSearchGeneration tags each search response so that replies to superseded
 * queries are dropped. createConversation stores the created conversation and opens its message
 * screen.
 */
package com.garvelin.main.home.conversations;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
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
import com.garvelin.api.conversations.ConversationAddRequest;
import com.garvelin.api.conversations.ConversationParser;
import com.garvelin.api.user.UsersGenericParser;
import com.garvelin.api.user.UsersSearchRequest;
import com.garvelin.framework.BubblyFragment;
import com.garvelin.main.home.HomeFragment;
import com.garvelin.main.home.conversations.Group.GroupCreate;
import com.garvelin.main.home.discover.UserListFragment;
import com.garvelin.main.shared.PullToRefreshListViewWithPop;
import com.garvelin.model.conversations.Conversation;
import com.garvelin.net.CachedResponseHandler;
import com.garvelin.net.RequestBuilder;
import com.garvelin.net.SingleObjectParseCompletedListener;
import com.garvelin.provider.BubblyProvider;
import com.garvelin.utils.Logger;
import com.garvelin.utils.Toaster;
import com.garvelin.utils.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.ArrayList;

public class NewChatInitiateFragment extends BubblyFragment {
  /**
   * 0 means a tap on a user creates the conversation immediately and the Done item is hidden; any
   * other value defers creation to Done.
   */
  int chatType;
  private MenuItem mSearchItem;
  private SearchView mSearchView;
  private SearchUserAdapter mAdapter, mAdaptersearchOnline;
  /**
   * True while the list shows search results, which tells the click handler to read the tapped id
   * from UserID rather than from userList.
   */
  Boolean searchStatus = false;
  /**
   * Ids the user has selected; this list backs mAdapter and is what conversations are built from.
   */
  ArrayList<String> userList = new ArrayList<String>();
  /**
   * Ids from the latest search response, backing mAdaptersearchOnline; it is emptied when the
   * query is cleared and after a result is picked.
   */
  private ArrayList<String> UserID = new ArrayList<String>();
  private AutoCompleteTextView mAutoCompleteTextView;
  PullToRefreshListViewWithPop pullRefreshListView;
  final Handler mHandler = new Handler();
  /**
   * Handle of the last search started from a text change, kept so that the next change can cancel
   * it.
   */
  CachedResponseHandler requestBuilder;
  Runnable mRunnable;
  /**
   * Incremented on every query change and submit; each SearchListener keeps the value current when
   * it was created and ignores its response if the value has moved on since.
   */
  private int mSearchGeneration = 0;

  public static void start(FragmentActivity act, int what) {
    Bundle bundle = new Bundle();
    bundle.putInt("chatType", what);
    start(act, new NewChatInitiateFragment(), bundle, PHONE_FRAGMENT_ID, false);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    // start always supplies this argument bundle.
    chatType = getArguments().getInt("chatType");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_search, container, false);
    mAdapter = new SearchUserAdapter(mBubblyActivity, userList);
    mAdaptersearchOnline = new SearchUserAdapter(mBubblyActivity, UserID);
    pullRefreshListView = (PullToRefreshListViewWithPop) v.findViewById(R.id.pull_refresh_list);
    pullRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
    pullRefreshListView.setAdapter(mAdapter);
    pullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (searchStatus) {
          // The position is shifted down by one before indexing UserID, so the first search result
          // is expected at list position 1; e.g. tapping position 3 adds UserID entry 2.
          userList.add(UserID.get(position - 1));
          pullRefreshListView.setAdapter(mAdapter);
          searchStatus = false;
          UserID.clear();
          mSearchView.setQuery("", false);
        }

        // This runs on any tap, even one on the selection list, and builds the conversation from
        // the whole of userList, so it includes earlier picks as well.
        if (chatType == 0) {
          final Conversation conversation = new Conversation(userList);
          createConversation(conversation);
        }
      }
    });
    return v;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    Logger.d(this, "Received ActivityResult for requestCode=" + requestCode + ", resultCode=" + resultCode);
    // An id returned from the add-participant screen joins the selection.
    if (requestCode == HomeFragment.ADD_PARTICIPANT && resultCode == Activity.RESULT_OK) {
      String UserId = data.getStringExtra("UserID");
      userList.add(UserId);
      mAdapter.notifyDataSetChanged();
    }
    // A conversation created elsewhere returns its intent here, and that intent is passed straight
    // on to open the message screen.
    if (requestCode == NewConversationActivity.NEW_CONVERSATION && resultCode == Activity.RESULT_OK) {
      MessageFragment.startWithoutStack(getActivity(), data);
    }
  }

  @SuppressLint("AlwaysShowAction")
  private void setMenuItemsVisibility(com.actionbarsherlock.view.Menu menu) {

  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.menu_search_done, menu);
    setMenuItemsVisibility(menu);
    if (chatType == 0) {
      // Done is hidden for chatType 0 because a tap already creates the conversation.
      menu.findItem(R.id.menu_done).setVisible(false);
    }

    mSearchItem = menu.findItem(R.id.menu_search);
    mSearchView = (SearchView) mSearchItem.getActionView();
    mSearchView.setQueryHint("Type name");
    mSearchView.setOnQueryTextListener(queryTextListener);
    // Expanding immediately opens the search field as soon as the menu is built.
    mSearchItem.expandActionView();

    mSearchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
      @Override
      public boolean onMenuItemActionExpand(MenuItem item) {

        return true; // Return true to expand action view
      }

      @Override
      public boolean onMenuItemActionCollapse(MenuItem item) {

        return true; // Return true to collapse action view
      }
    });

  }

  private final SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {

    @Override
    public boolean onQueryTextSubmit(String query) {
      // A submitted search goes through the activity with caching and is not stored in
      // requestBuilder, so later text changes cannot cancel it; only the generation check filters
      // out its reply.
      mSearchGeneration++;
      UsersSearchRequest searchUsers = new UsersSearchRequest();
      searchUsers.setKeyword(query);
      RequestBuilder.request(searchUsers).parsedBy(new UsersGenericParser())
          .notifying(new SearchListener()).within(mBubblyActivity).go();
      return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
      mSearchGeneration++;
      // An empty query cancels any pending or running search, clears the results and puts the
      // selection list back.
      if (newText.length() == 0) {
        if (mRunnable != null) {
          mHandler.removeCallbacks(mRunnable);
        }
        if (requestBuilder != null) {
          requestBuilder.cancel();
        }
        UserID.clear();
        if (mAdaptersearchOnline != null) {
          mAdaptersearchOnline.notifyDataSetChanged();
        }
        if (mAdapter != null) {
          pullRefreshListView.setAdapter(mAdapter);
        }
        searchStatus = false;
      } else {
        searchStatus = true;
        // The results adapter is shown at once and still holds the previous results until the new
        // response arrives.
        pullRefreshListView.setAdapter(mAdaptersearchOnline);
      }
      final String username = newText;
      if (!Utils.isNullOrEmpty(username)) {
        if (mRunnable != null) {
          mHandler.removeCallbacks(mRunnable);
        }
        if (requestBuilder != null) {
          requestBuilder.cancel();
        }
        mRunnable = new Runnable() {
          @Override
          public void run() {
            // The request is skipped if the fragment has been hidden or detached by the time the
            // runnable runs.
            if (isVisible() && getActivity() != null) {
              UsersSearchRequest searchUsers = new UsersSearchRequest();
              searchUsers.setKeyword(username);
              // This search bypasses the cache and keeps its handle so that the next text change
              // can cancel it.
              requestBuilder = RequestBuilder.request(searchUsers).parsedBy(new UsersGenericParser())
                  .notifying(new SearchListener()).dontCache().go();
            }
          }
        };
        // Posted without a delay, so the search runs on a later pass of the main loop; a change
        // that arrives before then removes this runnable and cancels the request in flight.
        mHandler.post(mRunnable);
      }
      return true;
    }

  };
  private volatile int optionMenuVersion = 0;

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    if (item.getItemId() == android.R.id.home) {
      // Navigating up does not return early, but the later checks do not match the home id, so
      // only the final return runs.
      NavUtils.navigateUpFromSameTask(getActivity());
    }
    if (item.getItemId() == R.id.menu_add) {
      NewConversationActivity.start(this, NewConversationActivity.NEW_CONVERSATION);
    } else if (item.getItemId() == R.id.menu_done) {
      // Two or more users go to GroupCreate through the shared static list, e.g. three picks fill
      // mNewConversationUser with three ids; the created conversation comes back in
      // onActivityResult under NEW_CONVERSATION.
      if (userList.size() > 1) {
        UserListFragment.mNewConversationUser.clear();
        UserListFragment.mNewConversationUser.addAll(userList);
        Intent intent = new Intent(getActivity(), GroupCreate.class);
        startActivityForResult(intent, NewConversationActivity.NEW_CONVERSATION);
      } else if (userList.size() == 1) {
        final Conversation conversation = new Conversation(userList);
        createConversation(conversation);
      } else {
        Toaster.toast("Please select user...");
      }
    }
    // Every item, handled or not, is reported as consumed.
    return true;

  }

  private class SearchListener extends SingleObjectParseCompletedListener<ArrayList<String>> {

    /**
     * The snapshot is taken when the listener is constructed, which for text changes is when the
     * runnable runs; e.g. typing "a" then "b" moves the generation to 2, so a late reply for "a"
     * (generation 1) is ignored.
     */
    private final int mGeneration = mSearchGeneration;

    SearchListener() {
      super("items");
    }

    @Override
    public void onFinally(Context context) {

      super.onFinally(context);
    }

    @Override
    public void onReceived(Context context, ArrayList<String> userItems) {
      // A null result leaves the previous results in place. An empty result clears the list.
      // Results from a search older than the latest query are ignored.
      if (userItems != null && mGeneration == mSearchGeneration) {
        // Both branches replace UserID with the reply and refresh the results list, so an empty
        // reply clears the results.
        if (userItems.size() == 0) {

          UserID.clear();
          mAdaptersearchOnline.notifyDataSetChanged();
          pullRefreshListView.setAdapter(mAdaptersearchOnline);

        } else {
          UserID.clear();
          UserID.addAll(userItems);
          mAdaptersearchOnline.notifyDataSetChanged();
          pullRefreshListView.setAdapter(mAdaptersearchOnline);
        }
      }
    }

  }

  private final SearchView.OnSuggestionListener suggestionListener = new SearchView.OnSuggestionListener() {

    @Override
    public boolean onSuggestionSelect(int position) {

      return false;
    }

    @Override
    public boolean onSuggestionClick(int position) {

      return true;
    }

  };

  public void createConversation(final Conversation conversation) {
    // The loading dialog stays up until onFinally dismisses it.
    getProcessDialog().setMessage(R.string.loading, true).show();
    RequestBuilder.request(new ConversationAddRequest(conversation))
        .parsedBy(new ConversationParser()).within(this)
        .notifying(new SingleObjectParseCompletedListener<Conversation>("item") {
          @Override
          public void onReceived(Context context, Conversation conversation) {
            Logger.d(this, "Successfully created conversation: " + conversation);
            // The conversation is stamped with the local current time before it is stored in the
            // provider.
            conversation.setLastUpdated(Utils.getCurrentTimestamp());
            BubblyProvider.addConversationsToProvider(context, conversation);

            ContentResolver resolver = context.getContentResolver();
            // Observers registered on the conversation URI are notified so that they reload.
            resolver.notifyChange(BubblyProvider.getUriFor(Conversation.class), null);
            // Only a status of 1 opens the message screen; other statuses are stored without
            // navigating.
            if (conversation.getStatus() == 1) {
              MessageFragment.startWithoutStack(mBubblyActivity,
                  MessageFragment.getIntent(conversation.getId()));
            }
          }

          @Override
          public void onError(Context context, int errorCode) {
            // Two server error codes get their own toast messages; every other code goes to the
            // default handling in the superclass.
            if (errorCode == 577) {
              Toaster.toast(R.string.create_conversation_error);
            } else if (errorCode == 534) {
              Toaster.toast(R.string.requires_subscription);
            } else {
              super.onError(context, errorCode);
            }
          }

          @Override
          public void onFinally(Context context) {
            super.onFinally(context);
            // The dialog is dismissed here once the request has finished.
            dismissProcessDialog();
          }
        }).go();
  }

}
