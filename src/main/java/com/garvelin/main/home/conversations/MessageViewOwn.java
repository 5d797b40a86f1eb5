/*
 * Renders a chat message sent by the current user as a right-aligned bubble, adding delivery state
 * and per-recipient error handling on top of the shared rendering in AbstractMessageView. The
 * four-argument constructor binds the error views through init. setContent then fills the bubble,
 * wires a long-press delete option onto every content view, and shows either a status icon or the
 * error row. When the message carries errors, the conversation is loaded from the content provider
 * so that the error keys can be matched against participants, and the retry button hands each
 * matched participant to the OnErrorListener given at construction.
 */
package com.garvelin.main.home.conversations;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvelin.R;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.model.conversations.Conversation;
import com.garvelin.model.conversations.Message;
import com.garvelin.model.conversations.Participant;
import com.garvelin.provider.BubblyProvider;
import com.garvelin.stickers.AnimationViewManager;
import com.garvelin.utils.Utils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import nl.qbusict.cupboard.CupboardFactory;

public class MessageViewOwn extends AbstractMessageView {

  private View btnError;
  private TextView errorHint;
  private View errorLayout;
  private final MessagePlaybackListener listener = new MessagePlaybackListener();
  private OnErrorListener errorListener;
  /**
   * Returns true to consume the long press, so no ordinary click follows it; the only option
   * offered is Delete.
   */
  private final View.OnLongClickListener textListener = new View.OnLongClickListener() {

    @Override
    public boolean onLongClick(View arg0) {
      CharSequence[] items = {"Delete"};
      ShowAlert(items);
      return true;
    }
  };
  /**
   * Passed to the superclass layout setup in init, so it must be assigned before init runs.
   */
  private boolean isGroup;

  public MessageViewOwn(Context context) {
    super(context);
  }

  public MessageViewOwn(Context context, AttributeSet attribs) {
    super(context, attribs);
  }

  /**
   * Only this constructor runs init, so setContent depends on the views bound here; errorListener
   * must be non-null if a message with errors is shown and then retried.
   */
  public MessageViewOwn(Context context, AnimationViewManager animationManager, OnErrorListener errorListener, boolean isGroup) {
    super(context, animationManager);
    this.errorListener = errorListener;
    this.isGroup = isGroup;
    init();
  }

  private void init() {
    super.init(R.layout.list_item_message_own, isGroup);
    setGravity(Gravity.RIGHT);
    setOrientation(LinearLayout.VERTICAL);
    errorLayout = findViewById(R.id.error_layout);
    errorHint = (TextView) findViewById(R.id.error_hint);
    btnError = findViewById(R.id.error_button);
    // Own messages hide the sender name even in group chats.
    tvName.setVisibility(View.GONE);
  }

  public void setContent(final Message message, BubblyActivity activity) {
    super.setContent(message, R.drawable.speechbub2, activity);
    tvText.setOnLongClickListener(textListener);
    mImage.setOnLongClickListener(textListener);
    mImage.setClickable(true);
    bubbleLayout.setClickable(true);
    mFileImage.setClickable(true);
    bubbleLayout.setOnLongClickListener(textListener);
    mAnimationView.setOnLongClickListener(textListener);
    mFileImage.setOnLongClickListener(textListener);
    playerLayout.setOnLongClickListener(textListener);
    // A null error object means normal delivery; the icon shows the furthest state reached,
    // checking read, then delivered, then synced, e.g. a message that is both read and delivered
    // shows the read arrow, and one in none of these states shows no icon.
    if (message.getErrors() == null) {
      errorLayout.setVisibility(View.GONE);
      // The listener is cleared because the view may still hold a retry handler set while it
      // showed an earlier failed message.
      btnError.setOnClickListener(null);
      if (message.isIs_read()) {
        tvText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.record_tab_arrow_right, 0);
      } else if (message.isIs_delivered()) {
        tvText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.dot_blue, 0);
      } else if (message.isSynced()) {
        tvText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.single_right, 0);
      } else {
        tvText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
      }
    } else {
      // The error row starts hidden and is shown only if some error key matches a participant who
      // has a phone number or an email.
      errorLayout.setVisibility(View.GONE);
      tvText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
      // The conversation is queried synchronously while binding and is captured by the retry
      // handler below.
      final Conversation conversation = CupboardFactory.cupboard().withContext(getContext())
          .query(BubblyProvider.getUriFor(Conversation.class), Conversation.class)
          .withSelection("id = ?", message.getConversationId())
          .get().postCreate(getContext());
      final JsonObject errors = message.getErrors();
      // Show a delivery hint for every participant the message could not be delivered to
      for (Map.Entry<String, JsonElement> errorEntry : errors.entrySet()) {
        String userId = errorEntry.getKey();
        for (Participant participant : conversation.getParticipants()) {
          if (participant.getUserId().equals(userId)) {
            // A phone number takes precedence over an email for the same participant; if several
            // participants match, the hint from the last one processed stays.
            if (!Utils.isNullOrEmpty(participant.getMsisdn())) {
              errorHint.setText(R.string.message_delivery_error);
              errorLayout.setVisibility(View.VISIBLE);
            } else if (!Utils.isNullOrEmpty(participant.getEmail())) {
              errorHint.setText(R.string.message_delivery_error_email);
              errorLayout.setVisibility(View.VISIBLE);
            }
          }
        }
      }
      // Retries every participant whose id appears among the error keys, including participants
      // with neither phone nor email who triggered no hint.
      btnError.setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View arg0) {
          for (Map.Entry<String, JsonElement> errorEntry : errors.entrySet()) {
            String userId = errorEntry.getKey();
            for (Participant participant : conversation.getParticipants()) {
              if (participant.getUserId().equals(userId)) {
                errorListener.sendMessage(participant);
              }
            }
          }
        }
      });
    }
  }


  public static interface OnErrorListener {

    public void sendMessage(Participant participent);
  }


}
