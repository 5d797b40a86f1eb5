/*
 * Shows the stored conversations in a list, with a search box whose text reruns the adapter's
 * query on each edit, above a horizontal gallery of online users that loads page by page. Each
 * page of online users goes through OnlineUsersListParser, which appends the users to
 * TotalOnlineUserList, stores the next-page cursor in mAfterId and rebuilds MyAdapter; selecting
 * the last user in the gallery requests the next page. Tapping an online user creates a one-member
 * conversation on the server, saves it to BubblyProvider and opens MessageFragment. Tapping a
 * listed conversation opens it only when its status is 1. Long-pressing a conversation offers a
 * delete item, which removes the conversation on the server and then from the provider.
 */
package com.garvelin.main.home.conversations;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvelin.R;
import com.garvelin.api.UserAbstractParser;
import com.garvelin.api.conversations.ConversationAddRequest;
import com.garvelin.api.conversations.ConversationDeleteRequest;
import com.garvelin.api.conversations.ConversationParser;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.framework.BubblyFragment;
import com.garvelin.main.home.HomeFragment;
import com.garvelin.main.home.ProfileImageView;
import com.garvelin.main.shared.PullToRefreshListViewWithPop;
import com.garvelin.main.theme.theme;
import com.garvelin.model.ObjectLruCache;
import com.garvelin.model.conversations.Conversation;
import com.garvelin.model.user.User;
import com.garvelin.net.GenericParser;
import com.garvelin.net.RequestBuilder;
import com.garvelin.net.SimpleParseCompletedListener;
import com.garvelin.net.SingleObjectParseCompletedListener;
import com.garvelin.provider.BubblyProvider;
import com.garvelin.utils.Logger;
import com.garvelin.utils.Toaster;
import com.garvelin.utils.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.ArrayList;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.ProviderCompartment;

import org.json.JSONException;

/**
 * The fragment for the conversations screen of the app
 */
public class ConversationsFragment extends BubblyFragment {
	/* -- CLASS ATTRIBUTES ---------------------------- */
	public static final int CONVERSATION_DELETE_ITEMID = 1235536;
	/** NewConversationUserList. */
	public static ArrayList<String> mNewConversationUser = new ArrayList<String>();


	/* -- CLASS METHODS ------------------------------- */

	/**
	 * Starts a new ConversationsFragment using the provided activity as the host.
	 *
	 * @param act    BubblyActivity to hold the fragment
	 */
	public static void start(FragmentActivity act) {
		// Hosts a new instance with no arguments under PHONE_FRAGMENT_ID.
		start(act, new ConversationsFragment(), null, PHONE_FRAGMENT_ID, true);
	}

