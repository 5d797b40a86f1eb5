/*
 * Runs the final step of signing up through a social network or phone number. It shows editable
 * username and display-name fields, a network profile picture and a list of suggested users to
 * follow. start and startTelco pass the sign-up info to onCreate as JSON in the fragment
 * arguments. The Next menu item or the keyboard's Done key sends the username to the server for a
 * check, and only an "available" answer leads to createUser. createUser sends the network's stored
 * credentials and the ids of the users marked as followed; on success it opens the home screen and
 * finishes the activity.
 */
package com.garvelin.main.login;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.garvelin.R;
import com.garvelin.framework.BubblyFragment;
import com.garvelin.interfaces.ProfileImage;
import com.garvelin.main.home.HomeActivity;
import com.garvelin.main.home.ProfileImageView;
import com.garvelin.main.home.discover.UserView;
import com.garvelin.model.user.User;
import com.garvelin.net.ApplicationSessionStore;
import com.garvelin.net.ErrorCodes;
import com.garvelin.net.LoginResponseParser;
import com.garvelin.net.RequestBuilder;
import com.garvelin.net.SingleObjectParseCompletedListener;
import com.garvelin.utils.ContextUtils;
import com.garvelin.utils.Toaster;
import com.garvelin.utils.Utils;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jraf.android.backport.switchwidget.Switch;

public class SocialSignUpFragment extends BubblyFragment {
	// //////////////////////////////////////////////////////////////////////////////
	// Members
	public static final String SOCIAL_NETWORK_TYPE = "social_network_type";
	private static final String SIGN_UP_INFO = "sign.up.info";
	/**
	 * Argument key that only startTelco fills, so for the other networks onCreate reads null here.
	 */
	private static final String VERIFICATION_CODE = "verification_code";
	/**
	 * Network code from the arguments: 1 Facebook, 2 Twitter, 3 Google, 4 telephony, 5 Yahoo; it
	 * selects the profile image, the follow switch and the credential set sent by createUser.
	 */
	private int mAuthorizeNetwork = 0;
	private GetSignUpInfoParserAsync.SignUpInfo mSignUpInfo;
	private EditText mUsername;
	private EditText mDisplayName;
	/**
	 * These two fields fill the edit texts in onCreateView; the follow click handler and
	 * createUser copy the typed text back into them, so a rebuilt view shows the last input.
	 */
	private String displayName = "";
	private String userName = "";
	private boolean followBubbly = true;
	/**
	 * Only bound for Twitter (code 2); for every other network it stays null.
	 */
	private Switch mSwitch;
	private String verificationCode = null;

	/**
	 * What to do once the server reports a username as available: SILENT does nothing,
	 * MOVE_FORWARD focuses the display name, CREATE submits the account.
	 */
	public enum CheckState {
		SILENT, MOVE_FORWARD, CREATE
	};

	public static void start(FragmentActivity act, int authorizeNetwork, GetSignUpInfoParserAsync.SignUpInfo signUpInfo) {
		Bundle bundle = new Bundle();
		// The Gson setup here (only @Expose fields) must match the one onCreate uses to read the
		// info back, or fields would be lost on the way.
		bundle.putString(SIGN_UP_INFO, new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(signUpInfo, GetSignUpInfoParserAsync.SignUpInfo.class));
		bundle.putInt(SOCIAL_NETWORK_TYPE, authorizeNetwork);
		BubblyFragment.start(act, new SocialSignUpFragment(), bundle, BubblyFragment.PHONE_FRAGMENT_ID, true);
	}

	public static void startTelco(FragmentActivity act, GetSignUpInfoParserAsync.SignUpInfo signUpInfo, String verificationCode) {
		Bundle bundle = new Bundle();
		bundle.putString(SIGN_UP_INFO, new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(signUpInfo, GetSignUpInfoParserAsync.SignUpInfo.class));
		// Telephony sign-up always uses network code 4; the verification code travels with it and
		// is later sent as msisdn_code.
		bundle.putInt(SOCIAL_NETWORK_TYPE, 4);
		bundle.putString(VERIFICATION_CODE, verificationCode);
		BubblyFragment.start(act, new SocialSignUpFragment(), bundle, BubblyFragment.PHONE_FRAGMENT_ID, true);
	}

