/*
 * Runs a user or post search for one query and shows the results in a pull-to-refresh list that
 * switches between a people view and a posts view. The launch arguments give the query, whether it
 * is a hashtag or keyword search, the starting view, and an optional hashtag post id. onCreateView
 * wires both adapters, configures the view through changeSearchSettings and fires the first query.
 * Switching uses action-bar tabs when the layout has no side listview, or a two-row
 * SearchArrayAdapter list otherwise. SearchListener appends unseen ids to mUserDataItem or
 * mPostItems, and a static deletedPostId lets other screens drop a post on the next resume.
 */
package com.garvelin.main.home.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.garvelin.R;
import com.garvelin.api.post.PostsGenericParser;
import com.garvelin.api.post.PostsSearchRequest;
import com.garvelin.api.user.UsersGenericParser;
import com.garvelin.api.user.UsersSearchRequest;
import com.garvelin.audio.Player;
import com.garvelin.framework.BubblyFragment;
import com.garvelin.main.home.GenericPostAdapter;
import com.garvelin.main.home.GenericPostItemListener;
import com.garvelin.main.home.discover.UserAdapter;
import com.garvelin.main.home.posts.PostFragment;
import com.garvelin.main.home.profile.ProfileFragment;
import com.garvelin.main.shared.CheckableTextView;
import com.garvelin.main.shared.DataContent;
import com.garvelin.main.shared.PullToRefreshListViewWithPop;
import com.garvelin.net.GenericParseCompletedListener;
import com.garvelin.net.RequestBuilder;
import com.garvelin.persistent_fields.WorkflowField;
import com.garvelin.utils.ContextUtils;
import com.garvelin.utils.Logger;
import com.garvelin.utils.Toaster;
import com.garvelin.utils.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SearchFragment extends BubblyFragment {

	public static final String SEARCH_TEXT = "bubblyapp.search.text";

	public static final String SEARCH_CONTEXT = "bubblyapp.search.context";
	public static final String SEARCH_TYPE = "bubblyap.search.type";
	public static final String SEARCH_HASHTAG_POSTID = "bubblyapp.search.hashtag.postid";
	public static final String SEARCH_SETTINGS = "bubblyapp.search.settings.show";

	/**
	 * SEARCH_PEOPLE and SEARCH_POST are values of the search context, meaning which list is shown;
	 * SEARCH_HASHTAG and GENERAL_SEARCH are values of the search type, meaning how the query text
	 * is sent.
	 */
	public static final int SEARCH_PEOPLE = 1;
	public static final int SEARCH_POST = 2;

	public static final int SEARCH_HASHTAG = 4;
	public static final int GENERAL_SEARCH = 5;
	
	/**
	 * Post id to remove from mPostItems at the next onResume; because it is static,
	 * setFeedCacheInvalid can set it without a reference to this fragment.
	 */
	private static String deletedPostId;

	/**
	 * Both lists hold ids in arrival order and are the adapters' backing data, so every change
	 * needs notifyDataSetChanged on the matching adapter.
	 */
	private final ArrayList<String> mUserDataItem = new ArrayList<String>();
	private final ArrayList<String> mPostItems = new ArrayList<String>();
	private String mPostId = null;
	private String mSearchQueryText;
	/**
	 * Post paging cursor: set from the response's after_id when a post page holds 100 or more
	 * items, and cleared otherwise, on each query and on each view switch.
	 */
	private String mAfterId = null;
	private int mSearchType;
	private int mSearchContext;

	/**
	 * Guards the first query, so onCreateView running again when the view is recreated does not
	 * repeat the search.
	 */
	private boolean isRefreshed = false;

	@WorkflowField("follow")
	private String fromWhere;

	private ListView mListView;
	private GenericPostAdapter mPostAdapter;
	private UserAdapter mUserListAdapter;
	/**
	 * Scroll state saved before the last view switch; changeSearchSettings restores it and stores
	 * the outgoing state, so switching back returns near the previous position of that view.
	 */
	private Parcelable mListState;
	private PullToRefreshListViewWithPop mPullRefreshListView;

	private ActionBar.Tab mTabPost;
	private ActionBar.Tab mTabPeople;

	/**
	 * A trimmed text whose first character is not '#' starts a keyword search opening on people;
	 * text starting with '#', or empty text, starts a hashtag search opening on posts. For
	 * example, "cats" gives GENERAL_SEARCH with SEARCH_PEOPLE, and "#cats" gives SEARCH_HASHTAG
	 * with SEARCH_POST.
	 */
	public static void start(Context c, String text) {
		text = Utils.safetrim(text);
		if (text.length() > 0 && text.charAt(0) != '#') {
			start(c, GENERAL_SEARCH, SEARCH_PEOPLE, text);
		} else {
			start(c, SEARCH_HASHTAG, SEARCH_POST, text);
		}
	}

	public static void start(Context c, int searchType, int context, String text) {
		Intent i = new Intent(c, SearchResultActivity.class);
		i.putExtra(SEARCH_TYPE, searchType);
		i.putExtra(SEARCH_CONTEXT, context);
		i.putExtra(SEARCH_TEXT, text);
		c.startActivity(i);
	}

	public static void start(FragmentActivity act, Bundle b) {
		start(act, new SearchFragment(), b, PHONE_FRAGMENT_ID, false);
	}
	
	/**
	 * Builds, without starting it, an intent for a hashtag search that opens on posts and carries
	 * the id of the post the hashtag came from.
	 */
	public static Intent getHashIntent(Context c, String text, String postId) {
		Intent i = new Intent(c, SearchResultActivity.class);
		i.putExtra(SEARCH_CONTEXT, SEARCH_POST);
		i.putExtra(SEARCH_TYPE, SEARCH_HASHTAG);
		i.putExtra(SEARCH_HASHTAG_POSTID, postId);
		i.putExtra(SEARCH_TEXT, text);
		return i;
	}
	
	public static void setFeedCacheInvalid(String id) {
		deletedPostId = id;
	}

	private final ActionBar.TabListener tabListener = new ActionBar.TabListener() {
		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

			// The context check makes selecting the tab already shown a no-op; after a real
			// switch, a list that already holds results is shown again without a new request.
			if (tab == mTabPeople && mSearchContext == SEARCH_POST) {
				mSearchContext = SEARCH_PEOPLE;
				changeSearchSettings();
				if (mUserDataItem.size() == 0) {
					fireSearchQuery();
				}
			} else if (tab == mTabPost && mSearchContext == SEARCH_PEOPLE) {
				mSearchContext = SEARCH_POST;
				changeSearchSettings();
				if (mPostItems.size() == 0) {
					fireSearchQuery();
				}
			}
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();

		// getArguments is dereferenced directly, so the fragment must be created with arguments;
		// when keys are missing it defaults to a keyword search opening on people.
		mSearchQueryText = args.getString(SEARCH_TEXT);
		mSearchType = args.getInt(SEARCH_TYPE, GENERAL_SEARCH);
		mSearchContext = args.getInt(SEARCH_CONTEXT, SEARCH_PEOPLE);
		mPostId = args.getString(SEARCH_HASHTAG_POSTID);

		Logger.d(this, "mSearchContext " + mSearchContext + ":" + mPostId);
	}

	private final PullToRefreshBase.OnRefreshListener<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {

		@Override
		public void onRefresh(PullToRefreshBase<ListView> arg0) {
			// A pull clears the cursor and shows the loading placeholder before re-querying the
			// current view.
			mAfterId = null;
			mPullRefreshListView.setEmtpyView(DataContent.LOADING);
			fireSearchQuery();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final View v = inflater.inflate(R.layout.fragment_search, container,
				false);

		mListView = (ListView) v.findViewById(R.id.listview);

		mPullRefreshListView = (PullToRefreshListViewWithPop) v
				.findViewById(R.id.pull_refresh_list);
		mPullRefreshListView.setOnRefreshListener(refreshListener);
		mPullRefreshListView.setEmtpyView(DataContent.LOADING);

		mUserListAdapter = new UserAdapter(getActivity(),
				R.layout.list_item_user, mUserDataItem);
		mPostAdapter = new GenericPostAdapter(getActivity(),
				R.layout.list_item_feed, mPostItems);
		mPostAdapter.setPostItemListener(new GenericPostItemListener(
				mPostAdapter, this));

		// Saved before any adapter is attached, giving the first changeSearchSettings call a state
		// to restore.
		mListState = mPullRefreshListView.getRefreshableView()
				.onSaveInstanceState();

		// The layout decides how views are switched: when a listview is present the two-row list
		// is used, otherwise tabs are built in the action bar.
		if (mListView != null) {
			mListView.setAdapter(new SearchArrayAdapter(getActivity(),
					R.layout.list_item_home));
			mListView.setOnItemClickListener(listClickListener);
		} else {
			setupActionBar();
		}

		changeSearchSettings();

		if (!isRefreshed) {
			isRefreshed = true;
			fireSearchQuery();
		}

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		mBubblyActivity.setTitleText(R.string.search);
		
		if (mListView == null) {
			setupActionBar();
		}
		
		// Drops a post deleted elsewhere since this fragment was last shown; if the id is not
		// listed, remove leaves the list unchanged.
		if (deletedPostId != null) {
			mPostItems.remove(deletedPostId);
			deletedPostId = null;
			mPostAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Stops the shared Player so that nothing keeps playing after this screen is left.
		Player.getInstance().stop();
		
		// Restoring standard navigation here lets setupActionBar add the tabs again the next time
		// the fragment resumes.
		final ActionBar actionBar = mBubblyActivity.getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.removeAllTabs();
	}

	private void setupActionBar() {

		final ActionBar actionBar = mBubblyActivity.getSupportActionBar();

		// The mode check stops tabs from being added twice while the bar is still in tab mode.
		if (actionBar.getNavigationMode() != ActionBar.NAVIGATION_MODE_TABS) {
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

			mTabPost = actionBar.newTab().setText(R.string.posts)
					.setIcon((mSearchContext == SEARCH_POST) ? R.drawable.btn_posts_selected
							: R.drawable.ico_files_normal)
					.setTabListener(tabListener);

			mTabPeople = actionBar.newTab().setText(R.string.people)
					.setIcon((mSearchContext == SEARCH_PEOPLE) ? R.drawable.btn_people_selected
							: R.drawable.ico_bar_people_normal)
					.setTabListener(tabListener);

			// Tab order is fixed, with people at index 0 and posts at index 1; only the selected
			// flag follows mSearchContext.
			if (mSearchContext == SEARCH_PEOPLE) {

				actionBar.addTab(mTabPeople, 0, true);
				actionBar.addTab(mTabPost, 1, false);

			} else {

				actionBar.addTab(mTabPeople, 0, false);
				actionBar.addTab(mTabPost, 1, true);

			}
		}
	}

	/**
	 * Reconfigures the single shared list for mSearchContext: divider, adapter, row click handler,
	 * tab icons, and the scroll-state swap.
	 */
	private void changeSearchSettings() {
		mAfterId = null;

		final Parcelable state = mPullRefreshListView.getRefreshableView()
				.onSaveInstanceState();

		// Ends any running refresh indicator before the adapter is swapped.
		mPullRefreshListView.onRefreshComplete();

		switch (mSearchContext) {
		case SEARCH_PEOPLE:

			mPullRefreshListView
					.getRefreshableView()
					.setDivider(
							getResources().getDrawable(R.drawable.list_divider));
			// People rows get a 1dp divider; post rows instead get no divider drawable and an 8dp
			// gap.
			mPullRefreshListView.getRefreshableView().setDividerHeight(
					ContextUtils.convertDpToPixel(getActivity(), 1));

			mPullRefreshListView.setAdapter(mUserListAdapter);
			mPullRefreshListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// Positions run one row ahead of the data, so position 1 maps to
							// mUserDataItem index 0; the same offset applies to posts below.
							ProfileFragment.startByUserId(mBubblyActivity,
									mUserDataItem.get(position - 1));
						}
					});
			break;
		case SEARCH_POST:
			mPullRefreshListView.getRefreshableView().setDivider(null);
			mPullRefreshListView.getRefreshableView().setDividerHeight(
					ContextUtils.convertDpToPixel(getActivity(), 8));

			mPullRefreshListView.setAdapter(mPostAdapter);
			mPullRefreshListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							PostFragment.start(mBubblyActivity,
									mPostItems.get(position - 1), true);
						}
					});
			break;
		}

		// Tabs exist only in the layout without a listview, so the icons are updated only there.
		if (mListView == null) {
			mTabPeople.setIcon((mSearchContext == SEARCH_PEOPLE) ? R.drawable.btn_people_selected
					: R.drawable.ico_bar_people_normal);
			mTabPost.setIcon((mSearchContext == SEARCH_POST) ? R.drawable.btn_posts_selected
					: R.drawable.ico_files_normal);
		}

		mPullRefreshListView.getRefreshableView().onRestoreInstanceState(
				mListState);
		mListState = state;

	}

	/**
	 * Shows two fixed rows, people then posts, and recomputes each row's checked state and icon
	 * from mSearchContext on every getView; listClickListener calls notifyDataSetChanged so the
	 * rows redraw after a switch.
	 */
	private class SearchArrayAdapter extends ArrayAdapter<Integer> {

		private final List<Integer> objects = new ArrayList<Integer>();
		private final LayoutInflater layoutInflater;
		private final int layoutId;

		public SearchArrayAdapter(Context context, int layoutId) {
			super(context, layoutId);
			layoutInflater = LayoutInflater.from(context);
			this.layoutId = layoutId;
			objects.add(R.string.people);
			objects.add(R.string.posts);
		}

		@Override
		public int getCount() {
			return objects.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final CheckableTextView view = (CheckableTextView) layoutInflater
					.inflate(layoutId, parent, false);

			view.setText(objects.get(position).intValue());

			switch (position) {
			case 0:
				view.setChecked(mSearchContext == SEARCH_PEOPLE);
				view.setCompoundDrawablesWithIntrinsicBounds((mSearchContext == SEARCH_PEOPLE) ? R.drawable.btn_people_selected : R.drawable.btn_people_normal, 0, 0, 0);
				break;
			case 1:
				view.setChecked(mSearchContext == SEARCH_POST);
				view.setCompoundDrawablesWithIntrinsicBounds((mSearchContext == SEARCH_POST) ? R.drawable.btn_posts_selected : R.drawable.btn_posts_normal, 0, 0, 0);
				break;
			}

			return view;
		}
	}

	private AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Row 0 switches to people and row 1 to posts, mirroring the tab listener; tapping the
			// row of the current view only redraws the list.
			if (position == 0 && mSearchContext == SEARCH_POST) {
				mSearchContext = SEARCH_PEOPLE;
				changeSearchSettings();
				if (mUserDataItem.size() == 0) {
					fireSearchQuery();
				}
			}
			if (position == 1 && mSearchContext == SEARCH_PEOPLE) {
				mSearchContext = SEARCH_POST;
				changeSearchSettings();
				if (mPostItems.size() == 0) {
					fireSearchQuery();
				}
			}

			((ArrayAdapter) parent.getAdapter()).notifyDataSetChanged();

		}
	};

	private void fireSearchQuery() {

		// An empty or blank query sends nothing and leaves the list in its loading or previous
		// state.
		final String text = Utils.safetrim(mSearchQueryText);

		if (text.length() == 0) {
			return;
		}

		Player.getInstance().stop();
		mAfterId = null;

		switch (mSearchContext) {
		case SEARCH_POST:
			final PostsSearchRequest searchPosts = new PostsSearchRequest();
			
			switch (mSearchType) {
			case SEARCH_HASHTAG:
				// substring(1) drops the leading '#', so "#cats" is sent as "cats"; hashtag-type
				// text is expected to begin with '#'.
				searchPosts.setHashtag(text.substring(1));
				searchPosts.setHashtagPostId(mPostId);			
				break;
			case GENERAL_SEARCH:
				searchPosts.setKeyword(text);				
				break;
			}
			
			searchPosts.setAfterId(mAfterId);

			RequestBuilder.request(searchPosts)
					.parsedBy(new PostsGenericParser())
					.notifying(new SearchListener(mSearchContext)).within(this)
					.go();

			break;
		case SEARCH_PEOPLE:
			final UsersSearchRequest searchUsers = new UsersSearchRequest();
			
			switch (mSearchType) {
			case SEARCH_HASHTAG:
				searchUsers.setHashtag(text.substring(1));
				break;
			case GENERAL_SEARCH:
				searchUsers.setKeyword(text);
				break;
			}
			
			RequestBuilder.request(searchUsers)
					.parsedBy(new UsersGenericParser())
					.notifying(new SearchListener(mSearchContext)).within(this)
					.go();
			
			break;
		}
	}

	private class SearchListener extends GenericParseCompletedListener {

		private int mlSearchContext;

		SearchListener(int pSearchContext) {
			mlSearchContext = pSearchContext;
		}

		@SuppressWarnings("unchecked")
		private void addPeopleContent(Map<String, Object> response) {
			final ArrayList<String> userItems = (ArrayList<String>) response
					.get("items");

			if (userItems != null) {

				// An empty page shows the not-found placeholder only while no users are listed;
				// otherwise an empty people page is silent, unlike posts, which toast.
				if (userItems.size() == 0) {
					if (mUserDataItem.size() == 0) {
						displayErrorMessage(mUserDataItem.size(),
								R.string.no_found_in_search);
					}
				} else {
					for (String id : userItems) {
						// contains keeps ids unique across pages and repeated queries, at a linear
						// scan per incoming id.
						if (!mUserDataItem.contains(id)) {
							mUserDataItem.add(id);
						}
					}

					mPullRefreshListView.removeLoadingFooter();
					mUserListAdapter.notifyDataSetChanged();
				}
			}
		}

		@SuppressWarnings("unchecked")
		private void addPostResult(Map<String, Object> response) {

			final ArrayList<String> posts = (ArrayList<String>) response
					.get("items");

			if (posts != null) {

				if (posts.size() == 0) {
					displayErrorMessage(mPostItems.size(),
							R.string.no_found_in_search);
				} else {

					for (String post : posts) {
						if (!mPostItems.contains(post)) {
							mPostItems.add(post);
						}
					}

					// A page of 100 or more items is taken as possibly incomplete, so the after_id
					// cursor is kept and a loading footer is added; a shorter page ends paging and
					// removes the footer.
					if ((posts.size() >= 100)) {

						mAfterId = (String) response
								.get("after_id");
						mPullRefreshListView.addLoadingFooter();

					} else {

						mAfterId = null;
						mPullRefreshListView.removeLoadingFooter();
					}

					mPostAdapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		public void onFinally(Context context) {
			mPullRefreshListView.onRefreshComplete();

		}

		@Override
		public void onSuccess(Context context, Map<String, Object> response) {

			// Any context other than SEARCH_POST is handled as a people result.
			if (mlSearchContext == SEARCH_POST) {
				addPostResult(response);
			} else {
				addPeopleContent(response);
			}
		}
	}

	private void displayErrorMessage(int size, int resId) {

		// With nothing listed, the list's empty view shows the message with a button that goes
		// back; otherwise a toast keeps the existing results visible.
		if (size == 0) {
			View.OnClickListener buttonClick = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mBubblyActivity.onBackPressed();
				}
			};
			mPullRefreshListView.setEmtpyView(DataContent.SEARCH, resId, "",
					buttonClick);
		} else {
			Toaster.toast(resId);
		}
	}
}
