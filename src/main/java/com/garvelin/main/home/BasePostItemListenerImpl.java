/*
 * Routes taps on post rows to server requests and local UI: likes, share toggles, profile and
 * photo opens, file downloads, seen counts and an edit/delete menu. Each request is built with
 * RequestBuilder, and a nested listener reacts to the response. The post being acted on is kept in
 * the shared postId field, which editPost, deletePostAsync, the sub-group dialog and
 * DeletePostListener read later, so they follow whichever click set it last. Share toggles end in
 * PostRebubbleListener, which flips the cached post's shared flag and count and redraws the list.
 * When isShared is false and theme.getCloseGroup() is true, a dialog first collects group ids
 * through SubGroupListAdapter, with rows filled by DropDownListParser.
 */
package com.garvelin.main.home;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.garvelin.R;
import com.garvelin.api.post.AddOrDeleteShareRequest;
import com.garvelin.api.post.FeedGetRequest;
import com.garvelin.api.post.LikePostRequest;
import com.garvelin.api.post.PostDeleteRequest;
import com.garvelin.api.post.PostGenericParser;
import com.garvelin.api.post.PostSeenRequest;
import com.garvelin.api.post.PostsGetRequest;
import com.garvelin.audio.Player;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.framework.BubblyFragment;
import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.main.home.posts.FeedFragment;
import com.garvelin.main.home.profile.ProfileFragment;
import com.garvelin.main.home.search.SearchFragment;
import com.garvelin.main.record.DropDownGroupName;
import com.garvelin.main.record.DropdownListItem;
import com.garvelin.main.record.TextBlogActivity;
import com.garvelin.main.shared.SinglePhotoActivity;
import com.garvelin.main.theme.theme;
import com.garvelin.model.ObjectLruCache;
import com.garvelin.model.post.BlogPost;
import com.garvelin.model.subGroupList;
import com.garvelin.net.BaseJSONParserImpl;
import com.garvelin.net.ErrorCodes;
import com.garvelin.net.GenericParser;
import com.garvelin.net.HttpCache;
import com.garvelin.net.RequestBuilder;
import com.garvelin.net.RequestImpl;
import com.garvelin.net.SimpleParseCompletedListener;
import com.garvelin.utils.FileUtils;
import com.garvelin.utils.Toaster;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Subclasses supply postClick and photoClick, and this class handles the rest of PostItemListener
 * against the adapter and fragment given to the constructor.
 */
public abstract class BasePostItemListenerImpl implements PostItemListener {

    /**
     * Fragment whose activity hosts the dialogs, toasts and started activities, and which scopes
     * most requests through within().
     */
    protected BubblyFragment mBubblyFragment;

    /**
     * Set by rebubbleClick, editDeleteClick and fbbuttonclk, and read later by the menu actions,
     * the group dialog, DeletePostListener and each new PostRebubbleListener.
     */
    protected String postId;
    /**
     * Comma-separated ids picked in the group dialog, reset to empty each time the dialog opens.
     */
    String subGroupId;

    /**
     * Redrawn after like and share responses so rows show the updated post data.
     */
    protected GenericPostAdapter mAdapter;
    /**
     * URL with spaces encoded, written by fileClick and read by DownloadTask on its worker thread.
     */
    private String mFileUrl;
    /**
     * A fresh random id is generated before each share request and passed into
     * AddOrDeleteShareRequest.
     */
    private String mUUID;

    protected BasePostItemListenerImpl(GenericPostAdapter adapter, BubblyFragment bubblyFragment) {
        mAdapter = adapter;
        mBubblyFragment = bubblyFragment;
    }

    @Override
    public abstract void postClick(String postId, PostItemListener.CommentType commentType);

    @Override
    public void likesClick(String postId, boolean isLiked) {
        // No post data is changed here, because PostListener only asks the adapter to redraw once
        // the response is parsed.
        RequestBuilder.request(new LikePostRequest(postId, isLiked)).parsedBy(new PostGenericParser()).notifying(new PostListener()).within(mBubblyFragment).go();
    }

    @Override
    public void profileClick(String userId) {
        ProfileFragment.startByUserId(mBubblyFragment.getBubblyActivity(), userId);
    }

