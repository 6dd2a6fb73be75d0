// Stand-in for Flutter's MethodChannel.MethodCallHandler (the Flutter engine is not part of this project).
package channel;

import android.content.pm.PackageManager;

/** Serves the method calls of one channel. */
public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result) throws PackageManager.NameNotFoundException;
}
