package com.garvelin.main.home.conversations;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Shows one row per user id in the given list, with the user's name and picture from the memory
 * cache. The list is held by reference, so the owner changes it and then calls
 * notifyDataSetChanged.
 */
public class SearchUserAdapter extends BaseAdapter {

    private final Context mContext;
    private final ArrayList<String> mUserIds;

    public SearchUserAdapter(Context context, ArrayList<String> userIds) {
        mContext = context;
        mUserIds = userIds;
    }

    @Override
    public int getCount() {
        return mUserIds.size();
    }

    @Override
    public Object getItem(int position) {
        return mUserIds.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        userView view = convertView instanceof userView ? (userView) convertView : new userView(mContext);
        view.setContent(mUserIds.get(position));
        return view;
    }
}
