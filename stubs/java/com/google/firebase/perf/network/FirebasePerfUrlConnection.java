// Stand-in for Firebase Performance's URL instrumentation (firebase-perf is not served by any
// registry here): the connection is handed back as is, unmeasured.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {

    public static Object instrument(Object connection) {
        return connection;
    }
}
