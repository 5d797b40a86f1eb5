/*
 * Full-screen viewer for one image whose URL arrives as the intent data, which start() sets.
 * onCreate fills ll_viewArea with a ViewArea built from a decoded launcher-icon bitmap and that
 * URL. onResume binds tap-to-close, save and share. Save and share both run SaveImageTask, which
 * downloads the image with Picasso off the main thread and inserts it into MediaStore. For share,
 * it then opens a chooser with the stored image's URI.
 */
package com.garvelin.main.shared;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.garvelin.R;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.utils.BitmapUtils;
import com.garvelin.utils.Logger;
import com.garvelin.utils.ViewArea;
import com.squareup.picasso.Picasso;

import java.io.IOException;

public class SinglePhotoActivity extends BubblyActivity {
	/**
	 * Id of the single context-menu item; onContextItemSelected handles only this id.
	 */
	private static final int SAVE_ITEMID = 1256232;
	private LinearLayout ll_viewArea;
	private Activity activity;
	private ImageView saveBtn;
	private ImageView shareBtn;

	public static Intent getIntent(Activity ctx) {
		return new Intent(ctx, SinglePhotoActivity.class);
	}

	public static void start(String url, Activity ctx) {
		Intent intent = getIntent(ctx);
		intent.setData(Uri.parse(url));
		ctx.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this runs ahead of
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_single_photo);

		ll_viewArea = (LinearLayout) findViewById(R.id.ll_viewArea);
		saveBtn = (ImageView) findViewById(R.id.save_btn);
		shareBtn = (ImageView) findViewById(R.id.share_btn);

		LinearLayout.LayoutParams parm = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);

		parm.gravity = Gravity.CENTER;

		// ViewArea receives this decoded bitmap together with the image URL taken from the intent
		// data.
		Bitmap img = BitmapUtils.decodeSampledBitmapFromResource(this, R.drawable.ic_launcher);
		ViewArea viewArea = new ViewArea(this, img, getIntent().getDataString());
		ll_viewArea.addView(viewArea, parm);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Listeners are bound in onResume, so each resume replaces them with fresh instances.
		ll_viewArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SinglePhotoActivity.this.finish();
			}
		});

		activity = this;

		saveBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new SaveImageTask(false).execute(getIntent().getDataString());
				// The toast appears as soon as the task is started, not when the insert into
				// MediaStore completes.
				Toast.makeText(activity, "Image saved to your camera roll", Toast.LENGTH_SHORT).show();
			}
		});

		shareBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new SaveImageTask(true).execute(getIntent().getDataString());
			}
		});

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Returns true only for SAVE_ITEMID; any other id reports the item as unhandled.
		boolean b = true;
		switch (item.getItemId()) {
		case SAVE_ITEMID:
			new SaveImageTask(false).execute(getIntent().getDataString());
			break;
		default:
			b = false;
			break;
		}
		return b;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(Menu.NONE, SAVE_ITEMID, Menu.NONE, R.string.save_image);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown for this activity.
		return false;
	}

	/**
	 * Downloads the URL given to execute and saves it to the device gallery. When shareBoolean is
	 * true, it also offers the saved image to other apps.
	 */
	private class SaveImageTask extends AsyncTask<String, Void, Void> {
		boolean shareBoolean;

		public SaveImageTask(boolean shareBoolean) {
			this.shareBoolean = shareBoolean;
		}

		@Override
		protected Void doInBackground(String... image) {
			try {
				// Picasso's get() blocks until the bitmap loads, which is why this runs in
				// doInBackground. Only the first URL passed to execute is used.
				Bitmap b = Picasso.with(SinglePhotoActivity.this).load(image[0]).get();
				// The title is the current time in milliseconds and the description is empty.
				// insertImage returns the new image's URI string, or null if the insert failed.
				String path = MediaStore.Images.Media.insertImage(getContentResolver(), b, String.valueOf(System.currentTimeMillis()), "");
				// Sharing happens only when the insert produced a URI.
				if (shareBoolean && path != null)
					ShareImage(path);

			} catch (IOException e) {
				// A download failure is only logged; nothing is saved or shared in that case.
				Logger.logException(e);
			}
			return null;
		}

		void ShareImage(String path) {
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("image/jpeg");
			// path is the URI string from insertImage, parsed back into a Uri for EXTRA_STREAM.
			Uri imageUri = Uri.parse(path);
			share.putExtra(Intent.EXTRA_STREAM, imageUri);
			startActivity(Intent.createChooser(share, "Select"));
		}

	}

}
