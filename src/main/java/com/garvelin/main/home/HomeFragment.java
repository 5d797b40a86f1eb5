/*
 * Builds the app's home screen as a fragment that hosts four sections (feed, discover, profile and
 * conversations) and the action-bar menu and search around them. When the inflated layout has a
 * list view, that list picks the section and swaps a child fragment; otherwise a ViewPager and
 * four action-bar tabs do it. Both paths meet in setCurrentPage, which syncs the pager, the tabs
 * and the title, and asks for a menu rebuild. onCreateOptionsMenu then shows the items that fit
 * lastDisplayedPage, using optionMenuVersion and menuInvalidated so rebuilds and search-text
 * callbacks do not trip over each other. A content observer counts unread conversations for the
 * conversations badge, a broadcast receiver registered in onResume refreshes the notification
 * badge, and a counter-driven tooltip walkthrough guides first-time users.
 */
package com.garvelin.main.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.garvelin.R;
import com.garvelin.api.BubblyApi;
import com.garvelin.api.InviteSmsGetParser;
import com.garvelin.api.InviteSmsGetRequest;
import com.garvelin.api.University.UniversityObjectRequest;
import com.garvelin.api.purchase.SendSMSActivity;
import com.garvelin.api.purchase.UnsubscriberRequest;
import com.garvelin.api.user.BadgesResetRequest;
import com.garvelin.components.animators.BottomSliderAnimator;
import com.garvelin.components.image.ImagePick;
import com.garvelin.framework.BubblyFragment;
import com.garvelin.framework.BubblyPagerAdapter;
import com.garvelin.framework.ScrollUpDownListener;
import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.main.home.activity.ActivityFragment;
import com.garvelin.main.home.conversations.ConversationsFragment;
import com.garvelin.main.home.conversations.MessageFragment;
import com.garvelin.main.home.conversations.MsgObserver;
import com.garvelin.main.home.conversations.NewChatInitiateActivity;
import com.garvelin.main.home.conversations.NewConversationActivity;
import com.garvelin.main.home.discover.DiscoverFragment;
import com.garvelin.main.home.discover.university.UniversityActivity;
import com.garvelin.main.home.posts.FeedFragment;
import com.garvelin.main.home.profile.ProfileFragment;
import com.garvelin.main.home.search.SearchFragment;
import com.garvelin.main.invite.FindFriendsActivity;
import com.garvelin.main.preferences.BubblyPreference;
import com.garvelin.main.preferences.DebugPreference;
import com.garvelin.main.preferences.ProfileSettingActivity;
import com.garvelin.main.record.RecordVoiceActivity;
import com.garvelin.main.record.TextBlogActivity;
import com.garvelin.main.shared.CheckableTextView;
import com.garvelin.main.shared.GenericWebViewActivity;
import com.garvelin.main.theme.theme;
import com.garvelin.model.ObjectLruCache;
import com.garvelin.model.conversations.Message;
import com.garvelin.model.user.User;
import com.garvelin.net.ApplicationSessionStore;
import com.garvelin.net.BaseJSONParserImpl;
import com.garvelin.net.RequestBuilder;
import com.garvelin.net.SingleObjectParseCompletedListener;
import com.garvelin.persistent_fields.PersistentField;
import com.garvelin.persistent_fields.PreferenceField;
import com.garvelin.provider.BubblyProvider;
import com.garvelin.provider.Synchronizer;
import com.garvelin.utils.ContextUtils;
import com.garvelin.utils.DeviceStore;
import com.garvelin.utils.Logger;
import com.garvelin.utils.SessionStore;
import com.garvelin.utils.Utils;
import com.garvelin.utils.bubblebutton.BubbleButton;
import com.garvelin.utils.bubblebutton.OnActionListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nhaarman.supertooltips.ToolTip;
import com.tooltip.ToolTipRelativeLayout;
import com.tooltip.ToolTipRelativeLayoutDownarrow;
import com.tooltip.ToolTipRelativeLayoutaa;
import com.tooltip.ToolTipRelativeLayoutbb;
import com.tooltip.ToolTipView;
import com.tooltip.ToolTipViewDownArrow;
import com.tooltip.ToolTipViewUpArrow;
import com.zennora.direct.WiFiDirectActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.leolin.shortcutbadger.ShortcutBadger;

