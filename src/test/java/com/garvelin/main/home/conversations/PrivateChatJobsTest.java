/*
 * Robolectric tests that each create users on the harness backend, sign one in, launch the app,
 * and walk a path through the screens to a private chat. The paths are the new-conversation
 * picker, a followed user's profile, a paid celebrity's profile, a closed group's search screen,
 * and a phone contact who is not on the app. Each success ends with participant, which reads the
 * open MessageFragment's conversation id and resolves its first participant's user name. tap
 * clicks a view, fails the test if nothing handled the click, then settles and shows the activity.
 */
package com.garvelin.main.home.conversations;

import static com.garvelin.main.home.conversations.ChatSteps.all;
import static com.garvelin.main.home.conversations.ChatSteps.fragment;
import static com.garvelin.main.home.conversations.ChatSteps.openConversationsTab;
import static com.garvelin.main.home.conversations.ChatSteps.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garvelin.AppHarness;
import com.garvelin.R;
import com.garvelin.main.shared.PullToRefreshListViewWithPop;
import com.garvelin.model.conversations.Conversation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starting a private chat: Home's "+" (NewConversationActivity's people), a profile's
 * "bubble me"; a paid celebrity one doesn't subscribe to answers 534, "requires subscription".
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHarness.LocalApplication.class)
public class PrivateChatJobsTest {

    @Test
    public void plusPicksSomeoneIFollowAndOpensTheChat() {
        String ann = AppHarness.createUser("ann");
        String bob = AppHarness.createUser("bob");
        // Ann follows Bob before the app starts, so the picker's first checkbox is Bob's, as the
        // final participant check confirms.
        ChatSteps.call("POST", "/users/" + AppHarness.userId(bob) + "/follow", "session_token=" + AppHarness.token(ann));

        AppHarness.signIn(ann);
        Activity home = AppHarness.launch();
        openConversationsTab(home);
        AppHarness.tapMenuItem(home, R.id.new_conversation);
        Activity people = AppHarness.openNext();
        assertEquals(NewConversationActivity.class, people.getClass());

        // Nobody picked yet: the button does nothing.
        people.findViewById(R.id.new_conversation_button).performClick();
        AppHarness.settle();
        // The activity stays open: a click with nobody picked does not finish the picker.
        assertTrue(!people.isFinishing());

        // Ticks the first person in the picker; Ann follows only Bob, so this is him.
        all(people.getWindow().getDecorView(), CheckBox.class).get(0).performClick();
        people.findViewById(R.id.new_conversation_button).performClick();
        AppHarness.settle();
        // Picking someone closes the picker and returns to home, where the chat opens.
        AppHarness.finishedBackTo(people, home);

        MessageFragment chat = fragment(home, MessageFragment.class);
        assertTrue(chat.getView().isShown());
        assertEquals(bob, participant(home, chat));
    }

    @Test
    public void bubbleMeOnAProfileOpensTheChat() {
        String ann = AppHarness.createUser("ann");
        String bob = AppHarness.createUser("bob");
        ChatSteps.call("POST", "/users/" + AppHarness.userId(bob) + "/follow", "session_token=" + AppHarness.token(ann));

        AppHarness.signIn(ann);
        Activity home = AppHarness.launch();
        // Profile tab, the people I follow, Bob's profile.
        tap(home, (View) AppHarness.withText(home.getWindow().getDecorView(), "Profile").getParent());
        tap(home, home.findViewById(R.id.following_button));
        ListView following = ((PullToRefreshListViewWithPop) home.findViewById(R.id.pull_refresh_list)).getRefreshableView();
        // Clicks the row at position 1, with its view taken from the same child index; the
        // participant check shows it is Bob's.
        following.performItemClick(following.getChildAt(1), 1, 1);
        AppHarness.settle();
        AppHarness.show(home);
        tap(home, home.findViewById(R.id.profile_bubble_me));

        MessageFragment chat = fragment(home, MessageFragment.class);
        assertTrue(chat.getView().isShown());
        assertEquals(bob, participant(home, chat));
    }

    @Test
    public void bubbleMeOnAPaidCelebrityIDontSubscribeToRequiresASubscription() throws Exception {
        String ann = AppHarness.createUser("ann");
        String star = AppHarness.createUser("star", "US");
        // Makes star a Music celebrity priced at $1.99, whom Ann has not subscribed to.
        AppHarness.backend().celebrity(star, "Music", "$1.99");

        AppHarness.signIn(ann);
        Activity home = AppHarness.launch();
        // Discover, Celebs, the star's profile.
        tap(home, (View) AppHarness.withText(home.getWindow().getDecorView(), "Discover").getParent());
        tap(home, home.findViewById(R.id.discover_celebs));
        // The star's clickable row sits two levels above the view showing the name.
        tap(home, (View) AppHarness.withText(home.getWindow().getDecorView(), star).getParent().getParent());
        tap(home, home.findViewById(R.id.profile_bubble_me));

        assertEquals(home.getString(R.string.requires_subscription), ShadowToast.getTextOfLatestToast());
        // No chat fragment is added when the backend refuses.
        assertNull(fragment(home, MessageFragment.class));
    }

