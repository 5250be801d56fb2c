/*
 * Stand-in for the Flutter engine's FlutterActivity, which no registry here serves. It is a plain
 * Activity; the engine that would render the Dart UI is not rebuilt.
 */
package unnamed;

import android.app.Activity;

public class FlutterActivity extends Activity {
}
