/*
 * A chat screen for one conversation, identified by the id in its arguments: it lists messages
 * through MessageAdapter and lets the user send text, stickers, images, files and hold-to-record
 * voice clips, each written as a new Message row through Cupboard into the BubblyProvider message
 * URI. One button serves two modes: while the text field has focus it sends text on click,
 * otherwise pressHoldOnTouchLister drives recording, with holdDetectHandler firing mLongPressed
 * after 500 ms, timerRunnable counting seconds every 100 ms and RecorderListener.stopped uploading
 * the clip unless mCancelRecord is set. Picked images come in through onActivityResult, either
 * directly or via the media-scanner receiver registered in onAttach and unregistered in onDestroy.
 * onResume clears the conversation's new-message flag and leaves the screen if the conversation
 * row is gone.
 */
package com.garvelin.main.home.conversations;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.garvelin.R;
import com.garvelin.api.BubblyApi;
import com.garvelin.api.conversations.GetShortUrlParser;
import com.garvelin.api.conversations.GetShortUrlRequest;
import com.garvelin.audio.Player;
import com.garvelin.audio.Recorder;
import com.garvelin.audio.RecorderStateListener;
import com.garvelin.components.image.ImagePick;
import com.garvelin.components.image.PictureCallBackInterface;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.framework.BubblyFragment;
import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.main.home.HomeActivity;
import com.garvelin.main.home.conversations.Group.GroupInfo;
import com.garvelin.main.record.UploadVoiceCommentAsyncTask;
import com.garvelin.model.ObjectLruCache;
import com.garvelin.model.conversations.Conversation;
import com.garvelin.model.conversations.Message;
import com.garvelin.model.conversations.Participant;
import com.garvelin.model.stickers.Sticker;
import com.garvelin.model.user.User;
import com.garvelin.net.ApplicationSessionStore;
import com.garvelin.net.RequestBuilder;
import com.garvelin.net.SingleObjectParseCompletedListener;
import com.garvelin.persistent_fields.PersistentField;
import com.garvelin.provider.BubblyProvider;
import com.garvelin.provider.BubblySQLiteHelper;
import com.garvelin.stickers.StickerWindow;
import com.garvelin.utils.FileUtils;
import com.garvelin.utils.Logger;
import com.garvelin.utils.MediaStoreUtilities;
import com.garvelin.utils.Toaster;
import com.garvelin.utils.Utils;

import java.io.File;
import java.io.IOException;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.DatabaseCompartment;

public class MessageFragment extends BubblyFragment {
    /**
     * Used as the key both in the fragment's argument Bundle and in the Intent extras built by
     * getIntent, so start(act, Intent) reads back what getIntent wrote.
     */
    public static final String CONVERSATION_ID = "conversation.id";
    /**
     * Set when the adapter constructor rejects the conversation id; onResume then skips loading
     * the conversation row.
     */
    private boolean isDeleted = false;
    private Recorder mRecorder;
    /**
     * Path of the clip being recorded; updateDisplayAfterRecording hands it to the upload task
     * once the recorder reports it has stopped.
     */
    private String mCurrentRecorderFilePath;
    private MessageAdapter mAdapter;
    /**
     * Two separate handlers, so removing the long-press runnable from one cannot cancel the timer
     * ticks on the other.
     */
    private Handler holdDetectHandler = new Handler();
    private Handler timerHandler = new Handler();
    /**
     * Wall-clock start of the current recording; timerRunnable derives elapsed whole seconds from
     * it.
     */
    private long holdVoiceStartTime = 0L;
    /**
     * Length reported by Recorder.getSampleLength in RecorderListener.stopped, passed on to the
     * upload task.
     */
    private float mAudioRecordedTime;
    /**
     * True while a recording is being discarded. cancelRecording sets it before cancelling, and
     * openAudioResources and stopRecording reset it, so a stop that follows a cancelled clip still
     * uploads.
     */
    private boolean mCancelRecord = false;
    /**
     * isLongPressed is true from the moment mLongPressed runs until the gesture ends. moveInside
     * is false while the finger is more than one button width or height away from the DOWN point,
     * and that pauses the on-screen counter.
     */
    private boolean isLongPressed,moveInside;
    /**
     * Set once an upload has started. An UP arriving after that takes the cancel branch, and
     * cancelRecording then shows no toast; mLongPressed clears it for each new recording.
     */
    private boolean isAudioPosted = false;
    /**
     * Whole seconds shown on the hint, -1 before the first recording. The UP handler discards any
     * clip with fewer than 2 seconds.
     */
    private int seconds = -1;
    private String conversationId;
    private StickerWindow mStickerWindow;
    @PersistentField
    private ImagePick mImagePick;
    private PlusWindow mPlusWindow;

    private final PictureCallBackInterface pictureCallback = new PictureCallBackInterfaceImpl();