    @Override
    public void rebubbleClick(String postId, boolean isShared) {

        // Later callbacks (DeletePostListener, the sub-group dialog) read this field, not the
        // argument, so a second click before a response arrives changes which post they update.
        // PostRebubbleListener keeps the id it was created with.
        this.postId = postId;
        // Posts owned by the current user are ignored, so no request is sent for them.
        BlogPost post = ObjectLruCache.getPostFromMemCache(postId);
        if (!post.getUser().getUserId().equals(((BubblyApplication) mBubblyFragment.getBubblyActivity().getApplication()).getCurrentUserId())) {
            // With isShared true the request goes out at once, but with isShared false the group
            // dialog is shown first when theme.getCloseGroup() is true.
            if (isShared) {
                mUUID = UUID.randomUUID().toString();
                RequestBuilder.request(new AddOrDeleteShareRequest(mUUID, postId, isShared)).parsedBy(new PostRebubbleParser()).notifying(new PostRebubbleListener()).within(mBubblyFragment).go();
            } else {
                if (theme.getCloseGroup()) {
                    showSubGroupDialog(isShared);
                } else {
                    mUUID = UUID.randomUUID().toString();
                    RequestBuilder.request(new AddOrDeleteShareRequest(mUUID, postId, isShared)).parsedBy(new PostRebubbleParser()).notifying(new PostRebubbleListener()).within(mBubblyFragment).go();
                }
            }
        }
    }

    @Override
    public abstract void photoClick(String photoUrl, boolean isShared, PostItemView itemView);

    @Override
    public void fileClick(String fileUrl) {

        // An invalid URL only shows a crouton and downloads nothing.
        if (URLUtil.isValidUrl(fileUrl)) {
            // Only spaces are encoded, so "a b.pdf" becomes "a%20b.pdf" and other characters stay
            // as they are.
            mFileUrl = fileUrl.replace(" ", "%20");
            new DownloadTask().execute();
        } else {
            Toaster.crouton(mBubblyFragment.getActivity(), "Please Wait..");
        }
    }

    @Override
    public void SeenCount(String postId) {
        // No parser or listener is attached, so nothing here reacts to the response.
        RequestBuilder.request(new PostSeenRequest(postId)).within(mBubblyFragment.getBubblyActivity()).go();
    }

    @Override
    public void SharePic(String ImageUrl) {
        SinglePhotoActivity.start(ImageUrl, mBubblyFragment.getBubblyActivity());
    }

    /**
     * Shows the process dialog, downloads into FileUtils.getFileDir() on a worker thread and, when
     * downloadFile returns true, offers a chooser to open the file. onPostExecute dismisses the
     * dialog whether or not the download worked.
     */
    private class DownloadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            mBubblyFragment.getBubblyActivity().getProcessDialog().setMessage(R.string.loading, false).show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (FileUtils.downloadFile(FileUtils.getFileDir(), mFileUrl)) {
                // The file is looked up under the URL's last path segment, so ".../docs/a%20b.pdf"
                // gives "a%20b.pdf" in the file directory.
                File file = new File(FileUtils.getFileDir(), mFileUrl.substring(mFileUrl.lastIndexOf("/") + 1));
                Intent target = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
                // The MIME type is derived from the file URI's string, so the chooser lists apps
                // for that type.
                target.setDataAndType(Uri.fromFile(file), FileUtils.getMimeType(Uri.fromFile(file).toString()));
                Intent intent = Intent.createChooser(target, "Open File");

