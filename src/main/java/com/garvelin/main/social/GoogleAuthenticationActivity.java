/*
 * Signs the user in with a Google account and stores an OAuth token for the profile scope with the
 * account's email, display name and image URL. A PlusClient connects on every onResume; once
 * connected, GooglePlusCallback starts a GetAuthCode task that fetches the token off the main
 * thread, then saves the details, reports success and closes. Connection problems and consent
 * requests both go through activities started with REQUEST_CODE_RESOLVE_ERR. onActivityResult
 * reconnects on approval or sets mReturningWithResult so the next onResume backs out, and onStop
 * clears the default account and disconnects.
 */
package com.garvelin.main.social;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;

import com.garvelin.R;
import com.garvelin.net.ApplicationSessionStore;
import com.garvelin.utils.Logger;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.model.people.Person;

public class GoogleAuthenticationActivity extends AuthorizeSocialNetwork
{
	private static final String GOOGLE_SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile";
	public static final String SHOW_DIALOG = "showDialog";
	/**
	 * Shared by connection resolutions and token consent screens, so both results reach the same
	 * branch of onActivityResult.
	 */
	private static final int REQUEST_CODE_RESOLVE_ERR = 9000;
	
	private PlusClient mPlusClient;
	private GooglePlusCallback mPlusCallback = new GooglePlusCallback();
	private GetAuthCode authCode = null;
	/**
	 * Set when a resolution was cancelled; onActivityResult runs before onResume, so the following
	 * onResume sees it, leaves through onBackPressed and resets it.
	 */
	private boolean mReturningWithResult = false;
	
	public static void start (Activity c) {
		Intent i = new Intent ( c, GoogleAuthenticationActivity.class );
		// FacebookFanPageActivity checks for REQUEST_CODE in onActivityResult.
		c.startActivityForResult (i, REQUEST_CODE);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitleText(R.string.google);
		
		// Creating a G+ client to get the Google account used on this device.
		// mPlusCallback handles both the connection callbacks and connection failures
		mPlusClient = new PlusClient.Builder(this , mPlusCallback, mPlusCallback)
		.build();
	}
	
	@Override
	public void onActivityResult( final int requestCode, final int resultCode, final Intent data ) {
		if( requestCode == REQUEST_CODE_RESOLVE_ERR) {
			Logger.i(this, "onActivityResult for resolution: OK? "+(resultCode == RESULT_OK));
			// Connecting again leads to onConnected and a fresh token task.
			if (resultCode == RESULT_OK) {
				mPlusClient.connect();
			}
			else {
				// in case user cancelled resolution, set a flag so it will abort in onResume()
				mReturningWithResult = true;
			}
		}
		super.onActivityResult( requestCode, resultCode, data);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mPlusClient.connect();
		
		if(mReturningWithResult) {
			onBackPressed();
		}
		mReturningWithResult = false;
	}
	
	/**
	 * Clears the default account only while connected, then disconnects, so each return to the
	 * screen starts a new connection in onResume.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (mPlusClient.isConnected()) {
			mPlusClient.clearDefaultAccount();
		}
		mPlusClient.disconnect();
	}
	
	/**
	 * Any running token task is cancelled when state is saved, so its onPostExecute does not run.
	 */
	@Override
	protected void onSaveInstanceState( final Bundle outState ) {
		super.onSaveInstanceState( outState );
		if(authCode != null) {
			authCode.cancel( true );
		}
	}
	
	private class GooglePlusCallback implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener
	{
		@Override
		public void onConnected(Bundle connectionHint) {
			String accountName = mPlusClient.getAccountName();
			Logger.i(GoogleAuthenticationActivity.this, "User selected G+ account "+accountName);
			authCode = new GetAuthCode(accountName);
			authCode.execute();
		}
		
		@Override
		public void onDisconnected() {
			Logger.d(this, "disconnected");
		}
		
		/**
		 * A failure with a resolution opens it for the user, and if its intent cannot be sent the
		 * client just retries. Without a resolution the caller gets RESULT_CANCELED with
		 * SHOW_DIALOG set to true.
		 */
		@Override
		public void onConnectionFailed(ConnectionResult result) {
			Logger.i(GoogleAuthenticationActivity.this, "Connection failed: "+result);
			if (result.hasResolution()) {
				try {
					result.startResolutionForResult(GoogleAuthenticationActivity.this, REQUEST_CODE_RESOLVE_ERR);
				} catch (IntentSender.SendIntentException e) {
					mPlusClient.connect();
				}
			} else {
				// sign in isn't possible, just finish this activity then
				final Intent i = new Intent();
				i.putExtra( SHOW_DIALOG, true );
				setResult(RESULT_CANCELED, i);
				finish();
			}
		}
	}

	/**
	 * Keeps the account email, stored with the token on success, and after a consent request the
	 * intent the user must complete.
	 */
	private class GetAuthCode extends AsyncTask<Void, Void, String>
	{
		String mEmail;
		Intent mRecoveryIntent = null;
		GetAuthCode(String email) {
			mEmail = email;
		}

		@Override
		protected String doInBackground(Void... params) {
			final String accountName = mEmail;
			String token = null;
			try {
				// getToken blocks, hence the background task. Any exception yields null; a consent request
				// also keeps its intent for onPostExecute.
				token = GoogleAuthUtil.getToken(GoogleAuthenticationActivity.this, accountName, GOOGLE_SCOPE);
				Logger.i(GoogleAuthenticationActivity.this, "User selected G+ account Token received");
			} catch (UserRecoverableAuthException e) {
				// the user must act first; the intent is shown in onPostExecute
				mRecoveryIntent = e.getIntent();
				token = null;
			} catch (Exception e) {
				// token stays null, which fails the login in onPostExecute
				token = null;
			}
			return token;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A consent request takes priority: the user is shown it, and approval reconnects the
			// client, which starts a new task for the token.
			if (mRecoveryIntent != null) {
				startActivityForResult(mRecoveryIntent, REQUEST_CODE_RESOLVE_ERR);
			}
			else if (result == null) {
				Logger.d(GoogleAuthenticationActivity.this, "GetAuthCode result was null - failing login");
				onBackPressed();
			}
			else {
				// Name and image URL are stored only when both the person and its image exist,
				// otherwise null with the token and email. Success is reported through
				// successfulAuth before closing; an exception before onBackPressed is only printed
				// and leaves the activity open.
				try {
					final Person p = mPlusClient.getCurrentPerson();
					Logger.d(GoogleAuthenticationActivity.this, "GetAuthCode got person: "+p);
					if (p != null &&  p.getImage() != null) {
						ApplicationSessionStore.storeGoogleParams(result, mEmail, 
								p.getDisplayName(), p.getImage().getUrl());
					} else {
						ApplicationSessionStore.storeGoogleParams(result, mEmail, null, null);
					}

					successfulAuth(null);
					onBackPressed();
				}
				catch( Exception e ) {
					e.printStackTrace();
				}
			}
		}

	}
}