	// //////////////////////////////////////////////////////////////////////////////
	/**
	 * Fragment lifecycle
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSignUpInfo = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(getArguments().getString(SIGN_UP_INFO), GetSignUpInfoParserAsync.SignUpInfo.class);
		mAuthorizeNetwork = getArguments().getInt(SOCIAL_NETWORK_TYPE);
		verificationCode = getArguments().getString(VERIFICATION_CODE);
		// The suggested username is filled in only when the server flagged it available with "1";
		// the display name is always filled in.
		if (mSignUpInfo.getUserNameCheck().getUserNameAvailable().equals("1")) {
			userName = mSignUpInfo.getUserNameCheck().getUserName();
		}
		displayName = mSignUpInfo.getUserNameCheck().getDisplayName();
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_social_signup, container, false);
		ListView listView = (ListView) v.findViewById(R.id.list_view);
		ArrayList<User> users = mSignUpInfo.getFollowings();
		// Users with a null product have their follow flag toggled before the list is shown;
		// createUser later sends each user whose flag is then set.
		for (User user : users) {
			if (user.getProduct() == null) {
				user.toggleFollowed();
			}
		}
		View header = inflater.inflate(R.layout.list_item_social_header, listView, false);
		ProfileImageView profileView = (ProfileImageView) header.findViewById(R.id.profile_image);
		mUsername = (EditText) header.findViewById(R.id.username);
		mUsername.setText(userName);
		mUsername.setOnEditorActionListener(editorActionListener);
		mDisplayName = (EditText) header.findViewById(R.id.fullname);
		mDisplayName.setText(displayName);
		mDisplayName.setOnEditorActionListener(editorActionListener);
		View followLayout = header.findViewById(R.id.follow_layout);

		// 1 = Facebook, 2 = Twitter, 3 = Google
		final String profileImageUrl;
		// Telephony, Yahoo and unknown codes have no stored photo, so the header gets a null image
		// URL.
		switch (mAuthorizeNetwork) {
		case 1:
			profileImageUrl = ApplicationSessionStore.getFacebookPhoto();
			break;
		case 2:
			profileImageUrl = ApplicationSessionStore.getTwitterProfileUrl();
			break;
		case 3:
			profileImageUrl = ApplicationSessionStore.getGooglePhoto();
			break;
		default:
			profileImageUrl = null;
			break;
		}
		profileView.setProfileImages(new ProfileImage() {

			@Override
			public String getUserName() {
				return userName;
			}

			@Override
			public String getUserId() {
				return displayName;
			}

			@Override
			public String getRibbonImage() {
				return null;
			}

			@Override
			public String getProfileImage(ImageType type) {
				return profileImageUrl;
			}
		});

		// The "follow" switch exists only for Twitter, whose request carries it as like_bubbly;
		// other networks hide the layout.
		switch (mAuthorizeNetwork) {
		case 2:
			mSwitch = (Switch) followLayout.findViewById(R.id.switch_follow);
			mSwitch.setChecked(followBubbly);
			break;
		default:
			followLayout.setVisibility(View.GONE);
			break;
		}
		// The header is added before setAdapter, which older ListView versions require.
		listView.addHeaderView(header);
		listView.setAdapter(new SocialAdapter(getActivity(), users));
		return v;
	}

	// //////////////////////////////////////////////////////////////////////////////
	/**
	 * Fragment resume
	 */
	@Override
	public void onResume() {
		super.onResume();
		mBubblyActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mBubblyActivity.setTitleText(R.string.confirm_details);
	}

	// //////////////////////////////////////////////////////////////////////////////
	/**
	 * Fragment pause
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Any open progress dialog is closed and the keyboard is hidden when leaving, using the
		// username field's window token.
		dismissProcessDialog();
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mUsername.getWindowToken(), 0);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_next, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	// //////////////////////////////////////////////////////////////////////////////
	/**
	 * Fragment menu
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_next) {
			checkUsername(CheckState.CREATE);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Validates locally first (non-empty, then Utils format rule) and only then asks the server; a
	 * local failure focuses the field and shows a message without a request. The local userName
	 * shadows the field and does not update it.
	 */
	private void checkUsername(CheckState state) {
		String userName = mUsername.getText().toString();
		if (!Utils.isNullOrEmpty(userName)) {
			if (Utils.isUserNameValid(userName)) {
				CheckUserNameRequest cunr = new CheckUserNameRequest(userName);
				// The outcome arrives in CheckUserNameListener, which carries the given state to
				// decide the next step.
				RequestBuilder.request(cunr).parsedBy(new CheckUserNameParserAsync()).notifying(new CheckUserNameListener(state)).within(this).go();
			} else {
				mUsername.requestFocus();
				Toaster.crouton(getActivity(), R.string.incorrect_username);
			}
		} else {
			mUsername.requestFocus();
			Toaster.crouton(getActivity(), R.string.user_name_missing);
		}
	}