    @InjectView(R.id.post_photo_layout)//text input box inside
 FrameLayout mTextLayout;
    @InjectView(R.id.post_bottom_btn_plus)
    ImageButton mButtonPlus;
    @InjectView(R.id.hold_btn_voice)
    ImageButton mButtonHoldVoice;
    @InjectView(R.id.post_bottom_btn_sticker)
    ImageButton stickerButton;
    @InjectView(R.id.bottom_bar_inside)
    LinearLayout bottomBarInside;
    @InjectView(R.id.record_hint)
    TextView recordHintBtn;
    @InjectView(R.id.text_input)
    EditText textInput;

    /**
     * Differs from startWithoutStack only in passing true as the last argument to the base class
     * start.
     */
    public static void start(FragmentActivity act, String conversationId) {
        Bundle args = new Bundle();
        args.putString(CONVERSATION_ID, conversationId);
        start(act, new MessageFragment(), args, PHONE_FRAGMENT_ID, true);
    }


    /**
     * The Intent carries only the conversation id and pairs with the start(act, Intent) and
     * startWithoutStack(act, Intent) overloads.
     */
    public static Intent getIntent(String conversationId) {
        Intent i = new Intent();
        i.putExtra(CONVERSATION_ID, conversationId);
        return i;
    }

    public static void start(FragmentActivity act, Intent data) {
        start(act, data.getStringExtra(CONVERSATION_ID));
    }

    public static void startWithoutStack(FragmentActivity act, Intent data) {
        startWithoutStack(act, data.getStringExtra(CONVERSATION_ID));
    }


