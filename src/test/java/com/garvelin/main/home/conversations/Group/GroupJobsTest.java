/*
 * Tests group chats from ann's phone while bob's device listens on its own sync socket. Bob's
 * socket records every data event, and ChatSteps.data reads the latest event of a type, so after
 * each step the test checks what another member is told. Ann creates groups from Home's "+" by
 * ticking followed people or by search. In the group info screen she renames the group, adds a
 * member, leaves and sets an icon. She also shares a file into a group. Each screen is reached
 * with `openNext`, and results return with `returnResult` or `finishedBackTo`.
 */
package com.garvelin.main.home.conversations.Group;

import static com.garvelin.main.home.conversations.ChatSteps.all;
import static com.garvelin.main.home.conversations.ChatSteps.fragment;
import static com.garvelin.main.home.conversations.ChatSteps.openConversationsTab;
import static com.garvelin.main.home.conversations.ChatSteps.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvelin.AppHarness;
import com.garvelin.R;
import com.garvelin.main.home.conversations.ChatSteps;
import com.garvelin.main.home.conversations.ConversationView;
import com.garvelin.main.home.conversations.ConversationsFragment;
import com.garvelin.main.home.conversations.MessageFragment;
import com.garvelin.main.home.conversations.NewChatInitiateActivity;
import com.garvelin.main.shared.PullToRefreshListViewWithPop;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.http.socketio.SocketIOClient;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A group chat is created (name, members) from Home's "+"; its info screen renames it, adds a
 * member found by search and leaves it. The other members' devices hear each change.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHarness.LocalApplication.class)
public class GroupJobsTest {

    @Test
    public void twoPeoplePickedMakeANamedGroupTheyAreTold() {
        String ann = AppHarness.createUser("ann");
        String bob = AppHarness.createUser("bob");
        String cyd = AppHarness.createUser("cyd");
        String annToken = AppHarness.token(ann);
        for (String u : new String[]{bob, cyd}) {
            // Ann follows bob and cyd, and the test expects them to appear among the people she
            // can tick.
            ChatSteps.call("POST", "/users/" + AppHarness.userId(u) + "/follow", "session_token=" + annToken);
        }
        List<JsonObject> bobsEvents = new ArrayList<JsonObject>();
        // Bob is online before ann acts, so the creation event reaches his device.
        SocketIOClient bobsDevice = ChatSteps.online(AppHarness.token(bob), bobsEvents);

        AppHarness.signIn(ann);
        Activity home = AppHarness.launch();
        openConversationsTab(home);
        AppHarness.tapMenuItem(home, R.id.new_conversation);
        Activity people = AppHarness.openNext();
        // Every shown checkbox is ticked, which picks both followed users.
        for (CheckBox person : all(people.getWindow().getDecorView(), CheckBox.class)) person.performClick();
        people.findViewById(R.id.new_conversation_button).performClick();
        AppHarness.settle();
        // Confirming closes the picker and opens GroupCreate with both names listed.
        assertTrue(people.isFinishing());
        Activity create = AppHarness.openNext();
        assertEquals(GroupCreate.class, create.getClass());
        assertTrue(texts(create.getWindow().getDecorView()).containsAll(java.util.Arrays.asList("bob", "cyd")));

        // A group needs a name.
        AppHarness.tapMenuItem(create, R.id.Save);
        // Saving with no name shows the error toast and keeps the screen open.
        assertEquals(create.getString(R.string.error_group_name), ShadowToast.getTextOfLatestToast());
        assertFalse(create.isFinishing());

        ((EditText) create.findViewById(R.id.group_name)).setText("Hikers");
        AppHarness.tapMenuItem(create, R.id.Save);
        assertTrue(create.isFinishing());

        JsonObject told = ChatSteps.data(bobsEvents, "conversation");
        assertEquals("Hikers", told.get("group_name").getAsString());
        // Bob's event lists two users, ann and cyd, not three. Here and later, the `users` list in
        // bob's events leaves bob out.
        assertEquals(2, told.getAsJsonArray("users").size());
        // Back on Home, the new group is the first row.
        AppHarness.comeBackTo(home);
        openConversationsTab(home);
        List<ConversationView> rows = all(fragment(home, ConversationsFragment.class).getView(), ConversationView.class);
        assertEquals("Hikers", texts(rows.get(0)).get(0));
        bobsDevice.disconnect();
    }

