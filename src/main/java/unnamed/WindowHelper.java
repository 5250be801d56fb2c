/*
 * Lock-screen window settings that exist as Activity methods from API 27.
 */
package unnamed;

import android.app.Activity;

public final class WindowHelper {

    private WindowHelper() {}

    public static void setShowOnLockScreen(Activity activity) {
        activity.setShowWhenLocked(true);
    }

    public static void setTurnScreenOn(Activity activity) {
        activity.setTurnScreenOn(true);
    }
}
