package com.garvelin.main.explorer.Adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvelin.R;
import com.garvelin.utils.FileUtils;

import java.util.List;

/**
 * Grid cells for video paths: a frame of the video, made in the background, and the file name. The
 * list is held by reference, like FileAdapter's.
 */
public class VideoAdapter extends BaseAdapter {
	Context context;
	List<String> videoPaths;

	public VideoAdapter(Context context, List<String> videoPaths) {
		this.context = context;
		this.videoPaths = videoPaths;
	}

	@Override
	public int getCount() {
		return videoPaths.size();
	}

	@Override
	public Object getItem(int position) {
		return videoPaths.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.inflater_show_image, parent, false);
		}
		String path = videoPaths.get(position);
		((TextView) view.findViewById(R.id.txtFolderName)).setText(FileUtils.getFileName(path));
		ImageView thumbnail = (ImageView) view.findViewById(R.id.imgShowing);
		thumbnail.setImageBitmap(null);
		// A recycled cell may still be waiting for the frame of its earlier video, so the tag
		// names the video whose frame the cell wants now.
		thumbnail.setTag(path);
		new ThumbnailTask(thumbnail, path).execute();
		return view;
	}

	private static class ThumbnailTask extends AsyncTask<Void, Void, Bitmap> {
		private final ImageView imageView;
		private final String path;

		ThumbnailTask(ImageView imageView, String path) {
			this.imageView = imageView;
			this.path = path;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (path.equals(imageView.getTag())) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}
}