    @Test
    public void groupInfoRenamesAddsAMemberAndLeaves() {
        String ann = AppHarness.createUser("ann");
        String bob = AppHarness.createUser("bob");
        String cyd = AppHarness.createUser("cyd");
        String bobToken = AppHarness.token(bob);
        // Bob makes the group with ann and posts in it, so it is ann's only conversation, at row
        // 0.
        ChatSteps.send(bobToken, ChatSteps.startConversation(bobToken, "Hikers", AppHarness.userId(ann)), "trail at 9");
        List<JsonObject> bobsEvents = new ArrayList<JsonObject>();
        SocketIOClient bobsDevice = ChatSteps.online(bobToken, bobsEvents);

        AppHarness.signIn(ann);
        Activity home = AppHarness.launch();
        ChatSteps.openChat(home, 0);
        AppHarness.tapMenuItem(home, R.id.groupInfoItem);
        Activity info = AppHarness.openNext();
        assertEquals("Hikers", text(info, R.id.group_name));
        // The label's number goes from 1 to 2 once cyd is added.
        assertEquals("Add Participates (1)", text(info, R.id.AddParticipant));

        // Rename: an emptied name is refused, a new one saved.
        info.findViewById(R.id.group_name).performClick();
        Activity rename = AppHarness.openNext();
        EditText name = (EditText) rename.findViewById(R.id.group_name);
        // An emptied name is refused with a toast, and the rename screen stays open.
        name.setText("");
        AppHarness.tapMenuItem(rename, R.id.Save);
        assertEquals("Enter group name", ShadowToast.getTextOfLatestToast());
        name.setText("Hill walkers");
        AppHarness.tapMenuItem(rename, R.id.Save);
        // Saving closes the rename screen and returns to the info screen, which then shows the new
        // name.
        AppHarness.finishedBackTo(rename, info);
        assertEquals("Hill walkers", text(info, R.id.group_name));
        // Bob's latest conversation event carries the new name.
        assertEquals("Hill walkers", ChatSteps.data(bobsEvents, "conversation").get("group_name").getAsString());

        // Add a member found by search.
        info.findViewById(R.id.AddParticipant).performClick();
        Activity search = AppHarness.openNext();
        ((TextView) search.findViewById(R.id.abs__search_src_text)).setText(cyd);
        AppHarness.settle();
        ListView found = ((PullToRefreshListViewWithPop) search.findViewById(R.id.pull_refresh_list)).getRefreshableView();
        // The search result is taken at position 1 of the pull-to-refresh list.
        found.performItemClick(found.getChildAt(1), 1, 1);
        AppHarness.finishedBackTo(search, info);
        assertEquals("Add Participates (2)", text(info, R.id.AddParticipant));
        assertTrue(texts(info.getWindow().getDecorView()).contains("cyd"));
        // Ann and cyd are the two users bob's event now lists.
        assertEquals(2, ChatSteps.data(bobsEvents, "conversation").getAsJsonArray("users").size());

        // Leave: the others see one member less.
        AppHarness.tapMenuItem(info, R.id.exitGroup);
        // Leaving shows the same toast as deleting a conversation and closes the info screen.
        assertEquals("Conversation deleted.", ShadowToast.getTextOfLatestToast());
        assertTrue(info.isFinishing());
        JsonArray members = ChatSteps.data(bobsEvents, "conversation").getAsJsonArray("users");
        assertEquals(1, members.size());
        // With ann gone, bob's event lists only cyd.
        assertEquals(cyd, members.get(0).getAsJsonObject().get("user_name").getAsString());
        bobsDevice.disconnect();
    }

