/*
 * Queries the media store once per view creation and groups the images by their parent directory
 * into GalleryModel folders, kept in first-seen order. One GalleryAdapter serves both screens: it
 * reads the shared mode and currentFolder fields on every call to decide whether its cells are
 * folders or the images of one folder. setFilesFromFolder and showFolders switch those two fields
 * together and then refresh the adapter. An image tap sets the activity result and finishes the
 * activity.
 */
package com.garvelin.main.explorer.TabView;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvelin.R;
import com.garvelin.framework.BubblyFragment;
import com.garvelin.main.explorer.FolderGallery.constants.Helper;
import com.garvelin.main.explorer.FolderGallery.model.GalleryModel;
import com.garvelin.utils.ContextUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Picks an image from the device's media store, folder by folder. The grid first shows one cell per
 * folder (TAG_MODE_DIRECTORY); a folder opens its images (TAG_MODE_FILES), and tapping one returns
 * its path to the host activity in the "GetPath" extra and closes the activity.
 */
public class Fragment_FolderGallery extends BubblyFragment
{
	/**
	 * Side of a grid cell, as the column width of folder_image_grid.
	 */
	private static final int CELL_SIZE_DP = 100;

	/**
	 * Filled once in onCreateView; a position in the folder grid is an index into this list.
	 */
	private final ArrayList<GalleryModel> folders = new ArrayList<GalleryModel>();
	/**
	 * Read by GalleryAdapter and the click listener; whenever it is TAG_MODE_FILES, currentFolder
	 * must be non-null because getCount reads its image list.
	 */
	private int mode = Helper.TAG_MODE_DIRECTORY;
	private GalleryModel currentFolder;
	private GalleryAdapter adapter;
	/**
	 * The row holding the return button, visible only while a folder is open.
	 */
	private View llShowButtons;
	private TextView folderGalleryReturn;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.folder_image_grid, container, false);
		llShowButtons = v.findViewById(R.id.llShowButtons);
		folderGalleryReturn = (TextView) v.findViewById(R.id.folder_gallery_return);
		folderGalleryReturn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				showFolders();
			}
		});

		GridView gridview = (GridView) v.findViewById(R.id.gridview);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
			{
				// The mode at tap time decides whether position names a folder or an image of the
				// open folder.
				if (mode == Helper.TAG_MODE_DIRECTORY)
				{
					setFilesFromFolder(position);
				}
				else
				{
					Intent intent = new Intent();
					// In file mode the grid lists currentFolder.folderImages, so position indexes
					// that list.
					intent.putExtra("GetPath", currentFolder.folderImages.get(position));
					getActivity().setResult(Activity.RESULT_OK, intent);
					getActivity().finish();
				}
			}
		});

		// The list field outlives the view, so clearing it first keeps a recreated view from
		// adding every folder a second time.
		folders.clear();
		folders.addAll(getFolders(getActivity()));
		adapter = new GalleryAdapter(getActivity());
		gridview.setAdapter(adapter);
		// Needs the adapter already created, since it calls notifyDataSetChanged; each new view
		// also starts back on the folder list.
		showFolders();
		return v;
	}

	/**
	 * Shows the images of the folder at the given position of the folder grid.
	 */
	public void setFilesFromFolder(int position)
	{
		currentFolder = folders.get(position);
		// Mode and folder change before the refresh, so the adapter counts and draws the new list.
		mode = Helper.TAG_MODE_FILES;
		folderGalleryReturn.setText(getString(R.string.folder_gallery_return, currentFolder.folderName));
		llShowButtons.setVisibility(View.VISIBLE);
		adapter.notifyDataSetChanged();
	}

	private void showFolders()
	{
		currentFolder = null;
		mode = Helper.TAG_MODE_DIRECTORY;
		llShowButtons.setVisibility(View.GONE);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Groups the external images of the media store by folder (bucket), newest image first. Each
	 * folder's first image stands for the folder.
	 */
	private static List<GalleryModel> getFolders(Context context)
	{
		// Keyed by the parent directory path rather than the display name, so two folders with the
		// same name in different places stay apart. Insertion order plus the DATE_ADDED DESC sort
		// orders the folders by their newest image.
		LinkedHashMap<String, GalleryModel> byName = new LinkedHashMap<String, GalleryModel>();
		String[] projection = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (cursor != null)
		{
			int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			int folderColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
			while (cursor.moveToNext())
			{
				String path = cursor.getString(dataColumn);
				String folderName = cursor.getString(folderColumn);
				// A missing bucket name falls back to the parent directory's name, e.g.
				// "/sdcard/DCIM/Camera/a.jpg" gives "Camera".
				if (folderName == null)
				{
					folderName = new File(path).getParentFile().getName();
				}
				String folderKey = new File(path).getParent();
				GalleryModel folder = byName.get(folderKey);
				if (folder == null)
				{
					folder = new GalleryModel();
					folder.folderName = folderName;
					// The first row seen for a folder is its newest image, which becomes the
					// folder's cover.
					folder.folderImagePath = path;
					byName.put(folderKey, folder);
				}
				folder.folderImages.add(path);
			}
			cursor.close();
		}
		return new ArrayList<GalleryModel>(byName.values());
	}

	/**
	 * Cells are the folders (thumbnail and name) or the current folder's images (thumbnail only),
	 * following the mode.
	 */
	private class GalleryAdapter extends BaseAdapter
	{
		private final Context context;

		GalleryAdapter(Context context)
		{
			this.context = context;
		}

		@Override
		public int getCount()
		{
			// Both this method and getItem switch on mode, just as getView does, so count and
			// cells always describe the same list.
			return mode == Helper.TAG_MODE_DIRECTORY ? folders.size() : currentFolder.folderImages.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mode == Helper.TAG_MODE_DIRECTORY ? folders.get(position) : currentFolder.folderImages.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			if (view == null)
			{
				view = LayoutInflater.from(context).inflate(R.layout.inflater_show_image, parent, false);
			}
			ImageView imgShowing = (ImageView) view.findViewById(R.id.imgShowing);
			TextView txtFolderName = (TextView) view.findViewById(R.id.txtFolderName);
			String imagePath;
			if (mode == Helper.TAG_MODE_DIRECTORY)
			{
				GalleryModel folder = folders.get(position);
				imagePath = folder.folderImagePath;
				// E.g. a folder named Camera with 12 images reads "Camera (12)".
				txtFolderName.setText(folder.folderName + " (" + folder.folderImages.size() + ")");
				txtFolderName.setVisibility(View.VISIBLE);
			}
			else
			{
				imagePath = currentFolder.folderImages.get(position);
				txtFolderName.setVisibility(View.GONE);
			}
			// Picasso decodes at the cell's pixel size, and centerCrop fills the square by
			// cropping the longer side. Loading into a recycled ImageView replaces the request
			// that view had before.
			int size = ContextUtils.convertDpToPixel(context, CELL_SIZE_DP);
			Picasso.with(context).load(new File(imagePath)).resize(size, size).centerCrop().into(imgShowing);
			return view;
		}
	}
}
