/*
 * Turns incoming push intents into system notifications, and also builds the ongoing audio player
 * notification. createNotification reads the link from the "url" extra, or from "x-url" when that
 * is empty, and wraps it in a NotificationDetails. One of two update methods, picked by the URI
 * scheme, fills in the type, notification id, icon, message and in-app link; links neither method
 * recognizes are dropped. Feed, activity and message payloads build up in static lists shared
 * across calls, so repeated pushes of one group reuse one id and grow one stacked notification
 * until clearNotifications empties the lists and cancels everything.
 */
package com.garvelin.c2dm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.garvelin.R;
import com.garvelin.api.user.UserGenericParser;
import com.garvelin.api.user.UserGetRequest;
import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.interfaces.CommunicationManager;
import com.garvelin.interfaces.SynchronizationCallback;
import com.garvelin.model.stickers.StickerPack;
import com.garvelin.net.RequestBuilder;
import com.garvelin.stickers.StickerManager;
import com.garvelin.utils.Logger;
import com.garvelin.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class BubblyNotifications {
    private static final String TAG = "BubblyNotifications";

    /** Extra for the 'push payload' text in notifications. */
    public static final String PAYLOAD = "payload";
    private static final String CALL_ID = "callId";
    private static final String USER_NAME = "userName";
    /** Extra for the 'tab' this call belongs to. */
    public static final String TAB = "tab";
    /** Extra for the conversation id. */
    private static final String ID = "id";

    /** Tab values representing categorized destination notifications. */
    private static final String TAB_FEED = "feed";
    private static final String TAB_NOTIFICATION = "notification";
    private static final String TAB_ACTIVITY = "activity";
    private static final String TAB_PROFILE = "profile";
    private static final String TAB_MESSAGES = "messages";
    private static final String TAB_CELEBRITITES = "celebs";
    private static final String TAB_CELEBRITY = "profiles";
    private static final String TAB_STICKER = "stickers";

    /** Notification IDs for each group of notifications. */
    private static final int NOTIFICATIONID_FEED = 75431;
    private static final int NOTIFICATIONID_ACTIVITY = 75432;
    private static final int NOTIFICATIONID_MESSAGES = 75433;
    private static final int NOTIFICATIONID_APP_SUB = 75434;
    private static final int NOTIFICATIONID_STICKER = 75435;
    private static final int NOTIFICATIONID_CELEB = 75436;
    /**
     * A fixed id means each createPlayerNotification call replaces the previous player
     * notification, and clearPlayerNotifications can cancel it without any other state.
     */
    private static final int NOTIFICATIONID_PLAYER = 11111;

    /**
     * Per-group payload histories that live across pushes. updateForBubblyScheme hands each list
     * to NotificationDetails by reference, so addNotification prepends to the shared list. Only
     * clearNotifications empties them.
     */
    private static final List<String> mFeedNotifications = new LinkedList<String>();
    private static final List<String> mActivityNotifications = new LinkedList<String>();
    private static final List<String> mMessageNotifications = new LinkedList<String>();
    /**
     * Distinct conversation ids seen since the last clear. While it holds exactly one id, the
     * message link opens that conversation directly.
     */
    private static final Set<String> mConversationIds = new HashSet<String>();

    /**
     * Query parameter set to "no" on the in-app link when the group already holds more than one
     * payload.
     */
    public static final String DEEPER = "deeper";

    /** Set of tab values deal with Activity tracking. */
    private static final Set<String> ACTIVITY_TYPES = new HashSet<String>();
    static {
        // These three tab values share NOTIFICATIONID_ACTIVITY and one payload list.
        ACTIVITY_TYPES.add(TAB_ACTIVITY);
        ACTIVITY_TYPES.add(TAB_NOTIFICATION);
        ACTIVITY_TYPES.add(TAB_PROFILE);
    }

    /**
     * Handles one push intent. A bubbly link goes to updateForBubblyScheme and an http link goes
     * to updateForSubscriptionPurchase. Any other scheme, or a path neither method accepts, is
     * logged and nothing is posted.
     */
    public static void createNotification(final Context ctx,  final Intent intent) {
        String payload = intent.getStringExtra(PAYLOAD);
        String url = intent.getStringExtra("url");
        if(Utils.isNullOrEmpty(url)) {
            url = intent.getStringExtra("x-url");
        }
        Logger.i(TAG, "Received push notification: " + intent + "\nURL: " + url + "\nPayload: " + payload);

        final NotificationDetails details = new NotificationDetails(url);
        boolean schemeDetected = false;

        if (details.isScheme("bubbly")) {
            schemeDetected = updateForBubblyScheme(ctx, details, payload);
        } else if (details.isScheme("http")) {
            schemeDetected = updateForSubscriptionPurchase(ctx, details, payload);
        }

        if (!schemeDetected) {
            Logger.e(TAG, "Unrecognized scheme/URI - ignoring: " + url);
            return;
        }

        Logger.d(TAG, details.toString());
        // Message pushes are posted at once, and then the communication manager is asked to sync
        // conversations. A sync failure is only logged, and the notification already shown stays.
        if (details.isType(TAB_MESSAGES)) {
            postNotification(ctx, details.getId(), details.createNotification(ctx));
            CommunicationManager mngr = BubblyApplication.getInstance().getNetClient().getCommunicationManager();
            mngr.sync(new SynchronizationCallback() {
                @Override
                public void onComplete() {

                }

                @Override
                public void onError(int httpErrorCode) {
                    Logger.logException(new RuntimeException("Received GCM but failed to synchronize conversations. Can't show notification for " + details));
                }
            });

        } else {
            // Posted under the id chosen by the update method, so a repeated fixed id replaces the
            // earlier notification.
            postNotification(ctx, details.getId(), details.createNotification(ctx));
        }
    }

    /**
     * Handles http links by looking for a whole path segment, checked in the order celebs,
     * stickers, profiles; the first one found wins. Each case sets a fixed id and has one side
     * effect: it renews the session, queues the sticker pack named by the last path segment, or
     * requests the user whose id is the last segment. For example, the path /stickers/abc queues
     * pack "abc". Returns false when no segment matches or the sticker pack is unknown, so the
     * caller posts nothing.
     */
    private static boolean updateForSubscriptionPurchase(final Context ctx, final NotificationDetails details, final String payload) {
        boolean schemeFound = false;
        if (details.pathContains(TAB_CELEBRITITES)) {
            details.setType(TAB_CELEBRITITES);
            details.setId(NOTIFICATIONID_APP_SUB);
            // just renew the session
            BubblyApplication.getInstance().getNetClient().getCommunicationManager().renewSession(null);
        } else if (details.pathContains(TAB_STICKER)) {
            details.setType(TAB_STICKER);
            details.setId(NOTIFICATIONID_STICKER);
            // The download request will be added to the download queue
            List<String> list = details.getUri().getPathSegments();
            String packageName = list.get(list.size() - 1);
            StickerPack sp = StickerManager.getInstance().getStickerPack(packageName);
            if (sp == null) {
                Logger.e(TAG, "There is no sticker pack called: " + packageName);
                return schemeFound;
            }
            StickerManager.getInstance().addDownload(sp);
        } else if (details.pathContains(TAB_CELEBRITY)) {
            List<String> list = details.getUri().getPathSegments();
            String id = list.get(list.size() - 1);
            details.setType(TAB_CELEBRITY);
            details.setId(NOTIFICATIONID_CELEB);

            Logger.d(TAG, "Querying celebrity " + id + " from server");
            RequestBuilder.request(new UserGetRequest().setUserId(id)).parsedBy(new UserGenericParser()).go();
        } else {
            return schemeFound;
        }
        // The payload list stays empty here, so createTitle falls back to this message and the
        // notification shows the raw payload. Tapping it opens the original http URI.
        details.setIcon(R.drawable.bubbly_menu_ico);
        details.setMessage(payload);
        details.setIntentUri(details.getUri());
        return true;
    }

    /**
     * Maps bubbly links by exact path to an in-app link of the form bubbly-link/section/id, then
     * picks the notification group from the type. For /post and /profile the type comes from the
     * tab query argument, while /conversation always counts as messages. For example, path /post
     * with tab=feed and callId=42 gives type "feed" and link bubbly-link/posts/42. Returns false
     * for any other path.
     */
    private static boolean updateForBubblyScheme(final Context ctx, final NotificationDetails details, final String payload) {
        boolean schemeFound = true;
        final Uri.Builder builder = new Uri.Builder();
        builder.path("bubbly-link");

        if (details.isPathSame("/post")) {
            details.setType(details.getArgument(TAB));
            builder.appendPath("posts");
            builder.appendPath(details.getArgument(CALL_ID));
        } else if (details.isPathSame("/profile")) {
            details.setType(details.getArgument(TAB));
            builder.appendPath("profiles");
            builder.appendPath(details.getArgument(USER_NAME));
        } else if (details.isPathSame("/conversation")) {
            details.setType(TAB_MESSAGES);
            builder.appendPath("conversations");
            // The id is recorded before the size test. The first conversation since the last clear
            // therefore links to itself, and a repeat of that same id still does. A second
            // distinct id raises the size to 2, and the link stops at the conversations list.
            mConversationIds.add(details.getArgument(ID));
            if (mConversationIds.size() == 1) {
                    builder.appendPath(details.getArgument(ID));
            }
        } else {
            schemeFound = false;
        }

        if (!schemeFound) {
            return schemeFound;
        }

        // Each of these three groups has a fixed id and a shared payload list. A new push in the
        // same group replaces the earlier notification with one listing all payloads, newest
        // first.
        if (details.isType(TAB_FEED)) {
            details.setId(NOTIFICATIONID_FEED);
            details.setIcon(R.drawable.notification_feed);
            details.setMessage(ctx.getString(R.string.new_posts));
            details.setNotifications(mFeedNotifications);
            details.addNotification(payload);

        } else if (details.isTypeIn(ACTIVITY_TYPES)) {
            details.setId(NOTIFICATIONID_ACTIVITY);
            details.setIcon(R.drawable.notification_activity);
            details.setMessage(ctx.getString(R.string.new_notifications));
            details.setNotifications(mActivityNotifications);
            details.addNotification(payload);
            // Only activity links carry the tab, because three tab values share this one group.
            builder.appendQueryParameter(TAB, details.getType());

        } else if (details.isType(TAB_MESSAGES)) {
            details.setId(NOTIFICATIONID_MESSAGES);
            details.setIcon(R.drawable.bubbly_menu_ico);
            details.setMessage(ctx.getString(R.string.new_messages));
            details.setNotifications(mMessageNotifications);
            details.addNotification(payload);

        } else {

            // Any other type gets a random id from 1 to 100000 and a fresh empty list. The payload
            // is not added, so the title is the generic update message and each such push shows as
            // its own notification.
            details.setId((new Random()).nextInt(100000) + 1);
            details.setIcon(R.drawable.bubbly_menu_ico);
            details.setMessage(ctx.getString(R.string.new_updates));
            details.setNotifications(new ArrayList<String>(1));
        }

        if (details.getNotifications().size() > 1) {
            // we have more than one notification, don't jump deeper into the app
            builder.appendQueryParameter(DEEPER, "no");
        }
        // createPendingIntent later passes this link to the app's starting intent.
        details.setIntentUri(builder.build());
        return schemeFound;
    }

    /**
     * Posting under an id that is already shown replaces that notification.
     */
    private static void postNotification(final Context ctx, int notificationID, final Notification noti) {
        NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(notificationID, noti);
    }

    /**
     * Cancels every notification of the app, the player one included. It also resets the payload
     * lists and conversation ids, so the next push starts a new stack and a conversation link may
     * again open directly.
     */
    public static void clearNotifications(Context ctx) {
        Logger.d(TAG, "Clearing notifications");
        NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();
        mActivityNotifications.clear();
        mFeedNotifications.clear();
        mMessageNotifications.clear();
        mConversationIds.clear();
    }

    public static void clearPlayerNotifications(Context ctx) {
        NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(NOTIFICATIONID_PLAYER);
    }

    /**
     * Builds the ongoing player notification from a custom layout. The title and hint depend on
     * whether a user name is given, and the play/stop control broadcasts PLAY or STOP to
     * PlayerIntentReceiver. bm must be non-null with both sides at least 5 pixels, because smaller
     * sides scale to zero. The 20% copy serves as both image and large icon, so 500x300 becomes
     * 100x60. USER_NAME must be non-null, and callId must be non-null when USER_NAME is not empty.
     */
    public static void createPlayerNotification(Context ctx, String callId, String USER_NAME, Bitmap bm, Bitmap playButton) {
        String ticker;
        Notification noti;
        Bitmap smallIcon;

        Intent startActivityIntent = new Intent();

        // Using RemoteViews to bind custom layouts into Notification
        RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.custom_notification);

        Intent switchIntent = new Intent(ctx, PlayerIntentReceiver.class);

        PendingIntent pendingIntent;

        smallIcon = Bitmap.createScaledBitmap(bm, (int) (bm.getWidth() * 0.2), (int) (bm.getHeight() * 0.2), false);

        // An empty user name means nothing is playing, so the control sends PLAY. Otherwise the
        // title names the user and the control sends STOP.
        if (USER_NAME.length() == 0) // no call - use generic notification message
        {
            pendingIntent = PendingIntent.getActivity(ctx, 0, startActivityIntent, 0);
            views.setTextViewText(R.id.title, ctx.getString(R.string.bubbly_player));
            views.setTextViewText(R.id.description, ctx.getString(R.string.bubbly_player_hint1));
            switchIntent.setAction("android.intent.action.PLAY");
        } else {

            pendingIntent = PendingIntent.getActivity(ctx, 0, startActivityIntent, 0);
            views.setTextViewText(R.id.title, ctx.getString(R.string.bubbly_player_nowplaying) + " " + USER_NAME);
            views.setTextViewText(R.id.description, ctx.getString(R.string.bubbly_player_hint2));
            switchIntent.setAction("android.intent.action.STOP"); // need to close player
            // These titles override the default set above. An empty callId marks an intro, and a
            // callId of exactly "comments" marks a comment, since matches requires the whole
            // string to match.
            if (callId.length() == 0) // user intro call
                views.setTextViewText(R.id.title, ctx.getString(R.string.bubbly_player_nowplaying_intro) + " " + USER_NAME);
            if (callId.matches("comments")) // this is a comment
                views.setTextViewText(R.id.title, ctx.getString(R.string.bubbly_player_nowplaying_comment) + " " + USER_NAME);
        }

        views.setImageViewBitmap(R.id.notifiation_image, smallIcon);

        // On older versions the description is replaced by the third hint and no play/stop image
        // is set.
        if (Utils.hasHoneycomb()) // Currently we apply new HoneyComb layout for Android >= 3
        {
            views.setImageViewBitmap(R.id.play_stop, playButton);
            ticker = ctx.getString(R.string.bubbly_player_ticker1);
        } else {
            views.setTextViewText(R.id.description, ctx.getString(R.string.bubbly_player_hint3));
            ticker = ctx.getString(R.string.bubbly_player_ticker2);
        }

        NotificationManager notificationmanager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx).setWhen(System.currentTimeMillis()).setSmallIcon(R.drawable.bubbly_menu_ico).setLargeIcon(smallIcon).setContentIntent(pendingIntent).setAutoCancel(false).setTicker(ticker);

        noti = builder.build();
        // The custom RemoteViews replaces the builder's content view. The flags are overwritten to
        // just FLAG_ONGOING_EVENT, so the user cannot swipe the notification away.
        noti.contentView = views;
        noti.flags = Notification.FLAG_ONGOING_EVENT;

        // Setting the click intent after contentView was assigned still takes effect, because the
        // same RemoteViews object is only sent when notify runs.
        PendingIntent pending_switchIntent = PendingIntent.getBroadcast(ctx, 0, switchIntent, 0);

        views.setOnClickPendingIntent(R.id.play_stop, pending_switchIntent);

        // A failure to post is logged instead of thrown, so the scaled copy below is still
        // recycled.
        try {
            notificationmanager.notify(NOTIFICATIONID_PLAYER, noti);
        } catch (Exception e) {
            Logger.logException(e);
        }


        smallIcon.recycle();

    }
}
