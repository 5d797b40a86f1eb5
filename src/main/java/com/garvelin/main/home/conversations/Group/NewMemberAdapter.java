package com.garvelin.main.home.conversations.Group;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Shows the members picked for a new group, one NewMemberAdapterView per user id. The list is the
 * caller's own, so removals and additions show after notifyDataSetChanged.
 */
public class NewMemberAdapter extends BaseAdapter
{
	private final Context mContext;
	private final ArrayList<String> mUserIds;

	public NewMemberAdapter(Context context, ArrayList<String> userIds)
	{
		mContext = context;
		mUserIds = userIds;
	}

	@Override
	public int getCount()
	{
		return mUserIds.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mUserIds.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		NewMemberAdapterView view = convertView instanceof NewMemberAdapterView ? (NewMemberAdapterView) convertView
				: new NewMemberAdapterView(mContext);
		view.setContent(mUserIds.get(position));
		return view;
	}
}
