// Stand-in for @react-native-firebase/crashlytics' native helper, which hands the exception to
// FirebaseCrashlytics. firebase-crashlytics (20.x on Maven Central) can't be had in this build: it
// loads firebase-sessions, -installations, -datatransport and a newer firebase-common, and records
// only once a FirebaseApp is set up from the vendor's google-services config, which the project
// doesn't carry. So the exception is recorded in the log under the tag "Crashlytics".
package io.invertase.firebase.crashlytics;

import android.util.Log;

public class ReactNativeFirebaseCrashlyticsNativeHelper {

    public static void recordNativeException(Throwable throwable) {
        Log.e("Crashlytics", "Non-fatal: " + throwable, throwable);
    }
}
