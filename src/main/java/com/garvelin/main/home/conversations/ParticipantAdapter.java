package com.garvelin.main.home.conversations;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.garvelin.model.conversations.Conversation;
import com.garvelin.model.conversations.Participant;

import java.util.List;

/**
 * Lists the participants of a conversation in their stored order. A participant with a user id
 * shows that user from the memory cache; one added from the phone contacts has no user id and
 * shows its own name and picture.
 */
public class ParticipantAdapter extends BaseAdapter {

    private final Context mContext;
    private final List<Participant> mParticipants;

    public ParticipantAdapter(Context context, Conversation conversation) {
        mContext = context;
        mParticipants = conversation.getParticipants();
    }

    @Override
    public int getCount() {
        return mParticipants.size();
    }

    @Override
    public Object getItem(int position) {
        return mParticipants.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        userView view = convertView instanceof userView ? (userView) convertView : new userView(mContext);
        Participant participant = mParticipants.get(position);
        if (participant.getUserId() != null && participant.getUser() != null) {
            view.setContent(participant.getUserId());
        } else {
            view.tvDisplayName.setText(participant.getUserName());
            view.rivProfileImage.setProfileImages(participant);
        }
        return view;
    }
}
