/*
 * Feeds a spinner of groups, where each entry is a list of strings whose first element is the
 * label. The closed row shows the label with a white icon, and the drop-down row shows the label,
 * an icon and a fixed description. Which icon and text appear depends on the row: position 0, a
 * label equal to "All Above", or any other label.
 */
package com.garvelin.main.record;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garvelin.R;

import java.util.ArrayList;
import java.util.List;

public class SpinnerSubGroupAdapter extends BaseAdapter {

	Context context;

	/**
	 * txtH is set only by getDropDownView, since only the drop-down layout has a second text view.
	 */
	private class ViewHolder { TextView txtv; TextView txtH; }
	private ArrayList<List<String>> userDataItems = new ArrayList<List<String>>(); 

	public SpinnerSubGroupAdapter(Context context,ArrayList<List<String>> userDataItems) 
	{this.context = context; this.userDataItems = userDataItems;}

	@Override
	public int getCount() { return userDataItems.size(); }

	/**
	 * This returns no item and id 0 for every row, so callers must read labels from their own
	 * list.
	 */
	@Override
	public Object getItem(int position) { return null; }

	@Override
	public long getItemId(int position) { return 0;}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewHolder holder;
		// A recycled row brings its holder in its tag, so findViewById runs only when a row is
		// first inflated.
		if (convertView == null) 
		{
			convertView = mInflater.inflate(R.layout.spinner_item, null);
			holder = new ViewHolder();
			holder.txtv = (TextView) convertView.findViewById(R.id.itemValue);
			convertView.setTag(holder);
		} 
		else 
		{
			holder = (ViewHolder) convertView.getTag();
		}
		// Each entry must hold at least one string, because element 0 is read for every position.
		String name = userDataItems.get(position).get(0);
		holder.txtv.setText(name);
		
		// Position 0 is checked before the label, so a first entry named "All Above" still gets
		// the first-row icon.
		if(position==0){holder.txtv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.common_white, 0, 0, 0);
		}else if(name.equals("All Above")){holder.txtv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.all_white, 0, 0, 0);
		}else{holder.txtv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.group_white, 0, 0, 0);}
		
		return convertView;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) 
	{
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.dropdown_list, null);
			holder = new ViewHolder();
			holder.txtv = (TextView) convertView.findViewById(R.id.textView1);
			holder.txtH = (TextView) convertView.findViewById(R.id.textView2);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}		
		// This follows the same rules as getView, but draws the non-white icons and adds a hint
		// line under the label.
		String name = userDataItems.get(position).get(0);
		holder.txtv.setText(name);

		// The hint strings are literals, not string resources.
		if(position==0){holder.txtv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.common, 0, 0, 0);		
		holder.txtH.setText("Your followers on this private network");
		}else if(name.equals("All Above")){holder.txtv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.all, 0, 0, 0);
		holder.txtH.setText("All members listed on above groups");
		}else{holder.txtv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.group, 0, 0, 0);
		holder.txtH.setText("All members on this group");}


		return convertView;
	}

}
