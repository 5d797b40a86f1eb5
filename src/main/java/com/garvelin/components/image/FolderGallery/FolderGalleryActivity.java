package com.garvelin.components.image.FolderGallery;

import android.os.Bundle;

import com.garvelin.R;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.main.explorer.TabView.Fragment_FolderGallery;
import com.garvelin.main.theme.theme;

/**
 * The gallery ImagePick opens for request PICK_FROM_FILE (1458). It shows the folder gallery on its
 * own; the picked image comes back with RESULT_OK and its path in the "GetPath" extra, which
 * ImagePick.onCallBackResult reads.
 */
public class FolderGalleryActivity extends BubblyActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_container);
		theme.setTheme(this);
		setTitleText(R.string.select_image);

		// After recreation the fragment manager restores the gallery itself.
		if (savedInstanceState == null)
		{
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container, new Fragment_FolderGallery())
					.commit();
		}
	}
}
