/*
 * Robolectric tests that drive Ann's chat screen against the harness backend while Bob's device
 * listens on a socket.io connection, with every pushed event collected in bobsEvents. Each test
 * first calls bobWroteToAnn, which sets the shared fields: both users, their conversation, Bob's
 * first message, Bob's open socket, and Ann's launched home screen with the chat open. The test
 * then acts on Ann's screen and checks two sides: Ann's bubbles through ChatSteps.bubbles, and
 * what Bob's device heard through ChatSteps.data. bobGoesOffline runs after every test and closes
 * Bob's socket.
 */
package com.garvelin.main.home.conversations;

import static com.garvelin.main.home.conversations.ChatSteps.bubbles;
import static com.garvelin.main.home.conversations.ChatSteps.call;
import static com.garvelin.main.home.conversations.ChatSteps.send;
import static com.garvelin.main.home.conversations.ChatSteps.startConversation;
import static com.garvelin.main.home.conversations.ChatSteps.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garvelin.AppHarness;
import com.garvelin.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.async.http.socketio.SocketIOClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * Messages in MessageFragment, as the other user's device receives them, with their
 * delivered and read status.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHarness.LocalApplication.class)
public class MessageJobsTest {

    // Set by bobWroteToAnn.
    private String bobToken;
    /**
     * Conversation id from startConversation; the read-status PUT and the message lookups need it.
     */
    private String chatId;
    /**
     * Filled by the socket opened in ChatSteps.online; each entry carries a "type" and a "data"
     * string that is itself JSON, as has parses it.
     */
    private final List<JsonObject> bobsEvents = new ArrayList<JsonObject>();
    /**
     * Stays null until bobWroteToAnn connects, so tests that fail before that point leave nothing
     * to close.
     */
    private SocketIOClient bobsDevice;
    private Activity home;
    private MessageFragment chat;

    @Before
    public void freshApp() {
        ChatSteps.forgetEarlierScreensBroadcastReceivers();
    }

    @After
    public void bobGoesOffline() {
        // The null check keeps the teardown from throwing over the test's own failure when setup
        // never reached the socket.
        if (bobsDevice != null) {
            bobsDevice.disconnect();
        }
    }

    /** Bob writes Ann this first message (its id returned) and stays online; Ann starts the app and opens their chat. */
    private String bobWroteToAnn(String text) {
        String ann = AppHarness.createUser("ann");
        bobToken = AppHarness.token(AppHarness.createUser("bob"));
        chatId = startConversation(bobToken, null, AppHarness.userId(ann));
        // Bob's message is sent before his socket opens and before Ann launches, so Ann's chat
        // opens with exactly one bubble; the later size checks count from that one.
        String first = send(bobToken, chatId, text);
        bobsDevice = ChatSteps.online(bobToken, bobsEvents);
        AppHarness.signIn(ann);
        home = AppHarness.launch();
        chat = ChatSteps.openChat(home, 0);
        return first;
    }

    @Test
    public void textReachesTheOtherUserWhoseDeviceReportsDeliveredThenRead() {
        // has matches a "read" event whose data names the id of hi, the message sent during setup.
        String hi = bobWroteToAnn("hi ann");
        // Ann's app has shown Bob's message: his device hears it was read.
        assertTrue(ChatSteps.until(() -> has(bobsEvents, "read", hi)));

        // An empty text is not sent: the send button stays off.
        EditText input = (EditText) chat.getView().findViewById(R.id.text_input);
        input.requestFocus();
        // The same hold_btn_voice button records voice when the input is empty and sends text once
        // something is typed, as the other tests also use it.
        View send = chat.getView().findViewById(R.id.hold_btn_voice);
        assertFalse(send.isEnabled());
        input.setText("hello bob");
        send.performClick();
        AppHarness.settle();

        List<AbstractMessageView> shown = bubbles(chat);
        // Index 0 is Bob's setup message and index 1 is Ann's new one.
        assertEquals(2, shown.size());
        assertEquals("hello bob", text(shown.get(1)));
        // The input is cleared after a send, so a second tap cannot resend the same text.
        assertEquals("", input.getText().toString());
        // It reached Bob's open socket at once: delivered.
        JsonObject pushed = ChatSteps.data(bobsEvents, "message");
        assertEquals("hello bob", pushed.get("text").getAsString());
        // statusIcon reads the drawable on the right of Ann's own text; dot_blue is expected while
        // the message is only delivered.
        assertEquals(R.drawable.dot_blue, statusIcon(bubbles(chat).get(1)));

        // Bob's app shows it and sends it back read (read_status 1), as the app does.
        call("PUT", "/messages", "session_token=" + bobToken + "&id=" + pushed.get("id").getAsString()
                + "&conversation_id=" + chatId + "&text=hello+bob&read_status=1");
        AppHarness.settle();
        assertEquals(R.drawable.record_tab_arrow_right, statusIcon(bubbles(chat).get(1)));
    }

