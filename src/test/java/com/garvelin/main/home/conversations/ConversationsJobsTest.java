/*
 * Checks Home's conversations tab against the backend. Other users create conversations and send
 * messages through ChatSteps before or while the app runs. The tests read rows, texts and the tab
 * badge from the views, as a person would see them. The three tests cover the list with unread
 * counts, filtering and deleting a group, and starting a chat from the strip of online users.
 */
package com.garvelin.main.home.conversations;

import static com.garvelin.main.home.conversations.ChatSteps.all;
import static com.garvelin.main.home.conversations.ChatSteps.fragment;
import static com.garvelin.main.home.conversations.ChatSteps.openConversationsTab;
import static com.garvelin.main.home.conversations.ChatSteps.send;
import static com.garvelin.main.home.conversations.ChatSteps.startConversation;
import static com.garvelin.main.home.conversations.ChatSteps.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.garvelin.AppHarness;
import com.garvelin.R;
import com.garvelin.main.home.BadgeView;
import com.garvelin.model.conversations.Conversation;

import java.util.List;

import com.koushikdutta.async.http.socketio.SocketIOClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The conversations list on Home's third tab, kept in step with the backend by the
 * Synchronizer (HTTP sync at start, then the socket), with unread counts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHarness.LocalApplication.class)
public class ConversationsJobsTest {

    @Test
    public void listShowsSyncedAndPushedConversationsWithUnreadCounts() {
        String ann = AppHarness.createUser("ann");
        String bob = AppHarness.createUser("bob");
        String cyd = AppHarness.createUser("cyd");
        String bobToken = AppHarness.token(bob);
        String annId = AppHarness.userId(ann);
        // A null group name makes a private chat between bob and ann.
        String chat = startConversation(bobToken, null, annId);
        // Sent before sign-in, so it can reach the app only through the sync at launch.
        send(bobToken, chat, "hi ann");

        AppHarness.signIn(ann);
        final Activity home = AppHarness.launch();
        openConversationsTab(home);

        // Sent before the app ran: it came with the HTTP sync.
        View list = fragment(home, ConversationsFragment.class).getView();
        List<ConversationView> rows = all(list, ConversationView.class);
        assertEquals(1, rows.size());
        // Within a private row, text 1 is the other user's name and text 2 is the last message.
        assertEquals("bob", texts(rows.get(0)).get(1));
        assertEquals("hi ann", texts(rows.get(0)).get(2));
        // One conversation with an unread message gives "1".
        assertEquals("1", tabBadge(home));

        // Sent while the app runs: pushed over the socket.
        send(bobToken, chat, "are you there?");
        String cydToken = AppHarness.token(cyd);
        send(cydToken, startConversation(cydToken, null, annId), "hello from cyd");
        // One settle is enough here, because the socket is up by now.
        AppHarness.settle();

        rows = all(list, ConversationView.class);
        assertEquals(2, rows.size());
        // Cyd's new conversation is now the top row, and bob's, with his newer message, has moved
        // to second.
        assertEquals("hello from cyd", texts(rows.get(0)).get(2));
        assertEquals("are you there?", texts(rows.get(1)).get(2));
        // Bob's chat holds two unread messages and cyd's holds one, yet the badge reads "2", so it
        // counts conversations with unread messages, not messages.
        assertEquals("2", tabBadge(home));

        // Reading Bob's chat leaves one conversation unread.
        ChatSteps.openChat(home, 1);
        home.onBackPressed();
        AppHarness.settle();
        assertEquals("1", tabBadge(home));
    }