    @Test
    public void closedGroupMemberPicksPeopleBySearchForAGroupAndSharesAFile() throws Exception {
        String ann = AppHarness.createUser("ann");
        String bob = AppHarness.createUser("bob");
        String cyd = AppHarness.createUser("cyd");
        // All three users are put in a closed group before anyone signs in.
        for (String u : new String[]{ann, bob, cyd}) AppHarness.backend().closedGroup(u);
        List<JsonObject> bobsEvents = new ArrayList<JsonObject>();
        SocketIOClient bobsDevice = ChatSteps.online(AppHarness.token(bob), bobsEvents);

        AppHarness.signIn(ann);
        Activity home = AppHarness.launch();
        openConversationsTab(home);
        // "+" asks: private or group chat. Group chat.
        AppHarness.tapMenuItem(home, R.id.new_conversation);
        // The "+" dialog offers private or group chat, and item 1 is the group chat.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Activity pick = AppHarness.openNext();
        assertEquals(NewChatInitiateActivity.class, pick.getClass());
        // Nobody picked: Done asks for someone.
        AppHarness.tapMenuItem(pick, R.id.menu_done);
        // Done with nobody picked shows a toast and stays on the picker.
        assertEquals("Please select user...", ShadowToast.getTextOfLatestToast());
        TextView query = (TextView) pick.findViewById(R.id.abs__search_src_text);
        for (String u : new String[]{bob, cyd}) {
            // Each name is searched in turn, and its result, at position 1, is picked.
            query.setText(u);
            AppHarness.settle();
            AppHarness.show(pick);
            ListView found = ((PullToRefreshListViewWithPop) pick.findViewById(R.id.pull_refresh_list)).getRefreshableView();
            found.performItemClick(found.getChildAt(1), 1, 1);
            AppHarness.settle();
        }
        AppHarness.tapMenuItem(pick, R.id.menu_done);
        Activity create = AppHarness.openNext();
        ((EditText) create.findViewById(R.id.group_name)).setText("Study group");
        AppHarness.tapMenuItem(create, R.id.Save);
        // Passes the create screen's result back to the picker, which then shows the new group's
        // chat.
        AppHarness.returnResult(pick, create);
        MessageFragment chat = fragment(pick, MessageFragment.class);
        assertEquals("Study group", ChatSteps.data(bobsEvents, "conversation").get("group_name").getAsString());

        // In the network the chat's "+" offers Files: a PDF from the phone's storage goes to the group.
        File pdf = new File(Environment.getExternalStorageDirectory(), "timetable.pdf");
        pdf.getParentFile().mkdirs();
        // A small file with a PDF header is written to external storage for the file explorer to
        // list.
        Files.write(pdf.toPath(), "%PDF-1.4 timetable".getBytes(StandardCharsets.UTF_8));
        chat.getView().findViewById(R.id.post_bottom_btn_plus).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.file_select_button).performClick();
        Activity files = AppHarness.openNext();
        AppHarness.show(files);
        ListView rows = (ListView) files.findViewById(R.id.FileExploreListView);
        // The row is found by the file's name among the explorer's shown texts.
        int row = texts(rows).indexOf("timetable.pdf");
        rows.performItemClick(rows.getChildAt(row), row, row);
        AppHarness.returnResult(pick, files);

        // The message bubble carries a stream URL. Fetching it must return the exact bytes written
        // above, and the first bubble shows the file view.
        String attachment = ChatSteps.data(bobsEvents, "message").get("stream_url").getAsString();
        assertTrue(attachment.endsWith(".pdf"));
        assertEquals("%PDF-1.4 timetable", AppHarness.http("GET", attachment, null));
        assertTrue(ChatSteps.bubbles(chat).get(0).findViewById(R.id.file).isShown());
        bobsDevice.disconnect();
    }

    @Test
    public void groupIconPickedFromTheGalleryReachesTheMembers() throws Exception {
        String ann = AppHarness.createUser("ann");
        String bob = AppHarness.createUser("bob");
        String bobToken = AppHarness.token(bob);
        ChatSteps.send(bobToken, ChatSteps.startConversation(bobToken, "Hikers", AppHarness.userId(ann)), "trail at 9");
        List<JsonObject> bobsEvents = new ArrayList<JsonObject>();
        SocketIOClient bobsDevice = ChatSteps.online(bobToken, bobsEvents);
        // A photo on the phone, known to its media store (as the camera app leaves it).
        AppHarness.mediaStore();
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/summit.jpg");
        photo.getParentFile().mkdirs();
        // Headless mode lets the AWT image code write the JPEG without a display.
        System.setProperty("java.awt.headless", "true");
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // Registers the photo with the media store, so the gallery lists it under Camera.
        RuntimeEnvironment.getApplication().getContentResolver().call(MediaStore.AUTHORITY, "scan_file", photo.getAbsolutePath(), null);

        AppHarness.signIn(ann);
        Activity home = AppHarness.launch();
        ChatSteps.openChat(home, 0);
        AppHarness.tapMenuItem(home, R.id.groupInfoItem);
        Activity info = AppHarness.openNext();
        // The icon opens the gallery: the Camera folder, its photo.
        info.findViewById(R.id.group_icon).performClick();
        Activity gallery = AppHarness.openNext();
        AppHarness.show(gallery);
        // The first shown text is the Camera folder with its one photo.
        assertEquals("Camera (1)", texts(gallery.getWindow().getDecorView()).get(0));
        GridView grid = (GridView) gallery.findViewById(R.id.gridview);
        // The first tap opens the Camera folder. After `show`, the second tap picks its photo.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        AppHarness.show(gallery);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        AppHarness.returnResult(info, gallery);

        String icon = ChatSteps.data(bobsEvents, "conversation").get("group_icon").getAsString();
        // The icon Bob is told about is a media URL on the backend's web base, and fetching it
        // returns a non-empty body.
        assertTrue(icon.startsWith(AppHarness.backend().webBase() + "/media/"));
        assertTrue(AppHarness.http("GET", icon, null).length() > 0);
        bobsDevice.disconnect();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
