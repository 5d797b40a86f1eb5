/*
 * Shows and edits an existing group conversation, loaded from local storage by the
 * "conversationID" extra. Each change makes its own round trip: tapping the name opens
 * changeGroupName and reloads on return, and adding a member searches for a user and posts
 * AddMemberRequest. Picking an icon posts GroupChangeRequest, and the exit item deletes the
 * conversation on the server and then locally. After a server change, the local copy is updated
 * through BubblyProvider or CommonQuery, and the views are refreshed from the stored or returned
 * conversation.
 */
package com.garvelin.main.home.conversations.Group;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.garvelin.R;
import com.garvelin.api.conversations.ConversationDeleteRequest;
import com.garvelin.api.conversations.ConversationParser;
import com.garvelin.components.image.ImagePick;
import com.garvelin.components.image.PictureCallBackInterface;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.main.home.HomeFragment;
import com.garvelin.main.home.ProfileImageView;
import com.garvelin.main.home.conversations.CommonQuery;
import com.garvelin.main.home.conversations.NewConversationActivity;
import com.garvelin.main.home.conversations.ParticipantAdapter;
import com.garvelin.main.home.conversations.SearchUserActivity;
import com.garvelin.main.shared.PullToRefreshListViewWithPop;
import com.garvelin.main.theme.theme;
import com.garvelin.model.ObjectLruCache;
import com.garvelin.model.conversations.Conversation;
import com.garvelin.model.user.User;
import com.garvelin.net.BaseJSONParserImpl;
import com.garvelin.net.GenericParser;
import com.garvelin.net.RequestBuilder;
import com.garvelin.net.SimpleParseCompletedListener;
import com.garvelin.net.SingleObjectParseCompletedListener;
import com.garvelin.provider.BubblyProvider;
import com.garvelin.utils.Logger;
import com.garvelin.utils.Toaster;
import com.garvelin.utils.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.io.File;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.ProviderCompartment;

import org.json.JSONException;

public class GroupInfo extends BubblyActivity {
    private String conversationId;
    /**
     * Local copy of the group; it is replaced, not modified, whenever the stored conversation is
     * reloaded.
     */
    private Conversation conversation;
    /**
     * Request code for changeGroupName; an OK result with it reloads the name in onActivityResult.
     */
    public static int requestCode = 9876;
    private ImagePick mImagePick;


