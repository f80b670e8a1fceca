/*
 * Puts every native module that Packager creates into a fresh JsHost, keyed by the module's name,
 * and resumes the host with a live Activity. Module methods are then invoked by name through
 * js.call, as the React bridge would invoke them. The host's log records each invocation as a
 * "call " line and each reply as a line of its own: callback invocations, promise resolutions and
 * emitted events. answers strips the invocation lines so assertions see replies in order. Other
 * effects are read from Robolectric shadows: started activities, toasts, the Crashlytics and
 * ZineOne log tags, WifiManager state and SharedPreferences. setUp runs before every test, so no
 * test sees another's host, activity or log.
 */
package com.mirorex.mobileapp.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.Toast;

import com.facebook.react.bridge.NativeModule;
import com.mirorex.mobileapp.InboxActivity;
import com.mirorex.mobileapp.WebViewActivity;
import com.mirorex.mobileapp.host.JsHost;
import com.mirorex.mobileapp.packages.Packager;

import m.z1.ZineOne;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Each module as Packager hands it to React, called as JS would call it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ModulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private JsHost js;
    private Activity activity;

    @Before
    public void setUp() {
        // The host's context, not the Application, is what the modules are constructed with.
        js = new JsHost(app);
        for (NativeModule module : new Packager().createNativeModules(js.context)) {
            // js.call looks modules up by this key, so the name a test passes must equal getName()
            // exactly.
            js.modules.put(module.getName(), module);
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Modules that act on the current activity, such as WebView, Orientation and Inbox, use
        // the one resumed here. The test with no activity builds its own host instead.
        js.resume(activity);
    }

    /** The log less the lines of the calls themselves: what JS got back. */
    private List<String> answers() {
        // Reply lines look like "Module.method callback: (args)", "Module.method resolve: (value)"
        // or "emit event: payload".
        return js.log.stream().filter(line -> !line.startsWith("call ")).collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void toastShowsTheMessage() throws Exception {
        js.call("ToastModule", "show", "Saved", Toast.LENGTH_LONG);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void callbackAnswersWithTheMessage() throws Exception {
        // A "callback" string argument becomes a callback whose invocation is logged with its
        // arguments. Here it echoes "ping" back.
        js.call("CallbackModule", "sendCallback", "ping", "callback");
        assertEquals(Collections.singletonList("CallbackModule.sendCallback callback: (ping)"), answers());
    }

    @Test
    public void openSettingsOpensThisAppsDetails() throws Exception {
        js.call("OpenSettingsModule", "openSettings");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The data URI is "package:" followed by the application's own package name.
        assertEquals("package:com.mirorex.mobileapp", intent.getDataString());
    }

    @Test
    public void wayfindingRecordsANonFatal() throws Exception {
        js.call("WayfindingModule", "toggleWayfinding", "WLV");
        // The module logs a Throwable carrying "Wayfinding Disabled" and the site code as a
        // non-fatal, which the test reads back under the Crashlytics tag.
        assertEquals("Non-fatal: java.lang.Throwable: Wayfinding Disabled WLV",
                ShadowLog.getLogsForTag("Crashlytics").get(0).msg);
    }

    @Test
    public void webViewModuleOpensTheWebViewAndCustomTabs() throws Exception {
        js.call("WebViewModule", "toggleWebview", "{\"webViewUrl\":\"https://example.com\"}");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        // The JSON parameters travel unparsed as the WEBVIEW_PARAMS extra.
        assertEquals("{\"webViewUrl\":\"https://example.com\"}", intent.getStringExtra("WEBVIEW_PARAMS"));

        js.call("WebViewModule", "toggleSSOWebview", "https://sso.example.com/login");
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://sso.example.com/login", intent.getDataString());
        // The SSO URL opens as an ACTION_VIEW intent carrying the Custom Tabs session extra rather
        // than in WebViewActivity.
        assertTrue(intent.hasExtra("android.support.customtabs.extra.SESSION"));
    }

    @Test
    public void orientationLocksTheCurrentActivity() throws Exception {
        js.call("OrientationModule", "orientationLandscape");
        // The orientation request is applied to the activity resumed in setUp.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        js.call("OrientationModule", "orientationPotrait");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void inboxModuleOpensTheInboxAndEmitsTheBadgeCount() throws Exception {
        js.call("InboxModule", "openInboxScreen", "WLV");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(InboxActivity.class.getName(), intent.getComponent().getClassName());
        // The site code passes to InboxActivity as the sitecode_param extra.
        assertEquals("WLV", intent.getStringExtra("sitecode_param"));

        js.call("InboxModule", "getContentCardCount");
        // Braze answers -1 until it has synced content cards (no API key here).
        assertEquals(Collections.singletonList("emit inboxBadgeCount: -1"), answers());
    }

    @Test
    public void wifiConnectsToAScannedNetworkThenRemovesIt() throws Exception {
        WifiManager manager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The capability string marks the network as WPA2-PSK, which makes the module build a
        // WPA_PSK configuration rather than an open one.
        ScanResult guest = new ScanResult();
        guest.SSID = "Guest";
        guest.capabilities = "[WPA2-PSK-CCMP][ESS]";
        shadowOf(manager).setScanResults(Collections.singletonList(guest));

        // The scan it starts broadcasts its results, which the call's receiver registers.
        js.call("WifiModule", "connectToSSID", "Guest", "secret", "promise");
        WifiConfiguration added = manager.getConfiguredNetworks().get(0);
        // SSID and key come back wrapped in double quotes: Guest becomes "\"Guest\"".
        assertEquals("\"Guest\"", added.SSID);
        assertEquals("\"secret\"", added.preSharedKey);
        assertTrue(added.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        // The network last enabled on the shadow is the one just added, matched by its networkId.
        assertEquals(Integer.valueOf(added.networkId), shadowOf(manager).getLastEnabledNetwork().first);

        // The first removal finds the network and answers true. The second finds nothing left and
        // answers false.
        js.call("WifiModule", "disconnectRemoveSSID", "Guest", "callback");
        js.call("WifiModule", "disconnectRemoveSSID", "Guest", "callback");
        assertEquals(Arrays.asList("WifiModule.connectToSSID resolve: (null)",
                "WifiModule.disconnectRemoveSSID callback: (true)",
                "WifiModule.disconnectRemoveSSID callback: (false)"), answers());
        assertTrue(manager.getConfiguredNetworks().isEmpty());
    }

    @Test
    public void wifiReportsAndSetsItsState() throws Exception {
        // setEnabled and disconnectFromSSID log no reply, so only the two isEnabled answers
        // appear, each reflecting the preceding setEnabled.
        js.call("WifiModule", "setEnabled", false);
        js.call("WifiModule", "isEnabled", "callback");
        js.call("WifiModule", "setEnabled", true);
        js.call("WifiModule", "isEnabled", "callback");
        js.call("WifiModule", "disconnectFromSSID");
        assertEquals(Arrays.asList("WifiModule.isEnabled callback: (false)", "WifiModule.isEnabled callback: (true)"), answers());
    }

    @Test
    public void deviceInfoGivesModelAStableIdAndTheTerminatedFlag() throws Exception {
        ShadowBuild.setDevice("starqltesq");
        ShadowBuild.setModel("SM-G960U");
        // The device codename, not the model string, decides the answer: a known codename yields a
        // marketing name, while an unknown one comes back unchanged.
        js.call("DeviceInfoModule", "getDeviceModel", "callback");
        ShadowBuild.setDevice("unknowncodename");
        ShadowBuild.setModel("XY-1000");
        js.call("DeviceInfoModule", "getDeviceModel", "callback");
        js.call("DeviceInfoModule", "getDeviceId", "callback");
        js.call("DeviceInfoModule", "getDeviceId", "callback");
        // commit writes synchronously, so the module's next read already sees true.
        app.getSharedPreferences("default", 0).edit().putBoolean("appTerminatedStatus", true).commit();
        js.call("DeviceInfoModule", "getAppTerminatedStatus", "callback");
        // setAppTerminatedStatus stores false and answers with the stored value, which the
        // following get confirms.
        js.call("DeviceInfoModule", "setAppTerminatedStatus", "callback");
        js.call("DeviceInfoModule", "getAppTerminatedStatus", "callback");

        List<String> answers = answers();
        assertEquals(Arrays.asList("DeviceInfoModule.getDeviceModel callback: (Galaxy S9)",
                "DeviceInfoModule.getDeviceModel callback: (unknowncodename)"), answers.subList(0, 2));
        // The id is generated on the first call and stored under PREF_UNIQUE_ID in a file of the
        // same name. Both answers must carry that stored value.
        String id = app.getSharedPreferences("PREF_UNIQUE_ID", 0).getString("PREF_UNIQUE_ID", null);
        assertEquals(36, id.length());
        assertEquals(Collections.nCopies(2, "DeviceInfoModule.getDeviceId callback: (" + id + ")"), answers.subList(2, 4));
        assertEquals(Arrays.asList("DeviceInfoModule.getAppTerminatedStatus callback: (true)",
                "DeviceInfoModule.setAppTerminatedStatus callback: (false)",
                "DeviceInfoModule.getAppTerminatedStatus callback: (false)"), answers.subList(4, 7));
    }

    @Test
    public void deviceInfoAnswersTheTerminatedFlagWithNoActivity() throws Exception {
        // A host that is never resumed, with DeviceInfoModule as its only module, shows that the
        // terminated flag works without a current activity.
        JsHost background = new JsHost(app);
        background.modules.put("DeviceInfoModule", new DeviceInfoModule(background.context));
        app.getSharedPreferences("default", 0).edit().putBoolean("appTerminatedStatus", true).commit();
        background.call("DeviceInfoModule", "getAppTerminatedStatus", "callback");
        background.call("DeviceInfoModule", "setAppTerminatedStatus", "callback");
        assertEquals(Arrays.asList("DeviceInfoModule.getAppTerminatedStatus callback: (true)",
                "DeviceInfoModule.setAppTerminatedStatus callback: (false)"),
                background.log.stream().filter(line -> !line.startsWith("call ")).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void taggingPushesEventsToZineOneAndItsRepliesReachJs() throws Exception {
        // setCustomerId writes nothing under the ZineOne tag. Each tag call logs one JSON object
        // with event, customerId and payload, so index 0 is the hamburger event.
        js.call("TaggingModule", "setCustomerId", "P100");
        js.call("TaggingModule", "tagHamburgerEvent", "hamburgerMenu", "P100", "true", "WLV", "false", "true");
        js.call("TaggingModule", "tagRecommendationEvent", "recommendation", "WLV");
        js.call("TaggingModule", "setGeolocation", "geolocation", "36.12", "-115.17");
        js.call("TaggingModule", "tagEvent", "appOpen");

        List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("ZineOne");
        JSONObject hamburger = new JSONObject(sent.get(0).msg);
        assertEquals("hamburgerMenu", hamburger.getString("event"));
        assertEquals("P100", hamburger.getString("customerId"));
        assertEquals("true", hamburger.getJSONObject("payload").getString("digitalKeyAvailability"));
        assertEquals("WLV", new JSONObject(sent.get(1).msg).getJSONObject("payload").getString("locationId"));
        assertEquals("-115.17", new JSONObject(sent.get(2).msg).getJSONObject("payload").getString("longitude"));
        // A plain tagEvent sends an empty payload object.
        assertEquals(0, new JSONObject(sent.get(3).msg).getJSONObject("payload").length());

        // ZineOne.dataHandler receives replies. An object with welcomeMessage is emitted as
        // welcomeMessage, and a JSON array as recommendation, both as the raw text. Any other
        // object emits nothing.
        ZineOne.dataHandler.handle(Collections.singletonMap("message", "{\"welcomeMessage\": \"Hi P100\"}"));
        ZineOne.dataHandler.handle(Collections.singletonMap("message", "[{\"segmentId\": \"s1\"}]"));
        ZineOne.dataHandler.handle(Collections.singletonMap("message", "{\"other\": 1}"));
        assertEquals(Arrays.asList("emit welcomeMessage: {\"welcomeMessage\": \"Hi P100\"}",
                "emit recommendation: [{\"segmentId\": \"s1\"}]"), answers());
    }

    @Test
    public void segmentInitialisesWithAKeyAndReportsAnEmptyOne() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        // Both reply arguments are "callback", so success and failure log identically and differ
        // only in text. An empty write key answers with the error message, and a non-empty one
        // answers "Segment Initialized".
        js.call("SegmentModule", "initializeNativeSegment", "", "callback", "callback");
        js.call("SegmentModule", "initializeNativeSegment", "wk_test", "callback", "callback");
        assertEquals(Arrays.asList("SegmentModule.initializeNativeSegment callback: (writeKey must not be empty.)",
                "SegmentModule.initializeNativeSegment callback: (Segment Initialized)"), answers());
    }
}
