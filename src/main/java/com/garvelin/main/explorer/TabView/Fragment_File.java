package com.garvelin.main.explorer.TabView;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvelin.R;
import com.garvelin.framework.BubblyFragment;
import com.garvelin.main.explorer.Adapter.FileAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Browses the external storage, starting at its root. A folder opens on tap and the ".." row goes
 * up again; tapping a file returns its path to the host activity in the "GetPath" extra and closes
 * the activity.
 */
public class Fragment_File extends BubblyFragment
{
	private static final String PARENT = "..";

	private final ArrayList<String> filePaths = new ArrayList<String>();
	private File root;
	private File currentDir;
	private FileAdapter adapter;
	private TextView currentPath;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.file_explore_list_view, container, false);
		currentPath = (TextView) v.findViewById(R.id.txtCurrentPath);
		ListView listView = (ListView) v.findViewById(R.id.FileExploreListView);
		adapter = new FileAdapter(getActivity(), filePaths);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
			{
				File picked = new File(filePaths.get(position));
				if (picked.getName().equals(PARENT))
				{
					showDirectory(currentDir.getParentFile());
				}
				else if (picked.isDirectory())
				{
					showDirectory(picked);
				}
				else
				{
					Intent intent = new Intent();
					intent.putExtra("GetPath", picked.getAbsolutePath());
					getActivity().setResult(Activity.RESULT_OK, intent);
					getActivity().finish();
				}
			}
		});

		root = Environment.getExternalStorageDirectory();
		showDirectory(currentDir != null ? currentDir : root);
		return v;
	}

	/**
	 * Lists the folders of dir, then its files, each by name ignoring case. Hidden entries (names
	 * starting with '.') are left out, and below the root a ".." row comes first.
	 */
	private void showDirectory(File dir)
	{
		currentDir = dir;
		currentPath.setText(dir.getAbsolutePath());
		filePaths.clear();
		if (!dir.equals(root))
		{
			filePaths.add(new File(dir, PARENT).getPath());
		}
		File[] children = dir.listFiles();
		if (children != null)
		{
			Arrays.sort(children, new Comparator<File>()
			{
				@Override
				public int compare(File f1, File f2)
				{
					if (f1.isDirectory() != f2.isDirectory())
					{
						return f1.isDirectory() ? -1 : 1;
					}
					return f1.getName().compareToIgnoreCase(f2.getName());
				}
			});
			for (File child : children)
			{
				if (!child.getName().startsWith("."))
				{
					filePaths.add(child.getPath());
				}
			}
		}
		adapter.notifyDataSetChanged();
	}
}
