package com.mirorex.mobileapp.start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the app under Robolectric, its host here (README, "Start"): runs {@link AppStart}, which
 * creates MainApplication from the manifest, launches the launcher activity and plays the JS host's
 * part against the app's native modules.
 */
public class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("start failed: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
