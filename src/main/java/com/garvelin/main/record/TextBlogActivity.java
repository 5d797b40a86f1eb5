/*
 * Lets the user finish a post or comment: write text, attach a photo and a file, pick a subgroup,
 * choose sharing, then submit with the tick item. The post_type extra selects one of three flows:
 * editing a cached post, publishing a recorded audio post or audio comment, or publishing a text
 * post. onCreate sets up the chosen flow, and onOptionsItemSelected dispatches on the same value.
 * Posts are queued on the application's background upload queue as UploadBlogPost tasks, while
 * edits and comments are sent through RequestBuilder and handled by inner listener classes. Picker
 * and authorization screens report back through onActivityResult, and onResume reapplies the draft
 * text, photo and sharing toggles to the views.
 */
package com.garvelin.main.record;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.garvelin.R;
import com.garvelin.api.post.CommentAddRequest;
import com.garvelin.api.post.CommentGenericParser;
import com.garvelin.api.post.PostEditRequest;
import com.garvelin.api.post.PostUploadTask;
import com.garvelin.audio.AACEncoder;
import com.garvelin.audio.AACToM4A;
import com.garvelin.audio.AudioFilterTask;
import com.garvelin.audio.FilterMapping;
import com.garvelin.audio.IncompatibleLibraryException;
import com.garvelin.audio.Player;
import com.garvelin.audio.SpectrumWorx;
import com.garvelin.components.image.ImagePick;
import com.garvelin.components.image.PictureCallBackInterface;
import com.garvelin.components.location.GoogleLocationServicesImpl;
import com.garvelin.components.location.LocationUpdateListener;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.interfaces.AsyncUploadService;
import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.main.explorer.TabView.TabActivity;
import com.garvelin.main.home.HomeActivity;
import com.garvelin.main.social.AuthorizeSocialNetwork;
import com.garvelin.main.social.FacebookAuthenticationActivity;
import com.garvelin.main.social.TwitterAuthenticationActivity;
import com.garvelin.main.theme.theme;
import com.garvelin.model.ObjectLruCache;
import com.garvelin.model.post.BlogPost;
import com.garvelin.model.post.UploadBlogPost;
import com.garvelin.net.ApplicationSessionStore;
import com.garvelin.net.BaseJSONParserImpl;
import com.garvelin.net.ErrorCodes;
import com.garvelin.net.GenericParseCompletedListener;
import com.garvelin.net.GenericParser;
import com.garvelin.net.RequestBuilder;
import com.garvelin.net.SimpleParseCompletedListener;
import com.garvelin.persistent_fields.PersistentField;
import com.garvelin.persistent_fields.PreferenceField;
import com.garvelin.utils.Constants;
import com.garvelin.utils.ContextUtils;
import com.garvelin.utils.FileUtils;
import com.garvelin.utils.Logger;
import com.garvelin.utils.MediaStoreUtilities;
import com.garvelin.utils.NuImageDownloadManager;
import com.garvelin.utils.PreferencesHelper;
import com.garvelin.utils.SessionStore;
import com.garvelin.utils.Toaster;
import com.garvelin.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class TextBlogActivity extends BubblyActivity {

	/**
	 * CONTENT, POST_ID, DURATION and TEXT_MESSAGE are keys into mPostParameter. TEXT is the extra
	 * read for request code 3, and RESULT is the extra set by EditPostListener. AAC, M4A and WAV
	 * are swapped with String.replace to derive sibling audio paths from the recorded path; for
	 * example, rec.wav gives rec.m4a.
	 */
	private static final String CONTENT = "content";
	private static final String RESULT = "result";
	private static final String POST_ID = "postId";
	private static final String DURATION = "duration";
	private static final String TEXT_MESSAGE = "textMessage";
	private static final String TEXT = "text";
	private static final String AAC = ".aac";
	private static final String M4A = ".m4a";
	private static final String WAV = ".wav";

	/**
	 * Result code set when the commented post is no longer valid.
	 */
	public static final int INVALID_POST = 8518;

	@InjectView(R.id.post_iv)
	ImageView mPhotoView;
	@InjectView(R.id.post_text)
	TextView mBlogText;
	@InjectView(R.id.btn_add_photo)
	ImageView btnAddPhoto;
	@InjectView(R.id.image_wrapper)
	FrameLayout imageWrapper;
	@InjectView(R.id.btn_share_facebook)
	ToggleButton mFacebook;
	@InjectView(R.id.btn_share_twitter)
	ToggleButton mTwitter;
	@InjectView(R.id.layout_sharing_option)
	View sharingLayout;
	@InjectView(R.id.text_sharing_option)
	View sharingText;
	@InjectView(R.id.caption_text)
	View captionText;
	@InjectView(R.id.fil_chooser)
	ImageView fileChooser;
	@InjectView(R.id.subGroup_ll)
	LinearLayout getSubGroup_ll;
	@InjectView(R.id.Delete_file)
	ImageView DeleteFile;
	@InjectView(R.id.subGroup_text)
	TextView subGroupTextView;
	SpinnerSubGroupAdapter adapter;
	/**
	 * Rows of [name, id] for the subgroup list. DropDownGroupList creates it with the Followers/2
	 * row, and DropDownListParser appends one row per server group followed by an All Above/1 row.
	 * It stays null when closed groups are off.
	 */
	ArrayList<List<String>> subGroupName;
	ActionBar actionBar;
	CompoundButton commentEnableCheckBox;
	private ArrayList<String> userDataItems = new ArrayList<String>();
	private ArrayList<String> userDataEid = new ArrayList<String>();
	/**
	 * Sent with every upload. It starts as "2", the id of the Followers row, and is replaced by
	 * the subgroupId extra returned from the subgroup picker on request 123.
	 */
	private String subgroupId = "2";
	/**
	 * Read from the edit_post extra, independently of post_type. While it is true, onResume
	 * reapplies the photo only after setPhoto has run. Without that check, the image downloaded
	 * for the edited post would be replaced by the placeholder.
	 */
	private boolean editPost = false;
	private boolean mHasPhoto = false;
	/**
	 * Maps effect keys to counts. It is passed through to uploads and comments, and
	 * getAnalyticsParams picks the key with the highest count.
	 */
	private HashMap<String, Integer> mEffectsTracking;

	private String mPostId;
	@PersistentField
	private String text;
	private String postType;
	private HashMap<String, String> mPostParameter = new HashMap<String, String>();
	@PersistentField
	private String mPhotoFilePath;
	@PersistentField
	private String FilePathString;
	@PersistentField
	private boolean modifiedPhoto = false;
	private OnFinishSelectionListener mFinishPhotoSelectionListener;
	@PersistentField
	private ImagePick mImagePick;
	/**
	 * Defaults to 2 and is read only in the audio flow. By isPost and isPublic, 1 is a private
	 * post, 2 a public post, 3 a public comment, and any other value a private comment. Only 2
	 * turns on location updates.
	 */
	private int mRecordingType;
	private ArrayList<String> mPPRecipients;
	@PreferenceField("top_menu_current")
	private int homePageTab;
	private Location location;
	private GoogleLocationServicesImpl locationServices;
	/**
	 * Recording length from the intent. Code compares it after rounding up with Math.ceil, so a
	 * value such as 1.3 counts as 2.
	 */
	private float mFileDuration;
	private String mWavAudioFilePath;
	private int mCurrentFilter;
	private int mBgMusic;
	private PreferencesHelper helper = new PreferencesHelper(
			"bubblyPreference");
	/**
	 * Generated on the first tick for a comment and kept afterwards. Every later submit of the
	 * same comment therefore sends the same UUID.
	 */
	private String mUUID;
	private String backUrl;
	@PersistentField
	int commentEnableStatus = 1;

	private RelativeLayout mProgressLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before ButterKnife.inject, because inject finds the annotated ids
		// in it and throws when one is missing.
		setContentView(R.layout.activity_text_blog);
		theme.setTheme(this);
		ButterKnife.inject(this);

		// The checkbox is hidden right after setup. Only DropDownListParser shows it again, when
		// the server reports comment_check 0.
		commentEnableCheckBox = (CompoundButton) findViewById(R.id.enabled);
		commentEnableCheckBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
		commentEnableCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (commentEnableCheckBox.isChecked()) {
							commentEnableStatus = 1;

						} else {
							commentEnableStatus = 0;
						}

					}
				});
		commentEnableCheckBox.setVisibility(View.GONE);

		subGroupTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Request code 123 identifies the subgroup picker. onActivityResult reads
				// subgroupId and GroupText from its result, and the menu_group item starts the
				// same screen.
				startActivityForResult(new Intent(TextBlogActivity.this,
						subGroupActivity.class), 123);
			}
		});

		mFinishPhotoSelectionListener = new OnFinishSelectionListener();

		// Set up the share with facebook/twitter listeners
		mTwitter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Stores the choice, then lets setupTwitterButton recompute the checked state from
				// connection plus preference. A check made while not connected also opens the
				// authorization screen, and onActivityResult resyncs the toggles on return.
				setShareMainPostTwitter(isChecked);
				if (isChecked && !TwitterAuthenticationActivity.isTwitterConnected()) {
					TwitterAuthenticationActivity.start(TextBlogActivity.this);
				}

			}
		});

		mFacebook.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				setShareMainPostFacebook(isChecked);
				// Authorization opens whenever getNextFBStep reports a step other than NONE for
				// the publish permissions. That covers both a missing login and missing
				// permissions.
				if (isChecked && FacebookAuthenticationActivity.getNextFBStep( Constants.PUBLISH_PERMISSIONS ) 
						!= FacebookAuthenticationActivity.FBSteps.NONE) {
					FacebookAuthenticationActivity.start(TextBlogActivity.this, Constants.PUBLISH_PERMISSIONS );
				}

			}

		});

		Intent intent = getIntent();
		// Text and photo for the edit flow, and all recording data for the audio flow, come from
		// these intent extras. post_type must be set, because every branch below and in the menu
		// compares against it.
		editPost = intent.getBooleanExtra("edit_post", false);
		mPostId = intent.getStringExtra("post_id");
		postType = intent.getStringExtra("post_type");

		// The edit flow hides sharing and file attachment. If the post is still in the memory
		// cache, its image is downloaded into the photo view and its text is stored; otherwise the
		// screen starts empty.
		if (postType.equals("post_type_edit")) {

			setTitleText(R.string.edit_post);

			sharingText.setVisibility(View.GONE);
			sharingLayout.setVisibility(View.GONE);
			fileChooser.setVisibility(View.GONE);
			if (!Utils.isNullOrEmpty(mPostId)) {
				BlogPost post = ObjectLruCache.getPostFromMemCache(mPostId);
				if (post != null) {
					String photoUrl = post.getImageUrl();
					if (photoUrl != null) {
						NuImageDownloadManager.setImage(photoUrl, mPhotoView,
								0, NuImageDownloadManager.Transform.NONE);
					}
					// Only the field is set here. onResume's setBlogText puts the text on screen
					// and hides the caption hint.
					text = post.getText();
				}
			}
		} else if (postType.equals("post_type_audio")) {
			mEffectsTracking = (HashMap<String, Integer>) intent
					.getSerializableExtra("EFFECT_TRACK");
			mPPRecipients = intent
					.getStringArrayListExtra("private.posts.recipients");
			mWavAudioFilePath = intent.getStringExtra("recorded_file");
			mFileDuration = intent.getFloatExtra("recorded_duration", 0f);
			mCurrentFilter = intent.getIntExtra("record_filter", 0);
			// Defaults of filter 0 and background 4 form the pair that UploadVoiceCommentAsyncTask
			// treats as needing no filtering pass before encoding.
			mBgMusic = intent.getIntExtra("record_bg", 4);
			backUrl = intent.getStringExtra("back_url");

			mRecordingType = intent.getIntExtra("recording.type.option", 2);
			Logger.d(TextBlogActivity.this, "RecordingType: "
					+ (isPublic(mRecordingType) ? "Public " : "Private ")
					+ (isPost(mRecordingType) ? "post" : "comment"));

			// The file chooser stays visible only when theme.getCloseGroup() is true. The comment
			// branch below hides it in any case.
			if (!theme.getCloseGroup())
				fileChooser.setVisibility(View.GONE);
			if (isPost(mRecordingType)) {
				DropDownGroupList();
				imageWrapper.setVisibility(View.VISIBLE);
				btnAddPhoto.setVisibility(View.VISIBLE);

				if (isPublic(mRecordingType)) {
					sharingText.setVisibility(View.VISIBLE);
					sharingLayout.setVisibility(View.VISIBLE);

				} else {
					sharingText.setVisibility(View.GONE);
					sharingLayout.setVisibility(View.GONE);

				}
			} else {

				setTitleText(R.string.comment);

				sharingText.setVisibility(View.GONE);
				sharingLayout.setVisibility(View.GONE);
				imageWrapper.setVisibility(View.GONE);
				btnAddPhoto.setVisibility(View.GONE);
				fileChooser.setVisibility(View.GONE);
			}

			// Only do location if public post
			if (mRecordingType == 2) {
				Logger.d(TextBlogActivity.this, "Location will be on");
				// In the JP locale the warning dialog comes first, once per session store flag. It
				// is skipped when location is unavailable and a location or Play services warning
				// was already ignored. Example: JP, warning not yet shown, location off, warning
				// ignored → no dialog, and updates start at once.
				String country = Locale.getDefault().getCountry();
				boolean locationAvailable = GoogleLocationServicesImpl
						.isLocationAvailable(this);
				boolean ignoreWarnings = SessionStore
						.isLocationServicesWarningIgnored()
						|| SessionStore.isGooglePlayServicesWarningIgnored();
				if (("JP".equals(country))
						&& !SessionStore.hasDisplayedLocationWarning()
						&& (locationAvailable || !ignoreWarnings)) {
					displayLocationWarning();
				} else {
					initializeGoogleLocationServices();
				}
			}
		} else if (postType.equals("post_type_text")) {

			// The text flow shows the photo, sharing and file chooser. FilePathString may already
			// hold an attachment, which is shown with the attached icon and a delete button.
			DropDownGroupList();
			imageWrapper.setVisibility(View.VISIBLE);
			btnAddPhoto.setVisibility(View.VISIBLE);
			sharingText.setVisibility(View.VISIBLE);
			sharingLayout.setVisibility(View.VISIBLE);
			fileChooser.setVisibility(View.VISIBLE);
			if (FilePathString != null) {
				fileChooser.setImageResource(R.drawable.attached);
				DeleteFile.setVisibility(View.VISIBLE);
			}

		}

		// File browser
		fileChooser.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Intent filePickerIntent = new Intent(TextBlogActivity.this,
						TabActivity.class);
				startActivityForResult(filePickerIntent, 101);
			}
		});

		// The delete button stays visible only for a text post that already has an attached file.
		if (!postType.equals("post_type_text") || FilePathString == null) {
			DeleteFile.setVisibility(View.GONE);
		}
		DeleteFile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Clearing only resets the icon and the path. The file on disk is not touched, and
				// submit no longer attaches it.
				fileChooser.setImageResource(R.drawable.attach);
				FilePathString = null;
				DeleteFile.setVisibility(View.GONE);
			}
		});

		// Recipients exist only in the audio flow. Any that exist are written into the text as
		// @name mentions before the user edits it.
		addPPRecipients();

		// Add scan complete filter
		IntentFilter mediaUriFilter = new IntentFilter(
				"MediaStoreUtilities.onScanComplete");
		mediaUriFilter.addDataScheme("content");
		try {
			mediaUriFilter.addDataType("image/*");
		} catch (IntentFilter.MalformedMimeTypeException e) {
		}
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		lbm.registerReceiver(mMediaScannerReceiver, mediaUriFilter);

		logAnalyticEvent("RECORD_SCREEN3_VIEW");

		theme.setVoicePost(sharingLayout, mFacebook, mTwitter, sharingText);

	}

	/**
	 * Opens the text editor with the current text. A RESULT_OK result with request code 3 brings
	 * the new text back through the TEXT extra.
	 */
	@OnClick(R.id.post_text_layout)
	void startTextPost() {
		TextCommentActivity.startTextPost(this, mBlogText.getText().toString());
	}

	@OnClick(R.id.btn_add_photo)
	public void addPhotoClick() {
		// A new ImagePick is made for each click and kept in mImagePick. Later camera, file, crop
		// and media-scan results are routed back through it, and onActivityResult ignores them
		// while it is null.
		mImagePick = new ImagePick(ImagePick.PickType.UPLOAD, null);
		mImagePick.showPictureSelectOptions(this, mFinishPhotoSelectionListener, null ,mHasPhoto);
	}

	/**
	 * Checks to see if this is a post (comment) recording or not.
	 * 
	 * @param recordingType
	 *            The int value indicating the recording type (comment or post).
	 * @return True if this is a post recording, false if it is a comment
	 *         recording.
	 */
	public boolean isPost(int recordingType) {
		// Together with isPublic, this splits the four cases: 1 and 2 are posts, 2 and 3 are
		// public. For example, type 3 is a public comment.
		return (recordingType == 2 || recordingType == 1);
	}

	/**
	 * Checks to see if this is a public post (comment) recording or not.
	 * 
	 * @param recordingType
	 *            The int value indicating the recording type (public comment or
	 *            private comment).
	 * @return True if this is a public recording, false if it is a private
	 *         recording.
	 */
	public boolean isPublic(int recordingType) {
		return (2 == recordingType || 3 == recordingType);
	}

	/**
	 * Pulls up the location services.
	 */
	private void initializeGoogleLocationServices() {
		// The service is created once and reused. Each call only starts updates, onPause stops
		// them, and onResume restarts them for type 2. Each update overwrites location, which is
		// read only when a post is submitted.
		if (locationServices == null) {
			locationServices = new GoogleLocationServicesImpl(this, false,
					true, new LocationUpdateListener() {

						@Override
						public void updateLocationName(String localityName) {

						}

						@Override
						public void updateLocation(Location loc) {

							Logger.d(TextBlogActivity.this, "Received location: " + loc);
							location = loc;

						}

						@Override
						public void cannotReceiveLocationUpdates() {
							Logger.i(TextBlogActivity.this, "Location disabled at this time");
						}

						@Override
						public void canReceiveLocationUpdates() {

						}
					});
		}
		locationServices.startUpdates();


	}

	/**
	 * The dialog cannot be cancelled, so OK is its only way out. OK records that the warning was
	 * shown and only then starts location updates.
	 */
	private void displayLocationWarning() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.location_warning));
		builder.setTitle(R.string.location_warning_title);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						SessionStore.setDisplayedLocationWarning(true);
						initializeGoogleLocationServices();
					}
				});

		AlertDialog dialog = builder.create();
		dialog.setOwnerActivity(this);
		dialog.show();
	}

	/**
	 * Creates the private message header if you specify recipients in a
	 * previously recorded private message.
	 */
	private void addPPRecipients() {

		// Each recipient becomes "@name " with a trailing space; for example, [x, y] gives "@x @y
		// ". An empty or null list leaves the text unchanged.
		if (mPPRecipients != null && mPPRecipients.size() > 0) {
			StringBuilder strBuilder = new StringBuilder();
			for (String userName : mPPRecipients) {
				strBuilder.append('@').append(userName).append(' ');
			}
			setBlogText(strBuilder.toString());
		}
	}

	/**
	 * Sets the text blog, including whether or not to hide the hint for filling
	 * out the text.
	 * 
	 * @param text
	 *            the text to set.
	 */
	private void setBlogText(String text) {
		// Keeps the field and the view in step, which lets onResume restore the draft. The caption
		// hint is visible only while the text is null or empty.
		Logger.d(this, "Setting text to: '" + text + '\'');
		this.text = text;
		mBlogText.setText(text);
		captionText.setVisibility(Utils.isNullOrEmpty(text) ? View.VISIBLE
				: View.GONE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_tick, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The tick dispatches on post_type and returns true without calling super. Any other item
	 * falls through to super, and menu_group additionally opens the subgroup picker with request
	 * 123 first.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		if (item.getItemId() == R.id.menu_tick) {
			if (postType.equals("post_type_edit")) {
				submitEditPost();
			} else if (postType.equals("post_type_audio")) {
				if (isPost(mRecordingType)) {
					submitAction();
				} else {
					// Create the UUID once for this comment
					if (Utils.isNullOrEmpty(mUUID))
						mUUID = java.util.UUID.randomUUID().toString();
					submitComment();
				}
			} else if (postType.equals("post_type_text")) {
				submitTextAction();
			}

			ret = true;

		} else {
			if (item.getItemId() == R.id.menu_group) {

				startActivityForResult(new Intent(TextBlogActivity.this,
						subGroupActivity.class), 123);
			}
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	// Submit an edit to a post
	private void submitEditPost() {
		// Nothing happens when the post has left the memory cache. Otherwise the cached object is
		// changed in place: new text, plus the local photo path as its image URL when a photo was
		// picked and the file exists. EditPostListener finishes the screen on success.
		BlogPost editPost = ObjectLruCache.getPostFromMemCache(mPostId);

		if (editPost != null) {
			editPost.setText(mBlogText.getText().toString());
			if (mHasPhoto && mPhotoFilePath != null
					&& new File(mPhotoFilePath).exists()) {
				editPost.setImageUrl(mPhotoFilePath);
			}

			RequestBuilder
					.request(new PostEditRequest(editPost))
					.parsedBy(new GenericParser())
					.notifying(new EditPostListener(editPost.getId()))
					.within(this).go();
		}
	}

	/**
	 * Every call sets modifiedPhoto, which lets onResume reapply the photo in edit mode. A null or
	 * empty path clears the photo state and shows the placeholder and camera icon. Any other path
	 * is shown from a file URI and stored.
	 */
	private void setPhoto(String imagePath) {
		modifiedPhoto = true;
		if (Utils.isNullOrEmpty(imagePath)) {
			mHasPhoto = false;
			mPhotoFilePath = null;

			mPhotoView.setImageResource(R.drawable.dashed_gray);
			btnAddPhoto.setImageResource(R.drawable.publish_camera_ico);
		} else {
			mHasPhoto = true;
			mPhotoView.setImageBitmap(null);
			mPhotoView.setImageURI(Uri.fromFile(new File(imagePath)));
			mPhotoFilePath = imagePath;

			btnAddPhoto.setImageBitmap(null);
		}
	}

	/**
	 * Checks the duration of the comment and adds it to the upload queue.
	 */
	private void submitComment() {
		// Recordings under 2 after rounding up are dropped: 0.8 rounds to 1 and its wav is
		// deleted, while 1.2 rounds to 2 and is kept. A dropped recording with empty text finishes
		// the screen; with text, a text-only comment is sent without CONTENT or DURATION.
		Logger.d(this, "comment audio duration " + mFileDuration);
		String textMsg = mBlogText.getText().toString();
		if (Math.ceil(mFileDuration) < 2) {
			deleteRecordedAudio();
			if (Utils.isNullOrEmpty(textMsg)) {
				finish();
				return;
			}

		} else {
			mPostParameter.put(DURATION, String.valueOf(mFileDuration));
			// Prefers an already encoded sibling. For rec.wav it uses rec.m4a if present, then
			// rec.aac, and otherwise the wav itself, which the upload task then encodes.
			String fileM4APath = mWavAudioFilePath.replace(WAV, M4A);
			String fileAACPath = mWavAudioFilePath.replace(WAV, AAC);
			if (new File(fileM4APath).exists()) {
				mPostParameter.put(CONTENT, fileM4APath);
			} else if (new File(fileAACPath).exists()) {
				mPostParameter.put(CONTENT, fileAACPath);
			} else {
				mPostParameter.put(CONTENT, mWavAudioFilePath);
			}
		}

		mPostParameter.put(POST_ID, mPostId);
		mPostParameter.put(TEXT_MESSAGE, textMsg);

		int stringMsg;
		if (isPost(mRecordingType)) {
			stringMsg = R.string.posting;
		} else {
			stringMsg = R.string.posting_the_comment;
		}

		Map<String, String> params = getAnalyticsParams(false, false);
		logAnalyticEvent("PUBLISH_COMMENT", params);
		logAnalyticEvent("COMMENT", params);

		// The dialog is dismissed by the upload task when encoding fails, or by
		// AddCommentOrShareListener.onFinally once the request completes.
		getProcessDialog().setMessage(stringMsg, false).show();
		new UploadVoiceCommentAsyncTask().execute();

	}
	// Post Method
	// Send to my upload queue service.

	private void submitAction() {
		// Each tap builds a new UploadBlogPost with a random id and queues it. The screen is left
		// without waiting for the upload to finish.
		UploadBlogPost uploadPost = new UploadBlogPost();
		uploadPost.setId(java.util.UUID.randomUUID().toString());
		uploadPost.setText(mBlogText.getText().toString());

		boolean fileStatus = ((FilePathString != null && new File(
				FilePathString).exists()) ? true : false);
		logAnalyticEvent("RECORD_POST", getAnalyticsParams(true, false));

		if (isPost(mRecordingType)) {
			// A too-short recording with empty text deletes both the wav and the picked photo,
			// then finishes without queuing anything. With text, it becomes a post without audio.
			if (Math.ceil(mFileDuration) < 2) {
				deleteRecordedAudio();
				uploadPost.setRawAudioPath(null);
				String textMsg = uploadPost.getText();
				if (Utils.isNullOrEmpty(textMsg)) {
					FileUtils.delete(mPhotoFilePath);
					finish();
					return;
				}

			} else {
				// Duration is sent rounded up, so 2.1 is sent as 3.
				uploadPost.setDuration((int) Math.ceil(mFileDuration));
				uploadPost.setRawAudioPath(mWavAudioFilePath);
				uploadPost.setEffectsTracking(mEffectsTracking);
				uploadPost.setScreenFilterType(mCurrentFilter);
				uploadPost.setScreenBgMusicType(mBgMusic);
			}
			if (mHasPhoto && mPhotoFilePath != null
					&& new File(mPhotoFilePath).exists()) {
				uploadPost.setImageUrl(mPhotoFilePath);
			}
		}

		if (mTwitter.isChecked()) {
			uploadPost.setUploadTwitter(1);
		}
		if (mFacebook.isChecked()) {
			uploadPost.setUploadFacebook(1);
		}

		if (fileStatus) {
			uploadPost.setFileUrl(FilePathString);
		}
		// Only a stored page id other than 0 and 1101 attaches the stored page access token, and
		// only when a token is present.
		long selectedPageId = helper
				.getLong( "facebook.fan.page.selected.id" );
		if (selectedPageId != 0 && selectedPageId != 1101L) {
			String selectedPageAccessToken = helper
					.getString( "facebook.fan.page.selected.access.token" );
			if (selectedPageAccessToken != null) {
				String accessToken = String.valueOf(selectedPageAccessToken);
				uploadPost.setPageAccessToken( accessToken );
			}
		}

		// Coordinates are sent only for public types and only after the first update has arrived.
		// A post submitted earlier goes out without location.
		if (isPublic(mRecordingType) && location != null) {
			uploadPost.setLongitude(location.getLongitude());
			uploadPost.setLatitude(location.getLatitude());
		}

		uploadPost.setSubgroup(subgroupId);
		uploadPost.setUser(ApplicationSessionStore.getCurrentUser());
		uploadPost.setCreateTime(ContextUtils.getCurrentUTCTime());
		uploadPost.setComment_status(commentEnableStatus);

		AsyncUploadService service = mBubblyApplication.getNetClient()
				.getBackgroundQueue();
		PostUploadTask task = new PostUploadTask(uploadPost);
		service.upload(task);
		// The queued post id is passed on so that a back URL can carry it.
		showBackUrlDialog(false, uploadPost.getId());
	}

	/**
	 * textStatus is true when the text is empty. Empty text is refused unless a photo exists and
	 * no file is attached, so a file alone, or a file with a photo, still needs text. A post with
	 * only a photo is sent with a single space as its text.
	 */
	private void submitTextAction() {
		boolean textStatus = Utils.isNullOrEmpty(mBlogText.getText().toString());

		boolean imgStatus = ((mHasPhoto && mPhotoFilePath != null && new File(
				mPhotoFilePath).exists()) ? true : false);
		boolean fileStatus = ((FilePathString != null && new File(
				FilePathString).exists()) ? true : false);
		if (!imgStatus & textStatus) {
			Toaster.crouton(this, getResources().getString(R.string.error_add_text));
		}else if (fileStatus & textStatus) {
			Toaster.crouton(this, getResources().getString(R.string.error_add_text));
		} else {
			UploadBlogPost uploadPost = new UploadBlogPost();
			if (!Utils.isNullOrEmpty(mBlogText.getText().toString())) {
				uploadPost.setText(mBlogText.getText().toString());
			} else {
				uploadPost.setText(" ");
			}

			if (!Utils.isNullOrEmpty(FilePathString)) {
				uploadPost.setFileUrl(FilePathString);
			}
			if (mHasPhoto && mPhotoFilePath != null
					&& new File(mPhotoFilePath).exists()) {
				uploadPost.setImageUrl(mPhotoFilePath);
			}
			if (mTwitter.isChecked()) {
				uploadPost.setUploadTwitter(1);
			}
			if (mFacebook.isChecked()) {
				uploadPost.setUploadFacebook(1);
			}

			long selectedPageId = helper
					.getLong( "facebook.fan.page.selected.id" );
			if (selectedPageId != 0 && selectedPageId != 1101L) {
				String selectedPageAccessToken = helper
						.getString( "facebook.fan.page.selected.access.token" );
				if (selectedPageAccessToken != null) {
					String accessToken = String
							.valueOf(selectedPageAccessToken);
					uploadPost.setPageAccessToken( accessToken );
				}
			}

			// In the text flow mRecordingType keeps its field default of 0, which isPublic
			// rejects. Coordinates are added here only when the audio flow has set the type.
			if (isPublic(mRecordingType) && location != null) {
				uploadPost.setLongitude(location.getLongitude());
				uploadPost.setLatitude(location.getLatitude());
			}

			uploadPost.setSubgroup(subgroupId);

			uploadPost.setUser(ApplicationSessionStore.getCurrentUser());
			uploadPost.setCreateTime(ContextUtils.getCurrentUTCTime());
			uploadPost.setId(UUID.randomUUID().toString());
			uploadPost.setRawAudioPath(null);
			uploadPost.setComment_status(commentEnableStatus);

			AsyncUploadService service = mBubblyApplication.getNetClient()
					.getBackgroundQueue();
			PostUploadTask task = new PostUploadTask(uploadPost);
			service.upload(task);
			showBackUrlDialog(false, uploadPost.getId());
		}

	}

	/**
	 * back_url is read from the intent again. Without it, a comment finishes and a post goes
	 * through moveToHome. With it, Yes does the same, while No opens the back URL with the new id
	 * appended and finishes.
	 */
	private void showBackUrlDialog(final boolean isComment, final String callId) {
		final String backUrl = getIntent().getStringExtra("back_url");
		if (Utils.isNullOrEmpty(backUrl)) {
			if (isComment) {
				finish();
			} else {
				moveToHome();
			}
		} else {
			new AlertDialog.Builder(this)
					.setMessage(R.string.redirect_dialog_button)
					.setPositiveButton(R.string.alert_dialog_button_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									if (isComment) {
										finish();
									} else {
										moveToHome();
									}
								}
							})
					.setNegativeButton(R.string.alert_dialog_button_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									Intent viewIntent = new Intent(
											Intent.ACTION_VIEW);
									viewIntent.setData(appendId(backUrl,
											isComment, callId));
									startActivity(viewIntent);
									finish();
								}
							}).create().show();
		}
	}

	/**
	 * Adds the comment-id or post-id query parameter, holding callId, to the parsed URL. It
	 * returns null when Utils cannot build a Uri.Builder from the string.
	 */
	private Uri appendId(String url, boolean isComment, String callId) {
		Uri.Builder builder = Utils.getBuilderFromString(url, true);
		if (builder != null) {
			return isComment ? builder.appendQueryParameter("bubbly_comment_id",
					callId).build() : builder.appendQueryParameter(
					"bubbly_post_id", callId).build();
		}
		return null;
	}

	/**
	 * A public post opens home on tab 2 if the saved tab was 2, and on tab 0 otherwise. A private
	 * post opens tab 2. Comments and other types only finish, and finish() runs in every case.
	 */
	private void moveToHome() {
		if (isPost(mRecordingType)) {
			if (isPublic(mRecordingType)) {

				switch (homePageTab) {
				case 2:
					HomeActivity.softStart(this, 2,
							true);
					break;
				default:
					HomeActivity.softStart(this, 0, true);
					break;
				}
			} else {
				HomeActivity.softStart(this, 2, true);
			}
		}
		finish();
	}

	/**
	 * Runs after onCreate and after every return from a picker. It restarts location for type 2,
	 * restores the draft text, reapplies the photo unless this is an untouched edit, and resyncs
	 * both sharing toggles from preference and connection state.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (locationServices != null
				&& mRecordingType == 2) {
			locationServices.startUpdates();
		}
		setBlogText(text);
		if (!editPost || modifiedPhoto) {
			setPhoto(mPhotoFilePath);
		}
		setupFacebookButton();
		setupTwitterButton();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request 123 updates the subgroup whenever subgroupId is present, whatever the result
		// code. Request 101 is the file picker and needs RESULT_OK.
		if (requestCode == 123) {
			if (data != null && data.getStringExtra("subgroupId") != null) {
				subgroupId = data.getStringExtra("subgroupId");
				subGroupTextView.setText(data.getStringExtra("GroupText"));
			}
		} else if (requestCode == 101 && resultCode == RESULT_OK) {

			String filePath = data.getStringExtra("GetPath");
			if (filePath != null && filePath.lastIndexOf('.') != -1) {
				String suffix = filePath
						.substring(filePath.lastIndexOf('.'));
				if (suffix != null) {
					File filenew = new File(filePath);
					// Size is counted in whole megabytes rounded down, so 10.9 MB gives 10 and is
					// accepted, while 11 MB gives 11 and shows an error. A path without a dot is
					// ignored.
					int file_size = Integer.parseInt(String
							.valueOf(filenew.length() / 1024 / 1024));
					if (file_size <= 10) {
						FilePathString = filePath;
						fileChooser.setImageResource(R.drawable.attached);
						DeleteFile.setVisibility(View.VISIBLE);
					} else {
						Toaster.crouton(this, R.string.error_file_size);
					}
				}
			}
		}

		// Authorization results only resync the toggles. Every other RESULT_OK result reaches the
		// switch below, including the 101 and 123 results handled above.
		if (requestCode == AuthorizeSocialNetwork.REQUEST_CODE) {
			setupFacebookButton();
			setupTwitterButton();
		} else if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 3:
				setBlogText(data.getStringExtra(TextBlogActivity.TEXT));
				break;

			default:
				// Photo results need the ImagePick created in addPhotoClick. Camera and cropped
				// results go to it directly, while file and media-scan results go through the crop
				// question first.
				if (mImagePick != null) {
					if (requestCode == ImagePick.PICK_FROM_CAMERA
							| requestCode == ImagePick.RECEIVE_CROPPED_IMAGE) {
						mImagePick.onCallBackResult(this,
								mFinishPhotoSelectionListener, requestCode,
								data);
					} else if (requestCode == ImagePick.RECEIVE_MEDIA_URI
							| requestCode == ImagePick.PICK_FROM_FILE) {
						// RECEIVE_MEDIA_URI and PICK_FROM_FILE first ask whether to crop, while
						// PICK_FROM_CAMERA and RECEIVE_CROPPED_IMAGE go straight to the picker.
						// RECEIVE_MEDIA_URI is also the code that mMediaScannerReceiver sends.
						cropOptionShowAlertDialog(requestCode, data);
					}
				} else {
					Logger.d(this, "mImagePick is null");
				}
				break;
			}
		}
	}

	/**
	 * Yes hands the original request code and data to mImagePick unchanged. The listener for No is
	 * set below.
	 */
	void cropOptionShowAlertDialog(final int requestCode, final Intent data) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("Do you want to crop selected image?");
		builder.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						mImagePick.onCallBackResult(TextBlogActivity.this,
								mFinishPhotoSelectionListener, requestCode,
								data);
					}
				});

		builder.setNegativeButton(R.string.no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Declining copies the chosen image to crop.jpg in the image cache and
						// hands it to the picker as RECEIVE_CROPPED_IMAGE, the same code the direct
						// path uses. If the copy fails, a toast is shown and the picker is not
						// called.
						File destDir = FileUtils.getImageCacheDir();
						File destination = new File(destDir, "crop.jpg");
						Uri imageUri;
						if (requestCode == ImagePick.RECEIVE_MEDIA_URI) {
							// RECEIVE_MEDIA_URI carries a content URI in data. PICK_FROM_FILE
							// carries a file path in "GetPath", which is looked up in the media
							// store.
							imageUri = data.getData();
						} else {
							imageUri = MediaStoreUtilities
									.searchExternalMediaForFile(
											TextBlogActivity.this,
											data.getStringExtra("GetPath"));
						}

						try {
							String mediaFile;
							mediaFile = MediaStoreUtilities
									.searchExternalMediaForUri(
											TextBlogActivity.this, imageUri);
							Logger.i(this,
									"No Activity for CROP - using internal simple crop.");
							Logger.d(this, imageUri + " -> " + mediaFile);
							FileUtils.copyFile(mediaFile,
									destination.getAbsolutePath());
						} catch (Exception e) {
							Logger.logException(e);
							Toaster.toast(R.string.empty_string_error1);
							dialog.dismiss();
							return;
						}

						mImagePick.onCallBackResult(TextBlogActivity.this,
								mFinishPhotoSelectionListener,
								ImagePick.RECEIVE_CROPPED_IMAGE,
								data);

						dialog.dismiss();

					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();

	}


	/**
	 * Stops location updates that onCreate or onResume started. onResume restarts them only for
	 * type 2.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (locationServices != null) {
			locationServices.stopUpdates();
		}
	}

	/**
	 * Text and edit screens go back normally. Audio screens first log a canceled analytics event.
	 * They then return to the filter screen when filters are supported, or otherwise start the
	 * recording screen again with the post id, type, recipients and back URL.
	 */
	@Override
	public void onBackPressed() {
		Logger.d(this, "onBackPressed");
		if (postType.equals("post_type_text")
				| postType.equals("post_type_edit")) {
			super.onBackPressed();
		} else if (postType.equals("post_type_audio")) {

			if (isPost(mRecordingType)) {
				logAnalyticEvent("RECORD_POST",
						getAnalyticsParams(true, true));
			} else {
				Map<String, String> params = getAnalyticsParams(false, true);
				logAnalyticEvent(
						"PUBLISH_COMMENT",
						params);
				logAnalyticEvent("COMMENT",
						params);
			}

			if (SpectrumWorx.areFiltersSupported(this)) {
				restartFiltering();
				super.onBackPressed();
			} else {
				// Go back to the recording screen
				Intent in = new Intent(this, RecordVoiceActivity.class);
				in.putExtra("post_id", mPostId);
				in.putExtra("recording.type.option", mRecordingType);
				in.putExtra("private.posts.recipients", mPPRecipients);
				in.putExtra("back_url", getIntent().getStringExtra("back_url"));
				startActivity(in);
				finish();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Unregisters the receiver registered in onCreate and dismisses any open process dialog
		// before the activity goes away.
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		lbm.unregisterReceiver(mMediaScannerReceiver);
		dismissProcessDialog();
		super.onDestroy();
	}

	/**
	 * Deletes only the recorded wav. Encoded m4a or aac files are deleted by the upload listener.
	 */
	private void deleteRecordedAudio() {
		FileUtils.delete(mWavAudioFilePath);
	}

	/**
	 * On success it stops the shared player, returns RESULT_OK with the RESULT extra set to true,
	 * and finishes.
	 */
	private class EditPostListener extends SimpleParseCompletedListener {

		String mPostId;

		private EditPostListener(String postId) {
			mPostId = postId;
		}

		@Override
		public void onSuccess(Context context) {

			Player.getInstance().stop();

			Intent returnIntent = new Intent();
			returnIntent.putExtra(RESULT, true);
			setResult(TextBlogActivity.RESULT_OK, returnIntent);
			finish();
		}
	}

	/**
	 * imageToBeRegistered shows a loading dialog, which mMediaScannerReceiver dismisses when a
	 * scan-complete broadcast arrives. Both imageCropped and removeImage go through setPhoto, so
	 * either one marks the photo as modified.
	 */
	private class OnFinishSelectionListener implements
			PictureCallBackInterface {

		@Override
		public void imageToBeRegistered(ImagePick imagePick, String file) {
			getProcessDialog().setMessage(R.string.loading, true).show();
		}

		@Override
		public void imageCropped(ImagePick imagePick, String imagePath) {
			Logger.d(this, "imageCropped returned: " + imagePath);
			setPhoto(imagePath);
		}

		@Override
		public void removeImage(ImagePick imagePick) {
			setPhoto(null);

		}
	}

	/**
	 * Needs subGroupName to exist, so only DropDownGroupList uses it. comment_check 0 shows the
	 * comment checkbox and 1 hides it. Each group adds a [name, eid] row after the Followers row,
	 * and All Above/1 is added last.
	 */
	private class DropDownListParser extends BaseJSONParserImpl {

		DropDownGroupName.GroupArray groupArray;

		@Override
		protected void processJSONInternal(String jsonString) {
			groupArray = gsonBuilder.fromJson(jsonString,
					DropDownGroupName.GroupArray.class);

			if (groupArray != null) {

				if (groupArray.getComment_check() == 0) {
					commentEnableCheckBox.setVisibility(View.VISIBLE);
				} else if (groupArray.getComment_check() == 1) {
					commentEnableCheckBox.setVisibility(View.GONE);
				}
				for (DropDownGroupName gd : groupArray.getgroups()) {
					List<String> subGroupList = new ArrayList<String>();

					subGroupList.add(gd.getEnterprise_Name());
					subGroupList.add(gd.getEid());
					subGroupName.add(subGroupList);
				}
				subGroupName.add(Arrays.asList(new String[] { "All Above", "1" }));
			}
		}
	}

	private class AddCommentOrShareListener extends
			GenericParseCompletedListener {

		@Override
		public void onFinally(Context context) {
			dismissProcessDialog();
		}

		@Override
		public void onError(Context context, int errorCode) {
			// Error 518 means the id is invalid. For a comment it sets INVALID_POST with the post
			// id and shows the deleted message; for a post it shows a generic failure. OK finishes
			// the screen in both cases. Error 577 only shows a toast, and other codes go to the
			// superclass.
			if (errorCode == ErrorCodes.SERVER_518_INVALID_ID) {
				Intent resultIntent = new Intent();
				resultIntent.putExtra("post_id", mPostId);

				int message = com.garvelin.R.string.failed;
				if (!isPost(mRecordingType)) {
					message = com.garvelin.R.string.post_deleted;
					setResult(INVALID_POST, resultIntent);
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(TextBlogActivity.this);
				builder.setMessage(message)
						.setPositiveButton(com.garvelin.R.string.ok,
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int id) {
										finish();
									}
								}).create().show();

			} else if (errorCode == ErrorCodes.SERVER_577_BLOCKED_BY_USER) {
				Toaster.toast(R.string.upload_error_toast);

			} else {
				super.onError(context, errorCode);
			}
		}

		/**
		 * Deletes the recorded wav and the file actually uploaded, which mPostParameter's CONTENT
		 * holds after encoding. It then leaves through showBackUrlDialog with the comment id taken
		 * from the response.
		 */
		@Override
		public void onSuccess(Context context, Map<String, Object> parameters) {

			Logger.d(this, "Uploaded successfully.");

			String id = (String) parameters
					.get("comment");

			deleteRecordedAudio();

			String uploadFilePath = mPostParameter.get(CONTENT);

			FileUtils.delete(uploadFilePath);

			if (!isPost(mRecordingType)) {
				Toaster.toast(R.string.comment_posted_successful);
				BlogPost FacebookTwitterSelection = ObjectLruCache
						.getPostFromMemCache(mPostId);

				if (FacebookTwitterSelection != null
						&& !(FacebookTwitterSelection.getUser().getUserId())
						.matches(BubblyApplication.getInstance().getCurrentUserId())) {
				}
			}
			showBackUrlDialog(true, id);
		}
	}

	private class UploadVoiceCommentAsyncTask extends
			AsyncTask<Void, Void, Void> {

		private boolean completedSuccessfully = false;
		private CommentAddRequest addComment;

		public UploadVoiceCommentAsyncTask() {
			// Built on the UI thread from mPostParameter, so submitComment must fill the map
			// before execute. POST_ID is read here, and the other keys in onPreExecute.
			addComment = new CommentAddRequest(mPostParameter.get(POST_ID));
		}

		@Override
		protected void onPreExecute() {
			if (mPostParameter.containsKey(TEXT_MESSAGE)) {
				addComment.setTextComment(mPostParameter.get(TEXT_MESSAGE));
			}
			if (mPostParameter.containsKey(DURATION)) {
				addComment.setDuration(mPostParameter.get(DURATION));
			}
			if (mUUID != null) {
				addComment.setUUID(mUUID);
			}
			// mCurrentFilter and mBgMusic index the mapping arrays directly, so they must lie
			// within those arrays' bounds.
			addComment.setFilterType(FilterMapping.SCREEN_FILTER_TO_FILTER_TYPE_MAPPING[mCurrentFilter]);
			addComment.setBgMusicType(FilterMapping.BG_MUSIC_TO_LOOP_TYPE_MAPPING[mBgMusic]);
			addComment.setAudioCommentEffects(mEffectsTracking);
		}

		@Override
		protected Void doInBackground(final Void... args) {

			// CONTENT is missing only when submitComment dropped a too-short recording. In that
			// case only the text comment is sent.
			if (mPostParameter.containsKey(CONTENT)) {
				String commentPath = mPostParameter.get(CONTENT);

				if (commentPath.endsWith(M4A)) {
					// Already an M4A
					addComment.setAudioCommentFile(commentPath);
				} else if (commentPath.endsWith(AAC)) {
					addComment.setAudioCommentFile(commentPath);
				} else {
					String commentM4APath = commentPath.replace(WAV, M4A);

					// The file to convert, either original or filtered version
					String mFilterOutputFilePath;
					// The filtering pass runs unless the filter is 0 and the background is 4. It
					// writes rec_filter.wav next to rec.wav. If the filter throws IOException,
					// completedSuccessfully stays false and onPostExecute shows the error.
					if (!(mCurrentFilter == 0 && mBgMusic == 4))// Filter needed
					{
						// Output path of filter to be converted to m4a or aac
						mFilterOutputFilePath = commentPath.replace(WAV,
								"_filter" + WAV);
						AudioFilterTask filterTask = new AudioFilterTask(
								TextBlogActivity.this, commentPath,
								mFilterOutputFilePath, mCurrentFilter, mBgMusic);
						try {
							filterTask.runSync();
						} catch (IOException e) {
							Logger.logException(e);
							return null;
						}
					} else // Filter not needed
					{
						mFilterOutputFilePath = commentPath;
					}

					// The AAC path derives from the file being encoded, so it is rec.aac or
					// rec_filter.aac. The M4A path always derives from the original path, as
					// rec.m4a.
					String commentAACPath = mFilterOutputFilePath.replace(WAV,
							AAC);

					try {
						AACEncoder encoder = new AACEncoder();
						encoder.convert(mFilterOutputFilePath, commentAACPath);

						// Recordings under 40 are wrapped into rec.m4a and the AAC is removed;
						// longer ones upload the AAC itself. CONTENT is updated either way, so the
						// success listener deletes the file that was actually sent.
						if (mFileDuration < 40) {
							AACToM4A.convert(commentAACPath, commentM4APath);

							// Delete the old AAC only if we make an M4A
							FileUtils.delete(commentAACPath);
							mPostParameter.put(CONTENT, commentM4APath);
							addComment.setAudioCommentFile(commentM4APath);
						} else {
							// Don't use M4A conversion
							mPostParameter.put(CONTENT, commentAACPath);
							addComment.setAudioCommentFile(commentAACPath);
						}

						Logger.d(this, "m4a Conversion done");
						completedSuccessfully = true;
					} catch (IncompatibleLibraryException e) {
						Logger.e(this,
								"Cannot convert WAV -> AAC: library is incompatible with this platform");
					} catch (FileNotFoundException e) {
						Logger.logException(e);
					} catch (IOException e) {
						Logger.logException(e);
					} finally {
						// Remove the temporary AAC file when encoding failed.
						if (!completedSuccessfully) {
							FileUtils.delete(commentAACPath);
						}
						// The filtered wav only serves as encoder input, so it is removed whether
						// or not encoding succeeded.
						if (!(mCurrentFilter == 0 && mBgMusic == 4)) {
							// Delete the filtered version if not needed.
							FileUtils.delete(mFilterOutputFilePath);
						}
					}
				}
			} else {
				completedSuccessfully = true;
			}

			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {

			// Runs on the UI thread. On success it sends the comment request, whose listener
			// dismisses the dialog; on failure it dismisses the dialog itself and shows a toast.
			if (completedSuccessfully) {
				RequestBuilder
						.request(addComment)
						.parsedBy(new CommentGenericParser())
						.notifying(new AddCommentOrShareListener())
						.within(TextBlogActivity.this)
						.go();
			} else {
				dismissProcessDialog();
				Toaster.toast(R.string.audio_filter_error);
			}
		}
	}

	/**
	 * Photo, location, sharing and the cached like and comment counts are added only for posts.
	 * TEXT and PUBLIC are always added.
	 */
	private HashMap<String, String> getAnalyticsParams(boolean isPost,
			boolean isCanceled) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("CANCELED", isCanceled ? "YES" : "NO");

		if (isPost) {
			params.put("PHOTO", mHasPhoto ? "YES" : "NO");
			params.put("LOCATION", location == null ? "NO" : "YES");
			params.put("SHAREFB", mFacebook.isChecked() ? "YES"
					: "NO");
			params.put("SHARETW",
					mTwitter.isChecked() ? "YES" : "NO");
			if (mPostId != null && mPostId.length() > 0) {
				BlogPost p = ObjectLruCache.getPostFromMemCache(mPostId);
				if (p != null) {
					params.put("LIKES",
							String.valueOf(p.getLikeCount()));
					params.put("COMMENTS",
							String.valueOf(p.getCommentCount()));
				}
			}
		}
		params.put("TEXT",
				mBlogText.getText().toString().length() > 0 ? "YES" : "NO");
		params.put("PUBLIC",
				isPublic(mRecordingType) ? "YES" : "NO");

		// Recording keys are added only when the rounded-up duration is above 0, so text-only
		// screens, whose duration stays 0, skip them.
		int duration = (int) Math.ceil(mFileDuration);
		if (duration > 0) {
			params.put("DURATION", String.valueOf(duration));
			params.put("FILTER",
					FilterMapping.SCREEN_FILTER_TO_FILTER_NAME_TYPE_MAPPING[mCurrentFilter]);
			params.put("MUSIC",
					FilterMapping.BG_MUSIC_TO_LOOP_NAME_MAPPING[mBgMusic]);

			// EFFECT comes from the key with the strictly highest count, cut from index 7 up to
			// its last underscore. Counts of 0 never set it, and ties keep whichever key the
			// HashMap yields first.
			int max = 0;
			for (String key : mEffectsTracking.keySet()) {
				if (mEffectsTracking.get(key) > max) {
					max = mEffectsTracking.get(key);
					params.put("EFFECT",
							key.substring(7, key.lastIndexOf("_")));
				}
			}
		}

		return params;
	}

	/**
	 * Passes back the unfiltered path, turning rec_filter.wav into rec.wav. The post id is
	 * included only for comments.
	 */
	private void restartFiltering() {
		Intent returnIntent = new Intent();
		returnIntent.setClass(this, AudioFilterActivity.class);
		if (!isPost( mRecordingType ) ) {
			returnIntent.putExtra("post_id", mPostId);
		}
		returnIntent.putExtra("recorded_file",
				mWavAudioFilePath.replace("_filter" + WAV, WAV));
		returnIntent.putExtra("recorded_duration", mFileDuration);
		returnIntent.putExtra("record_filter", mCurrentFilter);
		returnIntent.putExtra("record_bg", mBgMusic);
		returnIntent.putExtra("EFFECT_TRACK", mEffectsTracking);
		returnIntent.putExtra("recording.type.option", mRecordingType);
		returnIntent.putExtra("private.posts.recipients", mPPRecipients);
		returnIntent.putExtra("back_url", backUrl);
		startActivity(returnIntent);
		finish();
	}

	/**
	 * Feeds a finished media scan into onActivityResult as ImagePick.RECEIVE_MEDIA_URI. With a
	 * URI it arrives as RESULT_OK and reaches the crop dialog; without one it is RESULT_CANCELED
	 * and is ignored.
	 */
	private BroadcastReceiver mMediaScannerReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.d(TextBlogActivity.this, "Received MediaStore ON_SCAN_COMPLETE with " + intent);
			dismissProcessDialog();
			Uri uri = intent.getData();
			int resultCode = uri == null ? TextBlogActivity.RESULT_CANCELED
					: TextBlogActivity.RESULT_OK;
			onActivityResult(ImagePick.RECEIVE_MEDIA_URI, resultCode,
					intent);
		}
	};

	/**
	 * Both setters store the preference and then recompute their toggle, so the stored value and
	 * the shown state are updated together.
	 */
	protected void setShareMainPostFacebook(boolean value) {
		helper.storeBoolean( "post.to.facebook.option" , value);
		setupFacebookButton();
	}

	protected void setShareMainPostTwitter(boolean value) {
		helper.storeBoolean( "post.to.twitter.option" , value);
		setupTwitterButton();
	}

	/**
	 * The toggle is checked and blue only when the account is authenticated with publish
	 * permissions and sharing is preferred. setChecked fires the toggle's listener when the state
	 * changes, and that listener writes the new value back to the preference.
	 */
	private void setupFacebookButton() {
		boolean connected =  FacebookAuthenticationActivity.isFacebookAuthenticated( Constants.PUBLISH_PERMISSIONS );
		boolean preferred = helper
				.getBoolean( "post.to.facebook.option" );
		int color = (connected && preferred) ? R.color.facebook_blue
				: android.R.color.darker_gray;

		mFacebook.setChecked( connected && preferred );
		mFacebook.setTextColor(getResources().getColor(color));
	}

	private void setupTwitterButton() {
		boolean connected = TwitterAuthenticationActivity.isTwitterConnected();
		boolean preferred = helper
				.getBoolean( "post.to.twitter.option" );
		int color = (connected && preferred) ? R.color.twitter_blue
				: android.R.color.darker_gray;

		mTwitter.setChecked( connected && preferred );
		mTwitter.setTextColor(getResources().getColor(color));
	}

	// dropdown list function

	private void DropDownGroupList() {
		// Does nothing unless closed groups are enabled. When they are, it shows the subgroup row,
		// seeds the list with Followers/2, and requests the group list that DropDownListParser
		// appends to.
		actionBar = getSupportActionBar();
		if (theme.getCloseGroup()) {

			getSubGroup_ll.setVisibility(View.VISIBLE);
			subGroupName = new ArrayList<List<String>>();

			List<String> subGroupListAdd = Arrays.asList(new String[] {
					"Followers", "2"});
			subGroupName.add(subGroupListAdd);

			DropdownListItem getdropdownlistdetail = new DropdownListItem();

			RequestBuilder.request(getdropdownlistdetail)
					.parsedBy(new DropDownListParser()).within(this).go();
		}
	}
}
