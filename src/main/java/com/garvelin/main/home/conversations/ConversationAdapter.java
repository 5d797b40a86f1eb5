/*
 * Supplies ConversationView rows for a list of conversations read through Cupboard from the app's
 * content provider. The unfiltered query keeps conversations that have at least one message or a
 * group name, newest last_updated first. onContentChanged reruns that query, and
 * runQueryOnBackgroundThread reruns it or, given filter text, runs a group-name search. Each query
 * swaps in the new cursor and records its row count in conversationNum for getConversationNum.
 * newView builds a self-inflating ConversationView tagged with a holder, and bindView maps the
 * current row into a Conversation for it.
 */
package com.garvelin.main.home.conversations;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.FilterQueryProvider;

import com.garvelin.model.conversations.Conversation;
import com.garvelin.provider.BubblyProvider;

import nl.qbusict.cupboard.CupboardFactory;

public class ConversationAdapter extends CursorAdapter {

    private int conversationNum = 0;
    private String key = null;

    public ConversationAdapter(Context context) {
        // Starts with no cursor, and onContentChanged loads the first one right away; passing true
        // lets later provider changes reach onContentChanged as well.
        super(context, null, true);
        onContentChanged();
    }

    public ConversationAdapter(Context context, String key) {
        super(context, null, true);
        this.key = key;
        onContentChanged();
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        Cursor cursor;
        // A null constraint produces exactly the unfiltered list that onContentChanged loads.
        if (constraint == null) {
            cursor = CupboardFactory.cupboard().withContext(mContext).query(BubblyProvider.getUriFor(Conversation.class), Conversation.class)
                    .withSelection("exists(SELECT 1 FROM Message WHERE Conversation.id = Message.conversation_id)" +
                            " OR Conversation.group_name is NOT NULL", null)   //condition
                    .orderBy("last_updated DESC")
                    .getCursor();
            conversationNum = cursor.getCount();
            changeCursor(cursor);
        } else {
            // Matches group_name containing the text anywhere, e.g. "ily" matches "Family". It
            // also requires messages and has no ordering, so one-to-one conversations with a null
            // group_name and groups without messages never match.
            cursor = CupboardFactory.cupboard().withContext(mContext).query(BubblyProvider.getUriFor(Conversation.class), Conversation.class)
                    .withSelection("exists(SELECT 1 FROM Message WHERE Conversation.id = Message.conversation_id) " +
                            "AND Conversation.group_name like ?", "%" + constraint.toString() + "%")
                    .getCursor();
            // conversationNum always reflects the most recently loaded cursor, whichever path
            // loaded it.
            conversationNum = cursor.getCount();
            changeCursor(cursor);
        }

        return cursor;
    }

    @Override
    public void setFilterQueryProvider(FilterQueryProvider filterQueryProvider) {
        super.setFilterQueryProvider(filterQueryProvider);
    }

    @Override
    public Filter getFilter() {
        return super.getFilter();
    }

    @Override
    public FilterQueryProvider getFilterQueryProvider() {
        return super.getFilterQueryProvider();
    }

    public int getConversationNum() {
        return conversationNum;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // When a new view is requested to be created, a view holder will be created and
        // attached to the given view.
        ConversationViewHolder conversationViewHolder = new ConversationViewHolder();
        // ConversationView inflates its own layout in its constructor, so no inflater is needed
        // here.
        conversationViewHolder.conversationView = new ConversationView(mContext);
        View v = conversationViewHolder.conversationView;
        v.setTag(conversationViewHolder);
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Extracts the conversationViewHolder from the view; its conversationView is
        // updated with the data of the current row.
        ConversationViewHolder conversationViewHolder = (ConversationViewHolder) view.getTag();

        // Reads the row at the cursor position into a Conversation.
        Conversation conversation = CupboardFactory.cupboard().withCursor(cursor).get(Conversation.class).postCreate(mContext);

        conversationViewHolder.conversationView.setContent(conversation);
    }

    ///////////////////////////////////////////////////////////////////////



    @Override
    protected void onContentChanged() {
        // Refreshes the underlying data.
        Cursor cursor = CupboardFactory.cupboard().withContext(mContext).query(BubblyProvider.getUriFor(Conversation.class), Conversation.class)
                .withSelection("exists(SELECT 1 FROM Message WHERE Conversation.id = Message.conversation_id)" +
                        " OR Conversation.group_name is NOT NULL", null)
                .orderBy("last_updated DESC")
                .getCursor();
        // Runs synchronously on each content-change notification, replacing and counting the
        // cursor so the count matches what the list shows.
        conversationNum = cursor.getCount();
        changeCursor(cursor);
    }

    /////////////////////////////////////////////////////////////////////////////////

    static class ConversationViewHolder {
        private ConversationView conversationView;
    }

}