	/* -- MEMBER ATTRIBUTES --------------------------- */
	// The adapter that holds the data to be displayed in the list
	private ConversationAdapter mAdapter;
	// Holds the currently selected Conversation from its context menu
	private Conversation mConversation;
	// Holds the id of the current user
	private String mUserId = null;
	/**
	 * Pull-to-refresh is turned off in onCreateView, so this acts as a plain list; its header
	 * shifts every row position by one, so cursor lookups use position - 1.
	 */
	PullToRefreshListViewWithPop pullRefreshListView;
	// Empty view to display when there are no messages in the conversations
	View emptyView;
	/**
	 * Holds the online-user gallery and stays hidden until the parser has loaded at least one
	 * user.
	 */
	LinearLayout onlineUsersLayout;
	Gallery myHorizontalListView;
	/**
	 * MyAdapter.getView sets this to the image view of the row it built last, and each new row
	 * overwrites it.
	 */
	protected ProfileImageView imageView;
	String postId;
	int AddMemberType;
	private String imageurl;
	private String displayname;
	// Adapter for the online users
	MyAdapter myAdapter;
	// All online users loaded so far
	ArrayList<User> TotalOnlineUserList;
	// Last parsed page of online users
	OnlineUserDetail.OnlineGroupList onlineGroupList;
	private User mlUser;
	RequestBuilder builder = null;
	/**
	 * Paging cursor for online users: null asks for the first page, and the parser sets it to the
	 * id after which the next page starts.
	 */
	private String mAfterId = null;
	private String onlineuserid;
	// Members of the conversation to create
	ArrayList<String> onlineList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before any view exists; onCreateView keeps this instance only if it already has
		// rows and otherwise builds a new one.
		mAdapter = new ConversationAdapter(this.mBubblyActivity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container, Bundle savedInstanceState) {
		if (mAdapter.getCount() == 0)
			mAdapter = new ConversationAdapter(this.mBubblyActivity);
		View v = inflater.inflate(R.layout.fragment_conversations, container, false);
		onlineUserView(v);
		//getListview Content online
		TotalOnlineUserList = new ArrayList<User>();
		pullRefreshListView = (PullToRefreshListViewWithPop) v.findViewById(R.id.pull_refresh_list);
		//disable pull to refresh
		pullRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
		pullRefreshListView.setAdapter(mAdapter);
		pullRefreshListView.setOnItemClickListener(itemClickListener);
		// Registers the inner ListView so that long-presses on its rows reach onCreateContextMenu
		// with an AdapterContextMenuInfo.
		registerForContextMenu(pullRefreshListView.getRefreshableView());
		//search
		EditText searchEditText = (EditText) v.findViewById(R.id.searchConversation);
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Non-empty text filters the adapter's query; an empty box passes null rather than
				// an empty string.
				if (!Utils.isNullOrEmpty(editable.toString())) {
					mAdapter.runQueryOnBackgroundThread(editable.toString());
				} else {
					mAdapter.runQueryOnBackgroundThread(null);
				}
			}
		});
		// Empty conversations
		emptyView = inflater.inflate(R.layout.list_item_empty_conversations, container, false);
		theme.setConversationMsg(emptyView);
		pullRefreshListView.setEmptyView(emptyView);
		return v;
	}

	/** -------------------------------------------------------------- **/
	/**
	 * Sets up the horizontal list of online users and requests the first page.
	 */
	private void onlineUserView(View v) {
		onlineUsersLayout = (LinearLayout) v.findViewById(R.id.lly);
		onlineUsersLayout.setVisibility(View.GONE);
		myHorizontalListView = (Gallery) v.findViewById(R.id.horizontallistview);
		// Reset so the request below fetches the first page even if an earlier view had advanced
		// the cursor.
		mAfterId = null;
		OnlineUsersList getOnlineUsersdetail = new OnlineUsersList(mAfterId);
		RequestBuilder.request(
				getOnlineUsersdetail)
				.parsedBy(new OnlineUsersListParser())
				.singleThreaded("online")
				.go();
		// Gallery holds back selection callbacks while a fling is in progress, so the paging check
		// below runs only for the item the gallery settles on.
		myHorizontalListView.setCallbackDuringFling(false);
		myHorizontalListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				// load the next page when the last online user is selected
				if (i == TotalOnlineUserList.size() - 1) {
					// Runs when the selection lands on the last loaded user, for example index 9
					// of 10, and passes mAfterId so that the following page is appended.
					OnlineUsersList getOnlineUsersdetail = new OnlineUsersList(mAfterId);
					RequestBuilder.request(
							getOnlineUsersdetail)
							.parsedBy(new OnlineUsersListParser())
							.singleThreaded("online")
							.go();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});
		myHorizontalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int selectedposition, long id) {
				// The member list holds only the tapped user's id; the conversation is created on
				// the server and saved locally only after the server replies.
				onlineList = new ArrayList<String>();
				onlineList.clear();
				// selectedposition indexes TotalOnlineUserList directly, because MyAdapter reads
				// that same list.
				onlineList.add(TotalOnlineUserList.get(selectedposition).getId());
				Conversation conversation = new Conversation(onlineList);
				createConversation(conversation);
			}
		});
	}


	/** -------------------------------------------------------------- **/
	/**
	 * OnlineUserList parser.
	 */
	private class OnlineUsersListParser extends UserAbstractParser {
		OnlineUsersListParser() {
			super();
		}

		@Override
		protected void processJSONInternal(String jsonString) throws JSONException {
			// Gson parses the whole response into onlineGroupList, which keeps the page that
			// arrived last.
			onlineGroupList = gsonBuilder.fromJson(jsonString, OnlineUserDetail.OnlineGroupList.class);
			// A null or empty page leaves the list, the adapter and mAfterId unchanged; only the
			// visibility check below runs.
			if (onlineGroupList != null && onlineGroupList.getgroups().size() > 0) {
				int location;
				// This is the count before appending. With 10 users loaded and 10 more arriving,
				// the selection moves to index 10, the first user of the new page.
				location = TotalOnlineUserList.size();
				for (User u : onlineGroupList.getgroups()) {
					// Each received user is cached in ObjectLruCache before being added to the
					// gallery.
					ObjectLruCache.addUserToMemoryCache(u);
				}
				TotalOnlineUserList.addAll(onlineGroupList.getgroups());
				// The next page request starts after this id.
				mAfterId = onlineGroupList.getAfterId();
				// A new adapter is set for every page, but it holds a reference to
				// TotalOnlineUserList rather than a copy of it.
				myAdapter = new MyAdapter(mBubblyActivity, TotalOnlineUserList);
				myHorizontalListView.setAdapter(myAdapter);
				myHorizontalListView.setSelection(location);
				myAdapter.notifyDataSetChanged();
			}
			// Visibility depends on the total number loaded so far and not on this page, so the
			// gallery stays visible after a later empty page.
			if (TotalOnlineUserList.size() > 0) {
				onlineUsersLayout.setVisibility(View.VISIBLE);
			} else {
				onlineUsersLayout.setVisibility(View.GONE);
				//set empty msg view
				theme.setConversationMsg(emptyView);
				pullRefreshListView.setEmptyView(emptyView);
			}


		}
	}

	/* -------------------------------------------------- */

	// Adapter for the online users
	public class MyAdapter extends BaseAdapter {
		/**
		 * The constructor replaces this initial list with the list it is given, so the adapter
		 * reads the fragment's list directly.
		 */
		ArrayList<User> totalOnlineUserList = new ArrayList<User>();
		Context context;

		public MyAdapter(BubblyActivity c, ArrayList<User> onlineUserList) {
			context = c;
			totalOnlineUserList = onlineUserList;
		}

		@Override
		public int getCount() {
			return totalOnlineUserList.size();
		}

		@Override
		public Object getItem(int position) {
			return totalOnlineUserList.get(position);

		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, because users have no numeric key here.
			return position;

		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View rowView = inflater.inflate(R.layout.onlineview, null);
			TextView listTextView = (TextView) rowView.findViewById(R.id.itemtext);
			// Also assigns the fragment's imageView field, so that field refers to the row built
			// most recently.
			imageView = (ProfileImageView) rowView.findViewById(R.id.user_profile_image);
			listTextView.setText(totalOnlineUserList.get(position).getDisplayName());
			imageView.setProfileImages(totalOnlineUserList.get(position));
			return rowView;

		}
	}

	// OnItemClickListener for handling user clicks on a conversation
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The one-row offset in the next line matches the list header.
			final Cursor cursor = mAdapter.getCursor(); // get the cursor for the data item
			// list positions are offset by one for the list header
			if (!cursor.moveToPosition(position - 1))
				throw new IllegalStateException("couldn't move cursor to position " + position);
			// Cupboard maps the cursor's current row onto a Conversation by its column names.
			Conversation conversation = CupboardFactory.cupboard().withCursor(cursor).get(Conversation.class);
			// Only conversations with status 1 open; a tap on any other status does nothing.
			if(conversation.getStatus() == 1){
				MessageFragment.start(mBubblyActivity, conversation.getId());
			}
		}
	};

	/*
		 * Overridden methods for the context menu
		 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		final Cursor cursor = mAdapter.getCursor(); // get the cursor for the data item
		// Uses the same header offset as item clicks. The conversation is kept in mConversation
		// because onContextItemSelected receives only the menu item.
		if (!cursor.moveToPosition(info.position - 1))
			throw new IllegalStateException("couldn't move cursor to position " + info.position);
		mConversation = CupboardFactory.cupboard().withCursor(cursor).get(Conversation.class);
		if (mConversation != null) {
			// onContextItemSelected dispatches on this id.
			menu.add(0, CONVERSATION_DELETE_ITEMID, 0, R.string.delete);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		boolean handled = true;
		switch (item.getItemId()) {
			case CONVERSATION_DELETE_ITEMID:
				Logger.d(this, "delete comment " + info.position);
				// The target is the conversation saved when the menu was built, not a new lookup
				// by info.position.
				deleteConversationAsync(mConversation.getId());
				break;
			default:
				// Returning false lets other handlers process menu items that this fragment did
				// not add.
				handled = false;
		}
		return handled;
	}

	@Override
	public void notifyOnScreen() {
		super.notifyOnScreen();
		// disable the parent's button animator while the conversations are on screen
		Fragment parent = getParentFragment();
		// Only a HomeFragment parent is affected; any other parent is left unchanged.
		if (parent instanceof HomeFragment) {
			HomeFragment home = (HomeFragment) parent;
			home.getButtonAnimator().setEnabled(false);
		}
	}

	/** Delete Conversation selected **/

	private void deleteConversationAsync (String pConversationID){
		// The local row is removed only in DeleteConversationListener.onSuccess, so the list
		// changes after the server reports success.
		RequestBuilder.request(new ConversationDeleteRequest(pConversationID))
				.parsedBy(new GenericParser())
				.notifying(new DeleteConversationListener(pConversationID))
				.within(this)
				.go();
	}
	/**
	 * Removes the conversation locally once the server confirms its deletion.
	 */
	private class DeleteConversationListener extends SimpleParseCompletedListener {

		String mConversationId;

		public DeleteConversationListener(String pConversationID) {
			mConversationId = pConversationID;
		}

		@Override
		public void onSuccess(Context context) {
			Uri uri = BubblyProvider.getUriFor(Conversation.class);
			ProviderCompartment pc = CupboardFactory.cupboard().withContext(context);
			// Finds the row by its server id column and deletes that entity; if no such row
			// exists, only the toast is shown.
			Conversation conversation = pc.query(uri, Conversation.class)
					.withSelection("id = ?",mConversationId)
					.get();
			if (conversation != null) {
				pc.delete(uri, conversation);
			}
			Toaster.toast(R.string.conversation_deleted);
		}
	}
	/** ------------------ Creates the conversation and opens it ------------------------- **/
	public void createConversation(Conversation conversation) {
		// onFinally below dismisses this dialog.
		getProcessDialog().setMessage(R.string.loading, true).show();
		RequestBuilder.request(new ConversationAddRequest(conversation))
				.parsedBy(new ConversationParser())
				.within(this)
				.notifying(new SingleObjectParseCompletedListener<Conversation>("item") {

					@Override
					public void onReceived(Context context, Conversation update) {
						Logger.d(this, "Successfully created conversation: " + update);
						// update the last updated date to now
						update.setLastUpdated(Utils.getCurrentTimestamp());
						// Saves the conversation returned by the server, stamped with the current
						// time, into the provider.
						BubblyProvider.addConversationsToProvider(context,update);

						// Notify the contentProvider that data has changed.
						ContentResolver resolver = context.getContentResolver();
						// Observers of the conversation URI are told to reload, which lets them
						// pick up the new row.
						resolver.notifyChange(BubblyProvider.getUriFor(Conversation.class), null);
						// Opens the new conversation using the id that the server assigned.
						MessageFragment.start(ConversationsFragment.this.getActivity(),
								MessageFragment.getIntent(update.getId()));
					}

					@Override
					public void onError(Context context, int errorCode) {
						// Two error codes get their own toast messages; any other code goes to the
						// parent listener's handling.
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
						dismissProcessDialog();
					}
				})
				.go();
	}

}
