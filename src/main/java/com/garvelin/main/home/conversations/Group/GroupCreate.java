/*
 * Screen for creating a group conversation. The members live in the static
 * UserListFragment.mNewConversationUser list of user ids, which backs both the draft Conversation
 * and NewMemberAdapter. Every add or delete changes that list and then extends or rebuilds the
 * draft's participants so the two match. The name field and the picked icon are copied onto the
 * draft as they change. Save sends the draft with ConversationAddRequest only when it has a
 * non-empty name, and on success the new conversation is stored locally and the activity finishes.
 */
package com.garvelin.main.home.conversations.Group;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.garvelin.R;
import com.garvelin.api.conversations.ConversationAddRequest;
import com.garvelin.api.conversations.ConversationParser;
import com.garvelin.components.image.ImagePick;
import com.garvelin.components.image.PictureCallBackInterface;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.main.home.HomeFragment;
import com.garvelin.main.home.ProfileImageView;
import com.garvelin.main.home.conversations.MessageFragment;
import com.garvelin.main.home.conversations.SearchUserActivity;
import com.garvelin.main.home.discover.UserListFragment;
import com.garvelin.main.shared.PullToRefreshListViewWithPop;
import com.garvelin.main.theme.theme;
import com.garvelin.model.ObjectLruCache;
import com.garvelin.model.conversations.Conversation;
import com.garvelin.model.user.User;
import com.garvelin.net.RequestBuilder;
import com.garvelin.net.SingleObjectParseCompletedListener;
import com.garvelin.provider.BubblyProvider;
import com.garvelin.utils.Logger;
import com.garvelin.utils.Toaster;
import com.garvelin.utils.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.io.File;

public class GroupCreate extends BubblyActivity {
    /**
     * Draft conversation that collects the name, icon and participants until Save sends it.
     */
    private Conversation conversation;
    public static int requestCode = 9876;

