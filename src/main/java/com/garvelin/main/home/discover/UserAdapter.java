/*
 * Supplies one list row per user id, delegating each row to a UserView that looks the id up and
 * inflates the row. The card type given to the four-argument constructor is copied into every new
 * UserView, and the listener from setFollowListener is passed on each getView call, so set it
 * before the list is drawn.
 */
package com.garvelin.main.home.discover;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

public class UserAdapter extends ArrayAdapter<String> {

    private final ArrayList<String> mUsers;
    private View.OnClickListener followListener;
    private String cardType;

    /**
     * The type string picks the row layout and which fields are hidden; the three-argument
     * constructor leaves it null, which gives the plain row with nothing hidden.
     */
    public UserAdapter(Context context, int textViewResourceId, ArrayList<String> objects, String type) {
        super(context, textViewResourceId, objects);
        mUsers = objects;
        cardType = type;
    }

    public UserAdapter(Context context, int textViewResourceId, ArrayList<String> objects) {
        super(context, textViewResourceId, objects);
        mUsers = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String userId = mUsers.get(position);

        View v;

        // A tagged convertView only lends its UserView, which still inflates a fresh row; that
        // returned row gets no tag, so it is rebuilt through the else branch if recycled again.
        if (convertView != null && convertView.getTag() != null) {
            UserViewHolder userViewHolder = (UserViewHolder) convertView.getTag();
            v = userViewHolder.mUserView.getView(getContext(), userId, followListener, parent);
        } else {
            UserViewHolder userViewHolder = new UserViewHolder();
            userViewHolder.mUserView = new UserView();
            userViewHolder.mUserView.setCardType(cardType);
            v = userViewHolder.mUserView.getView(getContext(), userId, followListener, parent);
            // Tagging the new row lets a later recycled convertView give back this holder and its
            // card type.
            v.setTag(userViewHolder);
        }

        return v;
    }

    public void setFollowListener(View.OnClickListener followListener) {
        this.followListener = followListener;
    }

    static class UserViewHolder {
        private UserView mUserView;
    }
}
