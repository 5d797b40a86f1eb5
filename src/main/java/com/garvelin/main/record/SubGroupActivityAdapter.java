/*
 * Binds subgroup entries to checkbox rows and mirrors each check into the static
 * subGroupActivity.SelectedSubGroup collection, which the constructor empties so a new adapter
 * starts with no selection. For each row, getView shows element 0 of the item's getSubgroup() list
 * as the label. On click, it adds or removes element 1 in the shared selection and saves the state
 * through setCheckBoxStatus. The last row is an exclusive choice: checking it clears the selection
 * and the other rows, and checking any other row drops the string form of 1 and unchecks the last
 * row.
 */
package com.garvelin.main.record;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garvelin.R;
import com.garvelin.model.subGroupList;

import java.util.ArrayList;

public class SubGroupActivityAdapter extends BaseAdapter {
    private ArrayList<subGroupList> userDataItems = new ArrayList<subGroupList>();
    Context context;

    /**
     * Clearing the shared selection here ties its contents to this adapter's rows; the list is
     * kept by reference, so later changes made by the caller show up in the rows.
     */
    public SubGroupActivityAdapter(Context context, ArrayList<subGroupList> userDataItems) {
        this.context = context;
        this.userDataItems = userDataItems;
        subGroupActivity.SelectedSubGroup.clear();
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
        // A recycled row reuses the child views found once and stored in its tag, so findViewById
        // runs only when a row is first inflated.
        if (convertView == null)
        {
            convertView = mInflater.inflate(R.layout.activity_subgroup,null);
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

        String name = userDataItems.get(position).getSubgroup().get(0);
        holder.txtv.setText(name);
        final CheckBox checkBox = holder.checkBox;
        // A new listener is set on every bind, so a recycled checkbox acts on the position it was
        // last bound to.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos = position;
                if (checkBox.isChecked()) {
                    // Checking the last row clears every earlier value before its own is added, so
                    // it ends up alone in the selection; with 4 rows, clicking position 3 takes
                    // this branch.
                    if(pos == userDataItems.size()-1)
                        subGroupActivity.SelectedSubGroup.clear();

                    // The contains test keeps a row's value from being added twice when the row is
                    // checked again.
                    if(!subGroupActivity.SelectedSubGroup.contains(userDataItems.get(position).getSubgroup().get(1)))
                    {
                        subGroupActivity.SelectedSubGroup.add(userDataItems.get(position).getSubgroup().get(1));
                    }

                    userDataItems.get(position).setCheckBoxStatus(true);
                    if(pos !=userDataItems.size()-1)
                    {
                        // Selecting a single group deselects the last ("All Above") entry
                        if(subGroupActivity.SelectedSubGroup.contains(Integer.toString(1)))
                        {
                            subGroupActivity.SelectedSubGroup.remove(Integer.toString(1));

                            userDataItems.get(userDataItems.size()-1).setCheckBoxStatus(false);
                            // Invalidating makes the list rebind, so the last row is redrawn
                            // unchecked from its saved status.
                            notifyDataSetInvalidated();
                        }
                    }
                    else  //Last item selected
                    {
                        if(position == userDataItems.size()-1)
                        {
                            // Resets the stored status of every row before the last, matching the
                            // selection that was just cleared.
                            for(int i = 0; i< userDataItems.size()-1;i++)
                                userDataItems.get(i).setCheckBoxStatus(false);
                        }
                        notifyDataSetInvalidated();
                    }
                } else {
                    // Unchecking removes only this row's value; the other rows and their statuses
                    // stay as they were.
                    subGroupActivity.SelectedSubGroup.remove(userDataItems.get(position).getSubgroup().get(1));
                    userDataItems.get(position).setCheckBoxStatus(false);
                }
            }
        });

        // The box always shows the item's saved status, overriding whatever the recycled view last
        // displayed.
        if(userDataItems.get(position).isCheckBoxStatus())
            checkBox.setChecked(true) ;
        else
            checkBox.setChecked(false) ;



        // Position 0 gets the followers icon and subtitle even if its label is "All Above"; the
        // label test applies only from position 1 onward.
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

    private void change() {
        int temp = userDataItems.size();
        for(int i = 0 ; i< temp ;i++)
        {
        }
    }

    /**
     * Holds a row's three child views so they are looked up once per inflated view.
     */
    private class ViewHolder {
        TextView txtv;
        CheckBox checkBox;
        TextView txtH;
    }

}
