/*
 * Lets the user pick one Facebook destination for shared posts from a screen of checkboxes built
 * in code. onCreate either launches FacebookAuthenticationActivity for the manage-pages
 * permission, whose outcome returns through onActivityResult, or requests the pages at once.
 * processJSON parses the graph response into mPageList, and populateList turns it into one
 * checkbox per entry. mPageList holds the selection state all these methods share, with a wall
 * entry added next to the fetched pages. onPause writes the chosen entry's id, name and token to
 * the bubblyPreference store, and populateList reads that id back to preselect.
 */
package com.garvelin.main.social;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.garvelin.R;
import com.garvelin.framework.BubblyPreferenceActivity;
import com.garvelin.main.theme.theme;
import com.garvelin.utils.Constants;
import com.garvelin.utils.PreferencesHelper;
import com.facebook.GraphResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookFanPageActivity extends BubblyPreferenceActivity {
	public static final int FACEBOOK_WALL = 1101;

	private List<FanPage> mPageList = new ArrayList<FanPage>();
	private PreferenceScreen mPreference;
	/**
	 * True until populateList first runs; only that first run applies the default or stored
	 * selection, so later rebuilds from setChecked keep the user's choice.
	 */
	private boolean isRefreshedList = true;

	public static final void start(Context c) {
		Intent i = new Intent(c, FacebookFanPageActivity.class);
		c.startActivity(i);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitleText(getResources().getString(R.string.share_post_to_list_admin_pages_title_string));
		theme.setTheme(this);

		mPreference = getPreferenceManager().createPreferenceScreen(this);

		// Permissions are checked only on first creation. On recreation the pages are requested
		// again if already allowed; otherwise a pending result requests them.
		if (savedInstanceState == null) {
			checkPermissions();
		} else if (FacebookAuthenticationActivity.getNextFBStep(Constants.MANAGE_PAGES_PERMISSIONS) == FacebookAuthenticationActivity.FBSteps.NONE) {
			requestFacebookPages();
		}
		
		mPageList.add( new FanPage(FACEBOOK_WALL, getString(R.string.facebook_wall_post_pages_list), "", "") );
		setPreferenceScreen(mPreference);
	}

	/**
	 * Saves the selection each time the screen pauses. Every selected entry writes the same three
	 * keys, so with several selected the last in list order wins; with none selected nothing is
	 * written and earlier values stay.
	 */
	@Override
	public void onPause() {
		super.onPause();
		for (FanPage fPage:mPageList) {
			if(fPage.isSelected){
				PreferencesHelper helper = new PreferencesHelper("bubblyPreference");
				helper.storeLong("facebook.fan.page.selected.id", fPage.pageId);
				helper.storeString("facebook.fan.page.selected.name", fPage.name);
				helper.storeString("facebook.fan.page.selected.access.token", fPage.accessToken);
			}
		}
	}

	private void checkPermissions() {
		if (FacebookAuthenticationActivity.getNextFBStep(Constants.MANAGE_PAGES_PERMISSIONS) != FacebookAuthenticationActivity.FBSteps.NONE) {
			FacebookAuthenticationActivity.start(this, Constants.MANAGE_PAGES_PERMISSIONS);
		}
		else {
			requestFacebookPages(); // already allowed to manage pages
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if(requestCode == AuthorizeSocialNetwork.REQUEST_CODE && resultCode == AuthorizeSocialNetwork.RESULT_SUCCESS) {
			requestFacebookPages(); // request got approved 
		}
		else { // request was cancelled or not for us
			finish();
		}
	}

	private void requestFacebookPages() {
		FacebookAuthenticationActivity.FacebookPage(new response() {
			@Override
			public void getResponse(GraphResponse response) {
				processJSON(response);
			}
		});

	}

	/**
	 * Each element of the "data" array must carry id, name and access_token. A missing key throws,
	 * which skips populateList while keeping entries added before the bad element; a null JSON
	 * body returns without building the screen.
	 */
	private void processJSON(GraphResponse response) {
		try {
			JSONObject responseObject = response.getJSONObject();
			if (responseObject == null) {
				return;
			}
			JSONArray pageList = responseObject.getJSONArray("data");
			for( int i=0; i<pageList.length(); i++ ) {
				JSONObject page = pageList.getJSONObject(i);
				mPageList.add( new FanPage(page.getLong("id"), page.getString("name"), "", page.getString("access_token")) );
			}
			populateList();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends to mPreference without clearing it, so any rebuild must empty it first, as
	 * setChecked does, or checkboxes are duplicated.
	 */
	private void populateList() {
		if (isRefreshedList) {
			isRefreshedList = false;

			// Only one entry, for example just the wall when no pages came back, so it is selected
			// outright.
			if (mPageList.size() == 1) {
				FanPage fanPage = mPageList.get(0);
				fanPage.isSelected = true;
				mPageList.remove(0);
				mPageList.add(0, fanPage);

			} else {
				PreferencesHelper helper = new PreferencesHelper("bubblyPreference");
				long storedPageId = helper.getLong("facebook.fan.page.selected.id");
				// iterate on page list and check if there's a match with the stored page id in shared prefs
				if (storedPageId != 0) {
					// Example: with entries [wall, page 555, page 777] and stored id 555, only
					// page 555 ends up selected; a stored id matching nothing leaves every entry
					// unselected.
					for (int i = 0; i < mPageList.size(); i++) {
						FanPage fPage = mPageList.get(i);
						if (fPage.pageId == storedPageId) {
							fPage.isSelected = true;
						} else {
							fPage.isSelected = false;
						}

						mPageList.remove(i);
						mPageList.add(i, fPage);
					}
				} else if (!isOptionChecked()) {
					FanPage fanPage = mPageList.get(0);
					fanPage.isSelected = true;
					mPageList.remove(0);
					mPageList.add(0, fanPage);
				}
			}

		}
		for (int i = 0; i < mPageList.size(); i++) {
			final FanPage fanPage = mPageList.get(i);
			CheckBoxPreference checkboxPref = new CheckBoxPreference(
					FacebookFanPageActivity.this);
			checkboxPref.setKey(String.valueOf(fanPage.pageId));
			checkboxPref.setTitle(fanPage.name);
			// Returning false rejects the checkbox's own toggle; setChecked marks this page alone
			// and redraws, so tapping a checked box keeps it checked and the boxes behave like
			// radio buttons.
			checkboxPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					FacebookFanPageActivity.this.setChecked(fanPage.pageId);
					return false;
				}
			});
			checkboxPref.setChecked(fanPage.isSelected);
			mPreference.addPreference(checkboxPref);
		}
	}

	/**
	 * Makes pageId the only selected entry, then empties mPreference and redraws; isRefreshedList
	 * is already false here, so the stored-id logic does not run again.
	 */
	private void setChecked(long pageId) {
		clearAll();
		for (int i = 0; i < mPageList.size(); i++) {
			FanPage fPage = mPageList.get(i);
			if (fPage.pageId == pageId) {
				fPage.isSelected = true;
			}else{
				fPage.isSelected = false;
			}

			mPageList.remove(i);
			mPageList.add(i, fPage);

		}
		
		mPreference.removeAll();
		populateList();
	}

	private void clearAll() {
		for (int i = 0; i < mPageList.size(); i++) {
			FanPage fPage = mPageList.get(i);
			fPage.isSelected = false;
			mPageList.remove(i);
			mPageList.add(i, fPage);
		}
	}

	private boolean isOptionChecked() {
		for (int i = 0; i < mPageList.size(); i++) {
			FanPage fPage = mPageList.get(i);
			if (fPage.isSelected) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A message id of 0 falls back to R.string.loading; the dialog is returned indeterminate and
	 * not yet shown.
	 */
	private ProgressDialog showProgressDialog(Context context, int message, boolean cancelable) {
		ProgressDialog modalProgressDialog = new ProgressDialog(context);

		if (message != 0) {
			modalProgressDialog.setMessage(context.getResources().getText(message));
		} else {
			modalProgressDialog.setMessage(context.getResources().getText(R.string.loading));
		}
		modalProgressDialog.setIndeterminate(true);
		modalProgressDialog.setCancelable(cancelable);
		return modalProgressDialog;
	}
	

	/**
	 * Equality and hash use only pageId, so entries with the same id are equal whatever their name
	 * or token.
	 */
	class FanPage {
		boolean isSelected = false;
		String name, pageUrl ,accessToken;
		long pageId;

		FanPage(long id, String name, String url, String accessToken) {
			this.name = name;
			this.pageId = id;
			this.pageUrl = url;
			this.accessToken = accessToken;
		}

		@Override
		public boolean equals(Object object) {
			return object instanceof FanPage && ((FanPage) object).pageId == this.pageId;

		}

		@Override
		public int hashCode() {
			return Long.valueOf(pageId).hashCode();
		}

	}



	interface response {
		abstract void getResponse(GraphResponse response);
	}
}
