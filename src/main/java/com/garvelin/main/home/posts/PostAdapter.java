/*
 * Feeds a list whose first row is a post, whose optional second row is a card, and whose other
 * rows are comments, all keyed by string IDs in mDataItems. getItemViewType picks each row's kind
 * from its position and postCardValue. getView then hands the row to a builder for that kind,
 * which recycles the convertView through a holder stored in its tag. Index 0 holds the post ID,
 * which card and comment rows reuse to look up the parent post. setAutoPlay arms a one-shot
 * playback toggle that fires when the matching comment row is next bound.
 */
package com.garvelin.main.home.posts;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.garvelin.R;
import com.garvelin.main.home.GenericPostAdapter;
import com.garvelin.main.home.PostItemView;
import com.garvelin.model.ObjectLruCache;
import com.garvelin.model.post.Comment;
import com.garvelin.stickers.AnimationViewManager;
import com.garvelin.utils.Utils;

import java.util.ArrayList;

public class PostAdapter extends GenericPostAdapter {

    private static final int POST_ITEM_TYPE = 0;
    private static final int COMMENT_ITEM_TYPE = 1;
    private static final int CARD_ITEM_TYPE = 2;

    /**
     * Values for postCardValue, which is 0 when no card row is shown.
     */
    public static final int CARD_POST_TYPE = 1;
    public static final int CARD_USER_TYPE = 2;

    private AnimationViewManager mManager;

    /**
     * Set by setAutoPlay and cleared by getCommentView after the row keyed by mCommentKey toggles
     * playback once.
     */
    private boolean mAutoPlayLastItem;
    private String mCommentKey;
    private int postCardValue = 0;

    public PostAdapter(Context context, AnimationViewManager pManager, ArrayList<String> objects) {
        super(context, R.layout.list_item_post_2, objects);
        mManager = pManager;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {                                       //Called when one of the listview items appear on screen
        View row = null;                                                                    //Temporary view to hold the processed view
        switch(getItemViewType(position)) {
            case POST_ITEM_TYPE:
                row = getPostView(position, convertView, parent, PostItemView.PostFeature.DETAILS, mAutoPlayLastItem);
                break;
            case CARD_ITEM_TYPE:
                row = getCardView(position, convertView, parent);
                break;
            case COMMENT_ITEM_TYPE:
            default:
                row = getCommentView(position, convertView, parent);
                break;
        }
        return row;
    }

    private View getCardView(int position, View convertView, ViewGroup parent) {
        CardViewHolder holder;
        View row;
        // ListView only recycles a view of the same type, so a card row's tag is a CardViewHolder.
        // It is rebuilt when postCardValue has changed since that view was made, e.g. a holder
        // with only cardPostView when the value is now CARD_USER_TYPE.
        if (convertView == null || cardMismatch((CardViewHolder)convertView.getTag(), postCardValue)) {
            holder = new CardViewHolder();
            // The card kind is chosen only when a new view is built. A recycled view is reused
            // only if its holder has the view for the current kind.
            switch (postCardValue) {
                case CARD_POST_TYPE: {
                    holder.cardUserView = null;
                    holder.cardPostView = new PostCardPostView(getContext());
                    row = holder.cardPostView;
                    break;
                }
                case CARD_USER_TYPE: {
                    holder.cardUserView = new PostCardUserView(getContext());
                    holder.cardPostView = null;
                    row = holder.cardUserView;
                    break;
                }
                default: {
                    row = null;
                }
            }
            row.setTag(holder);
        } else {
            holder = (CardViewHolder)convertView.getTag();
            row = convertView;                                                              //Set View to current cell
        }

        switch (postCardValue) {
            case CARD_POST_TYPE: {
                holder.cardPostView.setContent(mDataItems.get(position));
                break;
            }
            case CARD_USER_TYPE: {
                // For a user card the item at this position is a user ID, and index 0 supplies the
                // post whose author the card refers to.
                holder.cardUserView.setContent(mDataItems.get(0),mDataItems.get(position));
                break;
            }
        }

        return row;
    }

    private View getCommentView(int position, View convertView, ViewGroup parent) {
        CommentViewHolder holder;
        View row;
        if (convertView == null) {
            holder = new CommentViewHolder();
            holder.commentItemView = new CommentItemView(getContext(),mManager);
            row = holder.commentItemView;
            row.setTag(holder);
        } else {
            holder = (CommentViewHolder)convertView.getTag();
            row = convertView;                                                              //Set View to current cell
        }

        String commentId = mDataItems.get(position);
        Comment comment = ObjectLruCache.getCommentFromMemCache(commentId);
        // Each comment is shown together with the parent post from index 0, both read from the
        // in-memory cache.
        holder.commentItemView.setContent(comment, ObjectLruCache.getPostFromMemCache(mDataItems.get(0)));
        // Fires once: clearing the flag stops a later rebind of the same row, e.g. while
        // scrolling, from toggling playback back off.
        if (mAutoPlayLastItem&&commentId.equals(mCommentKey)) {
            holder.commentItemView.togglePlayback();
            mAutoPlayLastItem = false;
        }
        return row;
    }

    /**
     * True when the recycled holder lacks the view needed for cardValue; any other cardValue never
     * counts as a mismatch.
     */
    private static boolean cardMismatch(CardViewHolder holder, int cardValue) {
        return (cardValue == CARD_POST_TYPE && holder.cardPostView == null)
                || (cardValue == CARD_USER_TYPE && holder.cardUserView == null);
    }

    static class CardViewHolder {
        private PostCardPostView cardPostView;
        private PostCardUserView cardUserView;
    }

    static class CommentViewHolder {
        private CommentItemView commentItemView;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with postCardValue 0, positions 0, 1, 2 map to post, comment, comment; with
        // CARD_USER_TYPE they map to post, card, comment.
        switch (position) {
            case 1: {
                // The second row shows a card only when one is set
                return (postCardValue==0)?COMMENT_ITEM_TYPE:CARD_ITEM_TYPE;
            }
            case 0:
                return POST_ITEM_TYPE;
            default:
                return COMMENT_ITEM_TYPE;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    /**
     * Ignored while auto-play is already armed for the same key, so setAutoPlay(false, "c1") does
     * not disarm a pending "c1". A different key, or an unarmed adapter, replaces both fields.
     */
    public void setAutoPlay(boolean pAutoPlay, String pCommentKey) {
        if (!mAutoPlayLastItem||!Utils.isStringEqual(mCommentKey,pCommentKey)) {
            mAutoPlayLastItem = pAutoPlay;
            mCommentKey = pCommentKey;
        }
    }
    public void setPostCard(int postCardValue) {
        this.postCardValue = postCardValue;
    }
    public int getShowPostCard() {
        return postCardValue;
    }
}