    @Test
    public void filterFindsGroupsByNameAndLongPressDeleteLeavesTheGroup() {
        String ann = AppHarness.createUser("ann");
        String bob = AppHarness.createUser("bob");
        String bobToken = AppHarness.token(bob);
        String annId = AppHarness.userId(ann);
        String climbing = startConversation(bobToken, "Climbing club", annId);
        send(bobToken, climbing, "rope check");
        send(bobToken, startConversation(bobToken, "Book club", annId), "chapter 3");

        AppHarness.signIn(ann);
        final Activity home = AppHarness.launch();
        openConversationsTab(home);
        final View list = fragment(home, ConversationsFragment.class).getView();
        // Waits, because both groups come in through sync after launch.
        assertTrue(ChatSteps.until(() -> all(list, ConversationView.class).size() == 2));

        EditText filter = (EditText) list.findViewById(R.id.searchConversation);
        filter.setText("choir");
        AppHarness.settle();
        // No group name contains "choir", so no rows are shown.
        assertTrue(all(list, ConversationView.class).isEmpty());
        filter.setText("climb");
        AppHarness.settle();
        List<ConversationView> rows = all(list, ConversationView.class);
        assertEquals(1, rows.size());
        // For a group row, text 0 is the group name.
        assertEquals("Climbing club", texts(rows.get(0)).get(0));

        // Long press, then the context menu's Delete.
        rows.get(0).performLongClick();
        AppHarness.settle();
        // The long press opens a dialog whose first list item is Delete.
        ListView menu = all(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0);
        assertEquals("Delete", texts(menu).get(0));
        menu.performItemClick(menu.getChildAt(0), 0, menu.getItemIdAtPosition(0));
        AppHarness.settle();
        assertEquals("Conversation deleted.", ShadowToast.getTextOfLatestToast());

        // Ann has left the group: what is said there later no longer reaches her.
        send(bobToken, climbing, "anyone?");
        AppHarness.settle();
        // An empty filter shows every conversation again, and only Book club is left.
        filter.setText("");
        AppHarness.settle();
        rows = all(list, ConversationView.class);
        assertEquals(1, rows.size());
        assertEquals("Book club", texts(rows.get(0)).get(0));
    }

    @Test
    public void onlineUsersStripStartsAChatWithTheTappedUser() {
        // A phone with an Icelandic SIM: the strip shows who is online in Iceland.
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // The strip lists online users of the SIM's country, so both users are created with the
        // same code, "IS".
        shadowOf(phone).setSimCountryIso("is");
        String ann = AppHarness.createUser("ann", "IS");
        String bob = AppHarness.createUser("bob", "IS");
        // Bob's socket makes him online. It stays open until the test disconnects it at the end.
        SocketIOClient bobsDevice = ChatSteps.online(AppHarness.token(bob));

        AppHarness.signIn(ann);
        Activity home = AppHarness.launch();
        openConversationsTab(home);
        Gallery strip = (Gallery) fragment(home, ConversationsFragment.class).getView().findViewById(R.id.horizontallistview);
        assertTrue(strip.isShown());
        // The strip item shows bob's initial and his name.
        assertEquals(java.util.Arrays.asList("B", bob), texts(strip));

        // Tapping bob in the strip opens a chat whose first participant is bob.
        strip.performItemClick(strip.getChildAt(0), 0, 0);
        AppHarness.settle();
        // The chat with Bob opens.
        MessageFragment chat = fragment(home, MessageFragment.class);
        assertTrue(chat.getView().isShown());
        String chatId = chat.getArguments().getString(MessageFragment.CONVERSATION_ID);
        assertEquals(bob, Conversation.getConversation(chatId, home).getFirstParticipant().getUserName());
        bobsDevice.disconnect();
    }

    private static String tabBadge(Activity home) {
        // Tab index 3 is the same tab `openConversationsTab` taps.
        View tab = ((SherlockFragmentActivity) home).getSupportActionBar().getTabAt(3).getCustomView();
        // The badge sits beside the tab's view, in the frame BadgeView wraps around it.
        List<BadgeView> badges = all((View) tab.getParent(), BadgeView.class);
        // Gives "" when no badge is shown, because `all` collects only shown views.
        return badges.isEmpty() ? "" : badges.get(0).getText().toString();
    }
}