    protected ProfileImageView imageView;
    protected EditText tvGroupInfo;
    private String groupName;
    ParticipantAdapter mAdapter;
    PullToRefreshListViewWithPop pullRefreshListView;
    TextView button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.group_info);
        // The up arrow arrives as android.R.id.home in onOptionsItemSelected, which finishes the
        // activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        theme.setTheme(this);
        conversationId = getIntent().getStringExtra("conversationID");
        conversation = Conversation.getConversation(conversationId, this);
        imageView = (ProfileImageView) findViewById(R.id.group_icon);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            imageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.group));
        else
            imageView.setBackground(getResources().getDrawable(R.drawable.group));


        // A saved icon replaces the default group image only when one is set.
        if (conversation.getGroup_icon() != null)
            imageView.setGroupIcon(conversation.getGroup_icon());
        imageView.setOnClickListener(GroupIcon);


        tvGroupInfo = (EditText) findViewById(R.id.group_name);
        groupName = conversation.getGroup_name();
        tvGroupInfo.setText(groupName);
        // With no focus and no key listener, the field can't be typed into, so a tap acts as a
        // button that opens changeGroupName with the conversation id under "conversation.id".
        tvGroupInfo.setFocusable(false);
        tvGroupInfo.setKeyListener(null);
        tvGroupInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(GroupInfo.this, changeGroupName.class);
                i.putExtra("conversation.id", conversationId);
                GroupInfo.this.startActivityForResult(i, requestCode);

            }
        });
        button = (TextView) findViewById(R.id.AddParticipant);

        // The label shows the participant count and is set again in UpdateParticipants.
        button.setText("Add Participates (" + conversation.getParticipants().size() + ")");

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchUserActivity.start(GroupInfo.this, HomeFragment.ADD_PARTICIPANT);
            }
        });

        setTitle("Group Info");
        // Returning false leaves the touch unconsumed, so the click listener that opens the rename
        // screen still fires.
        tvGroupInfo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                tvGroupInfo.setEnabled(true);
                return false;
            }
        });


        // The adapter holds this Conversation object, which is why UpdateParticipants builds a new
        // adapter after reloading.
        mAdapter = new ParticipantAdapter(this,conversation);
        pullRefreshListView = (PullToRefreshListViewWithPop) findViewById(R.id.pull_refresh_list);
        pullRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        pullRefreshListView.setAdapter(mAdapter);

        mImagePick = new ImagePick(ImagePick.PickType.MESSAGE,null);


    }

    View.OnClickListener GroupIcon = new View.OnClickListener() {
        public void onClick(View v) {
            mImagePick.selectPhoto(GroupInfo.this);
        }
    };

    /**
     * Parses the server's reply to an icon change into a Conversation, writes it to local storage
     * through CommonQuery, and shows the icon path that came back.
     */
    class GroupIconChangeParser extends BaseJSONParserImpl {

        @Override
        protected void processJSONInternal(String jsonString) throws JSONException {

            Conversation conversation = getGsonbuilder().fromJson(jsonString, Conversation.class);
            if (conversation != null) {
                new CommonQuery(GroupInfo.this).UpdateConversation(conversation);
                imageView.setGroupIcon(conversation.getGroup_icon());
            }
        }
    }

    class PictureCallBackInterfaceImpl implements PictureCallBackInterface {
        @Override
        public void imageToBeRegistered(ImagePick imagePick, String imagePath) {
        }

        @Override
        public void imageCropped(ImagePick imagePick, String imagePath) {
            Logger.d(this, "imageCropped: " + imagePick);
            File f = new File(imagePath);
            if (f.exists()) {
                Logger.d(this, "File exists to upload");
            }
            // The update carries only the id and the new icon path, so GroupChangeRequest sends
            // the image and leaves group_name out because it is null.
            Conversation conversationUpdate = new Conversation();
            conversationUpdate.setId(conversationId);
            conversationUpdate.setGroup_icon(imagePath);
            // No listener is attached; the outcome is handled only by GroupIconChangeParser when a
            // reply is parsed.
            RequestBuilder.request(new GroupChangeRequest(conversationUpdate))
                    .parsedBy(new GroupIconChangeParser())
                    .go();
        }

        @Override
        public void removeImage(ImagePick imagePick) {
        }

    }

    private final PictureCallBackInterface pictureCallback = new PictureCallBackInterfaceImpl();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Logger.d(this, "Received ActivityResult for requestCode=" + requestCode + ", resultCode=" + resultCode);

        if (requestCode == ImagePick.RECEIVE_CROPPED_IMAGE | requestCode == ImagePick.PICK_FROM_FILE) {
            // result of the image picker
            if (mImagePick == null) {
                Logger.d(this, "mImagePick is null");
            } else {
                // Successful picks go to ImagePick, which calls back pictureCallback; other
                // results are only logged.
                if (resultCode == Activity.RESULT_OK) {
                    mImagePick.onCallBackResult(this, pictureCallback, requestCode, data);
                } else {
                    Logger.d(this, "Getting an image - Activity did not return Activity.RESULT_OK");
                }
            }
        }

        // Request code 8761 belongs to NewConversationActivity started from the addMember menu
        // item; a successful return reloads the participant list.
        if (requestCode == 8761 && resultCode == Activity.RESULT_OK) {
            UpdateParticipants();
        }

        if (requestCode == GroupInfo.requestCode & resultCode == Activity.RESULT_OK) {
            // Re-reads the stored conversation and shows its current name.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    conversation = Conversation.getConversation(conversationId, GroupInfo.this);
                    tvGroupInfo.setText(conversation.getGroup_name());
                }
            });
        }
        if (requestCode == HomeFragment.ADD_PARTICIPANT & resultCode == Activity.RESULT_OK) {
            // The chosen user must already be in the in-memory cache. A temporary Conversation
            // holding only that user is sent, so the request names just the new member.
            String UserId = data.getStringExtra("UserID");
            Log.d("UserID", UserId);
            Conversation conversationTemp = new Conversation();
            User user = ObjectLruCache.getUserByIdFromMemCache(UserId);
            if (user != null) {
                conversationTemp.addParticipant(user);
                AddMember(conversationTemp);
            }
        }


    }
    /**
     * Reloads the conversation from storage, swaps in a new adapter over it and refreshes the
     * count label. The work is posted with runOnUiThread so it can be called from the AddMember
     * network callback.
     */
    void UpdateParticipants() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                conversation = Conversation.getConversation(conversationId, GroupInfo.this);
                mAdapter = new ParticipantAdapter(GroupInfo.this, conversation);
                pullRefreshListView.setAdapter(mAdapter);
                button.setText("Add Participates (" + conversation.getParticipants().size() + ")");
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reuses the group_info menu from GroupCreate, hiding Save, addMember, ClearChat and the
        // group-info item.
        getSupportMenuInflater().inflate(R.menu.group_info, menu);
        MenuItem item = menu.findItem(R.id.groupInfoItem);
        menu.findItem(R.id.Save).setVisible(false);
        menu.findItem(R.id.addMember).setVisible(false);
        menu.findItem(R.id.ClearChat).setVisible(false);
        item.setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // exitGroup deletes the conversation, addMember opens NewConversationActivity with code
        // 8761, and the home arrow closes the screen. The base class still sees every item
        // afterwards.
        if (item.getItemId() == R.id.exitGroup) {
            deleteConversationAsync(conversationId);
        } else if (item.getItemId() == R.id.addMember) {
            NewConversationActivity.start(this, 8761, conversationId);
        } else if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the delete request for the given id; local cleanup happens only in
     * DeleteConversationListener after the server reports success.
     */
    private void deleteConversationAsync(String pConversationID) {
        RequestBuilder.request(new ConversationDeleteRequest(pConversationID))
                .parsedBy(new GenericParser())
                .notifying(new DeleteConversationListener(pConversationID))
                .within(this)
                .go();
    }

    /**
     * Tags the temporary conversation with this group's id so AddMemberRequest posts to the right
     * URL, then shows a loading dialog until the request finishes.
     */
    public void AddMember(Conversation conversationTemp) {
        conversationTemp.setId(conversationId);
        getProcessDialog().setMessage(R.string.loading, true).show();
        RequestBuilder.request(new AddMemberRequest(conversationTemp))
                .parsedBy(new ConversationParser())
                .within(this)
                .notifying(new SingleObjectParseCompletedListener<Conversation>("item") {

                    @Override
                    public void onReceived(Context context, Conversation conversation) {
                        // The returned conversation is stored with a fresh timestamp, conversation
                        // observers are notified, and the participant list is reloaded from
                        // storage.
                        Logger.d(this, "Successfully created conversation: " + conversation);
                        conversation.setLastUpdated(Utils.getCurrentTimestamp());
                        BubblyProvider.addConversationsToProvider(context, conversation);

                        ContentResolver resolver = context.getContentResolver();
                        resolver.notifyChange(BubblyProvider.getUriFor(Conversation.class), null);
                        UpdateParticipants();
                    }

                    @Override
                    public void onError(Context context, int status) {
                        // Same status handling as GroupCreate: 577 and 534 show their own toasts,
                        // and anything else goes to the base listener.
                        if (status == 577) {
                            Toaster.toast(R.string.create_conversation_error);
                        } else if (status == 534) {
                            Toaster.toast(R.string.requires_subscription);
                        } else {
                            super.onError(context, status);
                        }
                    }

                    @Override
                    public void onFinally(Context context) {
                        super.onFinally(context);
                        // Closes the dialog opened in AddMember once the base listener has
                        // finished.
                        dismissProcessDialog();
                    }
                }).go();
    }


    /**
     * Handles a successful delete by removing the matching local row, if any, with Cupboard, then
     * showing a toast and closing the screen.
     */
    private class DeleteConversationListener extends SimpleParseCompletedListener {

        String mConversationId;

        public DeleteConversationListener(String pConversationID) {
            mConversationId = pConversationID;
        }

        @Override
        public void onSuccess(Context context) {

            Uri uri = BubblyProvider.getUriFor(Conversation.class);

            ProviderCompartment pc = CupboardFactory.cupboard().withContext(context);
            Conversation conversation = pc.query(uri, Conversation.class)
                    .withSelection("id = ?", mConversationId)
                    .get();
            // The row may already be gone locally; the toast and finish still happen.
            if (conversation != null) {
                pc.delete(uri, conversation);
            }
            Toaster.toast(R.string.conversation_deleted);
            GroupInfo.this.finish();
        }
    }
}
