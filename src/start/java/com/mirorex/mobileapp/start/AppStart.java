package com.mirorex.mobileapp.start;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.ReaderConnectionController;
import com.assaabloy.mobilekeys.api.ble.OpeningResult;
import com.assaabloy.mobilekeys.api.ble.OpeningStatus;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;

import com.mirorex.mobileapp.host.JsHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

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
        example(js, activity);
    }

    private static void example(JsHost js, Activity activity) throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());

        js.call("CustomTimer", "setCustomTimeout", 1000);
        main.idleFor(Duration.ofMillis(1000));
        js.call("CustomTimer", "setCustomInterval", 1000);
        main.idleFor(Duration.ofMillis(2000));
        js.call("CustomTimer", "clearCustomInterval");

        js.call("SeosAPI", "getSDKVersion");
        js.call("SeosAPI", "start", Map.of("lockServiceCode", "1234"));
        js.call("SeosAPI", "isEndpointSetup", "promise");
        js.call("SeosAPI", "InitLock", Map.of("invitationCode", ""));
        js.call("SeosAPI", "InitLock", Map.of("invitationCode", "AB12-CD34-EF56-GH78"));
        js.call("SeosAPI", "getEndpointId", "promise");
        js.call("SeosAPI", "SetMobileKey", "key", "callback");
        // The lock's side, played through the door-key SDK's stand-in.
        ReaderConnectionController reader = MobileKeysApi.getInstance().getReaderConnectionController();
        Reader door = new Reader("Front door");
        reader.onReaderConnectionOpened(door, OpeningType.PROXIMITY_ENHANCED);
        reader.onReaderConnectionClosed(door, new OpeningResult(OpeningStatus.SUCCESS, new byte[]{(byte) 0x90, 0}, OpeningType.PROXIMITY_ENHANCED));
        reader.onReaderConnectionFailed(door, OpeningType.PROXIMITY_ENHANCED, OpeningStatus.TIMED_OUT);
        main.idle();
        js.call("SeosAPI", "StopOpeningLock");
        js.call("SeosAPI", "terminateEndpoint");

        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        js.call("PassPresentationSuppression", "SuppressWallet", "callback");
    }
}
