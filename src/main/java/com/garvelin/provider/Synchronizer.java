/*
 * Keeps the local SQLite store of conversations, messages and delivery or read statuses in step
 * with the server. It does this through a paged HTTP pull, followed by a socket.io WebSocket that
 * delivers live events, and it also uploads unsynced local messages. A sync goes through
 * synchronize, then disconnect and connect, then syncServer. ConversationSyncListener merges
 * conversations, stores their timestamp and requests a page of messages. MessageSyncListener
 * merges that page and loops back through syncServer until an empty page arrives while the
 * WebSocket is connected, and only then are the queued callbacks told the result. The sync flags,
 * restart, webSocket and the callback list are shared between network callbacks and the UI thread
 * under lock, while the two sync cursors persist in shared preferences.
 */
package com.garvelin.provider;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.provider.BaseColumns;
import android.util.Log;

import com.garvelin.R;
import com.garvelin.api.conversations.ConversationsParser;
import com.garvelin.api.conversations.ConversationsSyncRequest;
import com.garvelin.api.conversations.MessageAddRequest;
import com.garvelin.api.conversations.MessageParser;
import com.garvelin.api.conversations.MessagesParser;
import com.garvelin.api.conversations.MessagesSyncRequest;
import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.interfaces.Client;
import com.garvelin.interfaces.CommunicationManager;
import com.garvelin.interfaces.SynchronizationCallback;
import com.garvelin.main.home.conversations.UploadMessageCallBackListener;
import com.garvelin.model.conversations.Conversation;
import com.garvelin.model.conversations.Message;
import com.garvelin.model.conversations.MessageStatus;
import com.garvelin.model.conversations.Participant;
import com.garvelin.net.BaseJSONParserImpl;
import com.garvelin.net.GenericParseCompletedListener;
import com.garvelin.net.RequestBuilder;
import com.garvelin.net.ServerError;
import com.garvelin.net.SingleObjectParseCompletedListener;
import com.garvelin.utils.Logger;
import com.garvelin.utils.PreferencesHelper;
import com.garvelin.utils.Toaster;
import com.garvelin.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.koushikdutta.async.http.socketio.Acknowledge;
import com.koushikdutta.async.http.socketio.ConnectCallback;
import com.koushikdutta.async.http.socketio.DisconnectCallback;
import com.koushikdutta.async.http.socketio.ErrorCallback;
import com.koushikdutta.async.http.socketio.EventCallback;
import com.koushikdutta.async.http.socketio.SocketIOClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import nl.qbusict.cupboard.DatabaseCompartment;
import nl.qbusict.cupboard.QueryResultIterable;

import org.json.JSONArray;
import org.json.JSONException;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

public class Synchronizer {
    private static final String TAG = "Synchronizer";
    /**
     * Shared preferences hold the two sync cursors, so an incremental sync can resume from them
     * after the process restarts.
     */
    private static final PreferencesHelper preferences = new PreferencesHelper("bubblyPreference");
    private static final String MESSAGE_SYNC_TS = "messages.sync.ts";
    private static final String CONVERSATION_SYNC_TS = "conversations.sync.ts";
    /**
     * Fallback cursor returned when a key is absent; putString with null removes a key, so after
     * clearSyncTimestamps both getters return this and the next pull starts from the beginning.
     */
    private static final String FIRST_TIME_STAMP = "2000-01-01 00:00:00";
    /**
     * While false, connect() never opens a WebSocket, so the message loop cannot finish
     * successfully and gives up after its WebSocket retries.
     */
    public static boolean login = false;
    /**
     * Static counter shared by every WebSocketCallback; each new callback takes the next value as
     * its id for log lines.
     */
    private static int wsCounter = 0;
    /**
     * Starting page size for the message pull; a page whose start and end timestamps match doubles
     * it (200, 400, 800, ...) until a page spans more than one timestamp.
     */
    private static final int INITIAL_PAGE_SIZE = 200;
    /**
     * Unsynced messages waiting to be uploaded; uploadQueue takes them one at a time and all
     * access is under the queue's own monitor rather than lock.
     */
    private final Queue<Message> mQueue = new LinkedList<Message>();
    private final Queue<Message> mQueueMessageStatus = new LinkedList<Message>();
    private final Object lock = new Object();
    /**
     * True from the moment synchronize starts a run until the run ends in success or error; a
     * second synchronize call while true only joins the running one.
     */
    private boolean isSyncing = false;
    /**
     * True only after an empty message page arrived with the WebSocket connected; WebSocket events
     * advance the stored cursors only while it is true.
     */
    private boolean isSynced = false;
    /**
     * Set under lock before a connection attempt and cleared in onConnectCompleted or
     * onDisconnect, so overlapping connect() calls start only one socket.
     */
    private boolean isConnecting = false;
    /**
     * Number of times an empty message page found the WebSocket still down; reset to 0 by each new
     * synchronize.
     */
    private int wsFail = 0;
    private SocketIOClient webSocket;
    private int pageSize = INITIAL_PAGE_SIZE;
    /**
     * Set by forceSyncRestart and cleared by syncServer; the listeners check it between steps and
     * start over from conversations when it is set.
     */
    private boolean restart = false;
    /**
     * Callbacks of every caller that joined the current run; replaced at the start of each new
     * run.
     */
    private final List<SynchronizationCallback> callbacks = new ArrayList<SynchronizationCallback>();
    private CommunicationManager communicationManager;

