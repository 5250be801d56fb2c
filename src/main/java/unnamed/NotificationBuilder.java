/*
 * Collects a notification's parts in public fields and builds it through
 * android.app.Notification.Builder. The icon, defaults and flags are set on the notification
 * template and carried over to the built notification.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public final class NotificationBuilder {

    public final Notification notification = new Notification();
    public CharSequence contentTitle;
    public CharSequence contentText;
    public String category;
    public int priority;
    public int visibility;
    public PendingIntent contentIntent;
    public PendingIntent fullScreenIntent;
    /** Shown as buttons in list order. */
    public final List<NotificationAction> actions = new ArrayList<>();

    private final Context context;
    private final String channelId;

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    public static CharSequence styledText(String text) {
        return text;
    }

    /** Sets the flag mask on the template when on is true, clears it otherwise. */
    public void setFlag(int mask, boolean on) {
        if (on) {
            notification.flags |= mask;
        } else {
            notification.flags &= ~mask;
        }
    }

    public Notification build() {
        // Channels exist from API 26; older levels build without one.
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, channelId)
                : new Notification.Builder(context);
        b.setSmallIcon(notification.icon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setCategory(category)
                .setPriority(priority)
                .setVisibility(visibility)
                .setDefaults(notification.defaults)
                .setContentIntent(contentIntent)
                // FLAG_HIGH_PRIORITY comes from the template's flags below.
                .setFullScreenIntent(fullScreenIntent, false);
        for (NotificationAction a : actions) {
            b.addAction(a.icon, a.title, a.intent);
        }
        Notification n = b.build();
        n.flags |= notification.flags;
        return n;
    }
}