    public static void startWithoutStack(FragmentActivity act, String conversationId) {
        Bundle args = new Bundle();
        args.putString(CONVERSATION_ID, conversationId);
        start(act, new MessageFragment(), args, PHONE_FRAGMENT_ID, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments set by one of the start methods; a fragment created without them
        // fails here on a null Bundle.
        conversationId = getArguments().getString(CONVERSATION_ID);
        // Both windows are created before onCreateView, which attaches their views to the bottom
        // bar.
        mStickerWindow = new StickerWindow(mBubblyActivity, windowInterface);
        mPlusWindow = new PlusWindow(this);
        // Resize mode shrinks the window when the keyboard opens, so the bottom bar stays visible
        // above it.
        mBubblyActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        CommonQuery commonQuery = new CommonQuery(mBubblyActivity);
        commonQuery.UpdateReadTImeStamp(conversationId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_message, container, false);

        // View.setBackground exists only from API 16 (JELLY_BEAN); older devices use the
        // deprecated setBackgroundDrawable.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ){
            v.setBackgroundDrawable(getResources().getDrawable(R.drawable.chat_background));
        } else {
            v.setBackground(getResources().getDrawable(R.drawable.chat_background));
        }

        setHasOptionsMenu(true);
            // Must run before any of the injected fields are touched below.
            ButterKnife.inject(this, v);
        try{
            // A rejected conversation id throws IllegalArgumentException. The screen then shows a
            // toast, pops itself off the back stack and sets isDeleted, but the rest of this
            // method still runs so the injected views are set up.
            mAdapter = new MessageAdapter(mBubblyActivity, conversationId, errorListener);
            ((ListView) v.findViewById(R.id.list)).setAdapter(mAdapter);
        } catch (IllegalArgumentException e) {
            Toaster.toastLong(R.string.post_deleted);
            mBubblyActivity.getSupportFragmentManager().popBackStack();
            isDeleted = true;
        }
        // Same hint text and arrow as the start state of showHoldHint.
        recordHintBtn.setText(getResources().getString(R.string.press_hold));
        recordHintBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.mbar_arrow, 0);
        textInput.addTextChangedListener(inputTextWatcher);
        // Focus decides what the shared button does: gaining focus switches it to send-text mode,
        // losing focus switches it back to hold-to-record.
        textInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    setupSendTextButton();
                }else{
                    setupHoldVoiceButton();
                }
            }
        });
        // The screen opens in hold-to-record mode.
        setupHoldVoiceButton();
        LinearLayout bottomBar = (LinearLayout) v.findViewById(R.id.bottom_bar);
        mStickerWindow.onCreateView(inflater, container, bottomBar, true);

        // Created only while the field is null, so a later onCreateView on the same fragment
        // reuses the existing ImagePick.
        if (mImagePick == null)
            mImagePick = new ImagePick(ImagePick.PickType.MESSAGE, null);
        mPlusWindow.onCreateView(inflater, container, bottomBar, this, conversationId, mImagePick, pictureCallback);

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Matches local broadcasts with this action, a content scheme and an image MIME type;
        // mMediaScannerReceiver turns each one into an onActivityResult call.
        IntentFilter mediaUriFilter = new IntentFilter("MediaStoreUtilities.onScanComplete");
        mediaUriFilter.addDataScheme("content");
        try {
            mediaUriFilter.addDataType("image/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
        }
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(activity);
        // Registered per attach and unregistered in onDestroy; the receiver ignores broadcasts
        // while the fragment is not on screen.
        lbm.registerReceiver(mMediaScannerReceiver, mediaUriFilter);
    }

    /**
     * Reinstalls the touch listener and long-clickable flag that setupSendTextButton removes. The
     * click listener from send mode stays attached, but since the touch listener returns true for
     * every event except DOWN, the view's own click handling does not run and sendText is not
     * reached.
     */
    private void setupHoldVoiceButton(){
        mButtonHoldVoice.setImageResource(R.drawable.voicehold_button);
        mButtonHoldVoice.setLongClickable(true);
        mButtonHoldVoice.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Logger.d(MessageFragment.this, "default long click");
                return true;
            }
        });
        mButtonHoldVoice.setOnTouchListener(pressHoldOnTouchLister);
        mButtonHoldVoice.setEnabled(true);
    }

    /**
     * Removes the touch and long-click handling so a tap becomes a plain click that calls
     * sendText. The button starts enabled only when the field already has text; after that,
     * inputTextWatcher keeps the enabled state in step with the text.
     */
    private void setupSendTextButton(){
        mButtonHoldVoice.setImageResource(R.drawable.send_button);
        mButtonHoldVoice.setLongClickable(false);
        mButtonHoldVoice.setOnLongClickListener(null);
        mButtonHoldVoice.setOnTouchListener(null);
        mButtonHoldVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendText();
            }
        });
        final boolean hasText = !Utils.isNullOrEmpty(textInput.getText().toString());
        mButtonHoldVoice.setEnabled(hasText);
    }

    /**
     * Text is trimmed first, so input made only of whitespace sends nothing and stays in the
     * field.
     */
    private void sendText() {
        String text = textInput.getText().toString();
        String sentText = Utils.safetrim(text);
        if( sentText.length() != 0 ){
            // Unlike sendImage, sendFile and addSticker, which take the user from
            // ApplicationSessionStore, this reads it from the in-memory user cache.
            User me = ObjectLruCache.getUserByIdFromMemCache((BubblyApplication.getInstance().getCurrentUserId()));
            Uri messageUri = BubblyProvider.getUriFor(Message.class);
            Message newMessage = new Message(conversationId, me);
            newMessage.setText(sentText);
            CupboardFactory.cupboard().withContext(mBubblyActivity).put(messageUri,newMessage);
            // Clearing the field fires inputTextWatcher with empty text, which disables the button
            // again while it is in send mode.
            textInput.setText("");
        }
    }

    /**
     * Runs 500 ms after DOWN unless an UP or CANCEL removes it first. Playback is stopped before the
     * recorder opens, the counter restarts at 0 and the timer starts at once.
     */
    Runnable mLongPressed = new Runnable() {
        public void run() {
            Logger.d(MessageFragment.this, "Long press detected");
            recordHintBtn.clearAnimation();
            // Reset so that the clip about to be recorded can be posted and the cancel toasts can
            // show again.
            isAudioPosted = false;
            recordHintBtn.setText("0");
            recordHintBtn.setVisibility(View.VISIBLE);
            holdVoiceStartTime = System.currentTimeMillis();
            seconds = 0;
            timerHandler.postDelayed(timerRunnable, 0);
            Player.getInstance().stop();
            openAudioResources();
            isLongPressed = true;
            // Hidden while recording; restored on UP, on CANCEL and on the 90-second auto-stop.
            mTextLayout.setVisibility(View.GONE);
            mButtonPlus.setVisibility(View.GONE);
        }
    };

    /**
     * Reinitialises the shared Recorder with a fresh file and starts it. A recorder found in state
     * 1 is cancelled first.
     */
    private void openAudioResources() {
        mRecorder = Recorder.getInstance();
        if (mRecorder.getState() == 1) {
            mRecorder.cancel();
        }
        // The millisecond timestamp gives each recording its own .wav file in the audio cache
        // directory.
        String name = "post_audio_" + System.currentTimeMillis() + ".wav";
        mCurrentRecorderFilePath = new File(FileUtils.getAudioCacheDir(), name).getAbsolutePath();
        try {
            // On either failure, mRecorder is nulled and a toast is shown. The timer and the
            // hidden views set up by mLongPressed stay as they are until the gesture ends, and the
            // later stop and cancel calls skip the null recorder.
            mRecorder.initialize(mCurrentRecorderFilePath, new RecorderListener());
        } catch (IOException e) {
            mRecorder = null;
            Toaster.toastLong(R.string.insert_sdcard);
            return;
        } catch (IllegalStateException e) {
            mRecorder = null;
            Logger.analyseException(e);
            Toaster.toastLong(R.string.cannot_initialize_recorder);
            return;
        }
        // Logged only after initialisation succeeded.
        logAnalyticEvent("MAIN_RECORD_BUTTON_TAP");
        Logger.i(this, "Starting record saving to " + mCurrentRecorderFilePath);
        // Cleared before start so that a cancel from an earlier clip cannot suppress this clip's
        // upload.
        mCancelRecord = false;
        mRecorder.start();
        // Keeps the screen on until stopRecording or closeAudioResources clears the flag.
        preventScreenLock();
    }

    Runnable timerRunnable = new Runnable() {
        public void run() {
            // Example: a start at 10000 ms and a tick at 12450 ms gives (12450 - 10000) / 1000 =
            // 2. While the finger is outside, the counter is not written, so the release-to-delete
            // text stays; once the finger is back inside, the next tick whose value differs writes
            // the current count.
            int newSeconds = (int) ((System.currentTimeMillis() - holdVoiceStartTime) / 1000);
            if (moveInside && ((newSeconds == 0 && seconds != 0) || newSeconds != seconds)) {
                seconds = newSeconds;
                recordHintBtn.setText(String.format("%d", seconds));
                recordHintBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                recordHintBtn.invalidate();
            }
            // Recording stops automatically after 90 seconds
            if (newSeconds <= 90) {
                // The limit check uses newSeconds > 90, so the stop happens on the first tick that
                // reaches 91.
                timerHandler.postDelayed(this, 100);
            } else {
                // The gesture is still in progress at this point; the later UP finds the timer
                // already gone, and if the clip was posted by then it takes the cancel branch
                // without a toast.
                stopRecording();
                recordHintBtn.setVisibility(View.GONE);
                mTextLayout.setVisibility(View.VISIBLE);
                mButtonPlus.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Stops rather than cancels and leaves mCancelRecord false, so when the recorder reports
     * stopped, updateDisplayAfterRecording uploads the file. mRecorder is not nulled here, unlike
     * in closeAudioResources.
     */
    private void stopRecording() {
        mCancelRecord = false;
        if(mRecorder != null)
            mRecorder.stop();
        releaseScreenLock();
    }

    /**
     * Recording gesture for the hold button. DOWN returns false so the view's own onTouchEvent
     * also sees it; every other action returns true.
     */
    View.OnTouchListener pressHoldOnTouchLister = new View.OnTouchListener() {

        // Raw screen coordinates of the DOWN event, used as the origin for the inside or outside
        // test.
        private float xPos, yPos;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            final boolean consumed = false;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    Logger.d(MessageFragment.this, "DOWN");
                    isLongPressed = false;
                    moveInside = true;
                    xPos = event.getRawX();
                    yPos = event.getRawY();
                    // If UP or CANCEL arrives within 500 ms, the runnable is removed and no
                    // recording starts.
                    holdDetectHandler.postDelayed(mLongPressed, 500);
                    return consumed;
                }

                case MotionEvent.ACTION_UP: {
                    Logger.d(MessageFragment.this, "UP");
                    holdDetectHandler.removeCallbacks(mLongPressed);
                    // A recording is discarded when the finger ends more than one button size
                    // away, when the clip was already posted, or when it is under 2 seconds.
                    // Example: for a 100x100 button, DOWN at (500, 1200) and UP at (520, 1050)
                    // gives a vertical distance of 150 > 100, so the clip is cancelled.
                    if (isLongPressed == true) {
                        int width = v.getWidth();
                        int height = v.getHeight();
                        // The timer is removed first so it cannot auto-stop the recorder after
                        // this decision.
                        timerHandler.removeCallbacks(timerRunnable);
                        if (Math.abs(event.getRawX() - xPos) > width ||
                                Math.abs(event.getRawY() - yPos) > height ||
                                        isAudioPosted == true ||
                                        seconds < 2) {
                            cancelRecording();
                        } else {
                            stopRecording();
                        }
                        recordHintBtn.setVisibility(View.GONE);
                        mTextLayout.setVisibility(View.VISIBLE);
                        mButtonPlus.setVisibility(View.VISIBLE);
                    }else {
                        // A short tap starts no recording: it flashes the press-and-hold hint and
                        // hides the keyboard.
                        showHoldHint();
                        InputMethodManager imm = (InputMethodManager) mBubblyActivity.getSystemService(getBubblyActivity().INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mButtonHoldVoice.getWindowToken(), 0);
                    }
                    isLongPressed = false;
                    // Restores hold mode after every UP, whatever mode the button had before.
                    setupHoldVoiceButton();
                    break;
                }

                case MotionEvent.ACTION_MOVE:
                    if (isLongPressed) {
                        recordHintBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        int width = v.getWidth();
                        int height = v.getHeight();

                        // Same box test as on UP. Going outside shows the release-to-delete text
                        // and clears moveInside, which pauses the counter.
                        if (Math.abs(event.getRawX() - xPos) > width ||
                                Math.abs(event.getRawY() - yPos) > height) {
                            recordHintBtn.setText(getResources().getString(R.string.release_delete));
                            if (moveInside == true)
                                Logger.d(MessageFragment.this, "MOVE outside");
                            moveInside = false;
                        } else {
                            if (moveInside == false) {
                                // Coming back inside blanks the text until the next timer tick
                                // writes the count again.
                                recordHintBtn.setText("");
                                if (moveInside == true)
                                    Logger.d(MessageFragment.this, "MOVE inside");
                                moveInside = true;
                            }
                        }
                    }
                    break;

                // A cancelled gesture, for example one taken over by a parent view, always
                // discards a recording in progress.
                case MotionEvent.ACTION_CANCEL:
                    holdDetectHandler.removeCallbacks(mLongPressed);
                    if (isLongPressed) {
                        timerHandler.removeCallbacks(timerRunnable);
                        cancelRecording();
                        recordHintBtn.setVisibility(View.GONE);
                        mTextLayout.setVisibility(View.VISIBLE);
                        mButtonPlus.setVisibility(View.VISIBLE);
                    }
                    isLongPressed = false;
                    break;

                default:
                    break;
            }

            return true;
        }

    };

    /**
     * mCancelRecord is set before the recorder is cancelled so that a stop report does not upload
     * the clip. Example: with 1 second recorded and nothing posted, the short-recording toast
     * shows; with 5 seconds, the general cancel toast shows; once a clip is posted, no toast
     * shows.
     */
    private void cancelRecording(){
        mCancelRecord = true;
        closeAudioResources();
        if(isAudioPosted == false && seconds < 2) {
            Toaster.toast(getResources().getString(R.string.short_cancel_record));
        } else if(isAudioPosted == false) {
            Toaster.toast(getResources().getString(R.string.cancel_record));
        }
    }

    /**
     * Flashes the hold hint in place of the text box and plus button, then restores them when the
     * animation ends. clearAnimation restarts the fade if a previous one is still running, and
     * fill-after keeps the last frame.
     */
    private void showHoldHint(){
        recordHintBtn.setVisibility(View.VISIBLE);
        Animation fadeAnimation = AnimationUtils.loadAnimation(mBubblyActivity,
                R.anim.appear_fade);
        fadeAnimation.reset();
        fadeAnimation.setFillEnabled(true);
        fadeAnimation.setFillAfter(true);
        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                recordHintBtn.setVisibility(View.VISIBLE);
                mTextLayout.setVisibility(View.GONE);
                mButtonPlus.setVisibility(View.GONE);
                recordHintBtn.setText(getResources().getString(R.string.press_hold));
                recordHintBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.mbar_arrow, 0);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                recordHintBtn.setVisibility(View.GONE);
                mTextLayout.setVisibility(View.VISIBLE);
                mButtonPlus.setVisibility(View.VISIBLE);
            }
        });
        recordHintBtn.clearAnimation();
        recordHintBtn.startAnimation(fadeAnimation);
    }

    /**
     * With the text field focused, Back clears and unfocuses it and moves focus to the hold
     * button; the focus listener then returns the button to hold mode. Otherwise Back goes to the
     * plus window, whose result decides whether the press was handled.
     */
    private final BubblyActivity.BackPressListener backPressListener = new BubblyActivity.BackPressListener() {
        @Override
        public boolean onBackKeyPressed() {
            boolean handled;
            if(textInput.hasFocus()){
                textInput.setText("");
                textInput.clearFocus();
                mButtonHoldVoice.requestFocus();
                handled = true;
            }else{
                handled = mPlusWindow.onBackKeyPressed();
            }
            return handled;
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Installed on each resume because the activity holds one listener at a time.
        mBubblyActivity.setBackPressListener(backPressListener);
        if (mBubblyActivity instanceof HomeActivity) {
            ((HomeActivity) mBubblyActivity).setNonTopNaviActionBar();
        }
        if(isDeleted == false) {
            // Looks up the row by its "id" column. A null result means the conversation no longer
            // exists, so the screen backs out with a toast 100 ms later instead of from inside
            // onResume.
            final Conversation conversation =  CupboardFactory.cupboard().withContext(mBubblyActivity)
                            .query(BubblyProvider.getUriFor(Conversation.class), Conversation.class)
                            .withSelection("id = ?", conversationId).get();
            if(conversation == null){
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run () {
                        mBubblyActivity.onBackPressed();
                        Toaster.toast(R.string.conversation_deleted);
                    }
                }, 100);
                return;
            }
            conversation.postCreate(mBubblyActivity);
            mBubblyActivity.setTitleText(conversation.getTitle());
            // Only group conversations have a group name, so only they show the action bar icon.
            if(conversation.getGroup_name() != null) {
                mBubblyActivity.visibleActionbarIcon(conversation.getGroup_icon());
            }
            // Clear the new-message flag of this conversation
            conversation.setNewMessageAvailable(false);
            saveConversationChangeToDB(conversation);
        }
        mStickerWindow.onResume();
    }

    /**
     * Writes the whole entity back by its _id primary key through a helper opened for this call
     * and closed afterwards, then notifies the per-row Conversation URI so that content observers
     * reload.
     */
    private void saveConversationChangeToDB(Conversation conversation){

        ContentValues cv = CupboardFactory.cupboard().withEntity(Conversation.class).toContentValues(conversation);
        BubblySQLiteHelper helper = new BubblySQLiteHelper(getBubblyActivity());
        SQLiteDatabase database = helper.getWritableDatabase();
        ContentResolver resolver = getBubblyActivity().getContentResolver();
        DatabaseCompartment dbc = CupboardFactory.cupboard().withDatabase(database);
        dbc.update(Conversation.class, cv, "_id = ?", String.valueOf(conversation.getPK()));
        resolver.notifyChange(BubblyProvider.getUriFor(Conversation.class, conversation.getPK()), null);
        helper.close();

    }

    /**
     * Cancels rather than stops, releases the screen flag and nulls mRecorder, so a second call
     * does nothing.
     */
    private void closeAudioResources() {
        if(mRecorder!=null) {
            releaseScreenLock();
            mRecorder.cancel();
            mRecorder = null;
        }
    }

    /**
     * Does nothing when the fragment is detached or the activity has no window.
     */
    private void preventScreenLock() {
        Activity activity = getActivity();
        if (activity != null) {
            Window window = activity.getWindow();
            if (window != null) {
                Logger.d(this, "Preventing screen lock");
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    /**
     * Same null checks as preventScreenLock, so it can run after detach.
     */
    private void releaseScreenLock() {
        Activity activity = getActivity();
        if (activity != null) {
            Window window = activity.getWindow();
            if (window != null) {
                Logger.d(this, "Releasing screen lock");
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mStickerWindow.onPause();
        // A recording in progress is discarded when the fragment pauses.
        closeAudioResources();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mPlusWindow.dismiss();
        mStickerWindow.onDestroy();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
        // Pairs with the registration in onAttach.
        lbm.unregisterReceiver(mMediaScannerReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        closeAudioResources();
        //audio message will stop
        Player.getInstance().stop();
        InputMethodManager imm = (InputMethodManager) mBubblyActivity.getSystemService(getBubblyActivity().INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mButtonHoldVoice.getWindowToken(), 0);
    }
    /**
     * Receives the "url" field parsed from the short-URL response and invites the participant by
     * SMS when a phone number is present, otherwise by email.
     */
    private class ShortUrlListener extends SingleObjectParseCompletedListener<String> {
        private Participant participant;
        ShortUrlListener(Participant participant) {
            super("url");
            this.participant = participant;
        }
        @Override
        public void onReceived(Context context, String url) {
            if (!Utils.isNullOrEmpty(participant.getMsisdn())) {
                sendMessage(participant, url);
            } else {
                sendEmail(participant, url);
            }
        }
    }


    /**
     * Opens an SMS composer through a chooser, with the invite text and, when present, the
     * participant's number.
     */
    private void sendMessage(Participant participant, String url) {
        String text = this.getResources().getString(R.string.sms_text, url);
        Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms://"));
        sendIntent.putExtra("sms_body", text);
        if (!Utils.isNullOrEmpty(participant.getMsisdn())) {
            sendIntent.putExtra("address", participant.getMsisdn());
        }
        sendIntent.setType("vnd.android-dir/mms-sms");
        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.send_now)));
    }


    private void sendEmail(Participant participant, String url) {
        String text = this.getResources().getString(R.string.sms_text, url);
        String subject = this.getResources().getString(R.string.email_subject);
        //WARNING - URI for email does not respect spaces at all - they must be replaced with %20
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        // Subject and body are joined into the mailto URI without any other encoding.
        String uriText = "mailto:" + participant.getEmail() +
                "?subject=" + subject + "&body=" + text;
        // Example: "Join me" becomes "Join%20me"; no other characters are changed.
        uriText = uriText.replace(" ", "%20");
        Uri uri = Uri.parse(uriText);
        sendIntent.setData(uri);
        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.send_now)));
    }

    /**
     * Called from RecorderListener.stopped. A clip not marked as cancelled is uploaded with its
     * path and recorded length, and isAudioPosted records that it went out.
     */
    private void updateDisplayAfterRecording() {

        if (!mCancelRecord) {

            UploadVoiceCommentAsyncTask uploadTask = null;

            uploadTask = new UploadVoiceCommentAsyncTask(mBubblyActivity,
                    conversationId, mCurrentRecorderFilePath,
                    mAudioRecordedTime, 0,
                    4, true);

            uploadTask.execute();
            isAudioPosted = true;
        }
    }

    /**
     * Empty text shrinks the bar to the fixed comment height and shows the sticker button;
     * non-empty text lets the bar grow with the content and hides the sticker button. A button
     * that is not long-clickable is taken to be in send mode and is disabled on empty text.
     */
    TextWatcher inputTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            if (s.length() == 0) {
                bottomBarInside.setLayoutParams(new LinearLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.comment_bar_height)));
                if(mButtonHoldVoice.isLongClickable() == false) {
                    mButtonHoldVoice.setEnabled(false);
                }
                stickerButton.setVisibility(View.VISIBLE);
            } else {
                bottomBarInside.setLayoutParams(new LinearLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                // Typing clears the long-clickable flag, so later empty text counts as send mode
                // even if focus handling has not yet switched the button.
                mButtonHoldVoice.setLongClickable(false);
                mButtonHoldVoice.setEnabled(true);
                stickerButton.setVisibility(View.GONE);

            }

        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };


    /**
     * Only the stopped callback acts; the other events from the Recorder are ignored.
     */
    class RecorderListener implements RecorderStateListener {

        @Override
        public void started(Recorder recorder) {

        }

        @Override
        public void updateProgress(Recorder recorder, float percentComplete) {

        }

        @Override
        public void updateTime(Recorder recorder, String recorderTimeString) {


        }

        @Override
        public void stopped(Recorder recorder) {
            // Read before updateDisplayAfterRecording so that the upload gets this clip's length.
            mAudioRecordedTime = recorder.getSampleLength();
            updateDisplayAfterRecording();

        }

        @Override
        public void cancelled(Recorder recorder) {

        }

        @Override
        public void disconnect(Recorder recorder) {

        }
    }

    /**
     * Shows the loading dialog as soon as an image is on its way; sendImage dismisses it after the
     * message row is written.
     */
    class PictureCallBackInterfaceImpl implements PictureCallBackInterface {

        @Override
        public void imageToBeRegistered(ImagePick imagePick, String imageFile) {
            getProcessDialog().setMessage(R.string.loading, true).show();
        }

        @Override
        public void imageCropped(ImagePick imagePick, String imagePath) {

            Logger.d(this, "imageCropped: " + imagePick);
            getProcessDialog().setMessage(R.string.loading, true).show();
            File f=new File(imagePath);

            if(f.exists())
                Logger.d(this,"File exists to upload");
            // Sent whether or not the file exists; the existence check only affects the log.
            sendImage(imagePath);

        }

        @Override
        public void removeImage(ImagePick imagePick) {

        }

    }

    /**
     * The message stores the local image path; sending it is left to whatever handles the provider
     * insert.
     */
    private void sendImage(String imagePath){
        User me = ApplicationSessionStore.getCurrentUser();
        Uri messageUri = BubblyProvider.getUriFor(Message.class);
        Message newMessage = new Message(conversationId, me);
        newMessage.setImage(imagePath);
        CupboardFactory.cupboard().withContext(mBubblyActivity).put(messageUri,newMessage);
        dismissProcessDialog();
    }

    /**
     * Same as sendImage but sets the file URL field; reached only from request code 101 after the
     * size check.
     */
    private void sendFile(String filePath){
        User me = ApplicationSessionStore.getCurrentUser();
        Uri messageUri = BubblyProvider.getUriFor(Message.class);
        Message newMessage = new Message(conversationId, me);
        newMessage.setFile_url(filePath);
        CupboardFactory.cupboard().withContext(mBubblyActivity).put(messageUri,newMessage);
        dismissProcessDialog();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data){
        Logger.d(this, "Received ActivityResult for requestCode=" + requestCode + ", resultCode=" + resultCode);

        // Every request code except 3 and 101 goes through the image handling below.
        if(requestCode != 3 && requestCode != 101){

            if (mImagePick == null)
                Logger.d(this,"mImagePick is null");
            else if ( resultCode == Activity.RESULT_OK ){

                // PICK_FROM_CAMERA goes straight to ImagePick. The others are first located in
                // the media store, copied to crop.jpg, and then forwarded as RECEIVE_CROPPED_IMAGE.
                if ( requestCode == ImagePick.PICK_FROM_CAMERA )
                    mImagePick.onCallBackResult(this, pictureCallback, requestCode, data);
                else {
                    File destDir = FileUtils.getImageCacheDir();
                    // A fixed name, so each selection overwrites the previous crop.jpg.
                    File destination = new File(destDir, "crop.jpg");
                    Uri imageUri = null;
                    if (requestCode == ImagePick.RECEIVE_MEDIA_URI) {
                        // RECEIVE_MEDIA_URI takes the URI from data. mMediaScannerReceiver also
                        // arrives here with that code.
                        imageUri = data.getData();
                    }else {
                        String urlPass =data.getStringExtra("GetPath");
                        imageUri = MediaStoreUtilities.searchExternalMediaForFile(mBubblyActivity, urlPass);
                    }
                    try{
                        // Any failure while locating or copying the image shows a toast and
                        // returns before ImagePick is called.
                        String location = MediaStoreUtilities.searchExternalMediaForUri(mBubblyActivity, imageUri);
                        Logger.i(this, "No Activity for CROP - using internal simple crop.");
                        Logger.d(this, imageUri + " -> " + location);
                        FileUtils.copyFile(location, destination.getAbsolutePath());

                    }catch(Exception e){
                        Logger.logException(e);
                        Toaster.toast(R.string.image_selection_failed);
                        return;
                    }
                    mImagePick.onCallBackResult(this, pictureCallback, ImagePick.RECEIVE_CROPPED_IMAGE, data);
                }

            } else {
                // Reached, for example, when the media-scanner broadcast had no data URI and
                // mMediaScannerReceiver passed RESULT_CANCELED.
                Toaster.toast(R.string.image_selection_failed);
                Logger.d(this, "Getting an image - Activity did not return Activity.RESULT_OK");
            }

        }

        // Request code 101 carries a picked file path. A path without a '.' extension is ignored,
        // and request code 3 matches neither branch, so it does nothing.
        if((requestCode == 101) && (resultCode == Activity.RESULT_OK)){
            String filePath = data.getStringExtra("GetPath");
            String suffix = null;
            if(filePath != null && filePath.lastIndexOf('.') != -1)
                suffix = filePath.substring(filePath.lastIndexOf('.'));
            if(suffix != null){
                File filenew = new File(filePath);
                // Integer division rounds down to whole megabytes. Example: 11,400,000 bytes /
                // 1,048,576 = 10, so it is accepted; 11,534,336 bytes gives 11 and is rejected.
                int file_size = Integer.parseInt(String.valueOf(filenew.length()/(1024*1024)));
                // Files above 10 MB are rejected
                if(file_size <= 10){
                    sendFile(filePath);
                }else {
                    Toaster.crouton(getActivity(), R.string.error_file_size);
                }
            }
        }

    }

    /**
     * Turns a scan-complete broadcast into an onActivityResult call with RECEIVE_MEDIA_URI. A
     * broadcast without a data URI becomes RESULT_CANCELED, which shows the selection-failed
     * toast.
     */
    private BroadcastReceiver mMediaScannerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isOnScreen()) {
                Logger.d(this, "Ignoring ON_SCAN_COMPLETE: Not on screen");
                return;
            }
            Logger.d(MessageFragment.this, "Received MediaStore ON_SCAN_COMPLETE with " + intent);
            dismissProcessDialog();
            Uri uri = intent.getData();
            int code = (uri == null) ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
            onActivityResult(ImagePick.RECEIVE_MEDIA_URI, code, intent);
        }
    };

    /**
     * Called by message views to reach a participant outside the app: it fetches a short URL for
     * this conversation and that user, then ShortUrlListener opens an SMS or email composer with
     * it.
     */
    private MessageViewOwn.OnErrorListener errorListener = new MessageViewOwn.OnErrorListener() {
        @Override
        public void sendMessage(Participant participant) {
            RequestBuilder.request(new GetShortUrlRequest(BubblyApi.getConversationUrl(conversationId, participant.getUserId())))
                    .parsedBy(new GetShortUrlParser())
                    .notifying(new ShortUrlListener(participant))
                    .within(MessageFragment.this)
                    .go();
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Four of the inflated items are always hidden here; the group info item shows only for
        // conversations that have a group name.
        inflater.inflate(R.menu.group_info, menu);
        MenuItem item = menu.findItem(R.id.groupInfoItem);
        CommonQuery commonQuery = new CommonQuery(getActivity());
        // A missing conversation hides the group info item.
        Conversation conversation = commonQuery.getConversation(conversationId);
        menu.findItem(R.id.exitGroup).setVisible(false);
        menu.findItem(R.id.addMember).setVisible(false);
        menu.findItem(R.id.ClearChat).setVisible(false);
        menu.findItem(R.id.Save).setVisible(false);
        if(conversation != null && conversation.getGroup_name() != null) {
            item.setVisible(true);
        }else {
            item.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.groupInfoItem){
            Intent intent = new Intent(getActivity(), GroupInfo.class);
            intent.putExtra("conversationID", conversationId);
            getActivity().startActivity(intent);
        }
        if (item.getItemId() == R.id.ClearChat){
            BubblyProvider.deleteAllMessage(getActivity(), conversationId);
        }

        return true;
    }
    /**
     * Stickers are sent as messages that carry only the sticker name, through the same provider
     * insert as the other message types.
     */
    private StickerWindow.StickerWindowInterface windowInterface = new StickerWindow.StickerWindowInterface() {

        @Override
        public void addSticker(Sticker sticker) {

            User me = ApplicationSessionStore.getCurrentUser();
            Uri messageUri = BubblyProvider.getUriFor(Message.class);
            Message newMessage = new Message(conversationId, me);
            newMessage.setStickerName(sticker.getName());
            CupboardFactory.cupboard().withContext(getActivity()).put(messageUri,newMessage);
        }

    };


}