    public Synchronizer(CommunicationManager communicationManager) {
        this.communicationManager = communicationManager;
    }

    /**
     * Removing both keys makes the next conversation and message requests start from
     * FIRST_TIME_STAMP, i.e. a full resync.
     */
    public static void clearSyncTimestamps() {
        storeConversationSyncTimeStamp(null);
        storeMessageSyncTimeStamp(null);
    }

    /**
     * commit() writes synchronously and returns whether the write succeeded; callers ignore the
     * result.
     */
    private static boolean storeMessageSyncTimeStamp(String mts) {
        if (Logger.NETWORK_DATA) {
            Logger.d(TAG, "Updating MessageSyncTime: " + mts);
        }
        SharedPreferences.Editor editor = preferences.getEditor();
        editor.putString(MESSAGE_SYNC_TS, mts);
        return editor.commit();
    }

    private static boolean storeConversationSyncTimeStamp(String cts) {
        if (Logger.NETWORK_DATA) {
            Logger.d(TAG, "Updating ConversationSyncTime: " + cts);
        }
        SharedPreferences.Editor editor = preferences.getEditor();
        editor.putString(CONVERSATION_SYNC_TS, cts);
        return editor.commit();
    }

    private static String getConversationSyncTimeStamp() {
        return preferences.getString(CONVERSATION_SYNC_TS, FIRST_TIME_STAMP);
    }

    private static String getMessageSyncTime() {
        return preferences.getString(MESSAGE_SYNC_TS, FIRST_TIME_STAMP);
    }

    /**
     * The callback is completed at once when the socket is already connected or no activity exists
     * yet; otherwise it joins a running sync or starts a new one. The order disconnect, connect,
     * syncServer lets the socket come up while the HTTP pull runs, and the message loop waits for
     * it before it reports success.
     */
    public void synchronize(SynchronizationCallback callback) {
        if (isConnected()) {
            Logger.d(this, "Bubbly is connected via WebSocket and is up-to-date");
            if (callback != null) {
                callback.onComplete();
            }
        } else if (BubblyApplication.getInstance().getCurrentActivity() == null) {
            Logger.d(this, "Bubbly has not yet fully started - not syncing yet");
            if (callback != null) {
                callback.onComplete();
            }
        } else {
            // The check of isSyncing and the reset of run state happen in one locked block, so two
            // concurrent callers cannot both start a run.
            synchronized (lock) {
                if (isSyncing) {
                    Logger.d(this, "Already syncing, no need another");
                    addCallback(callback);
                    return;
                }
                // also clear the flag in onError() and onSuccess
                isSyncing = true;
                isSynced = false;
                wsFail = 0;
                pageSize = INITIAL_PAGE_SIZE;
                clearCallbacks();
                addCallback(callback);
            }
            Logger.i(this, "Starting message synchronization");
            // Disconnecting first keeps connect() from returning early because isConnected() still
            // reports the old socket as connected.
            disconnect();
            connect();
            syncServer();
        }
    }

    /**
     * Starts nothing itself: a running sync sees restart at its next check and calls syncServer,
     * which then reads the cleared cursors; with no sync running only the timestamps are cleared.
     */
    public void forceSyncRestart() {
        synchronized (lock) {
            restart = true;
            Logger.w(this, "Forcing a restart of the sync");
            clearSyncTimestamps();
        }

    }

    /**
     * Each round starts here, first with conversations and then with messages. restart is cleared
     * before the request goes out, so a forceSyncRestart arriving later is still seen by the
     * listeners.
     */
    private void syncServer() {
        String cTimeStamp = getConversationSyncTimeStamp();
        Logger.i(this, "Synchronize with server from: " + cTimeStamp);
        synchronized (lock) {
            restart = false;
        }
        try {
            RequestBuilder.request(new ConversationsSyncRequest(cTimeStamp)).parsedBy(new ConversationsParser()).singleThreaded("conversationSync").notifying(new ConversationSyncListener()).go();
        } catch (RuntimeException e) {
            Logger.logException(e);
            synchronized (lock) {
                isSyncing = false;
                isSynced = false;
                sendCallbackError(-400);
            }
        }
    }