import nl.qbusict.cupboard.CupboardFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends BubblyFragment {

	/**
	 * Request code shared by logout, settings and debug preference screens; onActivityResult logs
	 * the user out when any of them returns RESULT_OK with it.
	 */
	private static final int LOG_OUT_NOW = 9018;
	String voicePostString, textPostString, homeString, messageString,
			searchString, discoverString, profileString;
	/**
	 * Step index for the help walkthrough; each Next tap runs the case for the current value and
	 * then adds one, and setUpHelpScreen adds one up front outside the closed group so that flow
	 * skips step 0.
	 */
	private int counter = 0;
	String notificationString;
	View feedTabView, discoverTabView, profileTabView, conversationsTabView;
	/**
	 * Text for the share chooser: set by InviteSmsListener to the server message, or to the string
	 * resource when the request fails.
	 */
	private String InviteSms;
	/**
	 * Opens the home screen in the activity's phone fragment slot through the base class's start
	 * helper.
	 */
	public static void start(FragmentActivity act) {
		start(act, new HomeFragment(), null, BubblyFragment.PHONE_FRAGMENT_ID,
				false);
	}
	/**
	 * Third party SDK element
	 */

	private ToolTip toolTip;
	private ToolTipView mRedToolTipView;
	private ToolTipView mGreenToolTipView;
	private ToolTipView mOrangeToolTipView;
	private ToolTipViewUpArrow mPurpleToolTipView;
	private ToolTipViewUpArrow mBlueToolTipView;
	private ToolTipViewDownArrow mRedToolTipDownView;

	private ToolTipRelativeLayout mToolTipFrameLayout;
	private ToolTipRelativeLayoutaa mToolTipFrameLayoutaa;
	private ToolTipRelativeLayoutbb mToolTipFrameLayoutbb;
	private ToolTipRelativeLayoutDownarrow mToolTipFrameLayoutDownarrow;

	private LinearLayout relativeLayout;
	private TextView skip, continueButton, nextText;
	/**
	 * Device preference key; showConversationDialog sets it to true after showing the conversation
	 * promo so it is not shown again.
	 */
	private static final String CONVERSATION_DIALOG_SHOWN = "show.conversation.dialog";

	/**
	 * Promo texts keyed by the country code from ContextUtils.getCountryCode();
	 * showConversationDialog reads index 0 as the main text and index 1 as the extra text, and
	 * shows nothing for a country without an entry.
	 */
	private static final HashMap<String, String[]> dialogStrings = new HashMap<String, String[]>();

	private static boolean Ql_State;
	
	static {
		// The Singapore entry is added only in debug builds, so in release builds that country
		// code gets no dialog.
		if (BubblyApplication.getInstance().isDebug()) {	dialogStrings.put("SG", new String[] {
				"Send your voice post to phone numbers* in Singapore. FREE! Reach friends who don’t have the Bubbly app.",
				"*Singtel, Starhub and M1", });
		}
		dialogStrings.put("IN", new String[] {
				"Send your voice post to phone numbers* in India. FREE! Reach friends who don’t have the Bubbly app.",
				"*Airtel, VFI, Idea, Tata & Reliance", "Start" });
		dialogStrings.put("PH", new String[] {
				"Send your voice post to phone numbers* in the Philippines. FREE! Reach friends who don’t have the Bubbly app.",
				"*Globe & Smart", });
		dialogStrings.put("ID", new String[] {
				"Kirim pesan suara Anda ke nomor telpon* di Indonesia. GRATIS! Menjangkau teman-teman yang tidak mempunyai aplikasi Bubbly",
				"*Telkomsel, XL & Indosat", });
		dialogStrings.put("TH", new String[] {
				"ใหม่! ข้อความส่วนตัว",
				"ส่งข้อความเสียงของคุณไปยังหมายเลขโทรศัพท์มือถือในเมืองไทยได้แล้ว ฟรี! ส่งถึงเพื่อนๆที่ยังไม่มี Bubbly แอปลิเคชั่น",
				"*AIS, DTAC, TRUE MOVE", });
		dialogStrings.put("VN", new String[] {
				"Chức năng mới này cho phép bạn gửi đoạn thoại mới thu tới bạn bè là thuê bao mạng * tại Việt Nam và hoàn toàn MIỄN PHÍ! Bubbly kết nối bạn với mọi người kể cả họ không sử dụng điện thoại thông minh.",
				"*Viettel", });
		Ql_State = false;
	}
	private BubbleButton mBubbleButton;
	private BubbleButton mBubbleVideoButton;
	private BubbleButton rightBubbleButton;

	ProgressDialog progressBar;
	String opcode, countrycode, shortcode, unsubscription, subscribe_success,
			subscribedz, billing_type;

	/**
	 * Tapping the notification action view logs an analytics event and opens the activity screen.
	 */
	private final NotificationActionItem.NotificationActionListener notificationListener = new NotificationActionItem.NotificationActionListener() {

		@Override
		public void onAlarmButtonClick(NotificationActionItem sender) {
			logAnalyticEvent("NAV_TAP_ACTIVITY");
			ActivityFragment.start(mBubblyActivity);
		}
	};

	private ActionBar.Tab mTabFeed, mTabDiscover, mTabProfile,
			mTabConversations;


	/**
	 * A tab's position is passed straight to setCurrentPage, so tab order (feed, discover,
	 * profile, conversations) must match the page numbers 0 to 3.
	 */
	private final ActionBar.TabListener tabListener = new ActionBar.TabListener() {

		@Override
		public void onTabSelected(ActionBar.Tab tab,
				android.support.v4.app.FragmentTransaction ft) {
			setCurrentPage(tab.getPosition(), false);
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab,
				android.support.v4.app.FragmentTransaction ft) {

		}

		@Override
		public void onTabReselected(ActionBar.Tab tab,
				android.support.v4.app.FragmentTransaction ft) {

		}
	};

	@PersistentField
	private BottomSliderAnimator slideAnimator = new BottomSliderAnimator();

	@PersistentField
	private boolean hasSearchText = false;

	@PersistentField
	private String searchText = null;

	@PersistentField
	private int lastNotifiedPage = -1;

	/**
	 * Incremented under menuLock each time onCreateOptionsMenu finishes; setCurrentPage compares a
	 * snapshot against it to tell whether the menu was rebuilt while it ran.
	 */
	private volatile int optionMenuVersion = 0;
	/**
	 * Page that setCurrentPage last showed; setMenuItems and HomeArrayAdapter use it to choose
	 * menu items and to check the selected row.
	 */
	@PreferenceField("top_menu_current")
	private int lastDisplayedPage = 0;

	/**
	 * When true, the next setCurrentPage call re-sets up the action bar even if the page did not
	 * change; onPause and onSaveInstanceState set it again.
	 */
	@PersistentField
	private boolean resetActionBar = true;
	private NotificationActionItem mNotiActionItem;
	private ListView mListView;
	private ViewPager mViewPager;
	private Fragment mFeedFragment;
	private Fragment mDiscoverFragment;
	private Fragment mProfileFragment;
	private Fragment mConversationsFragment;
	private Fragment mListgroupFragment;
	private SuggestionsAdapter mSuggestionsAdapter;

	/**
	 * Search stuffs
	 */
	protected MenuItem mSearchItem;
	private SearchView mSearchView;
	private AutoCompleteTextView mAutoCompleteTextView;

	/**
	 * Guards the version increment and the clearing of menuInvalidated at the end of
	 * onCreateOptionsMenu.
	 */
	private Object menuLock = new Object();
	/**
	 * True while onCreateOptionsMenu runs, so the query listener ignores text changes and submits
	 * that come from rebuilding the search view rather than from the user.
	 */
	private volatile boolean menuInvalidated = false;
	/**
	 * A non-blank query builds suggestion rows and marks that search text exists; a blank or
	 * whitespace-only query hides the dropdown and removes the suggestions adapter.
	 */
	private final SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {

		@Override
		public boolean onQueryTextChange(String newText) {
			if (!menuInvalidated) {
				String text = Utils.safetrim(newText);
				if (text.length() == 0) {
					hasSearchText = false;
					mAutoCompleteTextView.dismissDropDown();
					mSearchView.setSuggestionsAdapter((CursorAdapter) null);
				} else {
					hasSearchText = true;
					getSearchSelections(text);
				}
			}
			return true;
		}

		@Override
		public boolean onQueryTextSubmit(String query) {
			if (!menuInvalidated) {
				startSearchResultActivity(query);
			}
			return true;
		}
	};

	private String mUserId;

	private IntentFilter mBadgeIntentFilter;

	private BroadcastReceiver mBadgeUpdateReceiver;

	private BadgeView mBadge;

	private GestureDetectorCompat mDetector;

	/**
	 * Cursor columns for suggestion rows: a row id, the shown text, and an optional query value
	 * that onSuggestionClick uses as a user name or search term.
	 */
	private static final String[] COLUMNS = { "_id", SearchManager.SUGGEST_COLUMN_TEXT_1,
			SearchManager.SUGGEST_COLUMN_QUERY };

	/**
	 * A whole query of 1 to 16 letters, digits, dots or underscores counts as a possible user
	 * name; for example "jo_2" passes and "jo 2" fails on the space.
	 */
	private static final Pattern mUserNamePattern = Pattern
			.compile("^[a-zA-Z0-9._]{1,16}$");

	/**
	 * Used with matches(), so the whole query must be one hashtag: "#" followed by a run of
	 * letters, digits and the other characters in the class; "#" alone does not match.
	 */
	private static final Pattern mHashTagPattern = Pattern
			.compile("(?:^|\\s)(#[\\p{L}0-9-_]+)");

	public BottomSliderAnimator getButtonAnimator() {
		return slideAnimator;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before the base onCreate runs.
		theme.setTheme(mBubblyActivity);
		super.onCreate(savedInstanceState);

		mBadgeIntentFilter = new IntentFilter();
		mBadgeIntentFilter.addAction("badge_update_broadcast");
		// Any "badge_update_broadcast" intent refreshes the notification badge; the receiver is
		// only registered between onResume and onPause.
		mBadgeUpdateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateBadge();
			}

		};
		setHasOptionsMenu(true);
		// Runs on every creation of this fragment because it counts how often the home screen has
		// been opened.
		showChangeUserNameDialog();
	}
	private static final String QUICKLOGIN_DIALOG_SHOWN = "show.quick.dialog";
	private User currentUser;
	/**
	 * Turns list scroll distances into moves of the bottom button bar; a downward fling calls
	 * flingUp and an upward one calls flingDown.
	 */
	private ScrollUpDownListener.ScrollActionHandler scrollListener = new ScrollUpDownListener.ScrollActionHandler() {

		@Override
		public void onScrollDown(float pDistanceY) {
			slideAnimator.moveTo(pDistanceY);

		}

		@Override
		public void onScrollUp(float pDistanceY) {
			slideAnimator.moveTo(pDistanceY);

		}

		@Override
		public void onFling(boolean down) {
			if (down) {
				slideAnimator.flingUp();
			} else {
				slideAnimator.flingDown();
			}

		}

	};


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Set before anything else so that search-view text set during the rebuild is ignored by
		// queryTextListener.
		menuInvalidated = true;
		currentUser = ApplicationSessionStore.getCurrentUser();
		try {
			super.onCreateOptionsMenu(menu, inflater);
			inflater.inflate(R.menu.bubbly_activity_menu, menu);

			MenuItem item = menu.findItem(R.id.alarm_button);
			mNotiActionItem = (NotificationActionItem) item.getActionView();
			mNotiActionItem.setMenuItem(item);
			mNotiActionItem.setNotificationActionListener(notificationListener);

			// Set the version item's title.
			MenuItem mVersion = menu.findItem(R.id.version);
			mVersion.setTitle("Version "
					+ BubblyApplication.getInstance().getApplicationVersion());

			// Show the search view
			mSearchItem = menu.findItem(R.id.search);
			mSearchView = (SearchView) mSearchItem.getActionView();
			mSearchView.setQueryHint(getResources().getString(
					R.string.search_hint));
			((AutoCompleteTextView) mSearchView.findViewById(R.id.abs__search_src_text)).setThreshold(1);
			mSearchView.setOnQueryTextListener(queryTextListener);
			mSearchView.setOnSuggestionListener(suggestionListener);
			mAutoCompleteTextView = (AutoCompleteTextView) mSearchView
					.findViewById(R.id.abs__search_src_text);
			mAutoCompleteTextView.setHintTextColor(getResources().getColor(
					R.color.light_hint));
			mAutoCompleteTextView.setTextColor(getResources().getColor(
					android.R.color.white));

			// Subscribe and Unsubscribe Option Handling
			MenuItem sub = menu.findItem(R.id.unsubscribe);
			// Stored on the fragment because the unsubscribe request in onOptionsItemSelected
			// sends these two values.
			opcode = ContextUtils.getSimOperator();
			countrycode = ContextUtils.getCountryCode();
			// Outside the closed group the unsubscribe item is shown only when a subscribe status
			// is stored and it is not "0"; a null status hides it as well.
			if (!theme.getCloseGroup()) {
				subscribe_success = SessionStore.getSubscribeStatus();

				if (subscribe_success != null) {
					if (subscribe_success.equalsIgnoreCase("0")) {
						sub.setVisible(false);
					} else {
						sub.setVisible(true);
					}
				} else {
					sub.setVisible(false);
				}

			}
			if (theme.getCloseGroup()) {
				sub.setVisible(false);
				if (mListView == null && mViewPager == null) {
					mBubblyActivity.setTitleText(theme.getShotUniversityName());
				}
			}
			// check made to set home dynamic title
			if (mListView == null && mViewPager == null)
				mBubblyActivity.setTitleText(R.string.home);
			MenuItem debug = menu.findItem(R.id.debug_settings);
			debug.setVisible(mBubblyApplication.isDebug());

			// Shows the items for the page last displayed, so the menu matches the current section
			// after every rebuild.
			setMenuItems(menu, lastDisplayedPage);

			// Search view manipulation
			if (hasSearchText) {
				// Reopens the search field that was open before the menu was rebuilt, for example
				// after onPause stored its text.
				mSearchItem.expandActionView();
				Logger.d(this, "SearchView is expanded");
				// Restore the user's input if it has been wiped out.
				if (Utils.isNullOrEmpty(mAutoCompleteTextView.getText()
						.toString())) {
					Logger.d(this, " - restoring text '" + searchText + "'");
					// menuInvalidated is still true here, so the listener ignores this setText;
					// that is why the suggestions are built by hand just below.
					mAutoCompleteTextView.setText(searchText);
					// Put the cursor at the end.
					mAutoCompleteTextView.setSelection(searchText.length());
					// Obtain the selections again for the restored text.
					getSearchSelections(Utils.safetrim(searchText));
				}
				Logger.d(this, " - text - focusing on it");

				mSearchView.requestFocus();
				InputMethodManager imm = (InputMethodManager) mBubblyActivity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				// SHOW_FORCED keeps the keyboard up for the restored search field.
				imm.showSoftInput(mSearchView, InputMethodManager.SHOW_FORCED);
			} else {
				mSearchItem.collapseActionView();
			}
			mSearchItem
					.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
						@Override
						public boolean onMenuItemActionExpand(MenuItem item) {
							return true;
						}

						@Override
						public boolean onMenuItemActionCollapse(MenuItem item) {
							Logger.d(HomeFragment.this,
									"Collapsing search field: clearing text");
							// Clearing the text reaches onQueryTextChange with an empty string
							// when no rebuild is running, which sets hasSearchText to false and
							// drops the suggestions.
							mAutoCompleteTextView.setText("");
							return true;
						}

					});
		} finally {
			// Mark the menu as rebuilt.
			synchronized (menuLock) {
				// Runs in finally so the version still moves on and menuInvalidated is still
				// cleared if inflating or finding an item throws.
				this.optionMenuVersion += 1;
				menuInvalidated = false;
			}
		}
	}

	/**
	 * Maps page 0 to 3 to the eight visibility flags of setMenuItemsVisibility; the two tables
	 * differ only on page 0, where the closed group also shows the university item. Any other
	 * position leaves the menu as it was inflated.
	 */
	private void setMenuItems(Menu menu, int position) {

		if (theme.getCloseGroup()) {
			switch (position) {
			case 0:
				setMenuItemsVisibility(menu, true, false, true, true, false,
						false, true, false);

				break;
			case 1:
				setMenuItemsVisibility(menu, true, true, false, true, false,
						false, false, false);
				break;
			case 2:
				setMenuItemsVisibility(menu, true, false, true, true, true,
						false, false, false);
				break;
			case 3:
				setMenuItemsVisibility(menu, false, false, false, false,
						false, true, false, false);
				break;
			default:
				break;
			}
		} 
			else {
			switch (position) {
			case 0:
				setMenuItemsVisibility(menu, true, false, true, true, false,
						false, false, false);

				break;
			case 1:
				setMenuItemsVisibility(menu, true, true, false, true, false,
						false, false, false);
				break;
			case 2:
				setMenuItemsVisibility(menu, true, false, true, true, true,
						false, false, false);
				break;
			case 3:
				setMenuItemsVisibility(menu, false, false, false, false,
						false, true, false, false);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handles only the ids listed below and passes any other item to the base class.
		boolean retValue = true;
		if (item.getItemId() == R.id.helpfaq) {
			GenericWebViewActivity.start(getBubblyActivity(),
					BubblyApi.getHelpFAQUrl(),
					getResources().getString(R.string.help_faq));
		} else if (item.getItemId() == R.id.sendfeedback) {
			final Intent i = new Intent(Intent.ACTION_SENDTO);
			Uri uri = Uri.parse("mailto:support@app.example?subject="
					+ getResources().getString(R.string.support_subject));
			// The subject comes from a resource and can contain spaces, which are replaced with
			// %20 so the mailto URI stays valid.
			uri = Uri.parse(uri.toString().replace(" ", "%20"));
			i.setData(uri);
			// Without an email app the chooser cannot start, so the ActivityNotFoundException
			// becomes a short toast instead of a crash.
			try {
				startActivity(Intent.createChooser(i,
						getResources().getStringArray(R.array.feedback_choices)[1]));
			} catch (ActivityNotFoundException e) {
				Toast.makeText(mBubblyActivity,
						"There are no email clients installed.",
						Toast.LENGTH_SHORT).show();
			}
		} else if (item.getItemId() == R.id.logout) {
			BubblyPreference.startForLogout(this, LOG_OUT_NOW);
		}

		else if (item.getItemId() == R.id.unsubscribe) {
			// The spinner stays up until UnsubscriberParser hides it when the reply is parsed.
			UnsubscriberRequest sr = new UnsubscriberRequest(opcode, countrycode);
			RequestBuilder.request(sr).parsedBy(new UnsubscriberParser())
					.go();
			progressBar.show();

		} else if (item.getItemId() == R.id.share) {
			// The loading dialog is dismissed in InviteSmsListener.onFinally, which also opens the
			// share chooser.
			getProcessDialog().setMessage(R.string.loading, true).show();
			RequestBuilder builder = RequestBuilder
					.request(new InviteSmsGetRequest())
					.parsedBy(new InviteSmsGetParser())
					.notifying(new InviteSmsListener());
			builder.go();

		} else if (item.getItemId() == R.id.aboutapp) {
			GenericWebViewActivity.start(getBubblyActivity(),
					"http://www.app.example/",
					getResources().getString(R.string.aboutapp));

		} else if (item.getItemId() == R.id.settings) {
			logAnalyticEvent("NAV_SETTINGS_TAP");
			BubblyPreference.start(this, LOG_OUT_NOW);
		} else if (item.getItemId() == R.id.find_friends) {
			logAnalyticEvent("DISCOVER_FINDFRIENDS_TAP");
			FindFriendsActivity.start(mBubblyActivity);
		} else if (item.getItemId() == R.id.edit_profile) {
			logAnalyticEvent("PROFILE_SETTINGS_EDITPROFILE_TAP");
			ProfileSettingActivity.start(mBubblyActivity, false);
		} else if (item.getItemId() == R.id.new_conversation) {
			logAnalyticEvent("IM: + Button Tap");
			// The closed group gets a choice between private and group chat; otherwise the
			// new-conversation screen opens, and its result comes back through onActivityResult.
			if (theme.getCloseGroup()) {
				conversationDialog();
			} else
				NewConversationActivity.start(this, NEW_CONVERSATION_CODE);
		} else if (item.getItemId() == R.id.debug_settings) {
			DebugPreference.start(this, LOG_OUT_NOW);
		} else if (item.getItemId() == R.id.university) {
			UniversityActivity.start(mBubblyActivity);
		} else if (item.getItemId() == R.id.wifi_direct) {
			WiFiDirectActivity.start(mBubblyActivity);
		} else {
			retValue = super.onOptionsItemSelected(item);
		}
		return retValue;
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A finished new-conversation screen opens the chat from the returned intent; any other
		// result goes to the base class.
		if ((requestCode == NEW_CONVERSATION_CODE)
				&& (resultCode == Activity.RESULT_OK)) {
			MessageFragment.start(mBubblyActivity, data);
		} else if ((requestCode == LOG_OUT_NOW)
				&& (resultCode == Activity.RESULT_OK)) {
			BubblyApplication.getInstance().logout(mBubblyActivity);
		} else
			super.onActivityResult(requestCode, resultCode, data);
	}
	public static final int ADD_PARTICIPANT = 8762;
	public static final int NEW_CONVERSATION_CODE = 8761;
	/**
	 * Opens the text post editor with post_type set to the text kind.
	 */
	private void TextPost() {
		Intent i = new Intent(mBubblyActivity, TextBlogActivity.class);
		i.putExtra("post_type", "post_type_text");
		startActivity(i);
	}

		/**
		 * First walkthrough step: shows the Next and Skip controls and a down-arrow tooltip over
		 * the voice record button; the later steps remove mRedToolTipDownView.
		 */
		private void addRedToolTipView() {
		nextText.setVisibility(View.VISIBLE);
		skip.setVisibility(View.VISIBLE);
		mToolTipFrameLayoutDownarrow.setVisibility(View.VISIBLE);
		ToolTip toolTip = new ToolTip().withText(voicePostString)
				.withTextColor(getResources().getColor(R.color.white))
				.withColor(getResources().getColor(android.R.color.transparent));
		mRedToolTipDownView = mToolTipFrameLayoutDownarrow.showToolTipForView(
				toolTip, mBubbleButton);

	}

	/**
	 * Shows the feed tab tip in mToolTipFrameLayout and hides the other three overlay layouts so
	 * only one tip is visible.
	 */
	private void addGreenToolTipView() {
		mToolTipFrameLayout.setVisibility(View.VISIBLE);
		mToolTipFrameLayoutbb.setVisibility(View.GONE);
		mToolTipFrameLayoutaa.setVisibility(View.GONE);
		mToolTipFrameLayoutDownarrow.setVisibility(View.GONE);

		ToolTip toolTip = new ToolTip().withText(homeString)
				.withTextColor(getResources().getColor(R.color.white))
				.withColor(getResources().getColor(android.R.color.transparent));

		mGreenToolTipView = mToolTipFrameLayout.showToolTipForView(toolTip,
				feedTabView);

	}

	
	/**
	 * Shows the discover tab tip, reusing mToolTipFrameLayout with the other overlays hidden.
	 */
	private void addOrangeToolTipView() {
		mToolTipFrameLayoutbb.setVisibility(View.GONE);
		mToolTipFrameLayout.setVisibility(View.VISIBLE);
		mToolTipFrameLayoutaa.setVisibility(View.GONE);
		mToolTipFrameLayoutDownarrow.setVisibility(View.GONE);

		ToolTip toolTip = new ToolTip().withText(discoverString)
				.withTextColor(getResources().getColor(R.color.white))
				.withColor(getResources().getColor(android.R.color.transparent));

		mOrangeToolTipView = mToolTipFrameLayout.showToolTipForView(toolTip,
				discoverTabView);

	}

	/**
	 * Shows the profile tab tip in the aa overlay layout, whose tooltips use the up-arrow view
	 * type.
	 */
	private void addBlueToolTipView() {
		mToolTipFrameLayoutaa.setVisibility(View.VISIBLE);
		mToolTipFrameLayout.setVisibility(View.GONE);
		mToolTipFrameLayoutbb.setVisibility(View.GONE);
		mToolTipFrameLayoutDownarrow.setVisibility(View.GONE);

		ToolTip toolTip = new ToolTip().withText(profileString)
				.withTextColor(getResources().getColor(R.color.white))
				.withColor(getResources().getColor(android.R.color.transparent));

		mBlueToolTipView = mToolTipFrameLayoutaa.showToolTipForView(toolTip,
				profileTabView);

	}

	/**
	 * Last step: shows the conversations tab tip and swaps Skip for Continue, since there is no
	 * further Next.
	 */
	private void addPurpleToolTipView() {
		mToolTipFrameLayoutaa.setVisibility(View.VISIBLE);
		mToolTipFrameLayout.setVisibility(View.GONE);
		mToolTipFrameLayoutDownarrow.setVisibility(View.GONE);

		ToolTip toolTip = new ToolTip().withText(messageString)
				.withTextColor(getResources().getColor(R.color.white))
				.withColor(getResources().getColor(android.R.color.transparent));

		mPurpleToolTipView = mToolTipFrameLayoutaa.showToolTipForView(toolTip,
				conversationsTabView);

		skip.setVisibility(View.GONE);
		continueButton.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Hides every overlay layout and all three walkthrough controls; Skip and Continue both end
	 * the walkthrough here.
	 */
	void hideHelpView(){ 
		mToolTipFrameLayoutDownarrow.setVisibility(View.GONE);
		mToolTipFrameLayout.setVisibility(View.GONE);
		mToolTipFrameLayoutaa.setVisibility(View.GONE);
		mToolTipFrameLayoutbb.setVisibility(View.GONE);
		skip.setVisibility(View.GONE);
		nextText.setVisibility(View.GONE);
		continueButton.setVisibility(View.GONE);
	
	}

	/**
	 * Sets the tip texts for the current group type and starts the walkthrough only the first
	 * time, using a boolean in the default shared preferences that is committed before the first
	 * tooltip is shown.
	 */
	void setUpHelpScreen() {

		voicePostString="Record a post in your own voice by simply sliding the mic down";
		textPostString="Write a post by simply sliding down.";
		homeString="Follow the feeds of the friends you follow.";
		profileString="Edit your profile and check the blogs on your timeline";
		notificationString="Check all the notifications and activities";
		if (theme.getCloseGroup()) {
			discoverString="Find Friends, Top users, Trending and about your private social network";
			messageString="Send instant private messages and files to your friends";
			searchString="Search your friends to follow";
		}
		else{
			discoverString="Find Celebrities, Top users and Trending";
			messageString="Send private message to the people you follow\n";
			searchString="Search friends and celebrities to follow";
			// The open group has no right-hand text post button, so the walkthrough starts at case
			// 1 and the text post step is skipped.
			counter++;
		}

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mBubblyActivity.getBaseContext());
		boolean previouslyStarted = prefs.getBoolean(
				getString(R.string.helpScreen), false);

		// On a later run the overlay and controls are hidden at once, but the click listeners
		// below are still attached.
		if (!previouslyStarted) {
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean(getString(R.string.helpScreen), Boolean.TRUE);
			edit.commit();
			addRedToolTipView();
		} else {
			hideHelpView();
			
		}

		skip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideHelpView();

			}
		});
		continueButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideHelpView();
			}
		});
		nextText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each case removes the tip shown by the step before. Closed group: 0 swaps voice
				// for text post, 1 goes to feed, 2 to discover, 3 to profile, 4 to conversations;
				// the open group starts at 1, so its first tap leaves the voice tip.
				switch (counter) {
				
				case 0:
					mRedToolTipDownView.remove();
					mToolTipFrameLayoutbb.setVisibility(View.GONE);
					mToolTipFrameLayout.setVisibility(View.VISIBLE);
					mToolTipFrameLayoutaa.setVisibility(View.GONE);
					mToolTipFrameLayoutDownarrow.setVisibility(View.GONE);

					ToolTip toolTip = new ToolTip()
							.withText(textPostString)
							.withTextColor(
									getResources().getColor(R.color.white))
							.withColor(
									getResources().getColor(
											android.R.color.transparent));
					mGreenToolTipView = mToolTipFrameLayout.showToolTipForView(
							toolTip, rightBubbleButton);
					break;
				case 1:
					// In the closed group, case 0 already removed the voice tip and left the text
					// post tip in mGreenToolTipView, so that is the one to remove.
					if(theme.getCloseGroup()){
						mGreenToolTipView.remove();
					}
					else
					mRedToolTipDownView.remove();
					addGreenToolTipView();
					break;
				case 2:
					mGreenToolTipView.remove();

					addOrangeToolTipView();
					break;

				case 3:
					mOrangeToolTipView.remove();

					addBlueToolTipView();
					break;
				case 4: {
					mBlueToolTipView.remove();
					nextText.setVisibility(View.GONE);
					addPurpleToolTipView();
				}
					break;
				}
				counter++;
			}
		});

		// Setting a click listener makes the overlays clickable, so taps on them are absorbed and
		// do not reach the views underneath.
		mToolTipFrameLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No action
			}
		});

		mToolTipFrameLayoutaa.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No action
			}
		});

		mToolTipFrameLayoutbb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No action
			}

		});

	}


	//Fragment Initialization
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Spinner shown while the unsubscribe request runs; it is made here so
		// onOptionsItemSelected and UnsubscriberParser can share it.
		progressBar = new ProgressDialog(getActivity());
		progressBar.setCancelable(true);
		progressBar.setMessage("Please wait...");
		progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		View v;
		Synchronizer.login = true;
		// The closed-group layout has two bubble buttons, a voice recorder on the left and a text
		// post on the right, and loads the university data; the other layout has only the voice
		// button.
		if (theme.getCloseGroup()) {
		
			v = inflater.inflate(R.layout.fragment_home_cgu, container, false);
			mBubbleButton = (BubbleButton) v
					.findViewById(R.id.bubbly_corner_menu);
			rightBubbleButton = (BubbleButton) v.findViewById(R.id.bubbly_corner);
			theme.setRecordButton(mBubbleButton, rightBubbleButton);
			mBubbleButton.setActionListener(new OnActionListener() {

				@Override
				public void onAction() {

					RecordVoiceActivity.startRecord(mBubblyActivity, null,
							null, null, null, false);
				}
			});
		
			relativeLayout = (LinearLayout) v
					.findViewById(R.id.bottom_layout);
			rightBubbleButton.setActionListener(new OnActionListener() {

				@Override
				public void onAction() {

					TextPost();
				}
			});
			slideAnimator.setAnimated(relativeLayout);
			setUniversityObject();
		}
		else
		{
			v = inflater.inflate(R.layout.fragment_home, container, false);
			mBubbleButton = (BubbleButton) v
					.findViewById(R.id.bubbly_corner_menu);
			relativeLayout = (LinearLayout) v
					.findViewById(R.id.bottom_layout_home);
			mBubbleButton.setActionListener(new OnActionListener() {

				@Override
				public void onAction() {

					RecordVoiceActivity.startRecord(mBubblyActivity, null,
							null, null, null, false);
				}
			});
			slideAnimator.setAnimated(relativeLayout);
		}
		mToolTipFrameLayout = (ToolTipRelativeLayout) v
				.findViewById(R.id.activity_main_tooltipRelativeLayout);
		mToolTipFrameLayoutaa = (ToolTipRelativeLayoutaa) v
				.findViewById(R.id.activity_main_tooltipframelayoutaa);
		mToolTipFrameLayoutbb = (ToolTipRelativeLayoutbb) v
				.findViewById(R.id.activity_main_tooltipframelayoutbb);
		mToolTipFrameLayoutDownarrow = (ToolTipRelativeLayoutDownarrow) v
				.findViewById(R.id.activity_main_tooltipframelayoutDownarrow);

		skip = (TextView) v.findViewById(R.id.skip);
		continueButton = (TextView) v.findViewById(R.id.continuebutton);
		nextText = (TextView) v.findViewById(R.id.nexttext);


		// The layout decides the navigation style: a list view selects pages through
		// listClickListener, otherwise a ViewPager with tabs is used.
		mListView = (ListView) v.findViewById(R.id.listview);
		mUserId = BubblyApplication.getInstance().getCurrentUserId();
		if (mListView != null) {
			homeArrayAdapter = new HomeArrayAdapter(mBubblyActivity,
					R.layout.list_item_home);
			mListView.setAdapter(homeArrayAdapter);
			mListView.setOnItemClickListener(listClickListener);
			showConversationDialog();
		}

		else {
			mViewPager = (ViewPager) v.findViewById(R.id.pager);
			mViewPager
					.setAdapter(new HomePagerAdapter(getChildFragmentManager(),
							this));
			// Swiping the pager goes through setCurrentPage so tabs, title and menu follow the
			// page.
			mViewPager
					.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
						@Override
						public void onPageSelected(int position) {
							setCurrentPage(position, false);
						}
					});

			// Action bar
			ActionBar actionBar = mBubblyActivity.getSupportActionBar();
			// Tabs belong to the activity's action bar, so they are created only once. If tabs
			// already exist, the tab fields, mBadge and feedTabView to conversationsTabView are not set in this call.
			if (actionBar.getTabCount() == 0) {
				mTabFeed = actionBar.newTab().setCustomView(R.layout.tab_feed)
						.setTabListener(tabListener);
				mTabDiscover = actionBar.newTab()
						.setCustomView(R.layout.tab_discover)
						.setTabListener(tabListener);
				mTabProfile = actionBar.newTab()
						.setCustomView(R.layout.tab_profile)
						.setTabListener(tabListener);
				mTabConversations = actionBar.newTab()
						.setCustomView(R.layout.tab_conversation)
						.setTabListener(tabListener);

				actionBar.addTab(mTabFeed);
				actionBar.addTab(mTabDiscover);
				actionBar.addTab(mTabProfile);
				actionBar.addTab(mTabConversations);

				showConversationDialog();

				// The conversations count badge is attached to the conversations tab's custom
				// view; the content observer below fills it in.
				mBadge = new BadgeView(mBubblyActivity, mTabConversations
						.getCustomView());

				mBadge.setBadgePosition(2);
				mBadge.setBadgeBackgroundColor(getResources().getColor(
						R.color.orange));
				theme.setBadgeColor(mBadge, mBubblyActivity);
				mBadge.setBadgeMargin(0);

				feedTabView = mTabFeed.getCustomView();
				discoverTabView = mTabDiscover.getCustomView();
				profileTabView = mTabProfile.getCustomView();
				conversationsTabView = mTabConversations.getCustomView();
			}

		}
		// Registered once per fragment instance, so recreating the view does not add a second
		// observer; onDestroy unregisters it.
		if (contentObserver == null) {
			contentObserver = new MsgObserver(getActivity(),
					new MsgObserver.ConversationCounter() {

						@Override
						public void Callback() {
							if (getActivity() != null) {
								// Counts distinct conversations that have messages with
								// read_status "0" from any user other than the current one, giving
								// the number of conversations with unread messages.
								Cursor change = CupboardFactory.cupboard()
										.withContext(getActivity())
										.query(BubblyProvider
												.getUriFor(Message.class),
												Message.class)
										.withProjection(
												"count(distinct conversation_id)")
										.withSelection(
												"Message.user_id !=? and Message.read_status = ? ",
												mUserId, "0").getCursor();
								// An empty or null cursor leaves mConversationCounter unchanged.
								if (change != null && change.moveToFirst()) {
									mConversationCounter = change.getInt(0);

									if (mListView != null) {
										// In list mode the adapter redraws the conversations row,
										// which draws the count bitmap when it is not zero.
										homeArrayAdapter
												.notifyDataSetInvalidated();
									} else {
										// Tab mode updates the badge through a Runnable posted to
										// a Handler on the calling thread's looper, showing the
										// number when above zero and hiding it otherwise.
										new Handler().post(new Runnable() {

											@Override
											public void run() {
												if (mConversationCounter > 0) {

													mBadge.setText(Integer
															.toString(mConversationCounter));
													mBadge.show();

												} else {
													mBadge.hide();
												}
											}
										});
									}
								}
								if (change != null) {
									change.close();
								}
							
							}
						}
					});
			// The resolver is kept so onDestroy can unregister the observer; true also reports
			// changes on URIs under the message URI.
			contentResolver = getActivity().getContentResolver();
			contentResolver.registerContentObserver(
					BubblyProvider.getUriFor(Message.class), true,
					contentObserver);

		}
		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreateView.
		if (contentObserver != null) {
			contentResolver.unregisterContentObserver(contentObserver);

		}

	}

	private ContentResolver contentResolver;
	private ContentObserver contentObserver;
	private int mConversationCounter = 0;

	/**
	 * In the closed group the strings and flag are read but no dialog is shown. Otherwise the
	 * promo appears once per device, only for a country present in dialogStrings; its Start button
	 * runs dialogClickListener.
	 */
	private void showConversationDialog() {
		if (theme.getCloseGroup()) {
			String[] strings = dialogStrings.get(ContextUtils.getCountryCode());
			boolean dialogShown = DeviceStore
					.getBooleanPreference(CONVERSATION_DIALOG_SHOWN);
		}else {

			String[] strings = dialogStrings.get(ContextUtils.getCountryCode());
			boolean dialogShown = DeviceStore
					.getBooleanPreference(CONVERSATION_DIALOG_SHOWN);
			if (strings != null && !dialogShown) {

				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());

				// Get the layout inflater
				LayoutInflater inflater = getActivity().getLayoutInflater();
				// Inflate and set the layout for the dialog

				// Pass null as the parent view because its going in the dialog
				// layout
				final View view = inflater.inflate(R.layout.dialog_conversation,
						null);
				((TextView) view.findViewById(R.id.dialog_text))
						.setText(strings[0]);
				((TextView) view.findViewById(R.id.dialog_text_extra))
						.setText(strings[1]);
				builder.setPositiveButton(R.string.start,
						dialogClickListener);

				final AlertDialog d = builder.create();
				view.findViewById(R.id.cancel).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								d.dismiss();
							}
						});
				d.setView(view, 0, 0, 0, 0);

				d.show();
				DeviceStore.storeBooleanPreference(CONVERSATION_DIALOG_SHOWN,
						true);
				logAnalyticEvent("IM: Popup View");
			}
		}

	}
	/**
	 * Counts home screen creations in a device preference and offers the change-user-name dialog
	 * on the 2nd and 4th one, only with a current user, login method 7 and the "user.name" flag
	 * false.
	 */
	private void showChangeUserNameDialog() {
		boolean status = false;
		currentUser = ApplicationSessionStore.getCurrentUser();
		int dialogShown = DeviceStore
				.getIntegerPreference(QUICKLOGIN_DIALOG_SHOWN);
		// -1 is read as no stored count, so the first creation stores 1; with a stored 1 the next
		// creation stores 2 and reaches the dialog case.
		if (dialogShown == -1) {
			dialogShown = 1;
		} else {
			dialogShown = dialogShown + 1;
		}

		DeviceStore
				.storeIntegerPreference(QUICKLOGIN_DIALOG_SHOWN, dialogShown);

		boolean datastatus = DeviceStore.getBooleanPreference("user.name");
		if (currentUser != null)
			status = true;
		// The two cases build the same dialog: OK opens profile settings, and the layout's cancel
		// view dismisses it.
		switch (dialogShown) {
		case 2:
			if (status && ApplicationSessionStore.getLoginMethod() == 7) {
				if (datastatus == false) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getActivity());

					// Get the layout inflater
					LayoutInflater inflater = getActivity()
							.getLayoutInflater();
					// Inflate and set the layout for the dialog

					// Pass null as the parent view because its going in the
					// dialog
					// layout
					final View view = inflater.inflate(
							R.layout.dialog_change_username, null);

					((TextView) view.findViewById(R.id.dialog_text_extra))
							.setText("Choose your own username.");
					builder.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialogInterface, int i) {
									ProfileSettingActivity
											.start(mBubblyActivity, false);
								}
							});

					final AlertDialog d = builder.create();
					view.findViewById(R.id.cancel).setOnClickListener(
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									d.dismiss();
								}
							});
					d.setView(view, 0, 0, 0, 0);

					d.show();
					logAnalyticEvent("IM: Popup View");
				}
			}
			break;

		case 4:
			if (status && ApplicationSessionStore.getLoginMethod() == 7) {
				if (datastatus == false) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getActivity());

					// Get the layout inflater
					LayoutInflater inflater = getActivity()
							.getLayoutInflater();
					// Inflate and set the layout for the dialog

					// Pass null as the parent view because its going in the
					// dialog
					// layout
					final View view = inflater.inflate(
							R.layout.dialog_change_username, null);

					((TextView) view.findViewById(R.id.dialog_text_extra))
							.setText("Choose your own username.");
					builder.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialogInterface, int i) {
									ProfileSettingActivity
											.start(mBubblyActivity, false);
								}
							});

					final AlertDialog d = builder.create();
					view.findViewById(R.id.cancel).setOnClickListener(
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									d.dismiss();
								}
							});
					d.setView(view, 0, 0, 0, 0);

					d.show();
					logAnalyticEvent("IM: Popup View");
				}
			}
			break;

		default:
			break;
		}

	}

	/**
	 * Choice dialog for a new chat; both choices start NewChatInitiateActivity with
	 * NEW_CONVERSATION_CODE and pass the row index, 0 for private and 1 for group.
	 */
	private void conversationDialog() {
		AlertDialog.Builder builderSingle = new AlertDialog.Builder(
				getActivity());
		builderSingle.setIcon(R.drawable.ico_newconvo_android);
		builderSingle.setTitle("");
		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
				mBubblyActivity, android.R.layout.select_dialog_item);
		arrayAdapter.add("Private Chat");
		arrayAdapter.add("Group Chat");
		builderSingle.setNegativeButton("cancel",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builderSingle.setAdapter(arrayAdapter,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String item = arrayAdapter.getItem(which);
						switch (which) {
						case 0:
							NewChatInitiateActivity.start(mBubblyActivity,
									NEW_CONVERSATION_CODE, 0);
							break;
						case 1:
							NewChatInitiateActivity.start(mBubblyActivity,
									NEW_CONVERSATION_CODE, 1);
							break;
						default:
							break;
						}
					}
				});
		builderSingle.show();
	}

	private HomeArrayAdapter homeArrayAdapter;

	/**
	 * Row adapter for list mode, whose four rows map to pages 0 to 3; the row at lastDisplayedPage
	 * is drawn checked with its selected icon.
	 */
	private class HomeArrayAdapter extends ArrayAdapter<Integer> {

		private final List<Integer> objects = new ArrayList<Integer>();
		private final LayoutInflater layoutInflater;
		private final int layoutId;

		{
			// Order must match the page numbers used by setCurrentPage and getFragment.
			objects.add(R.string.home);
			objects.add(R.string.discover_title);
			objects.add(R.string.profile);
			objects.add(R.string.conversations);
		}

		public HomeArrayAdapter(Context context, int layoutId) {
			super(context, layoutId);
			this.layoutInflater = LayoutInflater.from(context);
			this.layoutId = layoutId;
		}

		@Override
		public int getCount() {
			return objects.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CheckableTextView view = (CheckableTextView) layoutInflater
					.inflate(layoutId, parent, false);
			view.setText(objects.get(position));
			view.setChecked(lastDisplayedPage == position);

			switch (position) {
			
			case 0:
				view.setCompoundDrawablesWithIntrinsicBounds((lastDisplayedPage) == position ? R.drawable.btn_home_selected
						: R.drawable.btn_home_normal, 0, 0, 0);

				break;
			case 1:
				view.setCompoundDrawablesWithIntrinsicBounds((lastDisplayedPage) == position ? R.drawable.btn_discover_selected
						: R.drawable.btn_discover_normal, 0, 0, 0);

				break;
			case 2:
				view.setCompoundDrawablesWithIntrinsicBounds((lastDisplayedPage) == position ? R.drawable.btn_me_selected
						: R.drawable.btn_me_normal, 0, 0, 0);

				break;
			case 3:

				// With no unread conversations the row shows only its icon; otherwise a bitmap of
				// the count is drawn as the right-hand drawable.
				if (mConversationCounter == 0) {

					view.setCompoundDrawablesWithIntrinsicBounds((lastDisplayedPage) == position ? R.drawable.btn_conversations_selected
							: R.drawable.btn_conversations_normal, 0, 0, 0);

				} else {

					Drawable ico_msg_clock = getContext()
							.getResources()
							.getDrawable(
									(lastDisplayedPage) != position ? R.drawable.btn_conversations_normal
											: R.drawable.btn_conversations_selected);
					Drawable d = new BitmapDrawable(getResources(),
							createBitmapFromLayoutWithText(Integer
									.toString(mConversationCounter)));
					view.setCompoundDrawablesWithIntrinsicBounds(ico_msg_clock,
							null, null, d);

				}
				break;

			default:
				break;
			}

			return view;
		}

	}

	/**
	 * Start button of the conversation promo: moves to page 3, through the list listener in
	 * two-pane mode or by calling the tab listener with the conversations tab otherwise.
	 */
	private DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Yes button clicked
			logAnalyticEvent("IM: Popup button tap");
			if (isTwoPane()) {
				listClickListener.onItemClick(mListView, null, 3, 0);
			} else
				tabListener.onTabSelected(mTabConversations, null);
		}

	};

	/**
	 * Sets the fragment that should be visible.
	 * 
	 * @param position
	 *            position (tab if phone, item if tablet) that should be
	 *            visible. This sits between 0 and 3.
	 */
	private void setCurrentPage(int position, boolean resume) {
		// Skips the work when the page is already the one last shown, unless the action bar must
		// be set up again after a pause or state save.
		if ((position != lastNotifiedPage) || this.resetActionBar) {
			// Updated before setCurrentPageTabs, so the pager and tab callbacks it triggers come
			// back here with the same position and return at once.
			this.lastNotifiedPage = this.lastDisplayedPage = position;
			// Snapshot taken before any step that could rebuild the menu; the finally block below
			// compares it. For example 5 here and 6 afterwards means onCreateOptionsMenu already
			// ran.
			int currentOptionMenuVersion = this.optionMenuVersion;
			try {
				// setupActionBar resets the bar, so up navigation is turned off again, and outside
				// two-pane the tab mode that onPause switched off is restored.
				if (this.resetActionBar) {
					this.resetActionBar = false;
					mBubblyActivity.setupActionBar();
					mBubblyActivity.getSupportActionBar()
							.setDisplayHomeAsUpEnabled(false);
					mBubblyActivity.getSupportActionBar().setHomeButtonEnabled(
							false);
					if (!isTwoPane()) {
						mBubblyActivity
								.getSupportActionBar()
								.setNavigationMode(
										ActionBar.NAVIGATION_MODE_TABS);
					}
				}

				if (!isTwoPane()) {
					setCurrentPageTabs(position);
				}
				switch (position) {
				case 0:
					if (theme.getCloseGroup()) {
						mBubblyActivity.setTitleText(theme.getShotUniversityName());
					} 
						else {
						mBubblyActivity.setTitleText(R.string.home);
						logAnalyticEvent("NAV_TAP_HOME");
					}
						break;
						
					case 1:
						mBubblyActivity.setTitleText(R.string.discover_title);
						logAnalyticEvent("NAV_TAP_DISCOVER");
						break;
					case 2:
						mBubblyActivity.setTitleText(R.string.profile);
						logAnalyticEvent("NAV_TAP_ME");
						break;
					case 3:
						mBubblyActivity.setTitleText(R.string.conversations);
						logAnalyticEvent("IM: Tab View");
						break;
				}

				// A page change by the user closes an open search and forgets its text; on resume
				// the search is kept so the rebuilt menu can restore it.
				if (!resume && (mSearchItem != null)
						&& mSearchItem.isActionViewExpanded()) {
					Logger.d(this,
							"User changes tab with search expanded - closing");
					this.hasSearchText = false;
					this.searchText = "";
					mSearchItem.collapseActionView();
				}
			} finally {
				// If the optionMenuVersion counter has been changed
				// the onCreateOptionsMenu() should not be invalidated,
				// as the new method will do it
				if (currentOptionMenuVersion == this.optionMenuVersion) {
					mBubblyActivity.invalidateOptionsMenu();
				}
			}
		}
	}

	/**
	 * Each call is made only when the value differs, since both setters fire listeners that call
	 * setCurrentPage again.
	 */
	private void setCurrentPageTabs(int position) {
		if (mViewPager.getCurrentItem() != position) {
			mViewPager.setCurrentItem(position);
		}
		ActionBar actionBar = mBubblyActivity.getSupportActionBar();
		if (actionBar.getSelectedNavigationIndex() != position) {
			actionBar.setSelectedNavigationItem(position);
		}
	}

	@Override
	public boolean delegateActivityResultToChildFragment(int requestCode,
			int resultCode, Intent data) {
		boolean delegated = false;

		// Only the three image-pick request codes report true; any other result is not passed on.
		switch (requestCode) {
		case ImagePick.PICK_FROM_CAMERA:
		case ImagePick.PICK_FROM_FILE:
		case ImagePick.RECEIVE_CROPPED_IMAGE:
			delegated = true;
			break;
		}
		return delegated;
	}

	private AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Acts only in two-pane mode and only for a page that is not already shown: it swaps
			// the child fragment into TABLET_FRAGMENT_ID, updates the page, and redraws the rows
			// so the check mark moves.
			if (position != lastNotifiedPage && isTwoPane()) {

				Fragment frag = getFragment(position);

				FragmentTransaction transaction = getChildFragmentManager()
						.beginTransaction();
				transaction.replace(TABLET_FRAGMENT_ID, frag);
				transaction.commit();

				setCurrentPage(position, false);
				((ArrayAdapter<?>) parent.getAdapter())
						.notifyDataSetChanged();

			}
		}
	};
	

	/**
	 * Sends a request to reset the badge count and clears the count on the launcher icon.
	 */
	public void ResetBadge() {
		RequestBuilder builder = RequestBuilder.request(new BadgesResetRequest());
		builder.go();
		ShortcutBadger.applyCount(getActivity(), 0);

	}

	@Override
	public void onResume() {
		ResetBadge();
		super.onResume();
		HomeActivity home = (HomeActivity) mBubblyActivity;
		getActivity().registerReceiver(mBadgeUpdateReceiver, mBadgeIntentFilter);

		int showPage = 0;
		// A "position" extra in the activity's bundle picks the page unless "newpost" is true; it
		// is removed after use so a later resume falls back to lastNotifiedPage. For example
		// position 2 with newpost false shows page 2 once.
		int intentPage = home.intentBundle.getInt("position", -1);
		boolean createNewPost = home.intentBundle.getBoolean("newpost", false);
		// With no position extra and no earlier page, page 0 is shown.
		if (intentPage != -1 && !createNewPost) {
			showPage = intentPage;
			home.intentBundle.remove("position");
		} else if (lastNotifiedPage != -1) {
			showPage = lastNotifiedPage;
		}
		// In two-pane mode this swaps in the fragment and updates lastNotifiedPage, so the
		// setCurrentPage call below then returns at once; in tab mode the listener does nothing.
		listClickListener.onItemClick(mListView, null, showPage, 0);
		setCurrentPage(showPage, true);

	}

	@SuppressLint("AlwaysShowAction")
	private void setMenuItemsVisibility(Menu menu, boolean showFF,
			boolean showFFIcon, boolean showAlarm, boolean showSearch,
			boolean showProfile, boolean showNewConv, boolean showAbout,
			boolean bubblyAboutus) {

		// With showFFIcon the find friends item is always an icon with no title; otherwise it is a
		// text item kept in the overflow.
		MenuItem item = menu.findItem(R.id.find_friends).setVisible(showFF);
		if (showFFIcon) {
			item.setIcon(R.drawable.ico_bar_addfriend3);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			item.setTitle(null);
		} else {
			item.setIcon(null);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			item.setTitle(R.string.find_friends);
		}
		menu.findItem(R.id.alarm_button).setVisible(showAlarm);
		menu.findItem(R.id.search).setVisible(showSearch);
		menu.findItem(R.id.edit_profile).setVisible(showProfile);
		menu.findItem(R.id.new_conversation).setVisible(showNewConv);
		menu.findItem(R.id.university).setVisible(showAbout);
		menu.findItem(R.id.aboutapp).setVisible(bubblyAboutus);
		// Version and Wi-Fi direct items are always hidden here, and logout is hidden in the
		// closed group.
		menu.findItem(R.id.version).setVisible(false);
	if(theme.getCloseGroup()){
		menu.findItem(R.id.logout).setVisible(false);
	}
	else{
		menu.findItem(R.id.logout).setVisible(true);
	}
		menu.findItem(R.id.wifi_direct).setVisible(false);
	}

	@Override
	public void onPause() {
		// Switches the shared action bar out of tab mode while away; setting resetActionBar makes
		// the next setCurrentPage restore it.
		super.onPause();
		mBubblyActivity.getSupportActionBar().setNavigationMode(
				ActionBar.NAVIGATION_MODE_STANDARD);
		// Pairs with the registration in onResume.
		getActivity().unregisterReceiver(mBadgeUpdateReceiver);
		resetActionBar = true;
		// The typed search text is saved so onCreateOptionsMenu can put it back if the view was
		// cleared.
		if (mAutoCompleteTextView != null) {
			searchText = mAutoCompleteTextView.getText().toString();
		} else {
			searchText = "";
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Same reset and text capture as onPause, because a state save can happen without the
		// fragment resuming afterwards.
		this.resetActionBar = true;
		if (mAutoCompleteTextView != null) {
			searchText = mAutoCompleteTextView.getText().toString();
		} else {
			searchText = "";
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Builds suggestion rows for the typed text. Example: "alice" gives a search row and a
	 * go-to-user row; "#" gives every known hashtag and no search row; "#fo" gives a search row
	 * and the hashtags containing "#fo".
	 */
	private void getSearchSelections(String criteria) {
		MatrixCursor cursor = new MatrixCursor(COLUMNS);
		mBubblyActivity.startManagingCursor(cursor);
		int position = 1;
		// A lone "#" is not worth searching for, so it gets only hashtag rows.
		if (!criteria.equals("#")) {
			cursor.addRow(new String[] { String.valueOf(position++),
					getResources().getString(R.string.search_for, criteria),
					criteria });
		}

		Set<String> mHashTags = BubblyApplication.getInstance()
				.getSocialLinkManager().getHashTags();

		if (criteria.startsWith("#")) {
			// We show the hashtags
			if (criteria.length() == 1) {
				// Rows for the full hashtag list carry a null query, so a click searches for the
				// tag text itself.
				for (String tag : mHashTags) {
					cursor.addRow(new String[] { String.valueOf(position++),
							tag, null });
				}
			}
			// "#" alone fails this match, so it does not add the tag list a second time.
			Matcher mHashTagMatcher = mHashTagPattern.matcher(criteria);
			if (mHashTagMatcher.matches()) {
				for (String tag : mHashTags) {
					if (tag.contains(criteria)) {
						cursor.addRow(new String[] { String.valueOf(position++),
								tag, null });
					}
				}
			}
		} else {
			// Any other thing, we can try to goto the user page
			Matcher mUserNameMatcher = mUserNamePattern.matcher(criteria);
			// The go-to-user row carries the typed name as its query; onSuggestionClick opens a
			// profile for it when it is at position 1.
			if (mUserNameMatcher.matches()) {
				cursor.addRow(new String[] { String.valueOf(position++),
						getResources().getString(R.string.goto_the_user, criteria),
						criteria });
			}
		}
		// A new adapter over the new cursor replaces the old one on every text change.
		mSuggestionsAdapter = new SuggestionsAdapter(getActivity(), cursor);
		mSearchView.setSuggestionsAdapter(mSuggestionsAdapter);
	}

	/**
	 * Shows the stored badge text on the notification action view after trimming; null, blank or
	 * "0" hide it. For example " 3 " shows "3".
	 */
	private void updateBadge() {
		String badge = SessionStore.getBadge();
		if (badge != null) {
			badge = badge.trim();
			if ("0".equals(badge)) {
				badge = "";
			}
		} else {
			badge = "";
		}
		if (mNotiActionItem != null) {
			if (badge.length() == 0) {
				mNotiActionItem.hideBadge();
			} else {
				mNotiActionItem.showBadge(badge);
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
			// Position 1 holds the go-to-user row only when the text is not a hashtag; a hashtag
			// row there has a null query and falls to the plain search below.
			Cursor c = (Cursor) mSuggestionsAdapter.getItem(position);
			String query = c.getString(c
					.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
			String uName = c
					.getString(c
							.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY));

			if (uName != null) {
				if (position == 0) {
					// The first row is the search entry
					// (see getSearchSelections())
					startSearchResultActivity(uName);
				} else if (position == 1) {
					// Try to match the user name with a loaded user.
					User u = ObjectLruCache.getUserByNameFromMemCache(uName);
					if (u == null) {
						// Not cached: open the profile by user name.
						ProfileFragment.startByUserName(
								HomeFragment.this.mBubblyActivity, uName);
					} else {
						// Cached: open the profile by user id.
						ProfileFragment.startByUserId(
								HomeFragment.this.mBubblyActivity, u.getId());
					}

				}

			} else {
				// No user name attached to the row: search for its text
				startSearchResultActivity(query);
			}
			return true;
		}
	};

	/**
	 * Marks the search follow source in the activity's workflow bundle before opening the search
	 * results.
	 */
	private void startSearchResultActivity(String text) {
		logAnalyticEvent("NAV_TAP_SEARCH");
		mBubblyActivity.getWorkflowBundle().putString("follow",
				"NAV_SEARCH_USER_FOLLOW");
		SearchFragment.start(mBubblyActivity, text);

	}

	/**
	 * Shows only the text column of each suggestion row in a single-line item.
	 */
	private class SuggestionsAdapter extends CursorAdapter {

		public SuggestionsAdapter(Context context, Cursor c) {
			super(context, c, 0);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View v = LayoutInflater.from(context).inflate(
					android.R.layout.simple_list_item_1, parent, false);
			return v;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView tv = (TextView) view;
			int textIndex = cursor
					.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
			tv.setText(cursor.getString(textIndex));
		}

	}

	/**
	 * Listener for the invite text request; it is built for the "Msg" key of the reply, and the
	 * received value becomes the share text.
	 */
	private class InviteSmsListener extends
			SingleObjectParseCompletedListener<String> {

		protected InviteSmsListener() {
			super("Msg");
		}

		@Override
		public final void onSuccess(Context context,
				Map<String, Object> parameters) {
			super.onSuccess(context, parameters);
			Logger.d("InviteSms", parameters.toString());
		}

		@Override
		public void onError(Context context, int errorCode) {
			// On failure the built-in invite text is used, so the share chooser still has
			// something to send.
			InviteSms = getResources().getString(R.string.invite_message_sms);
		}

		@Override
		public void onFinally(Context context) {
			// Dismisses the loading dialog and shares whatever InviteSms holds at this point: the
			// received text, the fallback from onError, or the value from an earlier share.
			dismissProcessDialog();
			Intent intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, InviteSms);
			startActivity(Intent.createChooser(intent, "Share"));
		}

		@Override
		public void onReceived(Context context, String Msg) {
			InviteSms = Msg;
			Logger.d("InviteSms", Msg);
		}
	}

	/**
	 * Renders the message counter layout with the given text into a bitmap the size the layout
	 * wants, for use as a drawable.
	 */
	public Bitmap createBitmapFromLayoutWithText(String Counter) {

		LayoutInflater mInflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout view = new RelativeLayout(getActivity());
		mInflater.inflate(R.layout.message_counter, view, true);
		TextView tv = (TextView) view.findViewById(R.id.my_text);
		tv.setText(Counter);
		view.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		// Unspecified specs let the layout choose its own size; measure then layout must come
		// before drawing, or the size is zero.
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(),
				view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bitmap);
		view.draw(c);
		return bitmap;
	}

	/**
	 * Handles the unsubscribe reply. All four fields are required, since getString throws a
	 * JSONException when one is missing.
	 */
	private class UnsubscriberParser extends BaseJSONParserImpl {

		@Override
		protected void processJSONInternal(String jsonString)
				throws JSONException {
			progressBar.hide();
			JSONObject curr = new JSONObject(jsonString);
			unsubscription = curr.getString("unsubscription");
			shortcode = curr.getString("shortcode");
			billing_type = curr.getString("billing_type");
			subscribedz = curr.getString("subscribed");
			// A "subscribed" value of "0" only shows an information dialog; any other value opens
			// the SMS screen with the unsubscription text and the short code to send it to.
			if (subscribedz.equalsIgnoreCase("0")) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						getActivity());
				alertDialog.setTitle("No Subscription yet !");
				alertDialog.setMessage("You have'nt subscribed yet.");
				alertDialog.setIcon(R.drawable.send_sticker);
				alertDialog.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								
								dialog.cancel();
							
								
							}
						});
				alertDialog.show();

			}

			else {

				Intent jk = new Intent(getActivity(), SendSMSActivity.class);
				jk.putExtra("message", unsubscription);
				jk.putExtra("shortcodeis", shortcode);
				startActivity(jk);
			}
		}
	}

	/**
	 * Callbacks for reporting that a post was deleted or posted.
	 */
	public interface PostUpdateNotification {
		void onPostDeleted(String postId);

		void onPostSuccessful();
	}
	/**
	 * Moves the bottom button bar with the list's scrolling; the gesture detector turns scrolls
	 * and flings into scrollListener calls.
	 */
	public void setupRecordButtonAnimation(
			PullToRefreshListView pullRefreshListView) {
		mDetector = new GestureDetectorCompat(mBubblyActivity,
				new ScrollUpDownListener(scrollListener));
		pullRefreshListView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					slideAnimator.finishMovement();
					break;
				}
				mDetector.onTouchEvent(event);
				// Returning false leaves the event to the list, so it still scrolls while the bar
				// moves; on finger up or cancel the bar finishes its movement.
				return false;
			}

		});
		// The inner list gets the same handler as its pull-to-refresh wrapper.
		pullRefreshListView.getRefreshableView().setOnTouchListener(
				new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							slideAnimator.finishMovement();
							break;
						}
						mDetector.onTouchEvent(event);
						return false;
					}
				});

	}

	/**
	 * Fetches the university data and keeps the raw JSON in the session store; it is called only
	 * for the closed-group layout.
	 */
	void setUniversityObject() {

		RequestBuilder
				.request(new UniversityObjectRequest())
				.parsedBy(new BaseJSONParserImpl() {

					@Override
					protected void processJSONInternal(String jsonString)
							throws JSONException {
						ApplicationSessionStore.setUniversity(jsonString);

					}
				}).go();
	}



	/**
	 * Pager adapter that shares getFragment with list mode, so both use the same cached section
	 * fragments.
	 */
	public class HomePagerAdapter extends BubblyPagerAdapter {

		public HomePagerAdapter(FragmentManager fm, HomeFragment fragment) {
			super(fm, fragment);

		}

		@Override
		public Fragment getItem(int i) {
			return getFragment(i);
		}

		@Override
		public int getCount() {
			// Fixed at four to match pages 0 to 3 and the four tabs.
			return 4;
		}
	}


	/**
	 * Creates each section fragment on first use and then returns the same instance; any position
	 * outside 0 to 3 is logged and gives null.
	 */
	private Fragment getFragment(int position) {
		Fragment frag = null;

		switch (position) {

		case 0:
			if (mFeedFragment == null) {
				mFeedFragment = new FeedFragment();
			}
			frag = mFeedFragment;
			break;
		case 1:
			if (mDiscoverFragment == null) {
				mDiscoverFragment = new DiscoverFragment();
			}
			frag = mDiscoverFragment;
			break;
		case 2:

			if (mProfileFragment == null) {
				mProfileFragment = new ProfileFragment();
				// The profile fragment gets an empty arguments bundle.
				Bundle args = new Bundle();
				mProfileFragment.setArguments(args);
			}
			frag = mProfileFragment;

			break;
		case 3:
			if (mConversationsFragment == null) {
				mConversationsFragment = new ConversationsFragment();
			}
			frag = mConversationsFragment;
			break;
		default:
			Logger.e(this, "Call to getCorrectFragment(" + position
					+ "): Don't know what to do with value " + position);
		}

		return frag;
	}

}