    protected ProfileImageView imageView;
    protected EditText tvGroupInfo;
    private String groupName;
    NewMemberAdapter mAdapter;
    /**
     * Image picker whose results come back through onActivityResult and are handed on to
     * pictureCallback.
     */
    private ImagePick mImagePick;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.group_info);
        theme.setTheme(this);
        setTitle("Create Group");
        imageView = (ProfileImageView) findViewById(R.id.group_icon);
        // setBackground only exists from API 16 (Jelly Bean), so older devices use the deprecated
        // setBackgroundDrawable for the same default group image.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            imageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.group));
        else
            imageView.setBackground(getResources().getDrawable(R.drawable.group));

        imageView.setOnClickListener(GroupIcon);

        tvGroupInfo = (EditText) findViewById(R.id.group_name);
        tvGroupInfo.setHint("Group Name");
         // Seeds the draft's participants from the shared static id list, which may already hold
         // users chosen before this screen opened.
         conversation = new Conversation(UserListFragment.mNewConversationUser);
        TextView button = (TextView) findViewById(R.id.AddParticipant);


        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ADD_PARTICIPANT must match the member-search branch in onActivityResult.
                SearchUserActivity.start(GroupCreate.this, HomeFragment.ADD_PARTICIPANT);
            }
        });

        // The adapter is built over the same shared list, so calling notifyDataSetChanged after
        // changing the list refreshes the rows.
        mAdapter = new NewMemberAdapter(this, UserListFragment.mNewConversationUser);

        PullToRefreshListViewWithPop pullRefreshListView = (PullToRefreshListViewWithPop) findViewById(R.id.pull_refresh_list);
        pullRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        pullRefreshListView.setAdapter(mAdapter);

        pullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                open(position);

            }
        });


        mImagePick = new ImagePick(ImagePick.PickType.MESSAGE,null);
        tvGroupInfo.addTextChangedListener(textWatcher);
    }

    public void open(final int Position) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);


        alertDialogBuilder.setMessage("Are you sure,You wanted to delete.");
        alertDialogBuilder.setPositiveButton("yes",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        Toast.makeText(GroupCreate.this, "Deleted", Toast.LENGTH_LONG).show();
                        // The tapped position is one higher than the index in the shared list, so
                        // position 1 removes the first id. The draft's participants are then
                        // cleared and rebuilt from the list so both hold the same members.
                        UserListFragment.mNewConversationUser.remove(Position - 1);
                        conversation.removeAllParticipant();
                        conversation.addParticipantUser(UserListFragment.mNewConversationUser);
                        mAdapter.notifyDataSetChanged();
                    }
                });

        alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Do Nothing
            }
        });


        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Reuses the group_info menu shared with GroupInfo and leaves only Save visible.
        getSupportMenuInflater().inflate(R.menu.group_info, menu);
        MenuItem item = menu.findItem(R.id.groupInfoItem);
        item.setVisible(false);
        item = menu.findItem(R.id.Save);
        item.setVisible(true);
        item = menu.findItem(R.id.exitGroup);
        item.setVisible(false);
        item = menu.findItem(R.id.addMember);
        item.setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save is refused with a toast while the group name set by textWatcher is null or empty.
        // Every other item is swallowed, because the method always returns true.
        if (item.getItemId() == R.id.Save) {
            if (!Utils.isNullOrEmpty(conversation.getGroup_name()))
                createConversation(conversation);
            else {
                Toaster.toast(getString(R.string.error_group_name));
            }
        }

        return true;
    }

    View.OnClickListener GroupIcon = new View.OnClickListener() {
        public void onClick(View v) {
            Toaster.toast("Group ICon Change");
            mImagePick.selectPhoto(GroupCreate.this);
        }
    };

    class PictureCallBackInterfaceImpl implements PictureCallBackInterface {
        @Override
        public void imageToBeRegistered(ImagePick imagePick, String imagePath) {
        }

        @Override
        public void imageCropped(ImagePick imagePick, String imagePath) {
            Logger.d(this, "imageCropped: " + imagePick);
            File f = new File(imagePath);
            // The existence check only logs; the path is stored whether or not the file exists.
            if (f.exists()) {
                Logger.d(this, "File exists to upload");
            }
            // The path is kept on the draft until Save and is shown in the icon view straight
            // away.
            conversation.setGroup_icon(imagePath);
            imageView.setGroupIcon(imagePath);
        }

        @Override
        public void removeImage(ImagePick imagePick) {
        }
    }

    private final PictureCallBackInterface pictureCallback = new PictureCallBackInterfaceImpl();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.d(this, "Received ActivityResult for requestCode=" + requestCode + ", resultCode=" + resultCode);

        // A chosen user is added only if they are already in the in-memory cache. The id goes into
        // the shared list and the cached user goes into the draft, so both stay in step.
        if (requestCode == HomeFragment.ADD_PARTICIPANT & resultCode == Activity.RESULT_OK) {
            String UserId = data.getStringExtra("UserID");
            User user = ObjectLruCache.getUserByIdFromMemCache(UserId);
            if (user != null) {
                UserListFragment.mNewConversationUser.add(UserId);
                conversation.addParticipant(ObjectLruCache.getUserByIdFromMemCache(UserId));
                mAdapter.notifyDataSetChanged();
            }
        } else if (requestCode == 9878) {
            conversation.removeAllParticipant();
            conversation.addParticipantUser(UserListFragment.mNewConversationUser);
            mAdapter.notifyDataSetChanged();
        } else if (requestCode == ImagePick.RECEIVE_CROPPED_IMAGE | requestCode == ImagePick.PICK_FROM_FILE) {
            // result of the image picker
            if (mImagePick == null) {
                Logger.d(this, "mImagePick is null");
            } else {
                // Only a successful pick is handed to ImagePick, which calls back pictureCallback;
                // a cancelled or failed pick shows a toast.
                if (resultCode == Activity.RESULT_OK) {
                    mImagePick.onCallBackResult(this, pictureCallback, requestCode, data);
                } else {
                    Toaster.toast(R.string.image_selection_failed);
                    Logger.d(this, "Getting an image - Activity did not return Activity.RESULT_OK");
                }
            }
        }
    }


    /**
     * Shows a loading dialog, sends the draft to the server, and handles the single conversation
     * that ConversationParser reads from the "item" field of the response.
     */
    public void createConversation(Conversation conversation) {

        getProcessDialog().setMessage(R.string.loading, true).show();
        RequestBuilder.request(new ConversationAddRequest(conversation))
                .parsedBy(new ConversationParser())
                .within(this)
                .notifying(new SingleObjectParseCompletedListener<Conversation>("item") {

                    @Override
                    public void onReceived(Context context, Conversation conversation) {
                        Logger.d(this, "Successfully created conversation: " + conversation);
                        // Stamps the new conversation with the current time, stores it through
                        // BubblyProvider and notifies observers of the conversation URI so that
                        // anything watching conversations reloads.
                        conversation.setLastUpdated(Utils.getCurrentTimestamp());
                        BubblyProvider.addConversationsToProvider(context, conversation);

                        ContentResolver resolver = context.getContentResolver();
                        resolver.notifyChange(BubblyProvider.getUriFor(Conversation.class), null);
                        // A result intent that opens the conversation is set only when the
                        // returned status is 1. The screen closes in either case, so otherwise the
                        // caller sees the default cancelled result.
                        if (conversation.getStatus() == 1) {
                            setResult(RESULT_OK, MessageFragment.getIntent(conversation.getId()));

                        }
                        finish();
                    }

                    @Override
                    public void onError(Context context, int status) {
                        // Two server status codes get their own toasts, create_conversation_error
                        // and requires_subscription; any other status falls back to the base
                        // listener's handling.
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
                        // Dismisses the loading dialog opened at the start of createConversation
                        // after the base listener's own finishing step.
                        super.onFinally(context);
                        dismissProcessDialog();
                    }
                }).go();

    }

    /**
     * Copies the whole field text into the draft's group name after every edit, so Save checks the
     * latest text.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {

            conversation.setGroup_name(editable.toString());
        }
    };


}