    /**
     * Entities are looked up by their server id column, not by the local _ID; a null result means
     * the row is not stored yet.
     */
    private Conversation getConversation(DatabaseCompartment dbc, String id) {
        return dbc.query(Conversation.class).withSelection("id = ?", id).get();
    }

    private Participant getParticipant(DatabaseCompartment dbc, String conversation, String user) {
        return dbc.query(Participant.class).withSelection("conversation_id = ? AND user_id = ?", conversation, user).get();
    }

    /**
     * Removes every participant row of the conversation so the incoming list can replace it.
     */
    private void deleteParticipant(DatabaseCompartment dbc, String conversation) {
        dbc.delete(Participant.class, "conversation_id = ? ", conversation);
    }

    private Message getMessage(DatabaseCompartment dbc, String id) {
        return dbc.query(Message.class).withSelection("id = ?", id).get();
    }

    private MessageStatus getMessageStatus(DatabaseCompartment dbc, String messageID, String userID) {
        return dbc.query(MessageStatus.class).withSelection("message_id = ? and receiver_id = ?", messageID, userID).get();
    }

    /**
     * Upserts or deletes one conversation matched by server id and returns its local key. A
     * deleted conversation that was never stored returns null, and one that was stored returns the
     * key of the removed row.
     */
    private Long mergeConversation(DatabaseCompartment dbc, Conversation conversation) {
        Conversation dbConversation = getConversation(dbc, conversation.getId());
        Long pk = dbConversation == null ? null : dbConversation.getPK();
        if (conversation.isDeleted()) {
            if (dbConversation != null) {
                if (Logger.NETWORK_DATA) {
                    Logger.d(this, "DELETE conversation " + dbConversation);
                }
                dbc.delete(dbConversation);
            }
        } else {
            if (dbConversation != null) {
                // Updating by the stored _ID keeps the local key unchanged, because the incoming
                // object carries no key of its own; for example, a stored row with _ID 7 is
                // overwritten in place and 7 is returned.
                dbc.update(Conversation.class, cupboard().withEntity(Conversation.class).toContentValues(conversation), BaseColumns._ID + " = ?", String.valueOf(pk));
            } else {
                pk = dbc.put(conversation);
            }
            // An incoming conversation with an empty participant list leaves the stored
            // participants untouched; a non-empty list fully replaces them.
            if (conversation.getParticipants().size() > 0) {
                deleteParticipant(dbc, conversation.getId());
            }
            for (Participant participant : conversation.getParticipants()) {
                Participant dbParticipant = getParticipant(dbc, conversation.getId(), participant.getUserId());
                if (dbParticipant != null) {
                    participant.assumeIdentity(dbParticipant.getPK());
                }
                dbc.put(participant);
                if (Logger.NETWORK_DATA) {
                    Logger.d(this, (dbParticipant == null ? "INSERT " : "UPDATE ") + participant);
                }
            }
            if (Logger.NETWORK_DATA) {
                Logger.d(this, (dbConversation == null ? "INSERT " : "UPDATE ") + conversation);
            }
        }
        return pk;
    }

    /**
     * Upserts or deletes one message by server id. assumeIdentity copies the stored key onto the
     * incoming object, so put overwrites that row instead of inserting a duplicate; with no stored
     * row the key is null and put inserts, returning the new key.
     */
    private Long mergeMessage(DatabaseCompartment dbc, Message message) {
        Message dbMessage = getMessage(dbc, message.getId());
        Long pk = dbMessage == null ? null : dbMessage.getPK();
        if (message.isDeleted()) {
            if (dbMessage != null) {
                if (Logger.NETWORK_DATA) {
                    Logger.d(this, "DELETE message " + dbMessage);
                }
                dbc.delete(dbMessage);
            }
        } else {
            message.assumeIdentity(pk);
            pk = dbc.put(message);
            if (Logger.NETWORK_DATA) {
                Logger.d(this, (dbMessage == null ? "INSERT " : "UPDATE ") + message);
            }
        }
        return pk;
    }

    /**
     * Rows are keyed by the pair message_id and receiver_id. A new pair is inserted whole, while
     * an existing one gets only the non-null times, so a read event without delivered_time keeps
     * the stored delivered time.
     */
    private void mergeMessageStatus(DatabaseCompartment dbc, MessageStatus messageStatus) {
        MessageStatus dbMessageStatus = getMessageStatus(dbc, messageStatus.getMessage_id(), messageStatus.getReceiver_id());
        if (dbMessageStatus == null) {
            dbc.put(messageStatus);
            // The count of all status rows is read only to be logged; the cursor is closed right
            // after.
            Cursor DeliveredStatusCursos = cupboard().withContext(BubblyApplication.getInstance()).query(BubblyProvider.getUriFor(MessageStatus.class), MessageStatus.class).getCursor();
            int DeliveredStatusCount = DeliveredStatusCursos.getCount();
            DeliveredStatusCursos.close();
            Log.d("Message", "" + DeliveredStatusCount);
        } else {
            ContentValues cv = new ContentValues();
            if (messageStatus.getRead_time() != null) {
                cv.put("read_time", messageStatus.getRead_time());
            }
            if (messageStatus.getDelivered_time() != null) {
                cv.put("delivered_time", messageStatus.getDelivered_time());
            }
            dbc.update(MessageStatus.class, cv, " message_id = ? and receiver_id=?", messageStatus.getMessage_id(), messageStatus.getReceiver_id());
        }
    }

