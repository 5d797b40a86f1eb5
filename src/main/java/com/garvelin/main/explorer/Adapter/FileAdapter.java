/*
 * Binds a list of file path strings to list rows, showing only each path's file name and hiding
 * the row's second text, date and icon views.
 */
package com.garvelin.main.explorer.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garvelin.framework.R;
import com.garvelin.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class FileAdapter extends BaseAdapter{
	Context context;
	List<String> filePath=new ArrayList<String>();
	public FileAdapter(
			Context context, List<String> filePath)
	{
		this.context = context;
		// Keeps the caller's list itself rather than a copy, so getCount and getView see the
		// caller's later changes.
		this.filePath = filePath;

	}
	@Override
	public int getCount() {
		return filePath.size();
	}
	@Override
	public Object getItem(int position) {
		// No item or id is exposed; callers index into the path list they passed in.
		return null;
	}
	@Override
	public long getItemId(int position) {
		return 0;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Reuses a recycled row when one is given; the hidden views stay hidden because they are
		// hidden on every call.
		if (convertView == null) {

			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.file_view, null);
		}
		((TextView)view.findViewById(R.id.TextView01)).setText(FileUtils.getFileName(filePath.get(position)));
		view.findViewById(R.id.TextView02).setVisibility(View.GONE);
		view.findViewById(R.id.TextViewDate).setVisibility(View.GONE);
		view.findViewById(R.id.fd_Icon1).setVisibility(View.GONE);
		return view;
	}
}
