/*
 * Lists device contacts by display name, with each query run off the UI thread in a
 * GetCursorsTask. The constructor and onContentChanged load every contact; newQueryText filters by
 * a substring of the name. Only one task is tracked at a time: a new task cancels the previous
 * one, and a finished task hands its cursor to changeCursor and clears the reference.
 */
package com.garvelin.main.home.conversations;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvelin.utils.Utils;

public class ContactsAdapter extends CursorAdapter {
	
	private GetCursorsTask cursorTask;

	public ContactsAdapter(Context context) {
		// Starts with no cursor and auto-requery on; rows appear once the first task delivers its
		// cursor.
		super(context, null, true);
		new GetCursorsTask().execute();

	}
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			ContactViewHolder contactViewHolder = new ContactViewHolder();
			LayoutInflater inflater = LayoutInflater.from(mContext);
			// The root of simple_list_item_1 is a TextView, which is why the cast works; the
			// holder is kept in the view's tag for bindView.
			contactViewHolder.textView = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
			contactViewHolder.textView.setTextColor(context.getResources().getColor(android.R.color.black));
			View textView=contactViewHolder.textView;
			textView.setTag(contactViewHolder);
			return textView;
		}


	@Override
	public void bindView(View view, Context context, Cursor cursor) {
	ContactViewHolder contactViewHolder=(ContactViewHolder) view.getTag();	
	contactViewHolder.textView.setText(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
	
	}
	
	
	 protected void onContentChanged() {
		  // Re-runs the unfiltered query, so any filter text in use is dropped.
		  new GetCursorsTask().execute();
	    }
	 
	 /**
	  * Empty or null text lists everything; otherwise "ann" becomes "%ann%", matching names that
	  * contain it anywhere.
	  */
	 public void newQueryText(String newText){
			if(Utils.isNullOrEmpty(newText))
				new GetCursorsTask().execute();
			else 
				new GetCursorsTask().execute("%"+newText+"%");
				
		}
	 
	 private class GetCursorsTask extends AsyncTask<String, Void, Void> {
			private Cursor contactsCursor;

			
			@Override
			protected void onPreExecute() {	
				super.onPreExecute();
				// The previous task is cancelled before this one becomes the tracked task, so a
				// slower old query cannot replace the newer result.
				if (ContactsAdapter.this.cursorTask != null) {
					ContactsAdapter.this.cursorTask.cancel(true);
				}
				ContactsAdapter.this.cursorTask = this;
			}

			@Override
			protected Void doInBackground(String... params) {				
				if(params.length==0)
				{
				 contactsCursor = mContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, 
						 new String[] {ContactsContract.Contacts._ID,ContactsContract.Contacts.DISPLAY_NAME},
						 null, null, ContactsContract.Contacts.DISPLAY_NAME);
				}
				 else 
				 {
					 contactsCursor = mContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, 
							 new String[] {ContactsContract.Contacts._ID,ContactsContract.Contacts.DISPLAY_NAME},    
							 ContactsContract.Contacts.DISPLAY_NAME + " like ?" , new String[] {params[0]}, ContactsContract.Contacts.DISPLAY_NAME);
							 
			    }
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					ContactsAdapter.this.changeCursor(contactsCursor);
					ContactsAdapter.this.cursorTask=null;
			}

			@Override
			protected void onCancelled() {
					super.onCancelled();
					// A cancelled task's cursor never reaches the adapter, so it is closed here.
					if (contactsCursor != null) {
						contactsCursor.close();
					}
			}
	 }
	 
	 static class ContactViewHolder {
		    private TextView textView;
		

	 }
	
}