    /**
     * Null callbacks are dropped, so synchronize(null) from onDisconnect registers nothing.
     */
    private void addCallback(SynchronizationCallback callback) {
        if (callback != null) {
            callbacks.add(callback);
        }
    }

    private void clearCallbacks() {
        callbacks.clear();
    }

    /**
     * Each callback runs in its own try block, so one that throws does not stop the others from
     * being told.
     */
    private void sendCallbackComplete() {
        for (SynchronizationCallback callback : callbacks) {
            try {
                callback.onComplete();
            } catch (RuntimeException e) {
                Logger.logException(e);
            }
        }
    }

    private void sendCallbackError(int httpError) {
        for (SynchronizationCallback callback : callbacks) {
            try {
                callback.onError(httpError);
            } catch (RuntimeException e) {
                Logger.logException(e);
            }
        }
    }

    /**
     * Rebuilds the upload queue from every stored message with is_synced = 0 and starts the upload
     * chain with connection errors reported. The contains check relies on Message.equals to skip
     * duplicates, and the database is closed in finally even if the query fails.
     */
    public void uploadMessages(Context context, UploadMessageCallBackListener uploadMessageCallBackListener) {
        synchronized (mQueue) {
            mQueue.clear();
            SQLiteDatabase database = new BubblySQLiteHelper(context).getReadableDatabase();
            try {
                QueryResultIterable<Message> messages = cupboard().withDatabase(database).query(Message.class)
                        .withSelection("is_synced = ?", "0").query();
                for (Message message : messages) {
                    if (!mQueue.contains(message)) {
                        mQueue.add(message);
                    }
                }
            } finally {
                database.close();
            }
        }
        uploadQueue(true, uploadMessageCallBackListener);
    }

    /**
     * Starts at most one upload request and returns; that request's
     * UploadMessageListener.onFinally calls back here, so messages go up one after another.
     * Messages failing isValid are dropped from the queue.
     */
    private void uploadQueue(boolean notifyConnectionError, UploadMessageCallBackListener uploadMessageCallBackListener) {
        synchronized (mQueue) {
            do {
                Message message = null;
                //dequeue from head until we get a valid message to upload or break out with it empty
                while (message == null && !mQueue.isEmpty()) {
                    message = mQueue.poll();
                    if (!message.isValid()) {
                        message = null;
                    }
                }
                if (message == null) {
                    //don't initiate any new requests, the message queue is exhausted
                    break;
                } else {
                    RequestBuilder.request(new MessageAddRequest(message)).parsedBy(new MessageParser())
                            .alwaysNotify(true).notifying(new UploadMessageListener(message, notifyConnectionError, uploadMessageCallBackListener)).go();
                    return;
                }
            } while (!mQueue.isEmpty());
            // Reached only once the queue is exhausted, so the caller's onFinally fires once at
            // the end of the chain, not per message.
            if (uploadMessageCallBackListener != null) uploadMessageCallBackListener.onFinally();
        }
    }

    /**
     * Same as uploadMessages but without the duplicate check when filling the queue.
     */
    void uploadMessagesStatus(Context context, UploadMessageCallBackListener uploadMessageCallBackListener) {
        synchronized (mQueue) {
            mQueue.clear();
            SQLiteDatabase database = new BubblySQLiteHelper(context).getReadableDatabase();
            try {
                QueryResultIterable<Message> messages = cupboard().withDatabase(database).query(Message.class)
                        .withSelection("is_synced = ?", "0").query();
                for (Message message : messages) {
                    mQueue.add(message);
                }
            } finally {
                database.close();
            }
        }
        uploadQueue(true, uploadMessageCallBackListener);
    }

