// Stand-in for @react-native-firebase/crashlytics' helper: its source needs firebase-crashlytics,
// which no registry here serves, so a recorded exception is logged under the tag "Crashlytics".
package io.invertase.firebase.crashlytics;

import android.util.Log;

public class ReactNativeFirebaseCrashlyticsNativeHelper {

    public static void recordNativeException(Throwable throwable) {
        Log.e("Crashlytics", "Non-fatal: " + throwable, throwable);
    }
}