                mBubblyFragment.getActivity().startActivity(intent);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mBubblyFragment.getBubblyActivity().dismissProcessDialog();
        }
    }

    @Override
    public void editDeleteClick(String postId) {
        // The id is stored before the menu opens because the menu handlers take no arguments and
        // read postId.
        this.postId = postId;
        showPostEditOptions(mBubblyFragment.getBubblyActivity());
    }

    @Override
    public void fbbuttonclk(String postId, boolean isShared) {
        this.postId = postId;
        ObjectLruCache.getPostFromMemCache(postId);
        mUUID = UUID.randomUUID().toString();
        AddOrDeleteShareRequest addOrDeleteShareRequest = new AddOrDeleteShareRequest(mUUID, postId, isShared);
        // Both flags are set before sending. PostShareFb only shows a toast, so this path never
        // changes the cached post's share state or count.
        addOrDeleteShareRequest.setPostFacebook();
        addOrDeleteShareRequest.setPostBubbly();
        RequestBuilder.request(addOrDeleteShareRequest).parsedBy(new PostRebubbleParser()).notifying(new PostShareFb()).within(mBubblyFragment).go();
    }

    private class PostShareFb extends SimpleParseCompletedListener {
        @Override
        public void onSuccess(Context context) {
            // runOnUiThread puts the toast on the main thread, whatever thread onSuccess is called
            // on.
            mBubblyFragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mBubblyFragment.getActivity(), "Successfully posted on your wall", Toast.LENGTH_SHORT).show();
                }
            });

        }
    }

    /**
     * The menu's three entries line up with the switch below: position 0 edits, 1 deletes, and 2
     * (cancel) falls to default and does nothing.
     */
    private void showPostEditOptions(final BubblyActivity mActivity) {

        final ArrayList<String> items = new ArrayList<String>();
        Resources res = mActivity.getResources();
        items.add(res.getString(R.string.edit_post));
        items.add(res.getString(R.string.delete));
        items.add(res.getString(R.string.cancel));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, android.R.layout.select_dialog_item, items);
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        editPost();
                        break;
                    case 1:
                        // A null comment id marks a whole-post delete, which DeletePostListener
                        // needs before it clears feed caches and broadcasts post_deleted.
                        deletePostAsync(null);
                        break;
                    default:
                        break;
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void editPost() {
        Intent i = new Intent(mBubblyFragment.getBubblyActivity(), TextBlogActivity.class);
        i.putExtra("edit_post", true);
        i.putExtra("post_id", postId);
        i.putExtra("post_type", "post_type_edit");
        // Playback stops before the editor screen opens.
        Player.getInstance().stop();
        // The editor is started from the activity with request code 123, so its result goes to the
        // activity's onActivityResult, not to this listener.
        mBubblyFragment.getBubblyActivity().startActivityForResult(i, 123);
    }

    private void deletePostAsync(String pCommentId) {

        Player.getInstance().stop();
        RequestBuilder.request(new PostDeleteRequest(postId, pCommentId)).parsedBy(new GenericParser()).notifying(new DeletePostListener(pCommentId)).within(mBubblyFragment.getBubblyActivity()).go();
    }

    /**
     * Ids of checked dialog rows, shared between the Done handler and SubGroupListAdapter's
     * checkbox clicks.
     */
    List<String> SelectedSubGroup;
    /**
     * Kept so DropDownListParser can refresh the open dialog when the group list arrives.
     */
    SubGroupListAdapter adapter;
    /**
     * Row data for the dialog. It starts with only the Followers row and is rebuilt by
     * DropDownListParser.
     */
    ArrayList<subGroupList> subGroupName;

    private void showSubGroupDialog(final boolean isShared) {
        // This request has no listener. Its parser fills subGroupName and refreshes adapter, so
        // the dialog shows only the Followers row until the parsed list replaces it.
        RequestBuilder.request(new DropdownListItem()).parsedBy(new DropDownListParser()).within(mBubblyFragment).go();
        SelectedSubGroup = new ArrayList<String>();
        subGroupName = new ArrayList<subGroupList>();
        subGroupId = "";
        subGroupName.add(new subGroupList(false, Arrays.asList("Followers", "2")));
        final AlertDialog.Builder builder = new AlertDialog.Builder(mBubblyFragment.getActivity());
        builder.setTitle("Share with:");
        // The adapter constructor clears SelectedSubGroup, so that list must already exist, which
        // the assignment above ensures.
        adapter = new SubGroupListAdapter(mBubblyFragment.getActivity(), subGroupName);
        // Row taps do nothing, because selection happens only through each row's checkbox
        // listener.
        builder.setAdapter(adapter, null);
        builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // With nothing checked, no request is sent and a "Select group" toast shows, while
                // the button still closes the dialog.
                if (SelectedSubGroup.size() > 0) {
                    // strip the brackets of the list's string form, leaving "id1, id2, ..."
                    subGroupId = SelectedSubGroup.toString().substring(1);
                    // Checked ids [5, 7] give the string "[5, 7]", which becomes "5, 7", with a
                    // space after each comma.
                    subGroupId = subGroupId.substring(0, subGroupId.length() - 1);
                    mUUID = UUID.randomUUID().toString();
                    BlogPost post = ObjectLruCache.getPostFromMemCache(postId);
                    AddOrDeleteShareRequest addOrDeleteShareRequest = new AddOrDeleteShareRequest(mUUID, postId, isShared);
                    addOrDeleteShareRequest.setSubGroupId(subGroupId);
                    // The comment status is copied from the cached post onto the share request.
                    addOrDeleteShareRequest.setComment_status(post.getPostCommentStatus());
                    RequestBuilder.request(addOrDeleteShareRequest).parsedBy(new PostRebubbleParser()).notifying(new PostRebubbleListener()).within(mBubblyFragment).go();

                } else
                    Toaster.toast("Select group");
            }
        });

        final AlertDialog d = builder.create();


        d.show();
    }

    /**
     * mlCommentId is null for a whole-post delete, the only case in which caches are cleared and
     * the broadcast is sent.
     */
    private class DeletePostListener extends SimpleParseCompletedListener {

        private String mlCommentId;

        public DeletePostListener(String pCommentId) {
            mlCommentId = pCommentId;
        }

        @Override
        public void onSuccess(Context context) {
            if (mlCommentId == null) {
                HttpCache cache = HttpCache.getInstance();
                RequestImpl request = new FeedGetRequest(null, null);
                // The removed keys come from the URL and params of freshly built requests with the
                // same arguments as the feed and the current user's posts.
                cache.removeFromHttpCache(request.getURL(), request.getRequestParams());
                request = new PostsGetRequest(BubblyApplication.getInstance().getCurrentUserId());
                cache.removeFromHttpCache(request.getURL(), request.getRequestParams());
                // postId is read when the response arrives, so it is the id of the last click that
                // set it, not necessarily the id that was deleted.
                ProfileFragment.setFeedCacheInvalid(postId);
                FeedFragment.setFeedCacheInvalid(postId);
                SearchFragment.setFeedCacheInvalid(postId);
                Intent intent = new Intent("post_deleted");
                intent.putExtra("post_id", postId);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
            BlogPost post = ObjectLruCache.getPostFromMemCache(postId);
            if (!post.getUser().getUserId().matches(BubblyApplication.getInstance().getCurrentUserId())) {

            }

        }

        @Override
        public boolean isHTTPResponseSuccessful(int httpResponse) {
            // ErrorCodes.SERVER_518_INVALID_ID counts as success alongside 200, so onSuccess runs
            // for that code too.
            return (httpResponse == 200 || httpResponse == ErrorCodes.SERVER_518_INVALID_ID);
        }

    }

    /**
     * Keeps only the returned post's id under the "post" param, because the listener works on the
     * cached post instead.
     */
    public class PostRebubbleParser extends BaseJSONParserImpl {

        @Override
        protected void processJSONInternal(String jsonString) {
            putParam("post", gsonBuilder.fromJson(jsonString, BlogPost.class).getId());
        }
    }

    /**
     * Inverts the cached post's share state on success. An unshared post with 4 shares becomes
     * shared with 5, and a shared one with 5 becomes unshared with 4.
     */
    private class PostRebubbleListener extends SimpleParseCompletedListener {
        // The post id is taken when the request is sent.
        private final String mPostId = postId;

        @Override
        public void onSuccess(Context context) {
            BlogPost post = ObjectLruCache.getPostFromMemCache(mPostId);
            if (post.isShared()) {
                post.setShared(false);
                post.setShareCount(post.getShareCount() - 1);
            } else {
                post.setShared(true);
                post.setShareCount(post.getShareCount() + 1);
            }
            // put post in cache
            ObjectLruCache.addPostToMemoryCache(post);
            mAdapter.notifyDataSetChanged();

        }
    }

    /**
     * Checkbox rows over subGroupList items, where getSubgroup() holds a name at index 0 and an id
     * at index 1. Checked ids go into SelectedSubGroup, and the last row ("All Above") is kept
     * apart from the other rows.
     */
    public class SubGroupListAdapter extends BaseAdapter {

        private ArrayList<subGroupList> userDataItems = new ArrayList<subGroupList>();
        Context context;

        public SubGroupListAdapter(Context context, ArrayList<subGroupList> userDataItems) {
            this.context = context;
            this.userDataItems = userDataItems;
            SelectedSubGroup.clear();
        }

        @Override
        public int getCount() {
            return userDataItems.size();
        }

        @Override
        public Object getItem(int i) {
            // Rows are read by position inside getView, so getItem and getItemId are not used to
            // reach data.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int position, View vi, ViewGroup parent) {

            LayoutInflater mInflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewHolder holder;

            if (vi == null) {
                //If there is no row in ListView
                vi = mInflater.inflate(R.layout.activity_subgroup, null);
                holder = new ViewHolder();
                holder.txtv = (TextView) vi.findViewById(R.id.textView1);
                holder.txtH = (TextView) vi.findViewById(R.id.textView2);

                holder.checkBox = (CheckBox) vi.findViewById(R.id.checkBox);

                //Set holder in TAG
                vi.setTag(holder);

            } else {
                // There is a row in List view.
                holder = (ViewHolder) vi.getTag();

            }

            // Index 0 is the label shown, and index 1 is the id that later goes into subGroupId.
            final String name = userDataItems.get(position).getSubgroup().get(0);
            holder.txtv.setText(name);
            final CheckBox checkBox = holder.checkBox;
            // A new listener is set on every bind so that a recycled checkbox acts for its current
            // position.
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    final int pos = position;
                    if (checkBox.isChecked()) {
                        // the last entry ("All Above", id "1") excludes the individual groups
                        if (pos == userDataItems.size() - 1)
                            SelectedSubGroup.clear();
                        // Each id is added once, so checking a row already listed leaves the list
                        // unchanged.
                        if (!SelectedSubGroup.contains(userDataItems.get(position).getSubgroup().get(1)))
                            SelectedSubGroup.add(userDataItems.get(position).getSubgroup().get(1));
                        userDataItems.get(position).setCheckBoxStatus(true);
                        // Checking any other row drops the "1" id and unchecks the last row, so
                        // [1] followed by checking id 7 leaves [7].
                        if (pos != userDataItems.size() - 1) {
                            if (SelectedSubGroup.contains(Integer.toString(1))) {
                                SelectedSubGroup.remove(Integer.toString(1));
                                userDataItems.get(userDataItems.size() - 1).setCheckBoxStatus(false);
                                notifyDataSetInvalidated();
                            }
                        } else {
                            if (position == userDataItems.size() - 1) {
                                // Checking the last row clears every other row's stored status,
                                // and since the list was cleared above it now holds only "1".
                                for (int i = 0; i < userDataItems.size() - 1; i++) {
                                    userDataItems.get(i).setCheckBoxStatus(false);

                                }
                            }
                            // Invalidating makes the list rebind, so the other rows' checkboxes
                            // show their changed statuses.
                            notifyDataSetInvalidated();
                        }
                    } else {
                        // Unchecking removes only this row's id and status.
                        SelectedSubGroup.remove(userDataItems.get(position).getSubgroup().get(1));
                        userDataItems.get(position).setCheckBoxStatus(false);
                    }
                }
            });
            // The checkbox state comes from the stored status, because a recycled view may still
            // show another row's state.
            if (userDataItems.get(position).isCheckBoxStatus())
                checkBox.setChecked(true);
            else
                checkBox.setChecked(false);

            // Row 0 is always Followers, because both the dialog and the parser add it first, so
            // it is styled by position while the other rows are styled by name.
            if (position == 0) {
                holder.txtv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.common, 0, 0, 0);
                holder.txtH.setText("Your followers on this private network");
            } else {
                if (name.equals("All Above")) {
                    holder.txtv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.all, 0, 0, 0);
                    holder.txtH.setText("All members listed on above groups");
                } else {
                    //Group
                    holder.txtv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.group, 0, 0, 0);
                    holder.txtH.setText("All members on this group");
                }
            }
            return vi;
        }

        private void change() {
            int len = userDataItems.size();
            for (int i = 0; i < len; i++) {

            }
        }


        /**
         * Holds a row's views in its tag so that recycled rows skip findViewById.
         */
        private class ViewHolder {
            TextView txtv;
            TextView txtH;
            CheckBox checkBox;
        }

    }

    /**
     * Rebuilds the dialog rows as Followers, then one [enterprise name, eid] row per returned
     * group, then All Above. A null parse result leaves the rows unchanged.
     */
    private class DropDownListParser extends BaseJSONParserImpl {

        DropDownGroupName.GroupArray groupArray;

        @Override
        protected void processJSONInternal(String jsonString) {

            groupArray = gsonBuilder.fromJson(jsonString, DropDownGroupName.GroupArray.class);
            if (groupArray != null) {
                // The list is cleared rather than replaced because SubGroupListAdapter holds this
                // same list object, and notifyDataSetChanged then shows the new rows.
                subGroupName.clear();
                subGroupName.add(new subGroupList(false, Arrays.asList("Followers", "2")));
                for (DropDownGroupName gd : groupArray.getgroups()) {
                    List<String> subGroupList = new ArrayList<String>();
                    subGroupList.add(gd.getEnterprise_Name());
                    subGroupList.add(gd.getEid());
                    subGroupName.add(new subGroupList(false, subGroupList));
                }
                subGroupName.add(new subGroupList(false, Arrays.asList("All Above", "1")));
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Only asks the adapter to redraw and changes no post data itself.
     */
    private class PostListener extends SimpleParseCompletedListener {

        @Override
        public void onSuccess(Context context) {
            mAdapter.notifyDataSetChanged();
        }
    }
}
