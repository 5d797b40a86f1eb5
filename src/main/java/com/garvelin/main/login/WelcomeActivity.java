/*
 * Runs the welcome screen: it starts a chosen sign-in flow and turns its result into a login or
 * sign-up request. startAuthentication or startTelcoAuth records the pending network code in
 * mAuthorizeNetwork and opens an auth activity or fragment. A successful result reaches
 * onActivityResult, which calls signinAsync to send a LoginRequest built from tokens in
 * ApplicationSessionStore. SigninListener then either opens the home screen or, when no account
 * exists, calls getSuggestedAsyncInternal, whose listener creates a Yahoo invite user directly or
 * opens SocialSignUpFragment. Quick login goes through Login and LoginListener, which create an
 * account on an invalid-login reply; the static state and callOnce fields are shared by every
 * instance.
 */
package com.garvelin.main.login;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.garvelin.R;
import com.garvelin.activity.StartActivity;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.main.home.HomeActivity;
import com.garvelin.main.login.urlparser.DeepLinks;
import com.garvelin.main.operator.TelcoLoginFragment;
import com.garvelin.main.preferences.DebugPreference;
import com.garvelin.main.social.AuthorizeSocialNetwork;
import com.garvelin.main.social.FacebookAuthenticationActivity;
import com.garvelin.main.social.GoogleAuthenticationActivity;
import com.garvelin.main.social.TwitterAuthenticationActivity;
import com.garvelin.main.social.YahooAuthenticationActivity;
import com.garvelin.main.theme.theme;
import com.garvelin.net.ApplicationSessionStore;
import com.garvelin.net.ErrorCodes;
import com.garvelin.net.LoginResponseParser;
import com.garvelin.net.RequestBuilder;
import com.garvelin.net.SimpleParseCompletedListener;
import com.garvelin.net.SingleObjectParseCompletedListener;
import com.garvelin.persistent_fields.PersistentField;
import com.garvelin.utils.Constants;
import com.garvelin.utils.ContextUtils;
import com.garvelin.utils.Installation;
import com.garvelin.utils.Logger;
import com.garvelin.utils.Toaster;
import com.garvelin.utils.Utils;

import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Every request callback is an inner class, so each one reads the instance's mAuthorizeNetwork at
 * the moment the reply arrives, not when the request was sent.
 */
public class WelcomeActivity extends BubblyActivity {

  /**
   * Static, so it outlives a single activity instance. signinAsync sets GO and SigninListener sets
   * COMPLETE, and startAuthentication accepts taps only in CREATED or COMPLETE.
   */
  public static State state = State.CREATED;
  /**
   * While false, the next onResume runs the deep-link handling. getIntent resets it only for a
   * StartActivity caller, so launches from other screens do not replay the deep link.
   */
  private static boolean callOnce = false;
  /**
   * Read by onActivityResult, signinAsync, getSuggestedAsyncInternal and the listeners to choose
   * tokens, dialogs and display names. It therefore has to hold the network whose flow is in
   * progress when those run.
   */
  @PersistentField  private int mAuthorizeNetwork = 0;

  /**
   * TargetApi covers FLAG_ACTIVITY_CLEAR_TASK, which the platform added in Honeycomb. Together
   * with NEW_TASK it makes this screen the root of a fresh task.
   */
  @TargetApi (Build.VERSION_CODES.HONEYCOMB)
  public static Intent getIntent(Activity caller) {
    Intent i = new Intent(caller, WelcomeActivity.class);
    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        .addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    // Only a StartActivity caller re-arms the deep-link check in onResume.
    if (caller instanceof StartActivity) {
      callOnce = false;
    }
    return i;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_welcome);

    // Clear the notification counter
    ShortcutBadger.applyCount(this, 0);
    // On recreation the fragment is restored from saved state, so adding it again would stack a
    // second copy.
    if (savedInstanceState == null) {
      WelcomeFragment.start(this);
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    WelcomeFragment.getInstance().onWindowFocusChanged(hasFocus);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Check if we clicked on a DeepLink
    if (!callOnce) {
      // Set before moveDeeper runs, so a resume triggered during the deep-link move does not run
      // it again.
      callOnce = true;
      DeepLinks.moveDeeper(this);
      // Forcing 5 on that first resume lets GetSuggestedListener take its Yahoo invite branch when
      // the link carries yahoo_id. A later startAuthentication or startTelcoAuth overwrites it.
      mAuthorizeNetwork = 5; // Yahoo
    }
  }

