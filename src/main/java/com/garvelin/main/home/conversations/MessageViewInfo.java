package com.garvelin.main.home.conversations;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvelin.R;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.model.conversations.Message;
import com.garvelin.utils.ContextUtils;
import com.garvelin.utils.Utils;

/**
 * View for info messages, the ones the server sends without a sender (user id -1), such as a
 * member joining a group. It shows the message centred with its time, without a bubble or a
 * picture.
 */
public class MessageViewInfo extends LinearLayout {

    private TextView tvText;
    private TextView tvTimeStamp;

    public MessageViewInfo(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.list_item_message_info, this);
        tvText = (TextView) findViewById(R.id.info_text);
        tvTimeStamp = (TextView) findViewById(R.id.time_stamp);
    }

    public void setContent(Message message, BubblyActivity bubblyActivity) {
        // Info messages carry text; a message without it shows what getDescription names instead.
        String text = message.getText();
        if (Utils.isNullOrEmpty(text)) {
            text = message.getDescription(bubblyActivity);
        }
        tvText.setText(text);
        tvTimeStamp.setText(ContextUtils.getBetterTime(message.getCreated()));
    }
}
