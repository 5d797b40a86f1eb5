/*
 * Supplies feed rows from a list of string items, choosing for each item a post row or a
 * suggestion card. The part of an item before its first ':' decides the row type. Post rows are
 * built by the superclass. Card rows are built once per recycled view and cached in a
 * CardViewHolder. postCardValue, set to CARD_POST_TYPE by the constructor and changeable through
 * setPostCard, picks which card class is created and filled.
 */
package com.garvelin.main.home.posts;

import android.view.View;
import android.view.ViewGroup;

import com.garvelin.R;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.main.home.GenericPostAdapter;
import com.garvelin.main.home.PostItemView;
import com.garvelin.main.views.SuggestCardView;

import java.util.ArrayList;

public class FeedAdapter extends GenericPostAdapter {

    private static final int POST_ITEM_TYPE = 0;
    private static final int COMMENT_ITEM_TYPE = 1;
    private static final int CARD_ITEM_TYPE = 2;

    public static final  int CARD_POST_TYPE = 1;
    public static final  int CARD_USER_TYPE = 2;
    private ArrayList<String> dataItem;
    /**
     * Selects the card class: CARD_POST_TYPE builds a SuggestCardView and CARD_USER_TYPE builds a
     * PostCardUserView.
     */
    private int postCardValue = 0;

    public FeedAdapter(BubblyActivity mBubblyActivity, ArrayList<String> mDataItems) {
        super(mBubblyActivity, R.layout.list_item_feed, mDataItems);

        this.dataItem= mDataItems;
        setPostCard(CARD_POST_TYPE);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View itemRow = null;

        // Every type other than a card, including COMMENT_ITEM_TYPE, is rendered as a normal post
        // row.
        switch (getItemViewType(position)) {
            case POST_ITEM_TYPE:
                itemRow = getPostView(position, convertView, parent, PostItemView.PostFeature.NORMAL, false);
                break;
            case CARD_ITEM_TYPE:
                itemRow = getCardView(position, convertView, parent);
                break;
            default:
                itemRow = getPostView(position, convertView, parent, PostItemView.PostFeature.NORMAL, false);
                break;
        }
        return itemRow;
    }

    private View getCardView(int position, View convertView, ViewGroup parent)
    {

        CardViewHolder cardViewHolder;

        if (convertView == null) {

            cardViewHolder = new CardViewHolder();

            // A new card view is created only when nothing is recycled. Its holder is stored as
            // the tag so that later reuse can skip creation.
            switch (postCardValue) {
                case CARD_POST_TYPE:
                    cardViewHolder.cardUserView = null;
                    cardViewHolder.suggestCardView = new SuggestCardView(getContext());
                    convertView = cardViewHolder.suggestCardView;
                    break;
                case CARD_USER_TYPE:
                    cardViewHolder.cardUserView = new PostCardUserView(getContext());
                    cardViewHolder.suggestCardView = null;
                    convertView = cardViewHolder.cardUserView;
                    break;
            }
            convertView.setTag(cardViewHolder);

        } else {
            cardViewHolder = (CardViewHolder) convertView.getTag();
        }


        switch (postCardValue) {
            case CARD_POST_TYPE:
                cardViewHolder.suggestCardView.setContent(getContext(), mDataItems.get(position));
                break;
            case CARD_USER_TYPE:
                // User cards receive the list's first item together with the current one.
                cardViewHolder.cardUserView.setContent(mDataItems.get(0), mDataItems.get(position));
        }

        return convertView;
    }

    static class CardViewHolder {
        private PostCardUserView cardUserView;
        private SuggestCardView suggestCardView;
    }

    @Override
    public int getItemViewType(int position) {


        // The prefix before ':' decides whether the item is shown as a card
        String value = dataItem.get(position).split(":")[0];

        // Example: "recommend:42" gives the prefix "recommend" and becomes a card, while an item
        // without ':' is tested as a whole and usually becomes a post row. The words contain no
        // regex characters, so matches here works as an exact comparison.
        if (value.matches("recommend") || value.matches("contact") ||
                value.matches("facebook") || value.matches("twitter") ||
                value.matches("complete_profile") || value.matches("sticker")) {

            return CARD_ITEM_TYPE;
        } else {
            return POST_ITEM_TYPE;
        }
    }

    @Override
    public int getViewTypeCount() {
        // The adapter declares three view types, matching the three type constants.
        return 3;
    }

    public void setPostCard(int value) {
        this.postCardValue = value;
    }

    public int getShowPostCard() {
        return this.postCardValue;
    }

}
