/*
 * Maps the stored messages of one conversation to rows of three kinds, chosen by each message's
 * user id: "-1" gives an info row, the current user's id gives an own-message row, and any other
 * id gives a row for other users. The constructor and every content change run getNewCursor, which
 * clears the conversation's new-message flag in the provider and then queries its messages.
 * newView builds the view class for the row type and tags it with a MessageViewHolder, and
 * bindView reads that tag back to fill in the Message. The isGroup flag is read once at
 * construction and passed to the own-message and other-user views.
 */
package com.garvelin.main.home.conversations;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garvelin.framework.BubblyActivity;
import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.model.conversations.Conversation;
import com.garvelin.model.conversations.Message;
import com.garvelin.provider.BubblyProvider;
import com.garvelin.stickers.AnimationViewManager;
import com.garvelin.utils.Utils;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.ProviderCompartment;

/**
 * An adapter for {@link android.widget.Adapter} that maps the messages of a
 * conversation stored in {@link BubblyProvider} to message views.
 */
public class MessageAdapter extends CursorAdapter{

    /**
     * getItemViewType returns these three values, and they must stay within 0 to
     * getViewTypeCount() - 1 for view recycling to work.
     */
    private final static int OWN_MESSAGE = 0;
    private final static int OTHER_MESSAGE = 1;
    private final static int INFO_MESSAGE = 2;
    private String conversationId;
    private final String mUserId;
    private MessageViewOwn.OnErrorListener errorListener;
    private boolean isGroup;
    private AnimationViewManager mManager;

    /**
     * Creates the adapter for the messages of the given conversation.
     */
    public MessageAdapter(Context context, String conversationId, MessageViewOwn.OnErrorListener errorListener) {
        // The cursor is built before any field is set, which is why getNewCursor is static and
        // takes the id as a parameter. Passing false still registers a content observer, so
        // changes reach onContentChanged.
        super(context, getNewCursor(context, conversationId),false);
        this.conversationId = conversationId;
        this.errorListener = errorListener;
        mUserId = BubblyApplication.getInstance().getCurrentUserId();
        mManager = new AnimationViewManager();
        // Must run after conversationId is assigned. The flag becomes true only when the stored
        // conversation has a non-empty group name, and it stays false when no such row exists.
        isGroup(context);
    }

    void isGroup(Context context){
        Uri conversationUri = BubblyProvider.getUriFor(Conversation.class);
        ProviderCompartment pc = CupboardFactory.cupboard().withContext(context);
        Conversation conversation = pc.query(conversationUri, Conversation.class)
                .withSelection("id = ?",conversationId)
                .get();
        if(conversation != null){
            if(!Utils.isNullOrEmpty(conversation.getGroup_name())){
                isGroup = true;
            }
        }
    }
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        MessageViewHolder messageViewHolder = (MessageViewHolder)view.getTag();
        Message message = CupboardFactory.cupboard().withCursor(cursor).get(Message.class);
        message.setMessageStatus(context);
        // The type is computed with the same user-id rule that newView used, so the cast of the
        // tagged view matches the view that was built.
        switch(getItemViewType(message.getUserId())){
            case  OWN_MESSAGE :
                ((MessageViewOwn)messageViewHolder.messageView).setContent(message, (BubblyActivity) context);
                
                break;
            case  OTHER_MESSAGE:
                ((MessageViewOthers)messageViewHolder.messageView).setContent(message,(BubblyActivity) context);
                // Each time a row from another user is bound, CommonQuery.UpdateReadTImeStamp is
                // called for the conversation.
                CommonQuery commonQuery = new CommonQuery(context);
                commonQuery.UpdateReadTImeStamp(conversationId);
                break;
            case INFO_MESSAGE:
                ((MessageViewInfo)messageViewHolder.messageView).setContent(message,(BubblyActivity) context);
                break;
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        LinearLayout convertView;
        MessageViewHolder messageViewHolder = new MessageViewHolder();
        switch(getItemViewType(cursor)){
            case  OWN_MESSAGE :
                // All own-message and other-user views share one AnimationViewManager.
                messageViewHolder.messageView = new MessageViewOwn(mContext, mManager,errorListener,isGroup);
                break;
            case  OTHER_MESSAGE:
                messageViewHolder.messageView =  new MessageViewOthers(mContext, mManager,isGroup);
                break;
            case INFO_MESSAGE:
                messageViewHolder.messageView = new MessageViewInfo(mContext);
                break;
        }
        // The view is tagged with its holder so that bindView can find the message view when the
        // list reuses the row.
        convertView =  messageViewHolder.messageView ;
        convertView.setTag(messageViewHolder);
        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        // CursorAdapter.getItem returns the adapter's cursor already moved to that position.
        Cursor cursor = ((Cursor) getItem(position));
        return getItemViewType(cursor);
    }
    private int getItemViewType(Cursor cursor){
        return getItemViewType(cursor.getString(cursor.getColumnIndex("user_id")));
    }

    private int getItemViewType(String userId){
        // For example, with mUserId "42": "-1" gives INFO_MESSAGE (2), "42" gives OWN_MESSAGE (0)
        // and "7" gives OTHER_MESSAGE (1).
        return userId.equals("-1") ? INFO_MESSAGE :
                 userId.equals(mUserId) ? OWN_MESSAGE : OTHER_MESSAGE;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    /**
     * Handles changes in the associated database content
     */
    @Override
    protected void onContentChanged() {
        // getNewCursor returns null when the conversation row is gone, and in that case the
        // current cursor is kept.
        Cursor newCursor = getNewCursor(mContext,conversationId);
        if (newCursor != null) {
            changeCursor(newCursor);
        }
    }

    /**
     * @return newCursor that is made aware of messages that have changed dynamically
     */
    private static Cursor getNewCursor(Context context, String id) {
        Uri conversationUri = BubblyProvider.getUriFor(Conversation.class);
        ProviderCompartment pc = CupboardFactory.cupboard().withContext(context);
        Conversation conversation = pc.query(conversationUri, Conversation.class)
                .withSelection("id = ?",id)
                .get();
        if(conversation == null) return null;
        // Every time this runs, the conversation is marked as having no new messages and written
        // back to the provider.
        conversation.setNewMessageAvailable(false);
        pc.put(conversationUri, conversation);

        Uri messageListUri = BubblyProvider.getUriFor(Message.class);
        Cursor newCursor;

            newCursor = pc.query(messageListUri, Message.class)
                    .withSelection("conversation_id = ?", id)
                    .orderBy("NOT is_synced, created ASC")// dont change order of parameters.
                    .getCursor();
        return newCursor;
    }

    static class MessageViewHolder {
        private LinearLayout messageView;
    }
}
