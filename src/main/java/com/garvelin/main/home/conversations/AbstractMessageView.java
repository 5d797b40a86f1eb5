/*
 * Renders one chat message as a list row, showing exactly one kind of content: an audio player, a
 * file icon, a sticker animation (or the sticker's name while it downloads), an image thumbnail or
 * styled text. Subclasses call init first, which inflates the layout and looks up the child views.
 * setContent then binds a message to those views and can run again when the row is reused for
 * another message. Long-pressing the row sends a delete request and removes the local row once the
 * server answers. MessagePlaybackListener mirrors the shared Player onto the play button, and
 * DownloadTask fetches an attachment and opens it with a chooser.
 */
package com.garvelin.main.home.conversations;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvelin.R;
import com.garvelin.api.conversations.DeleteMessageRequest;
import com.garvelin.audio.PlaybackListener;
import com.garvelin.audio.Player;
import com.garvelin.components.playbutton.ButtonMode;
import com.garvelin.components.playbutton.PlayButtonView;
import com.garvelin.components.playbutton.ProgressState;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.interfaces.ProfileImage;
import com.garvelin.main.home.BubblyTextUtils;
import com.garvelin.main.login.urlparser.BubblyLinkMovement;
import com.garvelin.main.shared.SinglePhotoActivity;
import com.garvelin.main.theme.theme;
import com.garvelin.model.conversations.Message;
import com.garvelin.model.stickers.Sticker;
import com.garvelin.net.BaseJSONParserImpl;
import com.garvelin.net.RequestBuilder;
import com.garvelin.provider.BubblyProvider;
import com.garvelin.provider.BubblySQLiteHelper;
import com.garvelin.stickers.AnimationView;
import com.garvelin.stickers.AnimationViewManager;
import com.garvelin.stickers.StickerManager;
import com.garvelin.utils.ContextUtils;
import com.garvelin.utils.FileUtils;
import com.garvelin.utils.NuImageDownloadManager;
import com.garvelin.utils.Toaster;
import com.garvelin.utils.Utils;

import java.io.File;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.DatabaseCompartment;

import org.json.JSONException;

public class AbstractMessageView extends LinearLayout {

	protected AnimationView mAnimationView;
	protected ImageView mImage;
	protected ImageView mFileImage;
	protected PlayButtonView mPlayerView;
	protected TextView tvDuration;
	protected TextView tvTimeStamp;
	protected TextView tvText;
	protected TextView tvName;
	protected Sticker mSticker;
	protected Player mPlayer;
	protected View playerLayout;
	protected View bubbleLayout;
	protected boolean isGroup;
	/**
	 * One listener per row, handed to the shared Player so that progress for this row's audio
	 * reaches this row's button.
	 */
	protected MessagePlaybackListener listener = new MessagePlaybackListener();
	/**
	 * imageURL is reset on every bind; downloadUrl is written by the file click handler and read
	 * later by DownloadTask on its background thread.
	 */
	protected String imageURL, downloadUrl;
	/**
	 * Only the third constructor sets this; togglePlayback relies on it to start sticker
	 * animations.
	 */
	protected AnimationViewManager mManager;
	
	/**
	 * Copies the tapped view's tag; setContent stores the raw message text as tvText's tag, so the
	 * copy gets the plain text rather than the styled version.
	 */
	private OnClickListener textClickListener = new OnClickListener() {
		public void onClick(View v) {
			ContextUtils.copyContent(v.getTag().toString());
		}
	};

	Context context;
	public AbstractMessageView(Context context) {
		super(context);
		this.context = context;
	}

	public AbstractMessageView(Context context, AttributeSet attribs) {
		super(context, attribs);
		this.context = context;
	}
	
	public AbstractMessageView(Context context, AnimationViewManager pManager) {
		super(context);
		mManager = pManager;
		this.context = context;
	}
	
