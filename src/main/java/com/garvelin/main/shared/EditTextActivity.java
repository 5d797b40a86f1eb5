/*
 * Lets the user edit one profile field, chosen by an intent extra as full name, bio or email, and
 * sends the change to the server. onCreate configures the field through setEditTextOption and
 * prepares hashtag records. CharacterCounter then calls back onLoadHashList or onLoadAtMention as
 * the user types, and each callback swaps in a new AutoCompleteListAdapter over hashtags, stored
 * mentions or user search results. Save validates email when needed and calls updateProfileAsync,
 * whose UpdateProfileListener dismisses the progress dialog and, on success, broadcasts the new
 * text and finishes.
 */
package com.garvelin.main.shared;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.garvelin.R;
import com.garvelin.api.user.UserUpdateRequest;
import com.garvelin.api.user.UsersGenericParser;
import com.garvelin.api.user.UsersSearchRequest;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.interfaces.AtOrHashtagRecord;
import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.main.home.posts.FeedFragment;
import com.garvelin.main.preferences.ProfileSettingActivity;
import com.garvelin.main.theme.theme;
import com.garvelin.model.ObjectLruCache;
import com.garvelin.model.user.User;
import com.garvelin.net.GenericParser;
import com.garvelin.net.LoginResponseParser;
import com.garvelin.net.RequestBuilder;
import com.garvelin.net.SimpleParseCompletedListener;
import com.garvelin.net.SingleObjectParseCompletedListener;
import com.garvelin.utils.CharacterCounter;
import com.garvelin.utils.DeviceStore;
import com.garvelin.utils.Logger;
import com.garvelin.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EditTextActivity extends BubblyActivity implements CharacterCounter.TextChangeCallback{
	/**
	 * Maximum length for the full-name option, applied as an input length filter.
	 */
	public final static int FULLNAME_CHARACTER_COUNT = 40;
	/**
	 * Maximum length for the bio option, applied as an input length filter.
	 */
	public static final int BIO_CHARACTER_COUNT = 120;
	/**
	 * Extra key for the field to edit: 0 is full name, 1 is bio and 2 is email; any other value
	 * leaves the field unrestricted and saves a UserUpdateRequest without calling either update
	 * method.
	 */
	public static final String EDIT_OPTION = "edit.option.type";
	public static final String EDIT_STRING = "edit.default.string";
	
	private MyMultiCompleteTextView mEditText;
	private Button mSaveButton;
	/**
	 * Stays -1 until setEditTextOption reads the extra; the save, update and success paths all
	 * branch on it.
	 */
	private int mEditTextOption = -1;
	private Button mCancelButton;
	private AutoCompleteListAdapter mAdapter;
	private SpaceTokenizer mTokenizer;
	/**
	 * Read only in the suggestion click handler; while it is false, each pick switches the
	 * dropdown to the stored @-mention list.
	 */
	private boolean mHashtagLoaded = false;
	/**
	 * Union of recent and top hashtags, built once in onCreate and used as the data for the
	 * hashtag dropdown.
	 */
	private ArrayList<AtOrHashtagRecord> mTotalHashTags;

	/**
	 * FLAG_ACTIVITY_NEW_TASK lets callers start this screen from a Context that is not an
	 * Activity.
	 */
	public static final void start(Context c, int option, String editString){
		 Intent in = new Intent(c , EditTextActivity.class);
		 in.putExtra(EDIT_OPTION, option);
		 in.putExtra(EDIT_STRING, editString);
		 in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		 c.startActivity(in);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_text);
		theme.setTheme(this);
		setTitleText(R.string.edit_profile);
		mEditText = (MyMultiCompleteTextView) findViewById(R.id.textTypeField);
		mSaveButton = (Button) findViewById(R.id.profile_save_button);
		mCancelButton = (Button) findViewById(R.id.profile_cancel_button);
		setEditTextOption();
		// A HashSet drops tags that appear in both the recent and top lists before they are
		// wrapped as records.
		Set<String> totalHashTags = new HashSet<String>();
		totalHashTags.addAll(mBubblyApplication.getSocialLinkManager().getRecentHashTags());
		totalHashTags.addAll(mBubblyApplication.getSocialLinkManager().getTopHashTagsList());
		mTotalHashTags = new ArrayList<AtOrHashtagRecord>();
		for(String totalHashTag : totalHashTags){
			mTotalHashTags.add(new AtOrHashtagRecord(totalHashTag));
		}
		// The counter watches the text and calls back onLoadHashList or onLoadAtMention on this
		// activity, which replace the dropdown adapter.
		CharacterCounter charCounter = new CharacterCounter(mEditText, null, this);
		mEditText.addTextChangedListener(charCounter);
		// A threshold of 1 shows suggestions after a single typed character.
		mEditText.setThreshold(1);
		mTokenizer = new SpaceTokenizer();
		mEditText.setTokenizer(mTokenizer);
		mEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	          @Override
	          public void onItemClick(AdapterView<?> parent, View arg1, int pos,
	                  long id) {
	        	  // When the picked suggestion's text is longer than 140 characters, the first 140
	        	  // characters of the field are deleted.
	        	  if(mAdapter.getItem(pos).toString().length() > 140){
	        		  mEditText.getText().replace(0, 140, "");
	        	  }
	        	  if(!mHashtagLoaded){
	        		  loadDefaultAtList();
	        	  }
	          }
	     });	
		mEditText.setHorizontallyScrolling(false);
		mSaveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only the email option is checked on the client; an invalid address shows a
				// dialog and nothing is sent.
				if(mEditTextOption == 2){
					if(!Utils.isValidEmailAddress(mEditText.getText().toString())){
						new AlertDialog.Builder(EditTextActivity.this)
					      .setTitle(R.string.email_address_notaccept)
					      .setMessage(R.string.notaccept_email_address_msg)
					      .setPositiveButton(R.string.ok,null)
					      .create()
					      .show();
					  }else{
						  updateProfileAsync();  
					  }
				}else{
					updateProfileAsync();
				}				
			}
		});
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Hashtags typed in the field are recorded each time the screen pauses, whether or not the
		// edit was saved.
		storeHashTag(mEditText.getText().toString());
	}
	protected void storeHashTag(String textString) {
		// Collect the hashtags in the text and store them.
		Pattern pattern = Pattern.compile("(?:^|\\s)(#[\\p{L}0-9-_]+)");
		// A tag must start the text or follow whitespace, so in "a#b #cd" only "#cd" is stored.
		Matcher matcher = pattern.matcher(textString);

		while (matcher.find()) {
			// group(1) is the tag alone, so whitespace before it is not kept. For
			// example, "hi #fun" yields "#fun".
			mBubblyApplication.getSocialLinkManager().addTag(matcher.group(1));
		}
	}
	/**
	 * Filters are set before setText, so an initial value longer than the limit is cut by the
	 * filter; for example, a 50-character name keeps its first 40 characters. The title set in
	 * onCreate is replaced for options 0 to 2.
	 */
	private void setEditTextOption(){
		mEditTextOption = getIntent().getIntExtra(EDIT_OPTION, -1);
		String defaultString = getIntent().getStringExtra(EDIT_STRING);
		switch (mEditTextOption) {
		case 0: // full name
			setTitleText(R.string.full_name);
			InputFilter[] nameArray = new InputFilter[1];
			nameArray[0] = new InputFilter.LengthFilter(FULLNAME_CHARACTER_COUNT);
			mEditText.setFilters(nameArray);
			mEditText.setTextColor(getResources().getColor(android.R.color.black));
			break;

		case 1: // bio
			setTitleText(R.string.bio_data);
			mEditText.setInputType(InputType.TYPE_CLASS_TEXT);
			mEditText.setSingleLine(false);
			InputFilter maxLengthFilter = new InputFilter.LengthFilter(BIO_CHARACTER_COUNT);
			mEditText.setFilters(new InputFilter [] {maxLengthFilter});
			mEditText.setMinLines(6);
			break;
		case 2: // email
			setTitleText(R.string.email);
			mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		default:
			break;
		}
		// The initial text is set after the switch, so every option, including unknown ones,
		// starts with the passed string.
		mEditText.setText(defaultString);
		
	}
	/**
	 * Shows the progress dialog that UpdateProfileListener.onFinally dismisses once the request
	 * ends.
	 */
	private void updateProfileAsync(){
		//Show the progress indicator and update the profile through REST.
		getProcessDialog().setMessage(R.string.loading, false).show();
		UserUpdateRequest updateUser = new UserUpdateRequest();
		switch (mEditTextOption) {
		case 0:
			updateUser.updateFullName(mEditText.getText().toString());
			break;
		case 1:
			updateUser.updateBio(mEditText.getText().toString());
			break;
		// Email goes through a separate change request parsed by GenericParser and returns early,
		// so the update request below is not sent.
		case 2:
			// change email
			RequestBuilder.request(new RequestEmailChangeRequest(mEditText.getText().toString()))
			.parsedBy(new GenericParser()).notifying(new UpdateProfileListener())
			.within(this).go();
			return;
		default:
			break;
		}
		
		// Options 0 and 1, and any other value, reach this request; its reply is parsed as a login
		// response.
		RequestBuilder.request(updateUser).parsedBy(new LoginResponseParser())
		.notifying(new UpdateProfileListener())
		.within(this).go();
	}
	/**
	 * Shared by the email change and profile update requests, so both dismiss the dialog and
	 * broadcast the same way.
	 */
	private class UpdateProfileListener extends SimpleParseCompletedListener {

		@Override
		public void onFinally(Context context) {
			dismissProcessDialog();
		}

		@Override
		public void onSuccess(Context context) {
			// Records that the full name or bio was edited; the email option stores no flag.
			if (mEditTextOption == 0) {
				DeviceStore.storeBooleanPreference("full.name", true);
			}
			
			if (mEditTextOption == 1) {
				DeviceStore.storeBooleanPreference(("profile"), true);
			}

			if (FeedFragment.mFeedCardActionListener != null) {
				FeedFragment.mFeedCardActionListener.onCompleteActionSuccess();
			}
			// The local broadcast with action update-text carries the option as "type" and the new
			// text as "text", so a registered receiver can show the new value before this screen
			// finishes.
			Intent intent = new Intent(EditTextActivity.this, ProfileSettingActivity.class);
			intent.setAction("update-text");
			intent.putExtra("type", mEditTextOption);
			intent.putExtra("text", mEditText.getText().toString());
			LocalBroadcastManager.getInstance(EditTextActivity.this).sendBroadcast(intent);
			finish();
		}
	}
	/**
	 * Replaces the dropdown adapter with one over the cached hashtag records; reached through
	 * onLoadHashList.
	 */
	private void loadHashList(){
	    mAdapter= new AutoCompleteListAdapter(this,
	             android.R.layout.simple_dropdown_item_1line,mTotalHashTags);
	    mEditText.setAdapter(mAdapter);
	        
	    if(mAdapter != null)
	       mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onLoadHashList() {
		loadHashList();
	}
	/**
	 * Shows the stored @-mention list; used when the mention text is empty and after a suggestion
	 * is picked.
	 */
	private void loadDefaultAtList(){
		Logger.d(this, "load default at list");
        List<AtOrHashtagRecord> items = new ArrayList<AtOrHashtagRecord>();
        //Load at mention list
        items.addAll(mBubblyApplication.getSocialLinkManager().getAtList());
  	  	mAdapter= new AutoCompleteListAdapter(this,
                android.R.layout.simple_dropdown_item_1line,items);
  	  	mEditText.setAdapter(mAdapter);
  	  	
  	  	mAdapter.notifyDataSetChanged();
	}
	/**
	 * Cancels the requests tied to this activity before each new mention lookup.
	 */
	private void cancelSearchRequest(){
   	 	BubblyApplication.getInstance().getNetClient().getCommunicationManager().cancelRequests(this);
    }
	private UsersSearchRequest searchUsers;
	/**
	 * Sends a user search for the typed name; the results arrive in SearchListener.
	 */
	private void searchAsync(boolean useCache, String pQueryText) {
		searchUsers = new UsersSearchRequest();
		searchUsers.setUserName(pQueryText);
		RequestBuilder.request(searchUsers).parsedBy(
				new UsersGenericParser()).notifying(new SearchListener()).within(this).go();
	}
	private class SearchListener extends SingleObjectParseCompletedListener<ArrayList<String>>{

		SearchListener() {
			super("items");
		}

		@Override
		public void onReceived(Context context, ArrayList<String> userItems) {
			// A null or empty result leaves the current suggestions in place.
			if(userItems == null || userItems.size() == 0)
				return;
			ArrayList<AtOrHashtagRecord> atList = new ArrayList<AtOrHashtagRecord>();
			for(String userItem : userItems){
				// Each returned id is looked up in the in-memory user cache and turned into a
				// suggestion record.
				User userData = ObjectLruCache.getUserByIdFromMemCache(userItem);
				AtOrHashtagRecord record = userData.createAtOrHashtag();
				atList.add(record);
			}
			mAdapter= new AutoCompleteListAdapter(EditTextActivity.this,
	                 android.R.layout.simple_dropdown_item_1line,atList);
	        mEditText.setAdapter(mAdapter);	        
	        mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onLoadAtMention(String pAtStr) {
		Logger.d(this, "AT STR "+pAtStr);
		if(pAtStr.equals("")){
			cancelSearchRequest();
			loadDefaultAtList();
		}else{
			cancelSearchRequest();
			searchAsync(true,pAtStr);
		}
	}
}
