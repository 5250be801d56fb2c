/*
 * Guards for platform features that exist only from a given API level. The ensure methods throw
 * on older levels, so a caller's catch or its own level check decides what happens instead.
 */
package unnamed;

import android.app.PictureInPictureParams;
import android.os.Build;

public final class CompatHelper {

    private CompatHelper() {}

    /** Notification channels exist from API 26. */
    public static void ensureChannelSupport() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            throw new UnsupportedOperationException("Notification channels need API 26");
        }
    }

    /** PictureInPictureParams exist from API 26. */
    public static void ensurePipSupport() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            throw new UnsupportedOperationException("Picture-in-picture params need API 26");
        }
    }

    public static PictureInPictureParams.Builder newPipBuilder() {
        return new PictureInPictureParams.Builder();
    }
}
