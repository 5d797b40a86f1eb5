/*
 * Holds what one push link resolves to and builds the Android notification from it. The
 * constructor parses the URL and copies every query parameter into a map. BubblyNotifications then
 * sets the type, id, icon, message, payload list and target link, and finally calls
 * createNotification. The payload list may be a static list shared with BubblyNotifications, so
 * addNotification changes state that later pushes see.
 */
package com.garvelin.c2dm;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.garvelin.R;
import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Wrapper for C2DM/GCM Notifications.
 */
public class NotificationDetails {
    public static final String CLEAR_NOTIFICATIONS = "CLEAR_NOTIFICATIONS";
    private int icon;
    private int id;
    private String message;
    /**
     * Starts empty and is replaced by setNotifications, possibly with a list shared across
     * instances.
     */
    private List<String> notifications = new ArrayList<String>();
    /**
     * For a repeated query name, this keeps the value getQueryParameter returns, which is the
     * first one.
     */
    private Map<String, String> arguments = new HashMap<String, String>();
    private Uri uri;
    private String type;
    private Uri intentUri;

    /**
     * An opaque link such as mailto:x makes getQueryParameterNames throw
     * UnsupportedOperationException, so the constructor fails.
     */
    public NotificationDetails(final String url) {
        uri = Uri.parse(url);
        for(String v: getQueryParameterNames(uri)) {
            arguments.put(v, uri.getQueryParameter(v));
        }
    }

    public Uri getUri() {
        return uri;
    }

    public String getScheme() {
        return uri.getScheme();
    }

    /**
     * The comparison is case-sensitive, so "HTTP" does not match "http".
     */
    public boolean isScheme(final String scheme) {
        return getScheme().equals(scheme);
    }

    public String getPath() {
        return uri.getPath();
    }

    public boolean isPathSame(final String path) {
        return getPath().equals(path);
    }

    /**
     * Matches a whole decoded path segment, not a substring: "stickers" is found in /a/stickers/x
     * but not in /stickerspack.
     */
    public boolean pathContains(final String partfOpath) {
        return uri.getPathSegments().contains(partfOpath);
    }

    public void setType(final String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public boolean isType(final String tType) {
        return Utils.isStringEqual(type, tType);

    }

    public boolean isTypeIn(final Set<String> tTypeSet) {
        return tTypeSet.contains(type);
    }

    public void setId(final int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setIcon(final int icon) {
        this.icon = icon;
    }

    public int getIcon() {
        return icon;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setNotifications(final List<String> notifications) {
        this.notifications = notifications;
    }

    /**
     * Inserts at the front, so the newest payload is used for a single-item title and comes first
     * in the inbox lines.
     */
    public void addNotification(final String message) {
        notifications.add(0, message);
    }

    public List<String> getNotifications() {
        return notifications;
    }

    public void setIntentUri(final Uri intentUri) {
        this.intentUri = intentUri;
    }

    /**
     * With no payloads the title is the message, and with exactly one it is that payload. With
     * more it is the count before the message, so 3 payloads and the message "new posts" give "3
     * new posts".
     */
    public String createTitle() {
        String text = message;
        if (notifications.size() <= 1) {
            if(notifications.size() != 0) {
                text = notifications.get(0).toString();
            }
        } else {
            text = notifications.size() + " " + message;
        }
        return text;
    }

    /**
     * The opened activity receives CLEAR_NOTIFICATIONS set to true along with the link built by
     * BubblyNotifications.
     */
    public PendingIntent createPendingIntent(final Context ctx) {
        Intent startActivityIntent = BubblyApplication.getInstance().getStartingIntent(ctx, intentUri);
        startActivityIntent.putExtra(CLEAR_NOTIFICATIONS, true);
        return PendingIntent.getActivity(ctx, 0, startActivityIntent, 0);
    }


    public String getArgument(final String key) {
        return arguments.get(key);
    }

    public boolean hasArgument(final String key) {
        return arguments.containsKey(key);
    }

    /**
     * The content title is the user name, and both the text and the big text come from
     * createTitle. With zero or one payload the result is a plain big-text notification. Two or
     * more switch to an inbox style with createTitle as the expanded title and one line per
     * payload, newest first. The payload count is shown as content info.
     */
    public Notification createNotification(final Context ctx) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx)
            .setContentTitle(BubblyApplication.getInstance().getUserName())
            .setDefaults(Notification.DEFAULT_SOUND)
            .setAutoCancel(true)
            .setContentIntent(createPendingIntent(ctx))
            .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), icon))
            .setStyle(new NotificationCompat.BigTextStyle().bigText(createTitle()))
            .setContentText(createTitle())
            .setContentInfo(String.valueOf(notifications.size()))
            .setSmallIcon(Utils.hasHoneycomb() ? R.drawable.bubbly_menu_ico : R.drawable.bubbly_menu_ico_grey)
            .setWhen(System.currentTimeMillis());

        Notification noti;
        if(notifications.size() <= 1) {
            noti = builder.build();
        } else {
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle(builder)
                .setBigContentTitle(createTitle())
                .setSummaryText(BubblyApplication.getInstance().getUserName());

            for(String note: getNotifications()) {
                inboxStyle.addLine(note);
            }
            noti = inboxStyle.build();
        }
        return noti;
    }

    /**
     * Collects the distinct decoded query names in order of first appearance. It splits the raw
     * query on '&' and takes each piece up to its first '='; a piece without '=' is a name on its
     * own. For example, "a=1&b&a=2" gives [a, b].
     */
    private static Set<String> getQueryParameterNames(Uri uri) {
        if (uri.isOpaque()) {
            throw new UnsupportedOperationException("This isn't a hierarchical URI.");
        }

        String query = uri.getEncodedQuery();
        Set<String> encoded;
        if (query == null) {
            encoded = Collections.emptySet();
        } else {
            Set<String> names = new LinkedHashSet<String>();
            int start = 0;
            do {
                int next = query.indexOf('&', start);
                int end = (next == -1) ? query.length() : next;

                int separator = query.indexOf('=', start);
                // An '=' beyond the next '&' belongs to a later parameter, so this name ends at
                // the '&'.
                if (separator > end || separator == -1) {
                    separator = end;
                }

                String name = query.substring(start, separator);
                names.add(Uri.decode(name));

                // Move start to the next parameter.
                start = end + 1;
            } while (start < query.length());

            encoded = Collections.unmodifiableSet(names);
        }
        return encoded;
    }

    @Override
    public String toString() {
        return "NotificationDetails [id=" + id + ", type=" + type + ", message=" + message + ", uri=" + uri + ", intentUri=" + intentUri + "]";
    }
}
