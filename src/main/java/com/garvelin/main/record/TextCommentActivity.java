/*
 * Full-screen text editor that serves three modes chosen by an intent extra: a public comment sent
 * to the server, a private message stored through a content provider, and a blog text handed back
 * to the caller as the activity result. The static start helpers build the intent, onCreate reads
 * the mode, post id and any prefilled text, and onResume wires the editor with a character
 * counter, @ and # buttons and an autocomplete dropdown. The counter calls back into
 * onLoadHashList and onLoadAtMention, which swap the dropdown adapter between hashtags, default
 * mentions and asynchronous user-search results. The action bar item or the back key then submits,
 * returns or discards the text.
 */
package com.garvelin.main.record;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.garvelin.R;
import com.garvelin.api.post.CommentAddRequest;
import com.garvelin.api.post.CommentGenericParser;
import com.garvelin.api.user.UsersGenericParser;
import com.garvelin.api.user.UsersSearchRequest;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.framework.ProgressDialogBuilder;
import com.garvelin.interfaces.AtOrHashtagRecord;
import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.interfaces.CommunicationManager;
import com.garvelin.main.shared.AutoCompleteListAdapter;
import com.garvelin.main.shared.MyMultiCompleteTextView;
import com.garvelin.main.shared.SpaceTokenizer;
import com.garvelin.main.theme.theme;
import com.garvelin.model.ObjectLruCache;
import com.garvelin.model.conversations.Message;
import com.garvelin.model.post.BlogPost;
import com.garvelin.model.user.User;
import com.garvelin.net.CachedResponseHandler;
import com.garvelin.net.ErrorCodes;
import com.garvelin.net.RequestBuilder;
import com.garvelin.net.SimpleParseCompletedListener;
import com.garvelin.net.SingleObjectParseCompletedListener;
import com.garvelin.persistent_fields.PersistentField;
import com.garvelin.provider.BubblyProvider;
import com.garvelin.utils.CharacterCounter;
import com.garvelin.utils.Constants;
import com.garvelin.utils.Logger;
import com.garvelin.utils.Toaster;
import com.garvelin.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.qbusict.cupboard.CupboardFactory;

public class TextCommentActivity extends BubblyActivity implements CharacterCounter.TextChangeCallback

{

    /**
     * Result code for onActivityResult() that means the comment has been
     * posted successfully
     */
    public static final int COMMENT_POSTED_SUCCESSFULLY = 8516;
    /**
     * Intent extra key holding one of the TEXT_TYPE_* values; the menu, the submit path and the
     * back-key behaviour all switch on it.
     */
    public static final String TEXT_TYPE_OPTION = "text.type.option";
    public static final String CONVERSATION_ID = "conversation.id";
    public static final String TEXT = "text";
    public static final int TEXT_TYPE_BLOG = 3;
    public static final int TEXT_TYPE_PRIVATE_MESSAGE = 4;
    public static final int TEXT_TYPE_PUBLIC_COMMENT = 1;
    /**
     * Handle of the user search in flight, or null when none is pending; SearchListener.onFinally
     * clears it and searchAsync cancels it before starting another.
     */
    private CachedResponseHandler searchUsers;
    private int mTextType;
    /**
     * Set only when the screen was started through startPublicComment; it is the target of the
     * comment request and is echoed back in the result intent.
     */
    private String mPostId;
    private BlogPost mBlogPost;
    private MyMultiCompleteTextView mCommentBlogEditText;
    private TextView mCommentCharacterCounter;

    /**
     * Generated on the first share tap and reused on later taps, so every submit attempt from this
     * screen sends the same id with the comment request.
     */
    @PersistentField
    private String mUUID;
    private AutoCompleteListAdapter mAdapter;
    private CharacterCounter mCharCounter;
    /**
     * Recent and popular hashtags, merged without duplicates by setCommentContentToView and shown
     * by loadHashList.
     */
    private List<AtOrHashtagRecord> mTotalHashTags;
    private View mBtnAt;
    private View mBtnHashtag;

    /**
     * Started without a result request: submitMessage stores the message locally and simply
     * finishes.
     */
    public static final void startPrivateMessage(Fragment frag, String conversationId)
    {
        Intent in = new Intent(frag.getActivity(), TextCommentActivity.class);
        in.putExtra(CONVERSATION_ID, conversationId);
        in.putExtra(TEXT_TYPE_OPTION, TEXT_TYPE_PRIVATE_MESSAGE);
        frag.startActivity(in);

    }

