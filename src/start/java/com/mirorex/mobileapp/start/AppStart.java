/*
 * Runs the whole app as Robolectric starts it, then calls each native module as JS would and
 * prints what each call produced. launch builds the Application from the manifest, resolves the
 * launcher activity by class name and takes it through setup. start resumes a JsHost on that
 * activity and passes both to example. example moves time with the main looper's shadow and reads
 * started activities from the application's shadow. Its steps must stay in order, because later
 * calls read state that earlier ones leave behind.
 */
package com.mirorex.mobileapp.start;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.ReaderConnectionController;
import com.assaabloy.mobilekeys.api.ble.OpeningResult;
import com.assaabloy.mobilekeys.api.ble.OpeningStatus;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;

import com.mirorex.mobileapp.host.JsHost;

import m.z1.ZineOne;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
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
        // getLaunchIntentForPackage gives null when the manifest declares no launcher activity,
        // and getComponent() would then throw, so the manifest must have one.
        Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        // setup() runs create, start, postCreate, resume and visible, so the activity returned is
        // already resumed.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        System.out.println("Launcher activity started: " + activity.getClass().getName());
        return activity;
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        // resume makes this activity the host's current one, which the activity-bound modules
        // (orientation, wallet suppression) read.
        JsHost js = JsHost.of(activity.getApplication()).resume(activity);
        System.out.println("Native modules: " + js.modules.keySet());
        example(js, activity);
    }

    private static void example(JsHost js, Activity activity) throws Exception {
        // Work posted to the main thread, timers included, runs only when this looper is idled, so
        // later steps idle it before reading results.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        Application app = activity.getApplication();

        js.call("ToastModule", "show", "Welcome back", 0);
        System.out.println("  toast shown: " + ShadowToast.getTextOfLatestToast());
        js.call("CallbackModule", "sendCallback", "ping", "callback");
        js.call("OpenSettingsModule", "openSettings");
        // getNextStartedActivity returns and removes the oldest recorded intent, so each print
        // consumes exactly the start made by the call before it.
        System.out.println("  started: " + shadowOf(app).getNextStartedActivity());

        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ScanResult guest = new ScanResult();
        guest.SSID = "Guest";
        guest.capabilities = "[WPA2-PSK-CCMP][ESS]";
        // The scan results are seeded before connectToSSID runs, and the print after the call
        // reads the first configured network, which throws if none was added.
        shadowOf(wifi).setScanResults(List.of(guest));
        js.call("WifiModule", "connectToSSID", "Guest", "secret", "promise");
        System.out.println("  configured network: " + wifi.getConfiguredNetworks().get(0).SSID);
        js.call("WifiModule", "isEnabled", "callback");
        js.call("WifiModule", "setEnabled", false);
        // isEnabled is asked on both sides of setEnabled(false), so the log holds one answer from
        // before the switch and one from after.
        js.call("WifiModule", "isEnabled", "callback");
        js.call("WifiModule", "disconnectFromSSID");
        js.call("WifiModule", "disconnectRemoveSSID", "Guest", "callback");

        js.call("WayfindingModule", "toggleWayfinding", "WLV");
        // Reads the first entry logged under that tag; get(0) fails the run if toggleWayfinding
        // logged nothing there.
        System.out.println("  non-fatal recorded: " + ShadowLog.getLogsForTag("Crashlytics").get(0).msg);
        js.call("WebViewModule", "toggleWebview", "{\"webViewUrl\":\"https://example.com/offers\",\"headerTitle\":\"Offers\",\"interceptedUrl\":\"\"}");
        System.out.println("  started: " + shadowOf(app).getNextStartedActivity());
        js.call("WebViewModule", "toggleSSOWebview", "https://example.com/sso");
        System.out.println("  started: " + shadowOf(app).getNextStartedActivity());

        js.call("DeviceInfoModule", "getDeviceModel", "callback");
        js.call("DeviceInfoModule", "getDeviceId", "callback");
        // getDeviceId is asked twice, so the log shows whether the second answer matches the
        // first.
        js.call("DeviceInfoModule", "getDeviceId", "callback");
        js.call("DeviceInfoModule", "setAppTerminatedStatus", "callback");
        // The status is written before it is read, so the read follows a write made in this run.
        js.call("DeviceInfoModule", "getAppTerminatedStatus", "callback");
        js.call("OrientationModule", "orientationLandscape");
        // getRequestedOrientation reads back what the module set on the resumed activity; the
        // portrait call after it should reverse it.
        System.out.println("  requested orientation: " + activity.getRequestedOrientation());
        js.call("OrientationModule", "orientationPotrait");
        System.out.println("  requested orientation: " + activity.getRequestedOrientation());
        js.call("InboxModule", "openInboxScreen", "WLV");
        System.out.println("  started: " + shadowOf(app).getNextStartedActivity());
        js.call("InboxModule", "getContentCardCount");

        js.call("TaggingModule", "setCustomerId", "P100");
        js.call("TaggingModule", "tagEvent", "appOpen");
        js.call("TaggingModule", "tagHamburgerEvent", "hamburgerMenu", "P100", "true", "WLV", "false", "true");
        js.call("TaggingModule", "tagRecommendationEvent", "recommendation", "WLV");
        js.call("TaggingModule", "setGeolocation", "geolocation", "36.12", "-115.17");
        // Prints every entry under that SDK's log tag, in log order, after the five tagging calls
        // above.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ZineOne")) {
            System.out.println("  ZineOne got: " + item.msg);
        }
        // ZineOne's replies, as its SDK hands them to the app's handler.
        ZineOne.dataHandler.handle(Map.of("message", "{\"welcomeMessage\":\"Hi P100\"}"));
        // One reply is a JSON object and the other a JSON array, so both shapes reach the handler;
        // idle() then runs whatever it posted to the main thread.
        ZineOne.dataHandler.handle(Map.of("message", "[{\"segmentId\":\"s1\"}]"));
        main.idle();
        // The INTERNET grant comes before both segment calls, the first with an empty key and the
        // second with a non-empty one.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        js.call("SegmentModule", "initializeNativeSegment", "", "callback", "callback");
        js.call("SegmentModule", "initializeNativeSegment", "wk_demo", "callback", "callback");

        js.call("CustomTimer", "setCustomTimeout", 1000);
        // 1000 ms of looper time lets the one-shot timeout come due once.
        main.idleFor(Duration.ofMillis(1000));
        js.call("CustomTimer", "setCustomInterval", 1000);
        // Per CustomTimerModuleTest the interval ticks at once, then every 1000 ms, so 2000 ms
        // gives three ticks before the clear.
        main.idleFor(Duration.ofMillis(2000));
        js.call("CustomTimer", "clearCustomInterval");

        js.call("SeosAPI", "getSDKVersion");
        // start must precede InitLock; SeosAPITest shows InitLock before start giving only the
        // setupEndpoint log.
        js.call("SeosAPI", "start", Map.of("lockServiceCode", "1234"));
        js.call("SeosAPI", "isEndpointSetup", "promise");
        // The empty code fails with INVALID_INVITATION_CODE and lists no keys; the non-empty code
        // on the next call sets the endpoint up.
        js.call("SeosAPI", "InitLock", Map.of("invitationCode", ""));
        js.call("SeosAPI", "InitLock", Map.of("invitationCode", "AB12-CD34-EF56-GH78"));
        // After a successful InitLock this resolves to a positive id, where before it resolved to
        // 0.
        js.call("SeosAPI", "getEndpointId", "promise");
        // Starts foreground scanning with the unlock notification, which StopOpeningLock removes
        // further down.
        js.call("SeosAPI", "SetMobileKey", "key", "callback");
        // The lock's side, played through the door-key SDK's stand-in.
        ReaderConnectionController reader = MobileKeysApi.getInstance().getReaderConnectionController();
        Reader door = new Reader("Front door");
        // Reader events reach JS only while scanning, so these must fall between SetMobileKey and
        // StopOpeningLock; the closed event carries the result bytes as uppercase hex.
        reader.onReaderConnectionOpened(door, OpeningType.PROXIMITY_ENHANCED);
        reader.onReaderConnectionClosed(door, new OpeningResult(OpeningStatus.SUCCESS, new byte[]{(byte) 0x90, 0}, OpeningType.PROXIMITY_ENHANCED));
        reader.onReaderConnectionFailed(door, OpeningType.PROXIMITY_ENHANCED, OpeningStatus.TIMED_OUT);
        main.idle();
        js.call("SeosAPI", "StopOpeningLock");
        js.call("SeosAPI", "terminateEndpoint");

        // With the NFC feature on and an activity resumed, SuppressWallet puts that activity in
        // NFC reader mode; without NFC hardware it answers that the adapter is null.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        js.call("PassPresentationSuppression", "SuppressWallet", "callback");
    }
}
