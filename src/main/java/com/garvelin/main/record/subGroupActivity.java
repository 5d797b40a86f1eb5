/*
 * Shows a list of groups fetched from the server and, on Done or back, returns the chosen group
 * ids and a label to the caller as the activity result. onCreate starts the request, and
 * DropDownListParser fills subGroupName with a Followers entry, the fetched groups and an All
 * Above entry, then refreshes the adapter. Selected ids are read from the static SelectedSubGroup,
 * which onCreate clears, and CallBack turns them into the result extras.
 */
package com.garvelin.main.record;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.garvelin.R;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.main.theme.theme;
import com.garvelin.model.subGroupList;
import com.garvelin.net.BaseJSONParserImpl;
import com.garvelin.net.RequestBuilder;
import com.garvelin.utils.Toaster;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class subGroupActivity extends BubblyActivity{

	ListView listView;
	
	/**
	 * Each entry holds a list of two strings: element 0 is the display name and element 1 is the
	 * id that CallBack matches against.
	 */
	ArrayList<subGroupList> subGroupName;
	
	/**
	 * Static, so it is shared by every instance of this class; onCreate clears it so a new screen
	 * starts with no selection.
	 */
	static List<String> SelectedSubGroup = new ArrayList<String>();
	
	static boolean selectedAll = false;
	
	SubGroupActivityAdapter adapter;	
	
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subgroup_list_dialog_fragment);
		theme.setTheme(this);
		setTitleText("Select Group");
		subGroupName = new ArrayList<subGroupList>();
		SelectedSubGroup.clear();
				
		adapter = new SubGroupActivityAdapter(this, subGroupName);

		listView = (ListView) findViewById(R.id.list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				
				Toaster.toast(i);
							
			}
		});
			
		listView.setAdapter(adapter);
		
		DropdownListItem getdropdownlistdetail = new DropdownListItem();
		// The parser appends to subGroupName, which the adapter already wraps, so the list fills
		// in place once the reply arrives.
		RequestBuilder.request(getdropdownlistdetail).parsedBy(new DropDownListParser()).go();
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_subgroup, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{			
		switch (item.getItemId()) 
		{									 
			case R.id.menu_done: 
			{
				CallBack();
				return true;
			}
			default:
			{
				return super.onOptionsItemSelected(item);	
			}								    
		}				
	}
	
	/**
	 * Back does not call the superclass; it goes through CallBack, which finishes with RESULT_OK,
	 * so leaving by back also returns a selection.
	 */
	@Override
	public void onBackPressed()
	{		
		CallBack();
	}
	
	/**
	 * No selection gives id "2" and "Followers"; one id gives that group's name, or "All Above"
	 * for id "1"; more than one gives "Multiple Groups". With one id and no matching entry, the
	 * label stays empty.
	 */
	void CallBack()
	{
		String subgroupId, GroupText = "";
		
		int arraySize = SelectedSubGroup.size();
		
		if (arraySize > 0) {
			// check for single selection
			if (arraySize == 1) {
				// "1" is the "All Above" entry
				if (SelectedSubGroup.get(0).equalsIgnoreCase("1")) {
					GroupText = "All Above";

				} else {
					for (int i = 0; i < subGroupName.size(); i++) {
						if (subGroupName.get(i).getSubgroup().get(1)
								.equalsIgnoreCase(SelectedSubGroup.get(0))) {
							GroupText = subGroupName.get(i).getSubgroup()
									.get(0);
							break;
						}
					}
				}
			} else {
				GroupText = "Multiple Groups";
			}

			// Strip the list brackets to get a comma separated id string
			subgroupId = SelectedSubGroup.toString().substring(1);
			// For ids 5 and 9, toString gives "[5, 9]", and dropping the first and last characters
			// leaves "5, 9", so ids are separated by a comma and a space.
			subgroupId = subgroupId.substring(0, subgroupId.length() - 1);
		}
		else
		{
			subgroupId = "2"; 
			// default selection is followers
			GroupText = "Followers";
		}		
		
		Intent intent = new Intent();
		intent.putExtra("subgroupId", subgroupId);
		intent.putExtra("GroupText", GroupText);
				
		setResult(Activity.RESULT_OK, intent);
		finish();			
	}

	/**
	 * Runs on the reply to the dropdown request; gsonBuilder maps the JSON into a GroupArray of
	 * group entries.
	 */
	private class DropDownListParser extends BaseJSONParserImpl 
	{
		DropDownGroupName.GroupArray ba;
				
		@Override
		protected void processJSONInternal(String jsonString) {	
			
			ba = gsonBuilder.fromJson(jsonString, DropDownGroupName.GroupArray.class);
			
			// followers is always the first entry
			subGroupName.add(new subGroupList(false, Arrays.asList("Followers", "2")));
			
			// When parsing yields null, only the Followers entry is added and notifyDataSetChanged
			// is not called here.
			if(ba != null)
			{							
				for (DropDownGroupName gd: ba.getgroups()) 
				{
					List<String> subGroupList = new ArrayList<String>();								
					subGroupList.add(gd.getEnterprise_Name());
					subGroupList.add(gd.getEid());
					
					// add group name
					subGroupName.add(new subGroupList(false, subGroupList));					
				}												
				// All Above goes last with id "1", the same id CallBack treats as the All Above
				// choice.
				subGroupName.add(new subGroupList(false, Arrays.asList("All Above", "1")));
				adapter.notifyDataSetChanged();								
			}
			
		}
	}
	
	
}
