package com.mirorex.mobileapp.start;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.mirorex.mobileapp.host.JsHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric and the JS host's part in one short example: the calls JS would
 * make on each native module, with what they answer and the events they emit.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** Creates the Application from the manifest and launches its launcher activity. */
    public static Activity launch() throws ClassNotFoundException {
        Application application = RuntimeEnvironment.getApplication();
        System.out.println("Application started: " + application.getClass().getName());
        Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        System.out.println("Launcher activity started: " + activity.getClass().getName());
        return activity;
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        JsHost js = JsHost.of(activity.getApplication()).resume(activity);
        System.out.println("Native modules: " + js.modules.keySet());
        example(js);
    }

    private static void example(JsHost js) throws Exception {
    }
}