	/**
	 * Shows the given items as a list dialog, and choosing any of them sends a
	 * DeleteMessageRequest. The local row is removed only when the response body equals "Deleted",
	 * ignoring case.
	 */
	void ShowAlert(CharSequence[] items)
	{

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Do you want to delete selected message");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
                // message is read when the item is chosen, so the request uses whichever message
                // setContent bound last.
                RequestBuilder.request(new DeleteMessageRequest(message.getId())).parsedBy(new BaseJSONParserImpl() {
                    @Override
                    protected void processJSONInternal(String json) throws JSONException {

                        if(json.equalsIgnoreCase("Deleted"))
						{
						deleteMessage(message.getId());
						}
                    }
                }).go();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	Message message;
	/**
	 * Opens its own writable database, deletes every Message row whose id column matches, and
	 * closes it. It then notifies the Message URI so that cursors observing the provider re-query
	 * and the row drops out of the list.
	 */
	public void deleteMessage(String Id)
	{
		BubblySQLiteHelper helper = new BubblySQLiteHelper(context);
		SQLiteDatabase database = helper.getWritableDatabase();
		DatabaseCompartment dbc = CupboardFactory.cupboard().withDatabase(database);
		dbc.delete(Message.class, "id = ?",Id);
		database.close();
		ContentResolver cr = context.getContentResolver();
		cr.notifyChange(BubblyProvider.getUriFor(Message.class), null);

	}
	/**
	 * Must run before setContent, which uses every view and the player looked up here; isGroup is
	 * stored for subclasses.
	 */
	protected void init(int layout, boolean isGroup) {
		this.isGroup = isGroup;
		// AbsListView.LayoutParams because the row is placed in a list view: full width, height
		// fitting the content.
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		setLayoutParams(params);
		final int padding = (int) getResources().getDimension(
				R.dimen.multipane_half_padding);
		setPadding(padding, 0, padding, 0);
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// Inflating with this as root attaches the children and returns this view, so the
		// long-click listener below covers the whole row.
		View v = inflater.inflate(layout, this);

		v.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {


				CharSequence items[] = new CharSequence[] {"Delete"};
				ShowAlert(items);

				return false;
			}
		});

