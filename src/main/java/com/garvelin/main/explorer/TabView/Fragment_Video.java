/*
 * Shows a grid of every video path the device media store lists on external storage, and returns
 * the tapped path to the calling activity. getImagesPath queries the path and bucket name columns
 * and collects only the path of each row, in provider order. onCreateView fills galleryImages
 * before it sets the adapter, so click positions line up with the adapter's rows. A tap puts the
 * path in the "GetPath" extra, sets RESULT_OK and finishes the host activity.
 */
package com.garvelin.main.explorer.TabView;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.garvelin.framework.BubblyFragment;
import com.garvelin.framework.R;
import com.garvelin.main.explorer.Adapter.VideoAdapter;

import java.util.ArrayList;

public class Fragment_Video extends BubblyFragment 
{
	ArrayList<String> galleryImages;

	public static void start(FragmentActivity act)
	{
		start(act, new Fragment_Video(), null, PHONE_FRAGMENT_ID, false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v=inflater.inflate(R.layout.gallery_view, container, false);
		
		GridView gridview = (GridView)v.findViewById(R.id.ImageGrid);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) 
			{
				Intent intent=new Intent();
				intent.putExtra("GetPath", galleryImages.get(position));
				getActivity().setResult(Activity.RESULT_OK, intent);
				getActivity().finish();
			}
		});
		// Runs the media query on the calling thread each time the view is created.
		galleryImages=getImagesPath(getActivity());
	    
		gridview.setAdapter(new VideoAdapter(getActivity(), galleryImages));
		return v;
	}
	public static ArrayList<String> getImagesPath(Context activity) 
	{
		Uri uri;
		Cursor cursor;
		int column_index_data;
		String PathOfImage = null;
		ArrayList<String> listOfAllImages = new ArrayList<String>();

		uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		String[] projection = { MediaStore.Video.VideoColumns.DATA,
				MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME };

		// Null selection and sort order return every video row in the provider's default order.
		cursor = activity.getContentResolver().query(uri, projection, null,
				null, null);
		column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATA);
		// The index is discarded; the call only throws if the bucket name column is missing.
		cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME);
		// With no videos the loop does not run and an empty list is returned.
		while (cursor.moveToNext()) 
		{
			
			PathOfImage = cursor.getString(column_index_data);
			listOfAllImages.add(PathOfImage);
		}
		cursor.close();
		return listOfAllImages;
	} 
}