    /**
     * Opens the WebSocket only when a net client exists, login is true, a session token is present
     * and an activity is running; any missing precondition returns quietly with isConnecting
     * untouched. After the locked check, isConnecting stays true until the callback's
     * onConnectCompleted or onDisconnect clears it.
     */
    private void connect() {
        BubblyApplication application = BubblyApplication.getInstance();
        Activity activity = application.getCurrentActivity();
        Client client = application.getNetClient();
        if (client == null) {
            Logger.w(this, "No NetClient set - wait for reconnection");
        } else {
            final String urlBase = client.getNetworkConfig().getSocketUrl();
            final String token = communicationManager.getSessionToken();
            if (login) {
                if (Utils.isNullOrEmpty(token)) {
                    Logger.d(this, "User is not logged in, cannot connect to WebSocket without valid session token");
                } else if (activity == null) {
                    Logger.d(this, "The application has not initialized yet - no Activity - cannot connect WebSocket");
                } else {
                    synchronized (lock) {
                        if (isConnecting) {
                            Logger.d(this, "WebSocket is already trying to connect, wait for your turn");
                            return;
                        } else if (isConnected()) {
                            Logger.d(this, "WebSocket is already connected, no need to reconnect");
                            return;
                        }
                        isConnecting = true;
                    }
                    Logger.i(this, "Connecting Websocket for instant notifications");
                    // The session token travels as a session_token query parameter, encoded by the
                    // Uri builder.
                    final String url = Uri.parse(urlBase).buildUpon().appendQueryParameter("session_token", token).build().toString();
                    if (Logger.NETWORK_DATA) {
                        Logger.d(this, "Using socket url:" + url);
                    }
                    Runnable runnable = new Runnable() {
                        public void run() {
                            SocketIOClient.connect(url, new WebSocketCallback(url), new Handler());
                        }
                    };
                    // connect on the UI thread
                    activity.runOnUiThread(runnable);
                }
            }
        }
    }

    /**
     * Only requests the disconnect; webSocket is cleared later in WebSocketCallback.onDisconnect,
     * which also triggers a new sync.
     */
    public void disconnect() {
        synchronized (lock) {
            if (isConnected()) {
                Logger.i(this, "Disconnecting Websocket");
                try {
                    webSocket.disconnect();
                } catch (NullPointerException ex) {
                    // ignored
                }
            }
        }
    }

    /**
     * Connected means a socket was stored by onConnectCompleted and the client still reports
     * itself connected.
     */
    public boolean isConnected() {
        synchronized (lock) {
            return webSocket != null && webSocket.isConnected();
        }
    }

    /**
     * One listener per uploaded message. notifyConnectionError is handed on to the next
     * uploadQueue call in onFinally, so once one error has been handled the rest of the chain
     * stays silent.
     */
    private class UploadMessageListener extends SingleObjectParseCompletedListener<Message> {
        private boolean notifyConnectionError;
        private Message upload;
        private UploadMessageCallBackListener uploadMessageCallBackListener;

        UploadMessageListener(Message upload, boolean notifyConnectionError, UploadMessageCallBackListener uploadMessageCallBackListener) {
            super("item");
            this.notifyConnectionError = notifyConnectionError;
            this.upload = upload;
            this.uploadMessageCallBackListener = uploadMessageCallBackListener;
        }

        @Override
        public void onError(Context context, int errorCode) {
            // Only the first error of a chain is handled; later errors skip both the toast and
            // super.onError.
            if (notifyConnectionError) {
                // Only alert the first time
                notifyConnectionError = false;
                // these errors only show a toast instead of the default handling
                if ((errorCode == ServerError.CONNECT_EXCEPTION) || (errorCode == ServerError.NO_SESSION_EXCEPTION)
                        || (errorCode == ServerError.UNKNOWN_HOST_EXCEPTION) || (errorCode == ServerError.NOT_SUBMITTED)) {
                    Toaster.toast(R.string.cant_sync_now);
                } else {
                    super.onError(context, errorCode);
                }
            }
        }

        @Override
        public void onReceived(Context context, Message update) {
            BubblyApplication.getInstance().logAnalyticEvent("IM: Private Message Success");
            SQLiteDatabase database = new BubblySQLiteHelper(context).getWritableDatabase();
            Long pk;
            try {
                DatabaseCompartment dbc = cupboard().withDatabase(database);
                pk = mergeMessage(dbc, update);
            } finally {
                database.close();
            }
            context.getContentResolver().notifyChange(BubblyProvider.getUriFor(Message.class, pk), null);
            upload.postUpload();
        }

        @Override
        public void onFinally(Context context) {
            uploadQueue(notifyConnectionError, uploadMessageCallBackListener);
        }
    }