    /**
     * Started for a result: the caller gets COMMENT_POSTED_SUCCESSFULLY (8516) on success or 8518
     * when the server reports the post id as invalid, both with a "post_id" extra.
     */
    public static final void startPublicComment(Fragment frag, String postId)
    {
        Intent in = new Intent(frag.getActivity(), TextCommentActivity.class);
        in.putExtra("post_id", postId);
        in.putExtra(TEXT_TYPE_OPTION, TEXT_TYPE_PUBLIC_COMMENT);
        frag.startActivityForResult(in, TEXT_TYPE_BLOG);

    }

    /**
     * The caller receives the edited text under TEXT with RESULT_OK, whether the user taps the
     * tick or presses back.
     */
    public static final void startTextPost(BubblyActivity act, String text)
    {
        Intent in = new Intent(act, TextCommentActivity.class);
        in.putExtra(TEXT, text);
        in.putExtra(TEXT_TYPE_OPTION, TEXT_TYPE_BLOG);
        act.startActivityForResult(in, TEXT_TYPE_BLOG);

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitleText(R.string.share);

        setContentView(R.layout.activity_text_comment);
        theme.setTheme(this);

        // text type option to handle the comment screen
        mTextType = getIntent().getIntExtra(TEXT_TYPE_OPTION, TEXT_TYPE_PUBLIC_COMMENT);
        // The post is looked up in the memory cache only when an id was passed; for private
        // messages and blog text mPostId stays null.
        mPostId = getIntent().getStringExtra("post_id");
        if (mPostId != null)
        {
            mBlogPost = ObjectLruCache.getPostFromMemCache(mPostId);
        }

        // prefill the text passed in, if any
        mCommentBlogEditText = (MyMultiCompleteTextView) findViewById(R.id.text_blog_text);
        String text = getIntent().getStringExtra(TEXT);
        if (!Utils.isNullOrEmpty(text))
        {
            mCommentBlogEditText.setText(text);
            // Places the cursor after the prefilled text so typing continues at the end.
            mCommentBlogEditText.setSelection(text.length());
        }

        // Bring the keyboard up when the container layout is clicked on.
        findViewById(R.id.text_blog_layout).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mCommentBlogEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        mCommentCharacterCounter = (TextView) findViewById(R.id.charactersLeft2);

        mBtnAt = findViewById(R.id.btn_at);
        mBtnHashtag = findViewById(R.id.btn_hashtag);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

        // inflate the action bar menu as per the text type
        switch (mTextType) {
        // Both sending modes get the share item, which leads to submitAction; the blog mode gets
        // the tick item, which only returns the text.
        case TEXT_TYPE_PRIVATE_MESSAGE:
        case TEXT_TYPE_PUBLIC_COMMENT:
            getSupportMenuInflater().inflate(R.menu.share_menu, menu);
            break;

        case TEXT_TYPE_BLOG:
            getSupportMenuInflater().inflate(R.menu.menu_tick, menu);
            break;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        // Handle item selection
        if (item.getItemId() == R.id.share_post)
        {
            cancelSearchRequest();
            mCommentBlogEditText.dismissDropDown();
            // An existing id is kept, so tapping share again after an error repeats the request
            // with the same id instead of a new one.
            if (Utils.isNullOrEmpty(mUUID))
            {
                mUUID = UUID.randomUUID().toString();
            }
            submitAction();
            return true;
        }
        else if (item.getItemId() == R.id.menu_tick)
        {
            setBlogResult();
            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Private messages use the same editor setup as comments but with the @ and # buttons hidden.
     */
    private void initializeActivity()
    {

        // set content views as per options
        switch (mTextType) {
        case TEXT_TYPE_PUBLIC_COMMENT:
        case TEXT_TYPE_BLOG:
            setCommentActivity();
            break;
        case TEXT_TYPE_PRIVATE_MESSAGE:
            setPrivateMessageActivity();
            break;
        }

    }

    /**
     * No blog case: blog text never reaches here because its menu has the tick item, not share.
     */
    private void submitAction()
    {
        // submit as per options
        switch (mTextType) {
        case TEXT_TYPE_PUBLIC_COMMENT:
            submitComment();
            break;
        case TEXT_TYPE_PRIVATE_MESSAGE:
            submitMessage();
            break;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs on every resume, so the mention and hashtag lists are reloaded each time the screen
        // comes back to the front.
        initializeActivity();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Hashtags typed so far are recorded on every pause, including when the screen finishes
        // after sending.
        storeHashTag(mCommentBlogEditText.getText().toString());
        // Hide the keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mCommentBlogEditText.getWindowToken(), 0);
    }

    // extract hashtag
    private void storeHashTag(String textString)
    {
        // Captures a # followed by letters, digits, hyphens or underscores, only at the start of
        // the text or after whitespace. For "hi #cats and#dogs #a-b" it yields "#cats" and "#a-b";
        // "#dogs" is skipped because a letter precedes it.
        Pattern pattern = Pattern.compile("(?:^|\\s)(#[\\p{L}0-9-_]+)");
        Matcher matcher = pattern.matcher(textString);
        while (matcher.find())
        {
            mBubblyApplication.getSocialLinkManager().addTag(matcher.group(1));

        }
    }

    @Override
    public void onBackPressed()
    {
        // Back in blog mode behaves like the tick: the current text, even if empty, is returned as
        // the result.
        if (mTextType == TEXT_TYPE_BLOG)
        {
            setBlogResult();
        }
        else
        {
            // Non-empty text is discarded only after the user confirms with OK; cancel keeps the
            // screen open.
            if (mCommentBlogEditText.getText().toString().length() != 0)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.delete_comment_title).setMessage(R.string.delete_comment_text_msg)
                .setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        finish();
                    }
                }).setNegativeButton(R.string.cancel, null).create().show();
            }
            else
            {
                super.onBackPressed();
            }
        }
    }

    private void setBlogResult()
    {
        Intent i = new Intent();
        i.putExtra(TEXT, mCommentBlogEditText.getText().toString());
        setResult(RESULT_OK, i);
        finish();
    }

    /**
     * Nothing is sent here: the message is written through the content provider for the
     * conversation id from the intent, and the screen closes right away.
     */
    private void submitMessage()
    {
        String text = mCommentBlogEditText.getText().toString();
        if (Utils.isNullOrEmpty(text))
        {
            Toaster.toast(R.string.validation_text_length, Gravity.CENTER);
        }
        else
        {
            User me = ObjectLruCache.getUserByIdFromMemCache(BubblyApplication.getInstance().getCurrentUserId());
            Uri messageUri = BubblyProvider.getUriFor(Message.class);
            Message newMessage = new Message(getIntent().getStringExtra(CONVERSATION_ID), me);
            newMessage.setText(text);
            CupboardFactory.cupboard().withContext(this).put(messageUri, newMessage);
            finish();
        }
    }

    private void submitComment()
    {
        if (Utils.isNullOrEmpty(mCommentBlogEditText.getText().toString()))
        {
            Toaster.toast(R.string.validation_text_length, Gravity.CENTER);

        }
        else
        {
            addCommentAsync(mPostId, mCommentBlogEditText.getText().toString());
        }

    }

    /**
     * The progress dialog shown here is dismissed in AddCommentListener.onFinally, which runs
     * after either success or error.
     */
    private void addCommentAsync(final String postId, final String textMessage)
    {

        // Public comments show the comment-specific progress text; any other mode falls back to
        // the generic posting text.
        int stringMsg;
        switch (mTextType) {
        case TEXT_TYPE_PUBLIC_COMMENT:
            stringMsg = R.string.posting_the_comment;
            break;
        default:
            stringMsg = R.string.posting;
        }

        ProgressDialogBuilder dialog = getProcessDialog();
        dialog.setMessage(stringMsg, false);
        dialog.show();

        // Analytics events

        HashMap<String, String> params = new HashMap<String, String>();

        CommentAddRequest addComment = new CommentAddRequest(postId);
        if (!Utils.isNullOrEmpty(textMessage))
        {
            addComment.setTextComment(textMessage);
        }

        if (mUUID != null)
        {
            addComment.setUUID(mUUID);
        }
        else
        {
            Logger.e(this, "uuid is null");
        }
        Logger.d(this, "UUID is " + mUUID);

        // Analytics events

        params.put("CANCELED", "NO");
        params.put("TEXT", "YES");
        params.put("PUBLIC", (mTextType == TEXT_TYPE_PUBLIC_COMMENT) ? "YES" : "NO");
        // The same parameter map is logged under two event names.
        logAnalyticEvent("PUBLISH_COMMENT", params);
        logAnalyticEvent("COMMENT", params);

        // The request is tied to this activity, so cancelSearchRequest would also cancel it; that
        // is why the cancel happens before this call, not after.
        RequestBuilder.request(addComment).parsedBy(new CommentGenericParser()).notifying(new AddCommentListener()).within(this).go();
    }

    private void loadHashList()
    {

        // Replaces whatever adapter was attached before, so the dropdown switches from mentions to
        // hashtags.
        mAdapter = new AutoCompleteListAdapter(this, android.R.layout.simple_dropdown_item_1line, mTotalHashTags);
        mCommentBlogEditText.setAdapter(mAdapter);
        if (mAdapter != null)
        {
            mAdapter.notifyDataSetChanged();
        }

    }

    private void loadDefaultAtList()
    {

        // The adapter gets its own new list filled from the social link manager's mention list.
        List<AtOrHashtagRecord> items = new ArrayList<AtOrHashtagRecord>();
        items.addAll(mBubblyApplication.getSocialLinkManager().getAtList());
        mAdapter = new AutoCompleteListAdapter(this, android.R.layout.simple_dropdown_item_1line, items);
        mCommentBlogEditText.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();

    }

    /**
     * Callbacks for the comment request; onFinally closes the progress dialog in every outcome.
     */
    private class AddCommentListener extends SimpleParseCompletedListener

    {

        @Override
        public void onError(Context context, int errorCode)
        {
            // An invalid-id error means the post is gone: the caller gets result code 8516 + 2 =
            // 8518 with the post id, and the screen closes once the user confirms the dialog.
            if (errorCode == ErrorCodes.SERVER_518_INVALID_ID)
            {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("post_id", mPostId);
                setResult(TextCommentActivity.COMMENT_POSTED_SUCCESSFULLY + 2, resultIntent);

                new AlertDialog.Builder(TextCommentActivity.this).setMessage(R.string.post_deleted)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        finish();
                    }
                }).create().show();

            }
            else if (errorCode == ErrorCodes.SERVER_577_BLOCKED_BY_USER)
            {
                Toaster.toast(R.string.upload_error_toast, Gravity.CENTER);
            }
            else
            {
                // Any other error code gets the base listener's handling.
                super.onError(context, errorCode);
            }

        }

        @Override
        public void onFinally(Context context)
        {
            dismissProcessDialog();
        }

        @Override
        public void onSuccess(Context context)
        {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("post_id", mPostId);
            // The post id is returned so the caller can tell which post received the comment.
            setResult(COMMENT_POSTED_SUCCESSFULLY, resultIntent);
            Toaster.toast(R.string.comment_posted_successful);
            finish();

            BlogPost post = ObjectLruCache.getPostFromMemCache(mPostId);

            final String userId = BubblyApplication.getInstance().getCurrentUserId();
            if (post != null && !post.getUser().getUserId().matches(userId))
            {
            }

        }
    }

    /**
     * Cancels every request this activity started, which includes a pending user search.
     */
    private void cancelSearchRequest()
    {
        CommunicationManager cm = BubblyApplication.getInstance().getNetClient().getCommunicationManager();
        cm.cancelRequests(this);
    }

    private void setPrivateMessageActivity()
    {
        setCommentActivity();
        mBtnAt.setVisibility(View.GONE);
        mBtnHashtag.setVisibility(View.GONE);
    }

    private void setCommentActivity()
    {
        setTitleText(R.string.add_caption);
        // The counter is created with this activity as its callback, which is how onLoadHashList
        // and onLoadAtMention get called while typing.
        mCharCounter = new CharacterCounter(mCommentBlogEditText, mCommentCharacterCounter, this);
        mCommentBlogEditText.addTextChangedListener(mCharCounter);

        // Suggestions are requested after a single typed character.
        mCommentBlogEditText.setThreshold(1);
        mCommentBlogEditText.setTokenizer(new SpaceTokenizer());

        mCommentBlogEditText.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int pos, long id)
            {
                // Runs after the dropdown inserted the chosen item; the counter's text position
                // plus the item's length is compared with the character limit.
                int textPosition = mCharCounter.getTextPosition();

                // cut the text back to 1000 characters if the chosen item overflows it
                if ((textPosition + mAdapter.getItem(pos).toString().length()) > Constants.BLOG_POST_CHARACTER_COUNT)
                {
                    mCommentBlogEditText.getText().replace(mCharCounter.getTextPosition(), Constants.BLOG_POST_CHARACTER_COUNT, "");
                }

            }
        });

        mBtnAt.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Start and end can come in either order when the selection was made backwards, so
                // min and max form the range; with start 10 and end 4, characters 4 to 10 are
                // replaced by "@", and with no selection it is simply inserted at the cursor.
                int start = mCommentBlogEditText.getSelectionStart();
                int end = mCommentBlogEditText.getSelectionEnd();

                mCommentBlogEditText.getText().replace(Math.min(start, end), Math.max(start, end), "@", 0, 1);

            }
        });

        mBtnHashtag.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int start = mCommentBlogEditText.getSelectionStart();
                int end = mCommentBlogEditText.getSelectionEnd();

                mCommentBlogEditText.getText().replace(Math.min(start, end), Math.max(start, end), "#", 0, 1);
            }
        });
        setCommentContentToView();

    }

    private void setCommentContentToView()
    {

        // load At user records
        mBubblyApplication.getSocialLinkManager().loadAtList();
        // load HashTag List
        mBubblyApplication.getSocialLinkManager().loadPopularHashTag();
        // A set merges the two sources so a tag that is both recent and popular appears once; the
        // set does not keep the order of either source.
        Set<String> totalHashTags = new HashSet<String>();
        totalHashTags.addAll(mBubblyApplication.getSocialLinkManager().getRecentHashTags());
        totalHashTags.addAll(mBubblyApplication.getSocialLinkManager().getTopHashTagsList());

        mTotalHashTags = new ArrayList<AtOrHashtagRecord>();
        for (String record : totalHashTags)
        {
            mTotalHashTags.add(new AtOrHashtagRecord(record));
        }

    }

    /**
     * Turns the ids returned by a user search into mention suggestions.
     */
    private class SearchListener extends SingleObjectParseCompletedListener<ArrayList<String>>

    {
        SearchListener()
        {
            super("items");
        }

        @Override
        public void onFinally(Context context)
        {
            super.onFinally(context);
            // Clearing the handle tells searchAsync that no search is pending anymore.
            searchUsers = null;

        }

        @Override
        public void onReceived(Context context, ArrayList<String> userItems)
        {
            // A null or empty result leaves the current adapter and its suggestions in place.
            if ((userItems != null) && (userItems.size() != 0))
            {
                ArrayList<AtOrHashtagRecord> atList = new ArrayList<AtOrHashtagRecord>();

                // load users from the memory cache
                for (int i = 0; i < userItems.size(); i++)
                {
                    // Each returned id is resolved through the memory cache to a user, which
                    // supplies the suggestion record.
                    User userData = ObjectLruCache.getUserByIdFromMemCache(userItems.get(i));
                    AtOrHashtagRecord record = userData.createAtOrHashtag();
                    atList.add(record);
                }

                mAdapter = new AutoCompleteListAdapter(TextCommentActivity.this, android.R.layout.simple_dropdown_item_1line, atList);
                mCommentBlogEditText.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();

            }

        }

    }

    /**
     * Cancelling the previous search first means only the latest query can fill the dropdown.
     */
    private void searchAsync(String pQueryText)
    {
        if (searchUsers != null)
        {
            searchUsers.cancel();
        }

        UsersSearchRequest search = new UsersSearchRequest();
        search.setUserName(pQueryText);

        searchUsers = RequestBuilder.request(search).parsedBy(new UsersGenericParser()).notifying(new SearchListener()).within(this).go();

    }

    @Override
    public void onLoadHashList()
    {
        loadHashList();

    }

    /**
     * Pending requests are cancelled first; an empty query after "@" shows the default mention
     * list, and any other query starts a server search.
     */
    @Override
    public void onLoadAtMention(String pAtStr)
    {
        cancelSearchRequest();
        if (pAtStr.equals(""))
        {
            loadDefaultAtList();
        }
        else
        {
            searchAsync(pAtStr);
        }
    }

}
