/*
 * Shows the screen that follows a voice recording. The user previews the recorded file with a
 * chosen voice filter and background music, then either uploads it as a comment, hands it to the
 * text post screen, or goes back and records again. Recording settings arrive as intent extras. An
 * InfinitePagerAdapter in the ViewPager reports taps through onItemClick, which updates the
 * current choice and starts a preview. Each preview runs in an AudioFilterTask that reports
 * progress through a listener, which moves its UI updates onto the UI thread. A new preview always
 * stops the previous task first, so only one plays at a time.
 */
package com.garvelin.main.record;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.garvelin.R;
import com.garvelin.audio.AudioFilterTask;
import com.garvelin.audio.FilterProgressListener;
import com.garvelin.audio.SpectrumWorx;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.main.theme.theme;
import com.garvelin.utils.FileUtils;
import com.garvelin.utils.Logger;
import com.garvelin.utils.Toaster;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class AudioFilterActivity extends BubblyActivity implements InfinitePagerAdapter.PagerListener {

	@InjectView(R.id.audio_viewpager)
	ViewPager mPager;
	@InjectView(R.id.filter_text_duration)
	TextView mTextDuration;
	@InjectView(R.id.post_media_player)
	PostPlayerView ppvMediaPlayer;
	@InjectView(R.id.radioGroupFilters)
	RadioGroup mRadioGroup;
	@InjectView(R.id.filter_background_layout)
	LinearLayout filterBackground;

	private String mFilterInputFilePath;
	/**
	 * Length of the recording in seconds; it is shown rounded, with an "s" suffix.
	 */
	private float mRecordDuration;
	/**
	 * Index into the filter entries, the same index the pager adapter passes to onItemClick.
	 */
	private int mCurrentFilter;
	private int mCurrentBgMusic;
	private InfinitePagerAdapter mFilterAdapter;
	private InfinitePagerAdapter mMusicAdapter;
	/**
	 * The ViewPager position saved for each adapter, so switching tabs returns to the same scroll
	 * place.
	 */
	private int mMusicPosition;
	private int mFilterPosition;
	private AudioFilterTask mFilterTask;
	/**
	 * Set when a preview is asked for while a task is still running; the finished callback then
	 * starts the new filter.
	 */
	private boolean mDelayPlay = false;
	private String mPostId;
	/**
	 * Type 4 means the recording is uploaded as a comment; types 3 and 4 forward the post id.
	 */
	private int mRecordingType;
	private ArrayList<String> mPPRecipients;
	private HashMap<String, Integer> mEffectsTracking;
	private String backUrl;
	private boolean canFilter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio_filter);
		theme.setTheme(this);
		ButterKnife.inject(this);
		setTitleText(R.string.record_title);

		// get passed in filter settings from intent
		Intent i = getIntent();
		if (i != null) {
			mFilterInputFilePath = i.getStringExtra("recorded_file");
			// If an extra is missing, the defaults are used: filter 0, background 4 and recording
			// type 2.
			mRecordDuration = i.getFloatExtra("recorded_duration", 0);
			mCurrentFilter = i.getIntExtra("record_filter", 0);
			mCurrentBgMusic = i.getIntExtra("record_bg", 4);
			mPostId = i.getStringExtra("post_id");
			mRecordingType = i.getIntExtra("recording.type.option", 2);
			mPPRecipients = i.getStringArrayListExtra("private.posts.recipients");
			canFilter = i.getBooleanExtra("can_filter", true);
			backUrl = i.getStringExtra("back_url");
			// Unchecked cast. It is null when the extra is absent and is passed on unchanged to
			// the next screen.
			mEffectsTracking = (HashMap<String, Integer>) i.getSerializableExtra("EFFECT_TRACK");
		} else {
			mCurrentFilter = 0;
			mCurrentBgMusic = 4;
		}
		// The duration is rounded, for example 7.6 becomes "8s".
		mTextDuration.setText(Math.round(mRecordDuration) + "s");

		ppvMediaPlayer.setDisplayMode(PostPlayerView.PlayerState.FILTER_PREVIEW);
        // The player's button toggles: it stops a running preview, or starts a new one.
        ppvMediaPlayer.setContent(null, 0, 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFilterTask != null && mFilterTask.ifRunning()) {
                    mFilterTask.stopFilter();
                } else {
                    previewAudioFilter();
                }
            }
        });

		if (canFilter) {
			boolean filtersSupported = SpectrumWorx.areFiltersSupported(this);

			mMusicAdapter = new InfinitePagerAdapter(this, InfinitePagerAdapter.PagerMode.BACKGROUND_MUSIC,
					mCurrentBgMusic);
            /* Start far from the ends of the endless pager */
			mMusicPosition = mMusicAdapter.getRealCount() * 1000 - 1 + mCurrentBgMusic;

			if (filtersSupported) {
				mFilterAdapter = new InfinitePagerAdapter(this, InfinitePagerAdapter.PagerMode.FILTER, mCurrentFilter);
                /* Start far from the ends of the endless pager */
				mFilterPosition = mFilterAdapter.getRealCount() * 1000 - 1 + mCurrentFilter;

				mPager.setAdapter(mFilterAdapter);
				mPager.setCurrentItem(mFilterPosition);

				mRadioGroup.check(R.id.radioFilters);

				// Before changing adapters, store the current item of the outgoing adapter so it
				// can be restored later.
				mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						int id = group.getCheckedRadioButtonId();
						if (R.id.radioBackground == id) {
                            /* Switching from Filters to music */
							mFilterPosition = mPager.getCurrentItem();
							mPager.setAdapter(mMusicAdapter);
							mPager.setCurrentItem(mMusicPosition);

							logAnalyticEvent("RECORD_SCREEN2_MUSIC_TAP");
						} else if (R.id.radioFilters == id) {
                            /* Switching from music to filters */
							mMusicPosition = mPager.getCurrentItem();
							mPager.setAdapter(mFilterAdapter);
							mPager.setCurrentItem(mFilterPosition);
							
							logAnalyticEvent("RECORD_SCREEN2_FILTERS_TAP");
						}
					}
				});
			} else {
				// Without filter support only music is offered, and the filters radio button is
				// hidden.
				mPager.setAdapter(mMusicAdapter);
				mPager.setCurrentItem(mMusicPosition);

				mRadioGroup.check(R.id.radioBackground);
				mRadioGroup.findViewById(R.id.radioFilters).setVisibility(View.GONE);
			}
		} else {
			// When filtering is not allowed the selector is hidden, and the choices from the
			// intent are kept for preview and posting.
			filterBackground.setVisibility(View.GONE);
			mRadioGroup.setVisibility(View.GONE);
		}

		logAnalyticEvent("RECORD_SCREEN2_VIEW");
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getSupportMenuInflater();
        mi.inflate(R.menu.menu_tick, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_tick) {
            // Stop any preview before moving on, so it does not keep playing over the next step.
            if (mFilterTask != null) {
                mFilterTask.stopFilter();
            }

            startPostOrComment();

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }

    }

	@Override
	public void onItemClick(int item, InfinitePagerAdapter.PagerMode mode) {
		// Only the field for the tapped mode changes. A preview starts even when the same item is
		// tapped again.
		if (mode == InfinitePagerAdapter.PagerMode.FILTER && (mCurrentFilter != item)) {
			mCurrentFilter = item;
		} else if (mode == InfinitePagerAdapter.PagerMode.BACKGROUND_MUSIC && (mCurrentBgMusic != item)) {
			mCurrentBgMusic = item;
		}
		previewAudioFilter();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The default back action runs first; the preview is then stopped, the recording deleted
		// and the recorder reopened.
		if (mFilterTask != null) {
			mFilterTask.stopFilter();
		}
		restartRecording();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mFilterTask != null) {
			mFilterTask.stopFilter();
		}
	}

	/**
	 * If a task is running, it is stopped and the new preview is left to the finished callback
	 * through mDelayPlay. Otherwise the filter starts at once. If no task exists yet, mDelayPlay
	 * keeps its earlier value.
	 */
	private void previewAudioFilter() {
		Logger.d(this, "current filter: " + mCurrentFilter + "; current bg music " + mCurrentBgMusic);
		if (mFilterTask != null) {
			mDelayPlay = mFilterTask.ifRunning();
			mFilterTask.stopFilter();
		}
		Logger.d(this, "delay playing " + mDelayPlay);
		if (!mDelayPlay) {
			try {
				playNewFilter();
			} catch (IOException e) {
				Toaster.toast(R.string.audio_filter_error); // Could not apply filter
				Logger.logException(e);
			}
		} else {
			// Blocks the calling thread for 50 ms.
			SystemClock.sleep(50); // Pause to allow the old filter to close
		}

	}

	/**
	 * The task runs asynchronously, so each callback posts its UI work with runOnUiThread.
	 */
	private FilterProgressListener progress = new FilterProgressListener() {

		@Override
		public void updateFilterProgress(int position, int progress) {
			runOnUiThread(new Runnable() {
				public void run() {
					mTextDuration.setText(position + "s");
					ppvMediaPlayer.updateProgressMarker(position, progress);
				}
			});
		}

		@Override
		public void finished() {
			runOnUiThread(new Runnable() {
				public void run() {
					ppvMediaPlayer.updateProgressMarker(0, 100.0F);
					mTextDuration.setText(Math.round(mRecordDuration) + "s");
					/* If playing was halted for a reason, re-start the filter */
					if (mDelayPlay) {
						try {
							playNewFilter();
						} catch (IOException e) {
							Toaster.toast(R.string.audio_filter_error); // Could not apply filter
							return;
						}
						mDelayPlay = false;
					}
				}
			});

		}
	};

	/**
	 * Stops any old task and logs, rather than passes on, a RuntimeException from stopping. It
	 * then builds and starts a new task. If the constructor throws IOException, mFilterTask still
	 * points to the old, stopped task. The listener is attached before runAsync so that early
	 * progress is not missed.
	 */
	private void playNewFilter() throws IOException {
		if (mFilterTask != null) {
			try {
				mFilterTask.stopFilter();
			} catch (RuntimeException e) {
				Logger.w(this, "Exception trying to stop running filter: " + e);
				Logger.logException(e);
			}
		}
		mFilterTask = new AudioFilterTask(this, mFilterInputFilePath, mCurrentFilter, mCurrentBgMusic); // throws
																										// IOException
		mFilterTask.setProgressListener(progress);
		mFilterTask.runAsync();
		ppvMediaPlayer.updateProgressMarker(0, 0.0F);
	}

	/**
	 * Deletes the recorded file and reopens the recorder with the same post context. The filter
	 * and music choices are not passed on.
	 */
	private void restartRecording() {
		FileUtils.delete(mFilterInputFilePath);
		Intent i = new Intent(this, RecordVoiceActivity.class);
		i.putExtra("post_id", mPostId);
		i.putExtra("recording.type.option", mRecordingType);
		i.putExtra("private.posts.recipients", mPPRecipients);
        i.putExtra("back_url", backUrl);

		startActivity(i);
		finish();
	}

	private void startPostOrComment() {
		// The comment upload uses the current choices and does not finish this activity.
		if (mRecordingType == 4) {
			new UploadVoiceCommentAsyncTask(this, mPostId, mFilterInputFilePath, mRecordDuration, mCurrentFilter,
					mCurrentBgMusic, false).execute();
		} else {
			// Passes the recording and all current choices on to the text post screen, which then
			// replaces this one.
			Intent i = new Intent(this, TextBlogActivity.class);

			i.putExtra("recorded_file", mFilterInputFilePath);
			i.putExtra("recorded_duration", mRecordDuration);
			i.putExtra("record_filter", mCurrentFilter);
			i.putExtra("record_bg", mCurrentBgMusic);
            i.putExtra("EFFECT_TRACK", mEffectsTracking);
			i.putExtra("recording.type.option", mRecordingType);
			i.putExtra("private.posts.recipients", mPPRecipients);
            i.putExtra("back_url", backUrl);
			i.putExtra("post_type", "post_type_audio");

			if (mRecordingType == 3 || mRecordingType == 4) {
				i.putExtra("post_id", mPostId);
			}

			startActivity(i);
			finish();
		}
	}

}