    /**
     * Handles one page of the message pull and decides whether to fetch another page, wait for the
     * WebSocket, fail or finish.
     */
    private class MessageSyncListener extends GenericParseCompletedListener {
        @Override
        public void onSuccess(Context context, Map<String, Object> parameters) {
            // A pending restart abandons this page and starts over from conversations; otherwise a
            // socket is requested if none is connected or connecting.
            synchronized (lock) {
                if (restart) {
                    Logger.w(this, "Restart sync detected onSuccess of getting messages");
                    syncServer();
                    return;
                } else if (!(isConnected() || isConnecting)) {
                    connect();
                }
            }
            String startTimestamp = (String) parameters.get("start_ts");
            final String endTimestamp = (String) parameters.get("end_ts");
            // When the cursors match, storing end_ts would repeat the same request forever, so the
            // page is discarded and the round reruns from conversations with twice the page size,
            // e.g. 200 becomes 400.
            if (Utils.isStringEqual(startTimestamp, endTimestamp)) {
                // If all records in the page have the same time stamp, resync with larger page size
                pageSize = pageSize * 2;
                Logger.w(Synchronizer.this, "All records in the page have the same timestamp - increasing page size to " + pageSize);
                syncServer();
            } else {
                // Any page spanning more than one timestamp drops the size back to the initial
                // value.
                pageSize = INITIAL_PAGE_SIZE;
                final List<Message> serverItems = (List<Message>) parameters.get("items");
                Collections.reverse(serverItems);
                // Caches conversations per page, so each conversation is read or created once even
                // if many messages belong to it.
                final HashMap<String, Conversation> conversations = new HashMap<String, Conversation>();
                SQLiteDatabase database = new BubblySQLiteHelper(context).getWritableDatabase();
                // The merge runs at lowest thread priority; finally restores the default even if
                // the merge throws.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
                try {
                    DatabaseCompartment dbc = cupboard().withDatabase(database);
                    for (Message message : serverItems) {
                        // Deleted messages are removed by server id before any conversation
                        // lookup, so they never create or touch a conversation.
                        if (message.isDeleted()) {
                            dbc.delete(Message.class, "id = ?", message.getId());
                            continue;
                        }
                        String cId = message.getConversationId();
                        Conversation conversation = conversations.get(cId);
                        if (conversation == null) {
                            conversation = dbc.query(Conversation.class).withSelection("id = ?", cId).get();
                            // A message whose conversation is not stored creates a minimal
                            // conversation from the message's user and conversation id.
                            if (conversation == null) {
                                conversation = new Conversation(message.getUser(), cId);
                                dbc.put(conversation);
                            } else {
                                conversation.postCreate(context);
                            }
                            // save the conversation so we only need to do this 1 time per conversation
                            conversations.put(cId, conversation);
                        }
                        // Only the changed columns are written, by server id, so other stored
                        // conversation fields are kept.
                        ContentValues cv = new ContentValues();
                        conversation.setLastUpdated(message.getCreated());
                        cv.put("last_updated", message.getCreated());
                        // The flag becomes true when the conversation already has a last message,
                        // this message is a different one, it is not from the logged-in user, and
                        // the flag is not yet set. If the flag is false it is written as false
                        // again, and once true it stays true for the rest of the page, even for
                        // the user's own messages.
                        if (conversation.getLastMessage() != null && !conversation.isLastMessage(message) && !message.isFromLoggedInUser() && !conversation.hasNewMessage()) {
                            conversation.setNewMessageAvailable(true);
                            cv.put("has_new_message", true);
                        } else if (!conversation.hasNewMessage()) {
                            conversation.setNewMessageAvailable(false);
                            cv.put("has_new_message", false);
                        }
                        dbc.update(Conversation.class, cv, "id = ?", cId);
                        mergeMessage(dbc, message);
                    }
                } finally {
                    database.close();
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
                }
                // The message cursor advances only after the page's writes have finished and the
                // database is closed; observers are notified afterwards.
                storeMessageSyncTimeStamp(endTimestamp);
                ContentResolver resolver = context.getContentResolver();
                resolver.notifyChange(BubblyProvider.getUriFor(Conversation.class), null);
                resolver.notifyChange(BubblyProvider.getUriFor(Message.class), null);
                boolean finishing = false;
                int delay = 0;
                String message;
                // A non-empty page means another round. An empty page with the socket up finishes
                // successfully, while an empty page without it waits 5 s and retries. With wsFail
                // at 0 through 4 there are five retries, and the sixth empty page without a socket
                // fails with -400.
                synchronized (lock) {
                    boolean empty = serverItems.isEmpty();
                    boolean connected = isConnected();
                    if (empty) {
                        if (restart) {
                            Logger.w(this, "Restart sync detected after message update");
                            syncServer();
                            return;
                        } else if (!connected) {
                            if (wsFail < 5) {
                                message = "Websocket has not connected - resyncing";
                                delay = 5000;
                                wsFail++;
                            } else {
                                message = "Syncing failed - cannot connect WebSocket";
                                isSyncing = false;
                                isSynced = false;
                                pageSize = INITIAL_PAGE_SIZE;
                                finishing = true;
                                sendCallbackError(-400);
                            }
                        } else {
                            message = "Successfully finishing sync up to " + endTimestamp;
                            isSyncing = false;
                            isSynced = true;
                            finishing = true;
                            sendCallbackComplete();
                            Logger.i(Synchronizer.this, "Finished syncing - passing control to WebSockets");
                        }
                    } else {
                        message = "More messages to get";
                    }
                    if (Logger.NETWORK_DATA) {
                        Logger.i(Synchronizer.this, message);
                    }
                }
                // connect() is tried again before the wait, and the sleep blocks this listener
                // thread for the whole delay.
                if (!finishing) {
                    if (delay > 0) {
                        connect();
                        try {
                            Thread.sleep(delay);
                        } catch (InterruptedException ignore) {
                        }
                    }
                    // Every further page starts a full round again, first with conversations
                    // through syncServer.
                    syncServer();
                }
            }
        }