    @Test
    public void holdToTalkSendsAVoiceMessageButAShortHoldIsCancelled() {
        AppHarness.microphone();
        bobWroteToAnn("say something");
        View hold = chat.getView().findViewById(R.id.hold_btn_voice);

        // A hold of under two seconds is cancelled: nothing sent.
        holdAndSpeak(hold, 0);
        assertEquals(home.getString(R.string.short_cancel_record), ShadowToast.getTextOfLatestToast());
        // Still only Bob's bubble: the cancelled recording added none.
        assertEquals(1, bubbles(chat).size());

        // Three seconds is well past the two-second minimum.
        holdAndSpeak(hold, 3);
        JsonObject voice = ChatSteps.data(bobsEvents, "message");
        assertTrue(voice.get("audio_url").getAsString().endsWith(".m4a"));
        // The half-second tolerance covers drift in a duration measured against real time.
        assertEquals(3.0, voice.get("duration").getAsDouble(), 0.5);
        assertEquals("3s", ((TextView) bubbles(chat).get(1).findViewById(R.id.duration)).getText().toString());
    }

    @Test
    public void longPressDeletesMyMessageForBothOfUs() {
        bobWroteToAnn("hi ann");
        EditText input = (EditText) chat.getView().findViewById(R.id.text_input);
        input.requestFocus();
        input.setText("oops, wrong chat");
        chat.getView().findViewById(R.id.hold_btn_voice).performClick();
        AppHarness.settle();
        // The id Bob's device received, kept so the later delete event can be matched to it.
        String sent = ChatSteps.data(bobsEvents, "message").get("id").getAsString();

        // Long press on the bubble, then the dialog's Delete.
        bubbles(chat).get(1).findViewById(R.id.text).performLongClick();
        AppHarness.settle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete", texts(ask.getListView()).get(0));
        // Clicks the first list row (position 0, id 0), which the line above showed is Delete.
        ask.getListView().performItemClick(ask.getListView().getChildAt(0), 0, 0);
        AppHarness.settle();

        // The deleted bubble disappears at once, leaving only Bob's message at index 0.
        assertEquals(1, bubbles(chat).size());
        assertEquals("hi ann", text(bubbles(chat).get(0)));
        // Bob's device receives a message event with the same id, flagged is_deleted.
        JsonObject gone = ChatSteps.data(bobsEvents, "message");
        assertEquals(sent, gone.get("id").getAsString());
        assertTrue(gone.get("is_deleted").getAsBoolean());
        // A sync_ts far in the past asks for all of Bob's messages. For every item, is_deleted
        // must be true exactly when its id is the deleted one: "hi ann" must stay false, and Ann's
        // sent message must be true.
        JsonArray bobsSync = call("GET", "/sync/messages", "session_token=" + bobToken + "&sync_ts=2000-01-01+00:00:00").getAsJsonArray("items");
        for (int i = 0; i < bobsSync.size(); i++) {
            JsonObject m = bobsSync.get(i).getAsJsonObject();
            assertEquals(m.get("id").getAsString().equals(sent), m.get("is_deleted").getAsBoolean());
        }
    }

    @Test
    public void photoFromTheCameraReachesTheOtherUser() {
        AppHarness.mediaStore();
        bobWroteToAnn("show me");
        // The chat's "+", then Camera: the camera app takes the photo.
        chat.getView().findViewById(R.id.post_bottom_btn_plus).performClick();
        // The "+" menu is a PopupWindow, fetched through Robolectric's shadow of the application.
        PopupWindow plus = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(plus.isShowing());
        plus.getContentView().findViewById(R.id.camera_select_button).performClick();
        // The harness answers the camera request with an 800 by 600 photo.
        AppHarness.takePhoto(home, 800, 600);
        AppHarness.settle();

        JsonObject photo = ChatSteps.data(bobsEvents, "message");
        // image_url is an object of sized variants; only the s_1024_2048 entry is checked.
        String url = photo.getAsJsonObject("image_url").get("s_1024_2048").getAsString();
        assertTrue(url.endsWith(".jpg"));
        // The uploaded photo can be fetched, and its body is not empty.
        assertTrue(AppHarness.http("GET", url, null).length() > 0);
        assertTrue(bubbles(chat).get(1).findViewById(R.id.image).isShown());
    }

