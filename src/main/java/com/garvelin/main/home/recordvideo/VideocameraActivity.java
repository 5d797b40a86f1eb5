/*
 * Launches the system video camera to record straight into a new timestamped .mp4 under a
 * subdirectory of the public pictures folder, then reports the outcome with a toast. onCreate
 * builds the output Uri through getOutputMediaFileUri and getOutputMediaFile and passes it as
 * EXTRA_OUTPUT. It finishes at once if no file can be made. The static ActivityContext holds the
 * running instance so the static file helper has a Context for its toast. onActivityResult handles
 * only its own request code.
 */
package com.garvelin.main.home.recordvideo;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.garvelin.R;
import com.garvelin.framework.BubblyActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VideocameraActivity extends BubblyActivity {

	private Uri fileUri;
	// directory name to store captured videos
	private static final String IMAGE_DIRECTORY_NAME = "MyCameraVideo";
	/**
	 * Matches the capture result in onActivityResult; results with any other request code are
	 * ignored there.
	 */
	private static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 200;
	/**
	 * The only type getOutputMediaFile accepts; any other value makes it return null.
	 */
	public static final int MEDIA_TYPE_VIDEO = 2;
	public static VideocameraActivity ActivityContext = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videoviewxml);

		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

		ActivityContext = this;
		// Set before this call so a directory-creation failure inside getOutputMediaFile can
		// toast; a null Uri means the directory could not be made or the type was not video, and
		// the camera is never launched.
		fileUri = getOutputMediaFileUri(MEDIA_TYPE_VIDEO); // create a file to
															// save the video
		if (fileUri == null) {
			finish();
			return;
		}
		intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri); // set the video file
															// name
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1); // set the video
															// quality to
		// high
		// start the video capture Intent
		startActivityForResult(intent, CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
	}

	@Override
	protected void onDestroy() {
		// Only the instance that set ActivityContext clears it, so a newer instance created before
		// this one is destroyed keeps its reference.
		if (ActivityContext == this) {
			ActivityContext = null;
		}
		super.onDestroy();
	}

	/*
	 * * Returning the Video uri
	 */
	private static Uri getOutputMediaFileUri(int type) {
		File mediaFile = getOutputMediaFile(type);
		return mediaFile == null ? null : Uri.fromFile(mediaFile);
	}

	/*
	 * * returning video file
	 */
	private static File getOutputMediaFile(int type) {
		File mediaFile = null;
		File mediaStorageDir = new File(
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				IMAGE_DIRECTORY_NAME);
		// mkdirs also creates missing parent directories; when it fails and the directory still
		// does not exist, null is returned and the caller treats that as failure.
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Toast.makeText(ActivityContext,
						"Failed to create directory " + IMAGE_DIRECTORY_NAME + ".",
						Toast.LENGTH_LONG).show();
				Log.d(IMAGE_DIRECTORY_NAME, "Failed to create directory " + IMAGE_DIRECTORY_NAME + ".");
				return null;
			}
		}

		Date d = new Date();
		// The pattern gives second resolution, producing names of the form
		// VID_yyyyMMdd_HHmmss.mp4.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String formatDate = sdf.format(d.getTime());
		// Create a media file name

		if (type == MEDIA_TYPE_VIDEO) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator
					+ "VID_" + formatDate + ".mp4");
		} else {
			return null;
		}
		return mediaFile;
	}

	/*
	 * * Callback received when an intent returns success, cancelled or failed
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				new VideoCompressor().execute();

				// Because EXTRA_OUTPUT was set, the recording sits at fileUri, so its path is
				// shown instead of reading anything from data.
				Toast.makeText(this, "Video saved to: " + fileUri.getPath(),
						Toast.LENGTH_LONG).show();
				finish();
			} else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(this, "User cancelled the video capture.",
						Toast.LENGTH_LONG).show();
				finish();
			} else {
				Toast.makeText(this, "Video capture failed.",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	class VideoCompressor extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

			Log.d("startedz", "Start video compression");
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			return null;

		}

		@Override
		protected void onPostExecute(Boolean compressed) {

			super.onPostExecute(compressed);
			if (compressed != null && compressed) {
				Log.d("compression", "Compression successfully!");
			}

		}

	}

}