        @Override
        public void onError(Context context, int errorCode) {
            Logger.w(this, "Syncing failed getting Messages with error " + errorCode);
            synchronized (lock) {
                isSyncing = false;
                isSynced = false;
                pageSize = INITIAL_PAGE_SIZE;
                sendCallbackError(errorCode);
            }
        }

        @Override
        public void onFinally(Context context) {
            // If there is data on upload queue, then upload the messages
            uploadMessages(context, null);
        }
    }

    /**
     * Merges the conversations changed since the stored cursor and then starts the message pull.
     */
    private class ConversationSyncListener extends GenericParseCompletedListener {
        @Override
        public void onSuccess(Context context, Map<String, Object> parameters) {
            synchronized (lock) {
                if (restart) {
                    Logger.w(this, "Restart sync detected onSuccess of getting conversations");
                    syncServer();
                    return;
                }
            }
            List<Conversation> items = (List<Conversation>) parameters.get("items");
            // Items are merged in the reverse of the order the parser returned them.
            Collections.reverse(items);
            SQLiteDatabase database = new BubblySQLiteHelper(context).getWritableDatabase();
            ContentResolver resolver = context.getContentResolver();
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
            try {
                DatabaseCompartment dbc = cupboard().withDatabase(database);
                for (Conversation conversation : items) {
                    mergeConversation(dbc, conversation);
                }
                resolver.notifyChange(BubblyProvider.getUriFor(Conversation.class), null);
            } finally {
                database.close();
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
            }
            // The conversation cursor is stored only if no restart was requested during the merge;
            // otherwise the round reruns from the cleared cursors.
            synchronized (lock) {
                if (restart) {
                    syncServer();
                    Logger.w(this, "Restart sync detected after inserting conversations");
                    return;
                }
                storeConversationSyncTimeStamp((String) parameters.get("end_ts"));
            }
            try {
                // Messages are requested from the stored message cursor with the current page
                // size, which a page of identical timestamps may have doubled.
                RequestBuilder.request(new MessagesSyncRequest(getMessageSyncTime(), pageSize)).parsedBy(new MessagesParser()).notifying(new MessageSyncListener()).singleThreaded("MessageSync").go();
            } catch (RuntimeException e) {
                // A runtime failure starting the message request ends the run with -400.
                Logger.logException(e);
                synchronized (lock) {
                    isSyncing = false;
                    isSynced = false;
                    sendCallbackError(-400);
                }
            }
        }

        @Override
        public void onError(Context context, int errorCode) {
            Logger.w(this, "Syncing failed getting Conversations with error " + errorCode);
            synchronized (lock) {
                isSyncing = false;
                isSynced = false;
                sendCallbackError(errorCode);
            }
        }
    }

    /**
     * One instance per connection attempt; it becomes the socket's connect, disconnect, error and
     * "data" event handler, and its id tags every log line.
     */
    private class WebSocketCallback implements ConnectCallback, DisconnectCallback, ErrorCallback, EventCallback {
        private String url;
        private int id;

        private WebSocketCallback(String url) {
            this.url = url;
            id = wsCounter++;
        }

        @Override
        public void onConnectCompleted(Exception ex, SocketIOClient client) {
            synchronized (lock) {
                isConnecting = false;
                if (ex != null) {
                    isSynced = false;
                    Logger.w(Synchronizer.this, "WebSocket #" + id + " failed to connect: " + ex + "\n" + url);
                    client.disconnect();
                    return;
                }
                webSocket = client;
                webSocket.setDisconnectCallback(this);
                webSocket.setErrorCallback(this);
                webSocket.addListener("data", this);
            }
            Logger.i(Synchronizer.this, "Websocket #" + id + " has connected on " + url);
        }

        @Override
        public void onError(String error) {
            Logger.w(Synchronizer.this, "WebSocket #" + id + " error: " + error + "\n" + url);
        }

