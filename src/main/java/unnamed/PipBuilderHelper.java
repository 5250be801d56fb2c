/*
 * Picture-in-picture params settings that exist only from API 31.
 */
package unnamed;

import android.app.PictureInPictureParams;

public final class PipBuilderHelper {

    private PipBuilderHelper() {}

    public static void setAutoEnter(PictureInPictureParams.Builder builder, boolean enabled) {
        builder.setAutoEnterEnabled(enabled);
    }
}
