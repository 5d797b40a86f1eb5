/*
 * Provides the email-or-user-name and password login screen. The Next key or picking a suggested
 * account validates the identifier and moves focus to the password. The Done key or the Next menu
 * item runs checkPassword, which shows a progress dialog and sends an email LoginRequest through
 * RequestBuilder with a LoginResponseParser. On success, LoginListener starts AsyncDownload, which
 * may download university theme images, then stores the typed password for this device and opens
 * HomeActivity. On error the dialog is dismissed and a message is shown for known server codes.
 */
package com.garvelin.main.login;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.garvelin.R;
import com.garvelin.framework.BubblyFragment;
import com.garvelin.main.home.HomeActivity;
import com.garvelin.main.theme.theme;
import com.garvelin.model.cug.University;
import com.garvelin.net.ApplicationSessionStore;
import com.garvelin.net.ErrorCodes;
import com.garvelin.net.LoginResponseParser;
import com.garvelin.net.RequestBuilder;
import com.garvelin.net.SimpleParseCompletedListener;
import com.garvelin.utils.ContextUtils;
import com.garvelin.utils.Installation;
import com.garvelin.utils.Toaster;
import com.garvelin.utils.Utils;

public class LoginFragment extends BubblyFragment {

	private AutoCompleteTextView mEmailOrName;
	private EditText mPassword;
	private TextView submit;

	public static void start(FragmentActivity act) {
		start(act, new LoginFragment(), null, PHONE_FRAGMENT_ID, true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Without this call onCreateOptionsMenu is not invoked, and the menu_next item that
		// triggers login would not appear.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_login, container, false);
		mEmailOrName = (AutoCompleteTextView) v.findViewById(R.id.email);
		String primaryEmail = ContextUtils.getPrimaryEmail();
		// The account suggestions and both listeners on the identifier field are attached only
		// when a primary email exists. Otherwise the Next key on that field is not routed through
		// editorActionListener.
		if (primaryEmail != null) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, ContextUtils.getDeviceEmailAccounts());
			mEmailOrName.setAdapter(adapter);
			mEmailOrName.setOnItemClickListener(itemClickListener);
			mEmailOrName.setOnEditorActionListener(editorActionListener);

		}

		mPassword = (EditText) v.findViewById(R.id.password);
		mPassword.setOnEditorActionListener(editorActionListener);