  @Override
  public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
    boolean toReturn = false;
    CharSequence title = item.getTitle();
    // The item is matched by its title, so this text must equal the one added in
    // onCreateOptionsMenu. Both sides are gated on isDebug.
    if (mBubblyApplication.isDebug() && title.equals("Debug")) {
      com.garvelin.main.preferences.DebugPreference.start(this);
      toReturn = true;
    } else {
      toReturn = super.onOptionsItemSelected(item);
    }
    return toReturn;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    if (mBubblyApplication.isDebug()) {
      menu.add("Debug").setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
    }
    return super.onCreateOptionsMenu(menu);
  }


  /**
   * The codes are 1 Facebook, 2 Twitter, 3 Google, 5 Yahoo, 6 email and 7 quick login; 4 is set by
   * startTelcoAuth. A rejected tap leaves the pending network as it was. Other values do nothing.
   */
  public void startAuthentication(int networkType) {
    // Skip the button press while an authentication is in progress
    boolean isReady = (state == State.CREATED) | (state == State.COMPLETE);
    // Example: after a successful auth result signinAsync sets GO, so a second tap shows the wait
    // toast until SigninListener answers.
    if (isReady) {
      // Assigned before the switch, so a value matching no case still replaces the pending code
      // even though nothing is launched.
      mAuthorizeNetwork = networkType;
      switch (mAuthorizeNetwork) {
        case 1:
          logAnalyticEvent("SIGNUP_FACEBOOK_BUTTON_TAP");
          FacebookAuthenticationActivity.start(this, Constants.EMAIL_PERMISSIONS);
          break;
        case 2:
          logAnalyticEvent("SIGNUP_TWITTER_BUTTON_TAP");
          TwitterAuthenticationActivity.start(this);
          break;
        case 3:
          logAnalyticEvent("SIGNUP_G+_BUTTON_TAP");
          GoogleAuthenticationActivity.start(this);
          break;
        case 5:
          logAnalyticEvent("SIGNUP_YAHOO_BUTTON_TAP");
          YahooAuthenticationActivity.start(this);
          break;
        case 6:
          logAnalyticEvent("SIGNUP_EMAIL_BUTTON_TAP");
          NewAccountFragment.start(this);
          break;
        case 7:
          logAnalyticEvent("SIGNUP_QUICK_BUTTON_TAP");
          // Quick login opens no auth activity, so it never passes through onActivityResult; Login
          // sends the device-id request directly.
          ApplicationSessionStore.setLoginMethod(7);
          Login();
          break;
      }
    } else {
      Toaster.toast("Please Wait...");
    }
  }

  public void startTelcoAuth(boolean loginVisible) {
    // With no SIM operator the crouton is shown and the pending network code keeps its old value.
    if (Utils.isNullOrEmpty(ContextUtils.getSimOperator())) {
      Toaster.crouton(this, R.string.no_sim);
    } else {
      mAuthorizeNetwork = 4; // telco
      logAnalyticEvent("SIGNUP_PHONE_BUTTON_TAP");
      TelcoLoginFragment.start(this, loginVisible);
    }
  }

  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    Logger.d(this, "onActivityResult(" + "requestCode=" + requestCode + ", " + "resultCode=" + resultCode + ")");
    // Only results for this request code are handled here. RESULT_SUCCESS means the auth activity
    // finished and sign-in should run; any other result may carry a "showDialog" extra, which
    // prompts for Play Services only when the pending network is 3.
    if (requestCode == AuthorizeSocialNetwork.REQUEST_CODE) {
      if (resultCode == AuthorizeSocialNetwork.RESULT_SUCCESS) {
        signinAsync();
      } else if (data != null) {
        boolean showDialog = data.getBooleanExtra("showDialog", false);
        if (showDialog && mAuthorizeNetwork == 3) {
          AlertDialog.Builder builder = new AlertDialog.Builder(this);
          builder.setMessage(R.string.common_google_play_services_install)
              .setTitle(R.string.alert_dialog_title);
          // Positive button opens Google Play Services in the store
          builder.setPositiveButton(R.string.verify, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              // The market: scheme is tried first. If no app handles it, the catch opens the same
              // package page over http.
              final String appPackageName = "com.google.android.gms";
              try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
              } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
              }
            }
          });
          // Negative button just dismisses the dialog
          builder.setNegativeButton(R.string.ignore, null).create().show();
        }
      }
    } else {
      // Any other request code is left to the base activity.
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  private class SigninListener extends SimpleParseCompletedListener {

    @Override
    public void onError(Context context, int errorCode) {
      // Cleared only on the invalid-login branch, where the progress dialog must stay up until
      // GetSuggestedListener.onFinally closes it.
      boolean finally_ = true;
      // Code 579 shows an unsupported-version dialog whose OK opens this app's own store page.
      if (errorCode == 579) {
        new AlertDialog.Builder(WelcomeActivity.this).setTitle(R.string.unsupported_client_version_title).setMessage(R.string.unsupported_client_version_message)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
              }
            }).create().show();
      } else if (errorCode == ErrorCodes.SERVER_512_INVALID_LOGIN) {
        // No account yet: fetch the sign-up info, the progress dialog stays up
        finally_ = false;
        getSuggestedAsyncInternal();
      } else {
        new AlertDialog.Builder(WelcomeActivity.this)
            .setTitle(R.string.empty_string_error2)
            .setMessage(R.string.empty_string_error1)
            .setPositiveButton(R.string.ok, null).create().show();
        // Clear the appropriate session store entries, based on what kind of attempt it was
        if (mAuthorizeNetwork == 2) {
          ApplicationSessionStore.clearTwitterInformation();
        } else if (mAuthorizeNetwork == 1) {
          ApplicationSessionStore.clearFacebookInformation();
        }
      }
      if (finally_) {
        dismissProcessDialog();
      }
      // Set in every branch, including the sign-up fetch, so taps are accepted again while the
      // suggestions load.
      state = State.COMPLETE;
    }

    @Override
    public void onSuccess(Context context) {
      logAnalyticEvent("SIGNIN_EXISTING_USER");
      // HomeActivity is started before finish, so the task is not left empty.
      startApp();
      finish();
      dismissProcessDialog();
      state = State.COMPLETE;
    }
  }

  /**
   * Parses the sign-up info reply through GetSignUpInfoParserAsync. Both branches below read the
   * username check from that info.
   */
  private class GetSuggestedListener extends SingleObjectParseCompletedListener<GetSignUpInfoParserAsync.SignUpInfo> {

    public GetSuggestedListener() {
      super("sign_up_info");
    }

    @Override
    public void onFinally(Context context) {
      dismissProcessDialog();
    }

    @Override
    public void onReceived(Context context, GetSignUpInfoParserAsync.SignUpInfo signupInfo) {
      logAnalyticEvent("SIGNUP_GET_SUGGESTED_USERNAMES");
      // Only a Yahoo flow that arrived through a deep link with yahoo_id creates the user directly
      // without showing the sign-up screen.
      Uri dataUri = DeepLinks.getUri();
      // For inviting thru Yahoo, 'yahoo_id' should be present on the Uri query
      if ((dataUri != null) && (mAuthorizeNetwork == 5)
          && (dataUri.getQueryParameter("yahoo_id") != null)) {
        getProcessDialog().setMessage(R.string.loading, false).show();
        CheckUserNameParserAsync.UserNameCheck userNameCheck = signupInfo.getUserNameCheck();
        String userName = "";
        // Availability is compared as the string "1". Otherwise the first suggestion is used, and
        // an empty suggestion list makes get(0) throw.
        if (userNameCheck.getUserNameAvailable().equals("1")) {
          userName = userNameCheck.getUserName();
        } else {
          // Take the first suggested user name
          userName = userNameCheck.getSuggestedUserNames().get(0);
        }
        String followings = signupInfo.getFollowings().toString();
        // Drops the first and last characters, e.g. "[a, b]" becomes "a, b".
        followings = followings.substring(1, followings.length() - 1); // strip the surrounding brackets
        UserCreateRequest request = new UserCreateRequest();
        request.setYahooParams(userName, userNameCheck.getDisplayName(),
            ApplicationSessionStore.getYahooEmail(), ApplicationSessionStore.getYahooToken(), followings);
        RequestBuilder.request(request).parsedBy(new LoginResponseParser()).notifying(new CreateUserListener(userName)).within(WelcomeActivity.this).go();
      } else {
        CheckUserNameParserAsync.UserNameCheck user = signupInfo.getUserNameCheck();
        // Google takes the display name saved in the session store and Yahoo reuses the username.
        // Other networks keep the name from the reply.
        switch (mAuthorizeNetwork) {
          case 3:
            user.setDisplayName(ApplicationSessionStore.getGoogleName());
            break;
          case 5: {
            user.setDisplayName(user.getUserName());
            break;
          }
        }
        if (isValid()) {
          // The sign-up fragment receives the network code so it knows which flow it is
          // completing.
          SocialSignUpFragment.start(WelcomeActivity.this, mAuthorizeNetwork, signupInfo);
        }
      }

    }
  }

  /**
   * Keeps the chosen username so the registration event can be logged once creation succeeds.
   */
  private class CreateUserListener extends SimpleParseCompletedListener {

    private String userName;

    public CreateUserListener(String userName) {
      this.userName = userName;
    }

    @Override
    public void onFinally(Context context) {
      dismissProcessDialog();
    }

    @Override
    public void onSuccess(Context context) {
      logAnalyticEvent("uploadRegistrationEvent", userName);
      logAnalyticEvent("SIGNUP_NEW_SOCIAL_USER_CREATED");
      startApp();
      finish();
    }
  }

  /**
   * Quick login identified by device id. If the device id is null or empty, Installation.id() is
   * used instead.
   */
  public void Login() {
    getProcessDialog().setMessage(R.string.loading, false).show();
    String mImei;
    LoginRequest login = new LoginRequest();
    mImei = Utils.getDeviceId(this);
    if (Utils.isNullOrEmpty(mImei)) {
      mImei = Installation.id();
    }
    login.setImeiParams(mImei);
    RequestBuilder.request(login).parsedBy(new LoginResponseParser()).notifying(new LoginListener()).within(this).go();
  }

  /**
   * Handles creation of a quick-login account. The "user_name" value from the reply is what
   * onReceived gets.
   */
  private class CreateListener extends SingleObjectParseCompletedListener<String> {

    public CreateListener() {
      super("user_name");
    }

    @Override
    public void onSuccess(Context context, Map<String, Object> userData) {
      super.onSuccess(context, userData);
    }

    @Override
    public void onError(Context context, int errorCode) {
      // The dialog is closed before any message so the crouton is not hidden behind it.
      dismissProcessDialog();
      if (errorCode == ErrorCodes.SERVER_524_BLOCK_USER_LEVEL_ONE) {
        Toaster.crouton(WelcomeActivity.this, R.string.report_user_second_warning);
      } else if (errorCode == ErrorCodes.SERVER_525_BLOCK_USER_LEVEL_TWO) {
        Toaster.crouton(WelcomeActivity.this, R.string.report_user_major_offense);
      } else {
        Toaster.crouton(WelcomeActivity.this, R.string.network_error);
      }
    }

    @Override
    public void onReceived(Context context, String userName) {
      logAnalyticEvent("uploadRegistrationEvent", userName);
      logAnalyticEvent("SIGNUP_EMAIL_SUCCESS");
      startApp();
      dismissProcessDialog();
      finish();
    }

  }

  private class LoginListener extends SimpleParseCompletedListener {

    @Override
    public void onFinally(Context context) {
      dismissProcessDialog();
    }

    @Override
    public void onSuccess(Context context) {
      logAnalyticEvent("SIGNIN_EXISTING_USER");
      startApp();
      finish();
    }

    @Override
    public void onError(Context context, int errorCode) {
      switch (errorCode) {
        case ErrorCodes.SERVER_501_VALIDATION_ERROR:
          Toaster.crouton(WelcomeActivity.this, R.string.validation_notification);
          break;

        // An invalid login means this device has no account yet, so one is created with the
        // quick-login username and the reply goes to CreateListener.
        case ErrorCodes.SERVER_512_INVALID_LOGIN: {
          UserCreateRequest request = new UserCreateRequest();
          request.setUserName(ContextUtils.getQuickLoginUserName());
          RequestBuilder.request(request).parsedBy(new LoginResponseParser()).notifying(new CreateListener()).within(WelcomeActivity.this).go();
          break;
        }
        case ErrorCodes.SERVER_524_BLOCK_USER_LEVEL_ONE:
          Toaster.crouton(WelcomeActivity.this, R.string.report_user_second_warning);
          break;
        case ErrorCodes.SERVER_525_BLOCK_USER_LEVEL_TWO:
          Toaster.crouton(WelcomeActivity.this, R.string.report_user_major_offense);
          break;
        default:
          Toaster.crouton(WelcomeActivity.this, R.string.network_error);
          break;

      }

    }
  }

  void startApp() {
    if (theme.getCloseGroup()) {
      HomeActivity.hardStart(this, 0);
    } else {
      HomeActivity.hardStart(this, 0);
    }

  }

  /**
   * GO makes startAuthentication reject taps until SigninListener's answer sets COMPLETE.
   */
  private void signinAsync() {
    getProcessDialog().setMessage(R.string.loading, false).show();
    // Set before the request is sent, so taps arriving during the network call are rejected.
    state = State.GO;
    LoginRequest request = new LoginRequest();
    // Codes without a case here (4, 6, 7) send the request without social parameters.
    switch (mAuthorizeNetwork) {
      case 1:
        logAnalyticEvent("SIGNUP_FACEBOOK_SUCCESS");
        request.setSocialParams(mAuthorizeNetwork, null, ApplicationSessionStore.getFacebookToken(), null);
        break;
      case 2:
        logAnalyticEvent("SIGNUP_TWITTER_SUCCESS");
        request.setSocialParams(mAuthorizeNetwork, null, ApplicationSessionStore.getTwitterAccessToken(), ApplicationSessionStore.getTwitterVerifier());
        break;
      case 3:
        logAnalyticEvent("SIGNUP_G+_SUCCESS");
        request.setSocialParams(mAuthorizeNetwork, ApplicationSessionStore.getGoogleEmail(), ApplicationSessionStore.getGoogleToken(), null);
        break;
      case 5:
        logAnalyticEvent("SIGNUP_YAHOO_SUCCESS");
        request.setSocialParams(mAuthorizeNetwork, null, ApplicationSessionStore.getYahooToken(), null);
        break;
    }
    // SigninListener also drives the sign-up fallback, so its error path decides what runs next.
    RequestBuilder.request(request).parsedBy(new LoginResponseParser()).notifying(new SigninListener()).alwaysNotify(true).within(this).go();
  }

  private void getSuggestedAsyncInternal() {
    GetSignUpInfoRequest getSignUpInfoRequest = new GetSignUpInfoRequest();
    // Chooses which stored tokens identify the user for the suggestions, matching the tokens
    // signinAsync sent.
    switch (mAuthorizeNetwork) {
      case 3:
        getSignUpInfoRequest.setGoogleToken(ApplicationSessionStore.getGoogleToken(), ApplicationSessionStore.getGoogleEmail());
        break;
      case 2:
        getSignUpInfoRequest.setTwitterAuth(ApplicationSessionStore.getTwitterAccessToken(), ApplicationSessionStore.getTwitterVerifier());
        break;
      case 1:
        getSignUpInfoRequest.setFacebookToken(ApplicationSessionStore.getFacebookToken());
        break;
      case 5:
        getSignUpInfoRequest.setYahooToken(ApplicationSessionStore.getYahooToken(), ApplicationSessionStore.getYahooEmail());
        break;
      default:
        // Reached for any code other than 1, 2, 3 or 5, e.g. when the pending code is 4, 6 or 7.
        throw new IllegalStateException("getSuggestedAsyncInternal must be called for a social network signup only");
    }
    RequestBuilder.request(getSignUpInfoRequest).parsedBy(new GetSignUpInfoParserAsync()).notifying(new GetSuggestedListener()).within(this).go();
  }

  /**
   * WAITING_FOR_RESPONSE is not assigned anywhere in this class; only CREATED and COMPLETE let
   * startAuthentication proceed.
   */
  public static enum State {
    CREATED, GO, WAITING_FOR_RESPONSE, COMPLETE
  }
}
