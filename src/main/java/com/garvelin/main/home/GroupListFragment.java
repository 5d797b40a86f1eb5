/*
 * Fragment that, when theme.getCloseGroup() is true, fills a ListView with group rows through
 * CustomList. The view it returns always comes from BubblyFragment.onCreateView. The list holds
 * one fixed entry, "Followers", so the first-row icon is the only one shown.
 */
package com.garvelin.main.home;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.garvelin.R;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.framework.BubblyFragment;
import com.garvelin.main.theme.theme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GroupListFragment extends BubblyFragment {
	ActionBar actionBar;
	CustomList adapter;
	ArrayList<List<String>> subGroupName;

	public GroupListFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (theme.getCloseGroup()) {
			inflater.inflate(R.layout.fragment_grouplist,
					container, false);
			DropDownGroupList();
		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	private void DropDownGroupList() {
		// The ListView is looked up among the activity's views, so R.id.listvieww must already be
		// present there when onCreateView runs.
		ListView lv = (ListView) getActivity().findViewById(R.id.listvieww);

		subGroupName = new ArrayList<List<String>>();
		// Each entry is a list whose index 0 is the label getView shows, and the adapter reads no
		// other index.
		subGroupName.add(Arrays.asList("Followers", "2"));

		adapter = new CustomList(mBubblyActivity, subGroupName);
		lv.setAdapter(adapter);

	}

	private class CustomList extends BaseAdapter {
		private ArrayList<List<String>> userDataItems = new ArrayList<List<String>>();

		public CustomList(BubblyActivity mBubblyActivity,
				ArrayList<List<String>> subGroupNames) {
			userDataItems = subGroupNames;

		}

		@Override
		public int getCount() {
			return userDataItems.size();
		}

		@Override
		public Object getItem(int arg0) {
			// getItem and getItemId return fixed values, so entries are read straight from
			// userDataItems, as getView does.
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			ViewHolder holder;
			LayoutInflater mInflater = (LayoutInflater) mBubblyActivity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (rowView == null) {
				// Inflated with a null parent, so the layout params declared on the row's root in
				// XML are not applied.
				rowView = mInflater.inflate(R.layout.spinner_item, null);
				// configure view holder
				holder = new ViewHolder();
				holder.txtv = (TextView) rowView.findViewById(R.id.itemValue);
				rowView.setTag(holder);
			} else {
				holder = (ViewHolder) rowView.getTag();
			}
			String name = userDataItems.get(position).get(0);
			holder.txtv.setText(name);

			// Position 0 gets the common icon even if its label is "All Above". An "All Above"
			// label elsewhere gets the all icon, and any other row gets the group icon.
			if (position == 0) {
				holder.txtv
						.setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.common_white, 0, 0, 0);
			} else if (name.equals("All Above")) {
				holder.txtv.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.all_white, 0, 0, 0);
			} else {
				holder.txtv.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.group_white, 0, 0, 0);
			}
			return rowView;
		}

		private class ViewHolder {
			TextView txtH;
			TextView txtv;
		}

	}

}
