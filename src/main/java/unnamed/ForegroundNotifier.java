/*
 * Puts a service in the foreground under notification id 1001, the id that KeepAliveService's
 * own fallbacks use, so every path shows the same notification.
 */
package unnamed;

import android.app.Notification;
import android.app.Service;

public final class ForegroundNotifier {

    private static final int NOTIFICATION_ID = 1001;

    private ForegroundNotifier() {}

    public static void start(Service service, Notification notification) {
        service.startForeground(NOTIFICATION_ID, notification);
    }

    /** The type mask needs API 29; a type the manifest does not declare throws. */
    public static void startWithType(Service service, Notification notification, int type) {
        service.startForeground(NOTIFICATION_ID, notification, type);
    }
}