        @Override
        public void onDisconnect(Exception e) {
            synchronized (lock) {
                webSocket = null;
                isSynced = false;
                isConnecting = false;
            }
            if (e == null) {
                Logger.d(Synchronizer.this, "WebSocket  #" + id + "disconnected from " + url);
            } else {
                Logger.d(Synchronizer.this, "WebSocket  #" + id + "disconnected with exception: " + e + "\n" + url);
            }
            if ((e != null) && !(e instanceof IOException) && !(e instanceof ArrayIndexOutOfBoundsException) && !(e instanceof NumberFormatException)) {
                Logger.logException(e);
            }
            synchronize(null);
        }

        @Override
        public void onEvent(String event, JSONArray argument, Acknowledge acknowledge) {
            Gson gson = BaseJSONParserImpl.getGsonbuilder();
            String type = null;
            String data = null;
            try {
                String messageJSON = argument.getString(0);
                SocketEvent socketEvent = gson.fromJson(messageJSON, SocketEvent.class);
                data = socketEvent.getData();
                type = socketEvent.getType();
                if (Logger.JSON) {
                    Logger.d(Synchronizer.this, "WebSocket Data '" + type + "':" + messageJSON);
                    Logger.d(Synchronizer.this, "WebSocket received new '" + type + "':" + data);
                }
                Context context = BubblyApplication.getInstance();
                SQLiteDatabase database = new BubblySQLiteHelper(context).getWritableDatabase();
                try {
                    DatabaseCompartment dbc = cupboard().withDatabase(database);
                    if ("delivered".equalsIgnoreCase(type) || "read".equalsIgnoreCase(type)) {
                        MessageStatus messageStatus = gson.fromJson(data, MessageStatus.class);
                        // A status whose sender and receiver are the same user, ignoring case, is
                        // not stored.
                        if (!messageStatus.getSender_id().equalsIgnoreCase(messageStatus.getReceiver_id())) {
                            ContentResolver resolver = context.getContentResolver();
                            mergeMessageStatus(dbc, messageStatus);
                            resolver.notifyChange(BubblyProvider.getUriFor(Message.class), null);
                        }
                    } else if ("message".equals(type)) {
                        Message message = gson.fromJson(data, Message.class);
                        message.postJSON();
                        Logger.d(this, "Websocket received: " + message);
                        Conversation conversation = dbc.query(Conversation.class).withSelection("id = ?", message.getConversationId()).get();
                        if(conversation == null) {
                            // A message for an unknown conversation builds a new conversation,
                            // which mergeConversation then inserts.
                            conversation = new Conversation(message.getUser(), message.getConversationId());
                        }
                        conversation.setLastUpdated(message.getCreated());
                        conversation.setStatus(1);
                        // The new-message flag is only ever set here, never cleared, so a message
                        // from the logged-in user keeps the stored state.
                        if (!message.isFromLoggedInUser()) {
                            conversation.setNewMessageAvailable(true); //only flag this for the display if this is not from the loggedInUser
                        }
                        ContentResolver resolver = context.getContentResolver();
                        Long cPk = mergeConversation(dbc, conversation);
                        Long mPk = mergeMessage(dbc, message);
                        resolver.notifyChange(BubblyProvider.getUriFor(Conversation.class, cPk), null);
                        resolver.notifyChange(BubblyProvider.getUriFor(Message.class, mPk), null);
                        // The cursors advance only while isSynced, so during an HTTP pull live
                        // events cannot move them ahead of pages not yet fetched.
                        synchronized (lock) {
                            if (isSynced) {
                                storeConversationSyncTimeStamp(conversation.getLastUpdated());
                                storeMessageSyncTimeStamp(message.getCreated());
                            }
                        }
                    } else if ("conversation".equals(type)) {
                        Conversation conversation = gson.fromJson(data, Conversation.class);
                        Logger.d(this, "WebSocket received: " + conversation);
                        conversation.postJSON();
                        Long pk = mergeConversation(dbc, conversation);
                        context.getContentResolver().notifyChange(BubblyProvider.getUriFor(Conversation.class, pk), null);
                        synchronized (lock) {
                            if (isSynced) {
                                storeConversationSyncTimeStamp(conversation.getLastUpdated());
                            }
                        }
                    } else {
                        Logger.w(Synchronizer.this, "WebSocket received unknown type '" + type + "': " + data);
                    }
                } finally {
                    database.close();
                }
            } catch (JSONException e) {
                Logger.d(Synchronizer.this, "JSON exception when parsing json: " + e);
                Logger.logException(e);
            } catch (RuntimeException e) {
                Logger.e(Synchronizer.this, "Problem processing event '" + event + "': " + argument);
                Logger.logException(e);
            }
        }
    }

    /**
     * Gson target for the WebSocket envelope; data is kept as a raw JSON string for the second
     * decode in onEvent.
     */
    private class SocketEvent {

        @Expose
        private String session_token;
        @Expose
        private String type;
        @Expose
        private String data;

        public String getType() {
            return type;
        }

        public String getData() {
            return data;
        }

        @Override
        public String toString() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }
}