	private void createUser() {
		// The dialog stays up until CreateUserListener.onFinally closes it.
		getProcessDialog().setMessage(R.string.loading, false).show();
		UserCreateRequest uCReq = new UserCreateRequest();
		userName = mUsername.getText().toString();
		displayName = mDisplayName.getText().toString();
		StringBuilder sb = new StringBuilder();
		// Joins followed ids with commas: with users 7 and 9 followed the builder holds "7,9,",
		// and the trailing comma is cut to give "7,9"; with none followed it stays "".
		for (User user : mSignUpInfo.getFollowings()) {
			if (user.isFollowed()) {
				sb.append(user.getId()).append(",");
			}
		}
		String followerIds = sb.toString();
		if (followerIds.length() > 0) {
			followerIds = followerIds.substring(0, followerIds.length() - 1);
		}
		// 1 = Facebook, 2 = Twitter, 3 = Google, 4 = telephony, 5 = Yahoo
		switch (mAuthorizeNetwork) {
		case 1:
			uCReq.setFacebookParams(userName, displayName, ApplicationSessionStore.getFacebookToken(), followerIds, ApplicationSessionStore.getFacebookPhoto());
			break;
		case 3:
			uCReq.setGoogleParams(userName, displayName, ApplicationSessionStore.getGoogleEmail(), ApplicationSessionStore.getGoogleToken(), followerIds, ApplicationSessionStore.getGooglePhoto());
			break;
		case 2:
			// mSwitch is non-null here because it was bound for the same network code 2.
			uCReq.setTwitterParams(userName, displayName, ApplicationSessionStore.getTwitterAccessToken(), ApplicationSessionStore.getTwitterVerifier(), mSwitch.isChecked(), followerIds, ApplicationSessionStore.getTwitterProfileUrl());
			break;
		case 4:
			uCReq.setTelcoParams(userName, displayName, ApplicationSessionStore.getTelcoEmail(), ApplicationSessionStore.getTelcoNumber(), verificationCode, ContextUtils.getSimOperator(), followerIds);
			break;
		case 5:
			uCReq.setYahooParams(userName, displayName, ApplicationSessionStore.getYahooEmail(), ApplicationSessionStore.getYahooToken(), followerIds);
			break;
		// An unknown code sends the request with no network credentials set.
		default:
			break;
		}

		RequestBuilder.request(uCReq).parsedBy(new LoginResponseParser()).notifying(new CreateUserListener()).within(this).go();
	}

	private class CheckUserNameListener extends SingleObjectParseCompletedListener<CheckUserNameParserAsync.UserNameCheck> {
		private CheckState state;

		public CheckUserNameListener(CheckState state) {
			super("user_name_check");
			this.state = state;
		}

		@Override
		public void onError(Context context, int errorCode) {
			// A failed check only closes any open dialog and shows nothing else.
			dismissProcessDialog();
		}

		@Override
		public void onReceived(Context context, CheckUserNameParserAsync.UserNameCheck item) {
			// Only the string "1" counts as available; any other value focuses the username field
			// and reports it taken.
			if (item.getUserNameAvailable().equals("1")) {
				switch (state) {
				case CREATE:
					createUser();
					break;
				case MOVE_FORWARD:
					mDisplayName.requestFocus();
					break;
				case SILENT:
					break;
				}
			} else {
				mUsername.requestFocus();
				Toaster.crouton(getActivity(), R.string.user_name_taken);
				dismissProcessDialog();
			}
		}
	}

	private class CreateUserListener extends SingleObjectParseCompletedListener<String> {
		CreateUserListener() {
			super("user_name");
		}