		tvTimeStamp = (TextView) findViewById(R.id.time_stamp);
		tvText = (TextView) findViewById(R.id.text);
		mImage = (ImageView) findViewById(R.id.image);
		mFileImage = (ImageView) findViewById(R.id.file);
		mPlayerView = (PlayButtonView) findViewById(R.id.media_player);
		tvName = (TextView) findViewById(R.id.user_name);
		theme.setPlayButton(mPlayerView);
		theme.setPlayButton(mPlayerView, getContext());
		bubbleLayout = findViewById(R.id.bubble_layout);
		playerLayout = findViewById(R.id.player_layout);
		tvDuration = (TextView) findViewById(R.id.duration);
		mAnimationView = (AnimationView) findViewById(R.id.animationView);
		mAnimationView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				togglePlayback();
			}
		});
		// Player is a shared instance, so every row talks to the same playback state.
		mPlayer = Player.getInstance();
	}

    /**
     * Picks an icon from the URL suffix using substring matches, tested in the order written. For
     * example, "notes.docx" gives "docx", which contains "doc", so it gets the doc icon, and
     * "clip.MP4" gets the video icon. A null URL leaves the icon unchanged.
     */
    private void setupFileAttached(ImageView imageView, String FileUrl) {
        if(FileUrl!=null){
            // Suffix is the text after the last '.', e.g. ".../report.PDF" gives "PDF". A URL with
            // no '.' gives an empty suffix.
            int dot = FileUrl.lastIndexOf('.');
            String suffix= dot < 0 ? "" : FileUrl.substring(dot + 1);

            if (suffix.toLowerCase().contains("pdf")) {
                imageView.setImageResource(R.drawable.pdf);
            } else if (suffix.toLowerCase().contains("doc")) {
                imageView.setImageResource(R.drawable.doc);

            } else if (suffix.toLowerCase().contains("xls")) {
                imageView.setImageResource(R.drawable.xls);

            } else if (suffix.toLowerCase().contains("jpg")|suffix.toLowerCase().contains("jpeg")|suffix.toLowerCase().contains("png")) {

                imageView.setImageResource(R.drawable.image);

            } else if (suffix.toLowerCase().contains("txt")) {
                imageView.setImageResource(R.drawable.text_file);

            } else if (suffix.toLowerCase().contains("zip")) {
                imageView.setImageResource(R.drawable.zip);

            } else if (suffix.toLowerCase().contains("ppt")) {
                imageView.setImageResource(R.drawable.ppt);

            } else if (suffix.toLowerCase().contains("vlc")|suffix.toLowerCase().contains("mp4")) {
                imageView.setImageResource(R.drawable.video);

            } else {
                imageView.setImageResource(R.drawable.other);
            }
        }


    }

	/**
	 * Chooses content in priority order: audio, then file, then sticker, then image, then text.
	 * Because rows are reused, each branch sets the visibility of the views it depends on and its
	 * own background; bgColor is a resource id passed to setBackgroundResource.
	 */
	protected void setContent(Message msg, int bgColor, final BubblyActivity activity) {
		String timeStamp = ContextUtils.getBetterTime(msg.getCreated());
		tvTimeStamp.setText(timeStamp);
		this.message = msg;
	final	String fileUrl = msg.getFile_url();
	  final	String audioUrl = msg.getAudioUrl();
		// Re-attaches this row's listener if audioUrl is the one the Player is handling, and uses
		// the returned state to reset the button. IDLE shows the stopped look and PREPARING shows
		// the spinner; other states are left to later listener callbacks. Without this, a reused
		// row could keep the previous message's button state.
		switch (mPlayer.setListenerIfPlaying(listener, audioUrl)) {
		case IDLE:
			listener.stopped(audioUrl);
			break;
		case PREPARING:
			listener.preparing(audioUrl); 
			break;
		default:
			break;
		}
		if (!Utils.isNullOrEmpty(audioUrl)) {
			mAnimationView.setVisibility(View.GONE);
			tvText.setVisibility(View.GONE);
			mImage.setVisibility(View.GONE);
			mFileImage.setVisibility(GONE);
			playerLayout.setVisibility(View.VISIBLE);
			bubbleLayout.setBackgroundResource(bgColor);
			mPlayerView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mPlayer.toggle(listener, audioUrl);
				}
			});
			// The float duration is rounded to whole seconds, for example 4.6 becomes "5s".
			final int duration = Math.round(msg.getDuration());
			tvDuration.setText(duration + "s");
		} else {
			playerLayout.setVisibility(View.GONE);
			if (!Utils.isNullOrEmpty(fileUrl)) {
				mAnimationView.setVisibility(View.GONE);
				tvText.setVisibility(View.GONE);
				mImage.setVisibility(View.GONE);
				playerLayout.setVisibility(View.GONE);
				mFileImage.setVisibility(View.VISIBLE);
				bubbleLayout.setBackgroundResource(bgColor);
				setupFileAttached(mFileImage,fileUrl);
				mFileImage.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(URLUtil.isValidUrl(fileUrl))
						{
							downloadUrl=fileUrl.replace(" ", "%20");
							new DownloadTask(activity).execute();
						}
						else
						Toaster.crouton(activity, "Please Wait..");
					}
				});
			} else {
				mFileImage.setVisibility(View.GONE);
				mSticker = msg.getSticker();
				if (mSticker != null) {
					// A complete sticker is drawn as an animation with no bubble (resource 0
					// clears the background). An incomplete one shows its name as text and is
					// queued with StickerManager for download.
					if (mSticker.isComplete()) {
						bubbleLayout.setBackgroundResource(0);
						tvText.setVisibility(View.GONE);
						mImage.setVisibility(View.GONE);
						mAnimationView.setVisibility(View.VISIBLE);
						mAnimationView.setupSticker(mSticker);
					} else {
						bubbleLayout.setBackgroundResource(bgColor);
						tvText.setVisibility(View.VISIBLE);
						mImage.setVisibility(View.GONE);
						mAnimationView.setVisibility(View.GONE);
						tvText.setText(mSticker.getName());
						StickerManager.getInstance().addDownload(mSticker);
					}
				} else {
					imageURL=null;
					// The list-sized URL is used for the thumbnail and the MESSAGE-sized URL opens
					// on tap. A null URL or one without "http" falls through to the text branch.
					imageURL = msg.getImageUrl(ProfileImage.ImageType.MESSAGE_LIST);
					final String imageDetailURL = msg.getImageUrl(ProfileImage.ImageType.MESSAGE);
					if (imageURL != null && imageURL.contains("http")) {

						mAnimationView.setVisibility(View.GONE);
						mImage.setVisibility(View.VISIBLE);
						NuImageDownloadManager.setImage(imageURL, mImage, 0,
								NuImageDownloadManager.Transform.NONE);
						tvText.setVisibility(View.GONE);
						bubbleLayout.setBackgroundResource(bgColor);

						mImage.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								SinglePhotoActivity.start(imageDetailURL,activity);
							}
						});
					} else {
						mAnimationView.setVisibility(View.GONE);
						tvText.setVisibility(View.VISIBLE);
						mImage.setVisibility(View.GONE);
						bubbleLayout.setBackgroundResource(bgColor);
						String text = msg.getText();

						final Context context = getContext();
						// The plain text is set first and then handed, trimmed, to BubblyTextUtils
						// together with a search intent; the link movement method makes links in
						// the styled text respond to taps.
						tvText.setText(text);
						Intent hashIntent = com.garvelin.main.home.search.SearchFragment.getHashIntent(context, null, "");
						BubblyTextUtils.getStyledString(context, tvText, Utils.safetrim(text), hashIntent);
						tvText.setMovementMethod(BubblyLinkMovement.getInstance());
						tvText.setTag(text);

						tvText.setOnClickListener(textClickListener);
					}
				}
			}
		}

	}

	/**
	 * Stops the sticker animation if it is running, otherwise asks the manager to play the
	 * currently bound sticker in this view.
	 */
	public void togglePlayback() {
		if (mAnimationView.ifPlaying()) {
			mAnimationView.stopRendering();
		} else {
			mManager.playAnimationView(mAnimationView, mSticker);
		}
	}

	/**
	 * Translates Player callbacks into the play button's look. preparing keeps the screen on and
	 * shows indeterminate progress, playing and updateDuration set the percent, and stopped
	 * releases the screen. disconnect and error leave the button as it is.
	 */
	class MessagePlaybackListener implements PlaybackListener {

		@Override
		public void preparing(String audioUrl) {
			setKeepScreenOn(true);
			mPlayerView.setProgressState(ProgressState.INDETERMINATE);
			mPlayerView.setButtonMode(ButtonMode.PLAYING);
		}

		@Override
		public void playing(String audioUrl, float percent) {
			mPlayerView.setButtonMode(ButtonMode.PLAYING);
			mPlayerView.setProgressState(ProgressState.DETERMINATE);
			mPlayerView.setProgress(percent);
		}

		@Override
		public void stopped(String audioUrl) {
			setKeepScreenOn(false);
			mPlayerView.setButtonMode(ButtonMode.STOPPED);
			mPlayerView.setProgressState(ProgressState.NO_PROGRESS_SHOWN);
		}

		@Override
		public void disconnect() {
		}

		@Override
		public void error() {
		}

		@Override
		public void updateDuration(String audioUrl, int durationRemaining,
				float percent) {
			mPlayerView.setProgress(percent);
		}
	}
	
	/**
	 * onPreExecute shows the loading dialog on the UI thread. doInBackground downloads into
	 * FileUtils.getFileDir() and, only if that succeeds, opens the local file through a chooser.
	 * onPostExecute dismisses the dialog whether or not the download worked.
	 */
	private class DownloadTask extends AsyncTask<Void, Void, Void> {
		BubblyActivity bubblyActivity;

		public DownloadTask(BubblyActivity bubblyActivity) {
			this.bubblyActivity = bubblyActivity;
		}

		@Override
		protected void onPreExecute() {
			bubblyActivity.getProcessDialog().setMessage(R.string.loading, false).show();

		}

		@Override
		protected Void doInBackground(Void... params) {
			if (FileUtils.downloadFile(FileUtils.getFileDir(), downloadUrl)) {
				// The local name is the text after the last '/', for example ".../docs/a%20b.pdf"
				// gives "a%20b.pdf".
				File file = new File(FileUtils.getFileDir(), downloadUrl
						.substring(downloadUrl.lastIndexOf("/") + 1));
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.fromFile(file));

				// The MIME type is taken from the file URI, so the chooser offers apps for that
				// type of file.
				intent.setDataAndType(Uri.fromFile(file),
						FileUtils.getMimeType(Uri.fromFile(file).toString()));
				Intent j = Intent.createChooser(intent, "Open File");
				bubblyActivity.startActivity(j);

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void file) {
			bubblyActivity.dismissProcessDialog();
		}
	}
}
