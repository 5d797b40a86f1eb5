package com.garvelin.main.social;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.garvelin.R;
import com.garvelin.framework.BubblyPreferenceActivity;
import com.garvelin.main.theme.theme;
import com.garvelin.net.ApplicationSessionStore;
import com.garvelin.utils.Constants;
import com.garvelin.utils.PreferencesHelper;
import com.garvelin.utils.Utils;

/**
 * Link settings of one social network. The account entry shows the linked account and opens the
 * network's sign-in, which links the account on the server (AuthorizeSocialNetwork). For Facebook,
 * the timeline sharing setting and the page to share posts to follow, usable once linked.
 */
public class SocialPreferenceActivity extends BubblyPreferenceActivity {

	private static final String IS_FACEBOOK = "social.is.facebook";

	private boolean isFacebook;
	private Preference mAccount;
	private Preference mTimeline;
	private Preference mFanPage;

	/**
	 * isFacebook picks the network: true for Facebook, false for Twitter.
	 */
	public static void start(Context c, boolean isFacebook) {
		Intent i = new Intent(c, SocialPreferenceActivity.class);
		i.putExtra(IS_FACEBOOK, isFacebook);
		c.startActivity(i);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		theme.setTheme(this);
		isFacebook = getIntent().getBooleanExtra(IS_FACEBOOK, false);
		setTitleText(isFacebook ? R.string.facebook : R.string.twitter);

		PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);

		mAccount = new Preference(this);
		mAccount.setTitle(isFacebook ? R.string.facebook : R.string.twitter);
		mAccount.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				if (isFacebook) {
					FacebookAuthenticationActivity.start(SocialPreferenceActivity.this, Constants.EMAIL_PERMISSIONS);
				} else {
					TwitterAuthenticationActivity.start(SocialPreferenceActivity.this);
				}
				return true;
			}
		});
		screen.addPreference(mAccount);

		if (isFacebook) {
			mTimeline = new Preference(this);
			mTimeline.setTitle(R.string.facebook_timeline);
			mTimeline.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Outside the signup flow the timeline screen saves the choice on the server.
					FacebookTimelineActivity.start(SocialPreferenceActivity.this,
							ApplicationSessionStore.isFacebookTimelineEnabled(), false);
					return true;
				}
			});
			screen.addPreference(mTimeline);

			mFanPage = new Preference(this);
			mFanPage.setTitle(R.string.share_post_to_list_admin_pages_title_string);
			mFanPage.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					FacebookFanPageActivity.start(SocialPreferenceActivity.this);
					return true;
				}
			});
			screen.addPreference(mFanPage);
		}

		setPreferenceScreen(screen);
	}

	/**
	 * Runs again after each sign-in or sub-screen returns, so the entries show what is stored now.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		updateEntries();
	}

	private void updateEntries() {
		boolean connected;
		String name;
		if (isFacebook) {
			connected = ApplicationSessionStore.isFacebookConnected();
			name = ApplicationSessionStore.getFacebookName();
		} else {
			connected = ApplicationSessionStore.isTwitterConnected();
			name = ApplicationSessionStore.getTwitterUserName();
			// "expired" is the server's word for a token Twitter no longer accepts, shown as is.
			if (!Utils.isNullOrEmpty(name) && !name.equalsIgnoreCase("expired")) {
				name = "@" + name;
			}
		}

		if (connected) {
			mAccount.setSummary(Utils.isNullOrEmpty(name) ? getString(R.string.social_connected) : name);
		} else {
			mAccount.setSummary(R.string.social_not_connected);
		}

		if (isFacebook) {
			mTimeline.setEnabled(connected);
			mFanPage.setEnabled(connected);
			// FacebookFanPageActivity stores the chosen page under this key when it closes.
			String page = new PreferencesHelper("bubblyPreference")
					.getString("facebook.fan.page.selected.name");
			mFanPage.setSummary(connected && !Utils.isNullOrEmpty(page) ? page : "");
		}
	}
}
