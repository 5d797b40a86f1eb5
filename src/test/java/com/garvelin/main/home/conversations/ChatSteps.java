package com.garvelin.main.home.conversations;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.garvelin.AppHarness;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.async.http.socketio.Acknowledge;
import com.koushikdutta.async.http.socketio.ConnectCallback;
import com.koushikdutta.async.http.socketio.EventCallback;
import com.koushikdutta.async.http.socketio.SocketIOClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;

/**
 * Steps shared by the chat job tests: what another user does from his own device (over the API and
 * the sync socket), and finding the views a person looks at and taps.
 */
public final class ChatSteps {

    private ChatSteps() {
    }

    /** A request of another client to the backend (a GET's form goes in its query), answered as JSON. */
    public static JsonObject call(String method, String path, String form) {
        String url = AppHarness.backend().apiBase() + path;
        String body = method.equals("GET") ? AppHarness.http(method, url + "?" + form, null) : AppHarness.http(method, url, form);
        return JsonParser.parseString(body).getAsJsonObject();
    }

    /** Another user starts a conversation with the given users (group when named); returns its id. */
    public static String startConversation(String token, String groupName, String... userIds) {
        StringBuilder users = new StringBuilder("[");
        for (String id : userIds) users.append(users.length() > 1 ? "," : "").append("{\"id\":\"").append(id).append("\"}");
        String form = "session_token=" + token + "&users=" + AppHarness.enc(users + "]")
                + (groupName == null ? "" : "&group_name=" + AppHarness.enc(groupName));
        return call("PUT", "/conversations", form).get("id").getAsString();
    }

    /** Another user sends a text message; returns its id. */
    public static String send(String token, String conversationId, String text) {
        String id = java.util.UUID.randomUUID().toString();
        call("PUT", "/messages", "session_token=" + token + "&id=" + id + "&conversation_id=" + conversationId
                + "&text=" + AppHarness.enc(text) + "&read_status=0");
        return id;
    }

    /** Opens another device's sync socket for the token (the user is then online); returns it connected. */
    public static SocketIOClient online(String token) {
        return online(token, new ArrayList<JsonObject>());
    }

    /** As online(token); the envelopes of the data events the device then receives are added to events. */
    public static SocketIOClient online(String token, final List<JsonObject> events) {
        final AtomicReference<SocketIOClient> connected = new AtomicReference<SocketIOClient>();
        SocketIOClient.connect(AppHarness.backend().socketUrl() + "?session_token=" + token, new ConnectCallback() {
            @Override
            public void onConnectCompleted(Exception ex, SocketIOClient client) {
                if (ex == null) {
                    client.addListener("data", new EventCallback() {
                        @Override
                        public void onEvent(String event, JSONArray arguments, Acknowledge acknowledge) {
                            events.add(JsonParser.parseString(arguments.optString(0)).getAsJsonObject());
                        }
                    });
                    connected.set(client);
                }
            }
        }, new Handler(Looper.getMainLooper()));
        for (int i = 0; i < 50 && connected.get() == null; i++) {
            AppHarness.settle();
        }
        return connected.get();
    }

    /** The payload of the latest event of the type among the events, or null. */
    public static JsonObject data(List<JsonObject> events, String type) {
        JsonObject found = null;
        for (JsonObject e : new ArrayList<JsonObject>(events)) {
            if (e.get("type").getAsString().equals(type)) found = JsonParser.parseString(e.get("data").getAsString()).getAsJsonObject();
        }
        return found;
    }

    /** Taps Home's conversations tab, as a person does. */
    public static void openConversationsTab(Activity home) {
        View tab = ((SherlockFragmentActivity) home).getSupportActionBar().getTabAt(3).getCustomView();
        while (!tab.hasOnClickListeners()) tab = (View) tab.getParent();
        tab.performClick();
        AppHarness.settle();
    }

    /** Opens Home's conversations tab and taps the row at this index; returns the chat that opens. */
    public static MessageFragment openChat(Activity home, int row) {
        openConversationsTab(home);
        final View list = fragment(home, ConversationsFragment.class).getView();
        until(() -> all(list, ConversationView.class).size() > row);
        ConversationView item = all(list, ConversationView.class).get(row);
        android.widget.ListView rows = (android.widget.ListView) item.getParent();
        int position = rows.getPositionForView(item);
        rows.performItemClick(item, position, rows.getItemIdAtPosition(position));
        AppHarness.settle();
        return fragment(home, MessageFragment.class);
    }

    /** The message bubbles shown in the chat, oldest first. */
    public static List<AbstractMessageView> bubbles(MessageFragment chat) {
        return all(chat.getView(), AbstractMessageView.class);
    }

    /** Taps the action bar tab at this index (its tab view), as a person does. */
    public static void tapTab(Activity activity, int index) {
        ViewGroup tabs = (ViewGroup) ((ViewGroup) AppHarness.withClass(activity.getWindow().getDecorView(), "ScrollingTabContainerView")).getChildAt(0);
        tabs.getChildAt(index).performClick();
        AppHarness.settle();
        AppHarness.show(activity);
    }

    /** The first fragment of the type in the activity, looking into child fragments too. */
    public static <T> T fragment(Activity activity, Class<T> type) {
        return fragment(((FragmentActivity) activity).getSupportFragmentManager(), type);
    }

    private static <T> T fragment(FragmentManager fm, Class<T> type) {
        if (fm.getFragments() == null) return null;
        T found = null;
        for (Fragment f : fm.getFragments()) {
            if (f == null) continue;
            if (type.isInstance(f)) found = type.cast(f);
            T child = found == null ? fragment(f.getChildFragmentManager(), type) : null;
            if (child != null) found = child;
        }
        return found;
    }

    /** The shown views of the type under the view, in layout order. */
    public static <T extends View> List<T> all(View v, Class<T> type) {
        List<T> found = new ArrayList<T>();
        collect(v, type, found);
        return found;
    }

    private static <T extends View> void collect(View v, Class<T> type, List<T> found) {
        if (!v.isShown()) return;
        if (type.isInstance(v)) found.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, found);
        }
    }

    /** The shown texts under the view. */
    public static List<String> texts(View v) {
        List<String> texts = new ArrayList<String>();
        for (TextView t : all(v, TextView.class)) texts.add(t.getText().toString());
        return texts;
    }

    /**
     * Settles until the condition holds or about 15 s have passed; true if it holds. The sync waits 5 s
     * between its tries while the socket is not yet up (Synchronizer), so some results take that long.
     */
    public static boolean until(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 15 && !condition.getAsBoolean(); i++) {
            AppHarness.settle();
        }
        return condition.getAsBoolean();
    }

    /**
     * Drops the receivers earlier tests' screens left in the app's LocalBroadcastManager: its one
     * instance outlives a test (a library static), while each test starts the app anew.
     */
    public static void forgetEarlierScreensBroadcastReceivers() {
        org.robolectric.util.ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
    }

    /** Lets the main looper run, e.g. for a hold on a button, without waiting for the backend. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }
}
