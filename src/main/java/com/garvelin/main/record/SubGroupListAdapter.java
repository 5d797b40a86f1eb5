/*
 * Shows a list of string lists as checkbox rows, using element 0 of each entry as the label and
 * remembering each row's check in a SparseBooleanArray keyed by position. getView inflates or
 * reuses a row, restores its check from that array, and installs a click listener that records the
 * new state. Icon and subtitle follow the same rule as the subgroup selection rows: position 0, a
 * label of "All Above", or any other group.
 */
package com.garvelin.main.record;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garvelin.R;

import java.util.ArrayList;
import java.util.List;

public class SubGroupListAdapter extends BaseAdapter {
    private ArrayList<List<String>> userDataItems = new ArrayList<List<String>>();
    /**
     * Positions never clicked read as false, so rows start unchecked; keys are positions, so a
     * saved check stays with the index, not with the entry.
     */
    private final SparseBooleanArray checkedStates = new SparseBooleanArray();
    Context context;

    public SubGroupListAdapter(Context context, ArrayList<List<String>> userDataItems) {
        this.context = context;
        // The caller's list is used directly; getCount and getView read it on each call.
        this.userDataItems = userDataItems;
    }

    @Override
    public int getCount() {
        return userDataItems.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ViewHolder holder;
        if (convertView == null)
        {
            // Inflated with a null parent, then cached with its child views in the tag so a
            // recycled row skips the lookups.
            convertView = mInflater.inflate(R.layout.dropdown_list,null);
            holder = new ViewHolder();
            holder.txtv =  (TextView) convertView.findViewById(R.id.textView1);
            holder.txtH =  (TextView) convertView.findViewById(R.id.textView2);
            holder.checkBox = (CheckBox)  convertView.findViewById(R.id.checkBox);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        String name = userDataItems.get(position).get(0);
        holder.txtv.setText(name);
        final CheckBox checkBox = holder.checkBox;
        // The checkbox state is kept per position, so a recycled row shows the check of its own row.
        checkBox.setChecked(checkedStates.get(position));
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the state this click produced, so rebinding this position later restores
                // it.
                checkedStates.put(position, checkBox.isChecked());
                if (checkBox.isChecked()) {

                }
            }
        });

        // Position 0 always gets the followers subtitle; the "All Above" label test only applies
        // to later rows.
        if(position==0)
        {
            holder.txtv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.common, 0, 0, 0);
            holder.txtH.setText("Your followers on this private network");
        }
        else if(name.equals("All Above")){
            holder.txtv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.all, 0, 0, 0);
            holder.txtH.setText("All members listed on above groups");
        }
        else{
            holder.txtv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.group, 0, 0, 0);
            holder.txtH.setText("All members on this group");
        }
        return convertView;
    }

    /**
     * Caches a row's three child views so they are looked up once per inflated view.
     */
    private class ViewHolder {
        TextView txtv;
        CheckBox checkBox;
        TextView txtH;
    }

}
