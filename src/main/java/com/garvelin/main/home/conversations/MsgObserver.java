/*
 * Forwards every content change notification, with or without a URI and including changes made
 * through this same observer, to a single ConversationCounter callback.
 */
package com.garvelin.main.home.conversations;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

public class MsgObserver extends ContentObserver {
	
	ConversationCounter conversationCounter;
	Context context;
	public MsgObserver(Context ctx,ConversationCounter counter) {
		// The no-argument Handler binds to the constructing thread's Looper, so the observer must
		// be created on a thread that has one, and onChange runs on that thread.
		super(new Handler());
		this.context = ctx;
		this.conversationCounter = counter;
	}

	@Override
	public void onChange(boolean selfChange) {

		conversationCounter.Callback();
	}

	@Override
	public void onChange(boolean selfChange, Uri uri) {

		conversationCounter.Callback();
	}

	@Override
	public boolean deliverSelfNotifications() {

		return true;
	}
	
	public interface ConversationCounter
	{
	  public void Callback();
	}
}