		@Override
		public final void onSuccess(Context context, Map<String, Object> others) {
			super.onSuccess(context, others);
		}

		@Override
		public void onError(Context context, int errorCode) {

			// The two block-level server codes get their own message; every other error falls
			// through to the default handling.
			if (errorCode == ErrorCodes.SERVER_524_BLOCK_USER_LEVEL_ONE) {
				Toaster.crouton(getActivity(), R.string.report_user_second_warning);
			} else if (errorCode == ErrorCodes.SERVER_525_BLOCK_USER_LEVEL_TWO) {
				Toaster.crouton(getActivity(), R.string.report_user_major_offense);
			} else {
				super.onError(context, errorCode);
			}
		}

		@Override
		public void onFinally(Context context) {
			dismissProcessDialog();
		}

		/**
		 * Logs the sign-up, then starts the home screen and finishes this activity.
		 */
		@Override
		public void onReceived(Context context, String userName) {
			logAnalyticEvent("uploadRegistrationEvent", userName);
			logAnalyticEvent("SIGNUP_NEW_SOCIAL_USER_CREATED");
			HomeActivity.hardStart(mBubblyActivity, 0);
			mBubblyActivity.finish();
		}
	}

	/**
	 * Attached to both edit texts: Next checks the username and moves to the display name, Done
	 * checks and then creates the account; other actions fall through to default handling.
	 */
	private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_NEXT) {
				checkUsername(CheckState.MOVE_FORWARD);
				return true;
			} else if (actionId == EditorInfo.IME_ACTION_DONE) {
				checkUsername(CheckState.CREATE);
				return true;
			}
			return false;
		}
	};

	private static final int WAIT_DURATION = 1500;
	/**
	 * Delays the username check: each non-empty edit cancels the pending check and schedules a
	 * SILENT one, so typing "abc" quickly sends one request 1500 ms after the last key.
	 */
	private TextWatcher userNameWatcher = new TextWatcher() {
		private Runnable mRunnable;
		private final Handler mHandler = new Handler();

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			final String userName = s.toString();
			if (!Utils.isNullOrEmpty(userName)) {
				if (mRunnable != null) {
					mHandler.removeCallbacks(mRunnable);
				}
				mRunnable = new Runnable() {

					@Override
					public void run() {
						// Skips the check if the fragment has been hidden or detached during the
						// delay.
						if (isVisible() && getActivity() != null) {
							checkUsername(CheckState.SILENT);
						}
					}
				};
				mHandler.postDelayed(mRunnable, WAIT_DURATION);
			}
		}
	};

	// //////////////////////////////////////////////////////////////////////////////
	/**
	 * Social user's sign up adapter & holder
	 */
	private class SocialAdapter extends ArrayAdapter<User> {
		/**
		 * The same list object as the sign-up info's followings, so follow toggles made here are
		 * what createUser reads.
		 */
		private final List<User> items;

		public SocialAdapter(Context context, List<User> objects) {
			super(context, 0, objects);
			items = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			final User user = items.get(position);

			// A new holder is made when there is no recycled view or the recycled view has no
			// holder tag.
			if (convertView == null || convertView.getTag() == null) {
				UserViewHolder userViewHolder = new UserViewHolder();
				userViewHolder.mUserView = new UserView();
				view = userViewHolder.mUserView.getView(getContext(), user, followListener);
				view.setTag(userViewHolder);
			} else {
				UserViewHolder userViewHolder = (UserViewHolder) convertView.getTag();
				view = userViewHolder.mUserView.getView(getContext(), user, followListener);
			}
			view.setBackgroundResource(android.R.color.white);
			return view;
		}

		/**
		 * Expects the clicked view's tag to be its User. Saves the typed names and the switch
		 * state into the fragment fields before refreshing the list.
		 */
		View.OnClickListener followListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				User item = (User) v.getTag();
				item.toggleFollowed();
				SocialSignUpFragment.this.userName = mUsername.getText().toString();
				SocialSignUpFragment.this.displayName = mDisplayName.getText().toString();
				if (mSwitch != null) {
					SocialSignUpFragment.this.followBubbly = mSwitch.isChecked();
				}
				notifyDataSetChanged();
			}
		};
	}

	static class UserViewHolder {
		UserView mUserView;
	}
}