    @Test
    public void stickerFromAnInstalledPackReachesTheOtherUser() throws Exception {
        // A phone with mounted storage and room for stickers; every sound plays for half a second.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Block count, free blocks and available blocks are all 10000 for the external storage
        // path.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, 10000, 10000);
        // MediaInfo(500, 0) gives every source a 500 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // The backend offers a pack named Waves; its sticker Hello later arrives at Bob's device
        // as "Waves: Hello".
        AppHarness.backend().stickerPack("Waves", false, null, null, "Hello", "Bye");
        bobWroteToAnn("sticker me");
        View stickerButton = chat.getView().findViewById(R.id.post_bottom_btn_sticker);
        // No pack on the phone yet: the window offers the store, which installs one.
        stickerButton.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.settle();
        Activity store = AppHarness.openNext();
        ListView packs = ChatSteps.all(store.getWindow().getDecorView(), ListView.class).get(0);
        assertEquals("Waves", texts(packs).get(0));
        // The pack is clicked at list position 1, with a row view built by the adapter for that
        // position.
        packs.performItemClick(packs.getAdapter().getView(1, null, packs), 1, 1);
        AppHarness.settle();
        store.findViewById(R.id.sticker_detail_button).performClick();
        AppHarness.settle();
        // Two back presses leave the store's screens, so comeBackTo can resume the home screen
        // with the chat still open.
        store.onBackPressed();
        store.onBackPressed();
        AppHarness.comeBackTo(home);

        stickerButton.performClick();
        AppHarness.settle();
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Picks the animationOneOne cell and confirms it with btnSelect, which sends the sticker.
        window.getContentView().findViewById(R.id.animationOneOne).performClick();
        window.getContentView().findViewById(R.id.btnSelect).performClick();
        AppHarness.settle();
        assertEquals("Waves: Hello", ChatSteps.data(bobsEvents, "message").getAsJsonObject("sticker").get("name").getAsString());
        assertTrue(bubbles(chat).get(1).findViewById(R.id.animationView).isShown());
        // Removes the pack from the backend so later tests start without it.
        AppHarness.backend().removeStickerPack("Waves");
    }

    @Test
    public void voiceRecordedThroughThePlusWindowsEffectsScreenIsSent() {
        // Every sound (the recorder's start pop) plays for half a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        AppHarness.microphone();
        bobWroteToAnn("say something");
        chat.getView().findViewById(R.id.post_bottom_btn_plus).performClick();
        PopupWindow plus = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // "+", Voice effect: the recorder counts down and records; a tap stops it, then the effects screen's Done.
        plus.getContentView().findViewById(R.id.voice_effect_button).performClick();
        // openNext returns the recorder screen that the Voice effect button started.
        Activity record = AppHarness.openNext();
        AppHarness.speak(3);
        record.findViewById(R.id.btn_record).performClick();
        AppHarness.settle();
        // Stopping the recording closes the recorder and opens the effects screen, which openNext
        // picks up next.
        assertTrue(record.isFinishing());
        Activity effects = AppHarness.openNext();
        AppHarness.tapMenuItem(effects, R.id.menu_tick);
        AppHarness.settle();
        assertTrue(effects.isFinishing());

        JsonObject voice = ChatSteps.data(bobsEvents, "message");
        assertTrue(voice.get("audio_url").getAsString().endsWith(".m4a"));
        assertEquals(3.0, voice.get("duration").getAsDouble(), 0.5);
        assertEquals("3s", ((TextView) bubbles(chat).get(1).findViewById(R.id.duration)).getText().toString());
    }

    /** A finger holds the button while the voice speaks for the seconds (the screen counts them on the wall clock). */
    private static void holdAndSpeak(View button, int seconds) {
        // The same uptime serves as both the down time and the event time of the synthetic event.
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Lets the press register before the harness starts feeding the microphone.
        ChatSteps.idle(600);
        AppHarness.speak(seconds);
        try {
            // A real sleep, because the screen measures on the wall clock. seconds 0 sleeps 100
            // ms, which stays under the two-second minimum; seconds 3 sleeps 3100 ms.
            Thread.sleep(seconds * 1000L + 100);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it.
            Thread.currentThread().interrupt();
        }
        ChatSteps.idle(300);
        t = SystemClock.uptimeMillis();
        // The release lands at the same point (5, 5) as the press, so it ends the same hold.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
        AppHarness.settle();
        AppHarness.settle();
    }

    private static boolean has(List<JsonObject> events, String type, String messageId) {
        // Loops over a copy, so events appended to the list during the loop cannot break the
        // iteration.
        for (JsonObject e : new ArrayList<JsonObject>(events)) {
            if (e.get("type").getAsString().equals(type)
                    && JsonParser.parseString(e.get("data").getAsString()).getAsJsonObject().get("message_id").getAsString().equals(messageId)) {
                return true;
            }
        }
        return false;
    }

    /** The shown text of a bubble. */
    private static String text(AbstractMessageView bubble) {
        // Trimmed so surrounding whitespace in the bubble's text does not break equality checks.
        return ((TextView) bubble.findViewById(R.id.text)).getText().toString().trim();
    }

    /** The resource of the status icon beside an own message's text, or 0. */
    private static int statusIcon(AbstractMessageView bubble) {
        // getCompoundDrawables returns left, top, right, bottom; index 2 is the icon drawn right
        // of the text.
        Drawable icon = ((TextView) bubble.findViewById(R.id.text)).getCompoundDrawables()[2];
        // Robolectric's shadow reports the resource id the drawable was loaded from; 0 means no
        // icon was set.
        return icon == null ? 0 : shadowOf(icon).getCreatedFromResId();
    }
}