    @Test
    public void inAClosedGroupPrivateChatFindsTheMateBySearch() throws Exception {
        String ann = AppHarness.createUser("ann");
        String bob = AppHarness.createUser("bob");
        // Both users are put in a closed group before the app starts.
        AppHarness.backend().closedGroup(ann);
        AppHarness.backend().closedGroup(bob);

        AppHarness.signIn(ann);
        Activity home = AppHarness.launch();
        openConversationsTab(home);
        // "+" asks: private or group chat. Private chat: the first person tapped gets the chat.
        AppHarness.tapMenuItem(home, R.id.new_conversation);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Activity pick = AppHarness.openNext();
        ((TextView) pick.findViewById(R.id.abs__search_src_text)).setText(bob);
        AppHarness.settle();
        AppHarness.show(pick);
        ListView found = ((PullToRefreshListViewWithPop) pick.findViewById(R.id.pull_refresh_list)).getRefreshableView();
        // Position 1 is the first result row, and it is Bob's, as the participant check confirms.
        found.performItemClick(found.getChildAt(1), 1, 1);
        AppHarness.settle();

        // Here the chat opens inside the pick activity, not on home.
        MessageFragment chat = fragment(pick, MessageFragment.class);
        assertTrue(chat.getView().isShown());
        assertEquals(bob, participant(pick, chat));
    }

    @Test
    public void aPhoneContactNotOnTheAppGetsTheChatAndATextMessageInvite() {
        // Zed has a phone number and no email; install numbers contacts from 1.
        PhoneContacts.install("Zed Nobody", "+1 (202) 555-0199", null);
        String ann = AppHarness.createUser("ann");

        AppHarness.signIn(ann);
        Activity home = AppHarness.launch();
        openConversationsTab(home);
        AppHarness.tapMenuItem(home, R.id.new_conversation);
        Activity people = AppHarness.openNext();
        ChatSteps.tapTab(people, 1);
        // Tab 1 of the new-conversation screen is ContactsFragment, whose first ListView lists the
        // phone's contacts.
        ListView contacts = all(fragment(people, ContactsFragment.class).getView(), ListView.class).get(0);
        assertEquals("Zed Nobody", texts(contacts).get(1));
        contacts.performItemClick(contacts.getChildAt(1), 1, 1);
        AppHarness.settle();
        AppHarness.finishedBackTo(people, home);

        // Zed is not on the app: what Ann sends is not delivered, and she may send it as a text message.
        MessageFragment chat = fragment(home, MessageFragment.class);
        assertEquals("Zed Nobody", participant(home, chat));
        EditText input = (EditText) chat.getView().findViewById(R.id.text_input);
        input.requestFocus();
        input.setText("join me here");
        chat.getView().findViewById(R.id.hold_btn_voice).performClick();
        AppHarness.settle();
        View bubble = ChatSteps.bubbles(chat).get(0);
        // The bubble shows the delivery error, because Zed has no account.
        assertEquals(home.getString(R.string.message_delivery_error), texts(bubble.findViewById(R.id.error_layout)).get(0));
        // The error button starts the invite flow instead of a resend.
        bubble.findViewById(R.id.error_button).performClick();
        AppHarness.settle();

        // The short link to the chat (GetShortUrlRequest) goes out in the SMS app the person picks.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent sms = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The SMS address keeps only the digits: "+1 (202) 555-0199" becomes "12025550199".
        assertEquals("12025550199", sms.getStringExtra("address"));
        // The body ends with a short link under the backend's web base and its /s/ path.
        assertTrue(sms.getStringExtra("sms_body").startsWith("I sent you a voice message on Garvelin. Listen here: "
                + AppHarness.backend().webBase() + "/s/"));
    }

    private static String participant(Activity home, MessageFragment chat) {
        // MessageFragment receives its conversation id as an argument.
        String id = chat.getArguments().getString(MessageFragment.CONVERSATION_ID);
        // Resolves the conversation by id, then takes its first participant's user name.
        return Conversation.getConversation(id, home).getFirstParticipant().getUserName();
    }

    private static void tap(Activity a, View v) {
        // performClick returns false when no click listener is attached, so tapping a dead view
        // fails here instead of silently doing nothing.
        assertTrue(v.performClick());
        AppHarness.settle();
        AppHarness.show(a);
    }
}
