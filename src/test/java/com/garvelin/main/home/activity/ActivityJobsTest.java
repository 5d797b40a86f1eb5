/*
 * Drives the activity screen end to end against the test backend. One test has a second user act
 * on the signed-in user's account, pushes a notification carrying the server's badge count, and
 * then walks from the action bar item into the list, into each entry and back. A second test
 * checks the empty list's offer to record. The helpers at the bottom send signed requests and read
 * the ids and badge counts the backend returns.
 */
package com.garvelin.main.home.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.garvelin.AppHarness;
import com.garvelin.R;
import com.garvelin.main.home.NotificationActionItem;
import com.garvelin.main.home.conversations.MessageFragment;
import com.garvelin.main.home.posts.PostFragment;
import com.garvelin.main.home.profile.ProfileFragment;
import com.garvelin.main.record.RecordVoiceActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The activity list: what others did shows up as a count on the action bar's activity item; the item opens the
 * list, and each entry opens the profile, post or chat it names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHarness.LocalApplication.class)
public class ActivityJobsTest {

    /**
     * Base of every API request that `as` builds.
     */
    private static final String API = AppHarness.backend().apiBase();

    @Test
    public void badgeThenTheListAndItsEntriesOpenWhatTheyName() {
        // The returned string is what `token`, `userId` and `signIn` take, and it is also the name
        // the profile screen is expected to show.
        String me = AppHarness.createUser("me");
        String bob = AppHarness.createUser("bob");
        String myId = AppHarness.userId(me);
        // The post is created before sign-in, so bob has something to like and comment on.
        String post = id(as(me, "PUT", "/posts", "text=My+first+song"));
        AppHarness.signIn(me);
        Activity home = AppHarness.launch();

        // Four actions by bob: a follow, a like, a comment and a new chat. The badge of "4"
        // asserted below expects one count for each.
        as(bob, "POST", "/users/" + myId + "/follow", "");
        as(bob, "POST", "/posts/" + post + "/like", "");
        as(bob, "PUT", "/comments", "post_id=" + post + "&text=Lovely");
        String chat = id(as(bob, "PUT", "/conversations", "users=" + AppHarness.enc("[{\"id\":\"" + myId + "\"}]")));
        // the push of the last one reaches the phone with the count the server keeps
        Bundle push = new Bundle();
        push.putString("payload", "bob started a conversation");
        // Read from the server when the push is built, so the count on the phone matches what the
        // backend holds.
        push.putString("badge", badge(me));
        push.putString("url", "bubbly:///conversation?id=" + chat);
        // Hands the bundle to the app as an incoming push. `settle` then lets the app redraw the
        // action bar item.
        GoogleCloudMessaging.deliverMessage(home, push);
        AppHarness.settle();
        NotificationActionItem alarm = (NotificationActionItem) home.findViewById(R.id.alarm_button);
        assertNotNull(AppHarness.withText(alarm, "4"));

        // Tapping the item opens the list, titled with the activity string in the top menu.
        alarm.performClick();
        AppHarness.settle();
        AppHarness.show(home);
        assertEquals(home.getString(R.string.activity), ((TextView) home.findViewById(R.id.text_topMenu)).getText().toString());
        assertNotNull(AppHarness.withText(home.getWindow().getDecorView(), "bob commented on your post"));

        // Each entry is opened and then left with back, so the next `open` searches the list
        // again.
        open(home, "bob started following you");
        assertEquals(ProfileFragment.class, shown(home));
        assertEquals(bob, ((TextView) home.findViewById(R.id.text_topMenu)).getText().toString());
        back(home);
        open(home, "bob liked your post");
        assertEquals(PostFragment.class, shown(home));
        // The expected text keeps its trailing space as written.
        assertNotNull(AppHarness.withText(home.getWindow().getDecorView(), "My first song "));
        back(home);
        open(home, "bob sent you a private message");
        assertEquals(MessageFragment.class, shown(home));
        // The chat opened from the entry is the one bob started, found through the conversation id
        // in the fragment's arguments.
        assertEquals(chat, ((FragmentActivity) home).getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                .getArguments().getString(MessageFragment.CONVERSATION_ID));

        // back home, the count is gone on the phone and on the server
        back(home);
        // Two backs: the first returns from the chat to the list, the second from the list to
        // Home.
        back(home);
        // The item is looked up again so the check reads the view now on screen.
        alarm = (NotificationActionItem) home.findViewById(R.id.alarm_button);
        assertNull(AppHarness.withText(alarm, "4"));
        // The server count is read as a string, so zero compares as "0".
        assertEquals("0", badge(me));
    }

    /**
     * A new user with no activity gets the empty message, and its record button is expected to
     * start RecordVoiceActivity, seen through Robolectric's record of started activities.
     */
    @Test
    public void nothingYetOffersToRecordAPost() {
        AppHarness.signIn(AppHarness.createUser("me"));
        Activity home = AppHarness.launch();

        home.findViewById(R.id.alarm_button).performClick();
        AppHarness.settle();
        AppHarness.show(home);

        assertNotNull(AppHarness.withText(home.getWindow().getDecorView(), home.getString(R.string.empty_message_activity_message)));
        AppHarness.withText(home.getWindow().getDecorView(), home.getString(R.string.record_post)).performClick();
        assertEquals(RecordVoiceActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /** Taps the entry's text. */
    private static void open(Activity home, String text) {
        View entry = AppHarness.withText(home.getWindow().getDecorView(), text);
        // performClick returns true only if a click listener ran, so an entry that cannot be
        // tapped fails here.
        assertTrue(entry.performClick());
        AppHarness.settle();
        AppHarness.show(home);
    }

    private static void back(Activity home) {
        home.onBackPressed();
        AppHarness.settle();
        AppHarness.show(home);
    }

    /**
     * Class of the fragment now in the main container, used to tell which screen an entry opened.
     */
    private static Class<?> shown(Activity home) {
        return ((FragmentActivity) home).getSupportFragmentManager().findFragmentById(R.id.fragment_container).getClass();
    }

    private static String badge(String user) {
        // A null form makes `as` send the token in the query. The activity count comes from
        // `badges.activity`.
        return com.google.gson.JsonParser.parseString(as(user, "GET", "/users/me/badges", null)).getAsJsonObject()
                .getAsJsonObject("badges").get("activity").getAsString();
    }

    private static String id(String json) {
        return com.google.gson.JsonParser.parseString(json).getAsJsonObject().get("id").getAsString();
    }

    /**
     * The session token goes in the query when form is null, on its own when form is empty, and
     * after the form otherwise. For token T: (GET, null) gives "path?session_token=T"; "" gives
     * the body "session_token=T"; "text=x" gives "text=x&session_token=T".
     */
    private static String as(String user, String method, String path, String form) {
        String token = "session_token=" + AppHarness.token(user);
        if (form == null) {
            return AppHarness.http(method, API + path + "?" + token, null);
        }
        return AppHarness.http(method, API + path, form.isEmpty() ? token : form + "&" + token);
    }
}