		TextView tv = (TextView) v.findViewById(R.id.forgot_password);
		tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				showPasswordDialog(container);
			}
		});

		return v;
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			checkEmailUserName();
		}
	};

	/**
	 * Both fields share this listener, so the IME action decides what happens, not which field
	 * raised it. Returning false for other actions leaves them to the default handling.
	 */
	private OnEditorActionListener editorActionListener = new OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

			boolean handled = true;

			switch (actionId) {

				case EditorInfo.IME_ACTION_NEXT:

					checkEmailUserName();
					break;

				case EditorInfo.IME_ACTION_DONE:

					checkPassword();
					break;

				default:

					handled = false;
					break;
			}
			return handled;
		}
	};

	@Override
	public void onResume() {

		super.onResume();
		mBubblyActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mBubblyActivity.setTitleText(R.string.login);
		mEmailOrName.requestFocus();
	}

	@Override
	public void onPause() {

		super.onPause();
		// Ensures no loading dialog stays on screen after the fragment pauses, for example while a
		// request is still running.
		dismissProcessDialog();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.menu_next, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean retVal = false;

		if (item.getItemId() == R.id.menu_next) {

			checkPassword();
			retVal = true;
		}
		else {
			retVal = super.onOptionsItemSelected(item);
		}
		return retVal;
	}

	/**
	 * Accepts the identifier when it passes either the email check or the user-name check, then
	 * moves focus to the password field. A rejected value gets a message chosen by whether it
	 * contains "@". For example "bob@" shows incorrect_email and "b!" shows incorrect_username.
	 */
	private void checkEmailUserName() {

		String emailOrName = mEmailOrName.getText().toString();

		if (!Utils.isNullOrEmpty(emailOrName)) {

			if (Utils.isValidEmailAddress(emailOrName) || Utils.isUserNameValid(emailOrName)) {

				mPassword.requestFocus();
			}
			else {
				if (emailOrName.contains("@")) {

					Toaster.crouton(getActivity(), R.string.incorrect_email);
				}
				else {

					Toaster.crouton(getActivity(), R.string.incorrect_username);
				}
			}
		}
		else {
			Toaster.crouton(getActivity(), R.string.email_username_missing);
		}

	}

	/**
	 * Repeats the identifier checks, then requires a password longer than three characters. "abc"
	 * is rejected with password_short, while "abcd" proceeds. The loading dialog shown here is
	 * closed in LoginListener.onError, in AsyncDownload.onPostExecute or in onPause.
	 */
	private void checkPassword() {

		String emailOrName = mEmailOrName.getText().toString();

		if (!Utils.isNullOrEmpty(emailOrName)) {

			if (Utils.isValidEmailAddress(emailOrName) || Utils.isUserNameValid(emailOrName)) {

				String password = mPassword.getText().toString();

				if (!Utils.isNullOrEmpty(password) && (password.length() > 3)) {

					getProcessDialog().setMessage(R.string.loading, false).show();

					LoginRequest login = new LoginRequest();
					// setEmailParams selects network code 6. The request therefore posts to
					// BubblyApi.getLogin with the identifier (as email or user_name) and this
					// password.
					login.setEmailParams(emailOrName, password);

					// The parsed result is delivered to a LoginListener that keeps the typed
					// password so it can be stored only after a successful login.
					RequestBuilder.request(login).parsedBy(new LoginResponseParser()).notifying(new LoginListener(password)).within(this).go();
				}
				else {
					mPassword.requestFocus();
					Toaster.crouton(getActivity(), R.string.password_short);
				}
			}
			else {

				mEmailOrName.requestFocus();

				if (emailOrName.contains("@")) {

					Toaster.crouton(getActivity(), R.string.incorrect_email);
				}
				else {

					Toaster.crouton(getActivity(), R.string.incorrect_username);
				}
			}
		}
		else {

			Toaster.crouton(getActivity(), R.string.email_username_missing);
		}

	}

	private class LoginListener extends SimpleParseCompletedListener {

		String password;

		LoginListener(String password) {

			this.password = password;
		}

		@Override
		public void onSuccess(Context context) {
			// The password travels on to AsyncDownload, which stores it only after any theme
			// downloads have finished.
			new AsyncDownload(password).execute(); //pass password in constructor
		}

		@Override
		public void onError(Context context, int errorCode) {

			// The dialog is dismissed first, so it closes for every error code. Codes not listed
			// in the switch close it without showing a message.
			dismissProcessDialog();

			switch (errorCode) {

				case ErrorCodes.SERVER_525_BLOCK_USER_LEVEL_TWO:
					Toaster.crouton(getActivity(), R.string.report_user_major_offense);
					break;
				case ErrorCodes.SERVER_524_BLOCK_USER_LEVEL_ONE:
					Toaster.crouton(getActivity(), R.string.report_user_second_warning);
					break;
				case ErrorCodes.SERVER_501_VALIDATION_ERROR:
					Toaster.crouton(getActivity(), R.string.validation_notification);
					break;

				case ErrorCodes.SERVER_512_INVALID_LOGIN:
					Toaster.crouton(getActivity(), R.string.password_wrong);
					break;
			}
		}

		@Override
		public void onFinally(Context context) {

		}

	}

	/**
	 * Runs the theme image downloads off the UI thread, then completes the login on the UI thread.
	 * It carries the password so that it can be stored at the end.
	 */
	public class AsyncDownload extends AsyncTask<Void, Void, Void>  {

		String password = null;

		public AsyncDownload(String password) {
			this.password = password;
		}

		@Override
		protected Void doInBackground(Void... params) {
		       // The downloads run only when theme.getCloseGroup() is true. They fetch four images
		       // from the current University in order: action-bar logo, mike up, pencil, mike
		       // down. Any exception stops the remaining downloads and is swallowed, including one
		       // from a null current university, so onPostExecute still runs.
		       if(theme.getCloseGroup()) {
			            University uni = ApplicationSessionStore.getCurrentUniversity();

			             try {
			                        String imgString = uni.getActionBarLogo_size();
			                        String imgString_mike_up=uni.getMike_up_size();

						String imgTextPost_mike_up = uni.getPencil_size();
			                        String imgString_mike_down = uni.getMike_down_size();

						   Log.d("theme", "Start");

					              theme.DownloadImage(imgString);

						        Log.d("theme", "Start");
					              theme.DownloadImage(imgString_mike_up);

						        Log.d("theme", "Start");
					              theme.DownloadImage(imgTextPost_mike_up);
						        Log.d("theme", "Start");
					              theme.DownloadImage(imgString_mike_down);

			            } catch (Exception e) {}

			      }
		             return null;
		}

		@Override
		protected void onPostExecute(Void result) {
		              super.onPostExecute(result);
				logAnalyticEvent("SIGNIN_EXISTING_USER");
				ApplicationSessionStore.storePassword(password, Installation.id());
				HomeActivity.hardStart(getActivity(), 0);
				getActivity().finish();
				dismissProcessDialog();
		}
	}

	/**
	 * Shows RequestPasswordDialogFragment through the child fragment manager, tagged with its
	 * class name.
	 */
	private void showPasswordDialog(ViewGroup container) {

		SherlockDialogFragment dialog = new RequestPasswordDialogFragment();
		dialog.show(getChildFragmentManager(), "RequestPasswordDialogFragment");
	}
}
