/*
 * Runs local database writes for conversations on a writable database opened in the constructor,
 * through one DatabaseCompartment shared by all methods. UpdateReadTImeStamp marks a
 * conversation's incoming messages as read and starts an upload. UpdateConversation merges a
 * Conversation and its participants into local rows. UpdateReadTImeStamp closes the helper and the
 * database when it finishes, so the other calls on an instance have to come before it.
 */
package com.garvelin.main.home.conversations;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.model.conversations.Conversation;
import com.garvelin.model.conversations.Message;
import com.garvelin.model.conversations.Participant;
import com.garvelin.provider.BubblyProvider;
import com.garvelin.provider.BubblySQLiteHelper;
import com.garvelin.utils.Logger;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.DatabaseCompartment;

public class CommonQuery {

	    
		BubblySQLiteHelper helper;
		SQLiteDatabase database;
		DatabaseCompartment dbc;
		/**
		 * Read once when the object is built, not on each query.
		 */
		private String mUserId=BubblyApplication.getInstance().getCurrentUserId();
		Context context;
		
		public CommonQuery(Context context){
			this.context=context;
			helper = new BubblySQLiteHelper(context);
			database = helper.getWritableDatabase();
			context.getContentResolver();
			dbc = CupboardFactory.cupboard().withDatabase(database);
		}
		
		/**
		 * Sets read_status to "1" and is_synced to "0" on unread messages in the conversation that
		 * other users sent; is_synced "0" flags them for upload. Observers are notified and
		 * uploadMessages runs only if at least one row changed.
		 */
		public void UpdateReadTImeStamp(String conversationID)
		{
			ContentValues values = new ContentValues();			
			values.put("read_status", "1");
			values.put("is_synced", "0");
			int rowUpdated=dbc.update(Message.class, values,"conversation_id = ? and read_status = ? and user_id!=?" ,conversationID,"0",mUserId);
			
			if (rowUpdated > 0) {

				
			    ContentResolver cr = context.getContentResolver();		    
			    cr.notifyChange(BubblyProvider.getUriFor(Message.class), null);
			    BubblyProvider.getSynchronizer().uploadMessages(context,null);
			   
			}
		    helper.close();
			database.close();
			
		}
		
		
public void UpdateConversation(Conversation conversation){
	mergeConversation(dbc,conversation);
		}

/**
 * Matches the conversation by its id column. A deleted one removes the local row if there is one;
 * otherwise it is updated by local _id or inserted. Each participant is then looked up by
 * conversation and user id and takes over the existing primary key, so put updates that row
 * instead of adding a duplicate. The result is null when no local row existed and the conversation
 * is marked deleted.
 */
private Long mergeConversation(DatabaseCompartment dbc, Conversation conversation) {
	Conversation dbConversation = getConversation(dbc, conversation.getId());
	Long pk = dbConversation == null ? null : dbConversation.getPK();
	
	if (conversation.isDeleted()) {
		if (dbConversation != null) {
			if (Logger.NETWORK_DATA) {
				Logger.d(this, "DELETE conversation " + dbConversation);
			}
			dbc.delete(dbConversation);
		}
	} else {
		
		if (dbConversation != null) {
			ContentValues cv = CupboardFactory.cupboard().withEntity(Conversation.class) .toContentValues(conversation);
			
		
			dbc.update(Conversation.class, cv, "_id = ?",String.valueOf(pk));
			
		} else {			 pk = dbc.put(conversation);
			
		}
	
		for (Participant participant : conversation.getParticipants()) {
			Participant dbParticipant = getParticipant(dbc, conversation.getId(), participant.getUserId());
			if (dbParticipant != null) {
				participant.assumeIdentity(dbParticipant.getPK());
			}
				
			dbc.put(participant);
			if (Logger.NETWORK_DATA) {
				Logger.d(this, (dbParticipant == null ? "INSERT " : "UPDATE ") + participant);
			}
		}

		if (Logger.NETWORK_DATA) {
			Logger.d(this, (dbConversation == null ? "INSERT " : "UPDATE ") + conversation);
		}
	}

	return pk;
}

private Conversation getConversation(DatabaseCompartment dbc, String id) {
	return dbc.query(Conversation.class).withSelection("id = ?", id).get();
}



public Conversation getConversation(String id) {
	return dbc.query(Conversation.class).withSelection("id = ?", id).get();
}

private Participant getParticipant(DatabaseCompartment dbc, String conversation, String user) {
	return dbc.query(Participant.class)
			.withSelection("conversation_id = ? AND user_id = ?", conversation,user).get();
}
}
