/*
 * Exercises SeosAPI through a JsHost, each test starting from a fresh door-key SDK singleton and
 * newly registered CytemexPackage modules. Assertions read the host's log, where events appear as
 * "emit Name: payload" and promise answers as "SeosAPI.method resolve: (value)"; count tallies
 * exact matching lines. The tests pin down the order the module needs: start before InitLock,
 * InitLock before the endpoint id turns positive, and SetMobileKey before reader events reach JS.
 * They also check the unlock notification that is shown while scanning.
 */
package com.cytemex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.ReaderConnectionController;
import com.assaabloy.mobilekeys.api.ble.OpeningResult;
import com.assaabloy.mobilekeys.api.ble.OpeningStatus;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.facebook.react.bridge.NativeModule;
import com.mirorex.mobileapp.host.JsHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import com.facebook.react.bridge.JavaOnlyMap;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SeosAPITest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final JsHost js = new JsHost(app);

    @Before
    public void newProcess() throws Exception {
        // The SDK is a process-wide singleton; each test starts as a fresh app process would.
        Field instance = MobileKeysApi.class.getDeclaredField("instance");
        // If MobileKeysApi has no field named instance, getDeclaredField throws
        // NoSuchFieldException and every test fails in setup; set(null, null) writes the static
        // field.
        instance.setAccessible(true);
        instance.set(null, null);
        // JUnit builds a new test instance, and so a new JsHost, for each test, and the modules
        // are registered into it after the reset.
        for (NativeModule module : new CytemexPackage().createNativeModules(js.context)) {
            js.modules.put(module.getName(), module);
        }
    }

    private int count(String line) {
        return Collections.frequency(js.log, line);
    }

    private void start() throws Exception {
        // JavaOnlyMap builds the map argument in plain Java, with no JS engine behind it.
        js.call("SeosAPI", "start", JavaOnlyMap.of("lockServiceCode", "1234"));
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void startReportsStartupOnceTheSdkAnswersAndAtOnceWhenRepeated() throws Exception {
        start();
        // The count is already 1 with no looper idling, so the SDK's answer arrives within the
        // call.
        assertEquals(1, count("emit EventSeosDidStartup: null"));

        start();
        // A repeated start still emits the startup event, raising the total to 2, and logs that
        // the SDK is already initialised.
        assertEquals(2, count("emit EventSeosDidStartup: null"));
        assertTrue(js.log.contains("emit EventSeosLog: {message=com.cytemex.core.SeosAPI Seos SDK is already initialized}"));
    }

    @Test
    public void initLockSetsUpTheEndpointAndListsItsKeys() throws Exception {
        js.call("SeosAPI", "isEndpointSetup", "promise");
        // Asked before start, these resolve false and 0, the first two resolve lines asserted
        // below.
        js.call("SeosAPI", "getEndpointId", "promise");
        start();
        js.call("SeosAPI", "InitLock", JavaOnlyMap.of("invitationCode", "AB12-CD34-EF56-GH78"));

        List<String> lists = js.log.stream().filter(l -> l.startsWith("emit EventSeosListMobileKeys")).toList();
        assertEquals(1, lists.size());
        // Exactly one key is listed, its id made only of hex digits and dashes.
        assertTrue(lists.get(0), lists.get(0).matches("emit EventSeosListMobileKeys: \\[\\{keyId=[-0-9a-f]+}]"));

        js.call("SeosAPI", "isEndpointSetup", "promise");
        js.call("SeosAPI", "getEndpointId", "promise");
        // Resolve lines in log order: the first three are fixed values, and the fourth is matched
        // only as a positive integer without a leading zero.
        List<String> answers = js.log.stream().filter(l -> l.contains("resolve")).toList();
        assertEquals(List.of("SeosAPI.isEndpointSetup resolve: (false)", "SeosAPI.getEndpointId resolve: (0)",
                "SeosAPI.isEndpointSetup resolve: (true)"), answers.subList(0, 3));
        assertTrue(answers.get(3), answers.get(3).matches("SeosAPI.getEndpointId resolve: \\([1-9]\\d*\\)"));

        // A second InitLock only updates the registered endpoint, which still holds the one key.
        js.call("SeosAPI", "InitLock", JavaOnlyMap.of("invitationCode", "AB12-CD34-EF56-GH78"));
        // setupEndpoint is still logged once in total, so the second InitLock did not set the
        // endpoint up again.
        assertEquals(1, count("emit EventSeosLog: {message=com.cytemex.core.SeosAPI setupEndpoint}"));
        // The identical list line now appears twice, once per InitLock, with the same key id.
        assertEquals(2, count(lists.get(0)));
    }

    @Test
    public void initLockWithAnEmptyInvitationCodeTellsJsTheEndpointIsNotSetUp() throws Exception {
        start();
        js.call("SeosAPI", "InitLock", JavaOnlyMap.of("invitationCode", ""));
        js.call("SeosAPI", "isEndpointSetup", "promise");

        assertTrue(js.log.contains(
                "emit EventSeosLog: {message=com.cytemex.core.SeosAPI handleMobileKeysTransactionFailed: INVALID_INVITATION_CODE}"));
        // The failed setup still emits EventSeoSetupEndpoint, lists no keys and leaves
        // isEndpointSetup false.
        assertTrue(js.log.contains("emit EventSeoSetupEndpoint: null"));
        assertTrue(js.log.stream().noneMatch(l -> l.startsWith("emit EventSeosListMobileKeys")));
        assertTrue(js.log.contains("SeosAPI.isEndpointSetup resolve: (false)"));
    }

    @Test
    public void initLockBeforeStartOnlyLogs() throws Exception {
        js.call("SeosAPI", "InitLock", JavaOnlyMap.of("invitationCode", "AB12-CD34-EF56-GH78"));

        // Only this log line is asserted; the endpoint state after the call is not checked.
        assertTrue(js.log.contains("emit EventSeosLog: {message=com.cytemex.core.SeosAPI setupEndpoint}"));
    }

    @Test
    public void setMobileKeyScansInTheForegroundWithTheUnlockNotificationUntilStopped() throws Exception {
        start();
        js.call("SeosAPI", "SetMobileKey", "key", "callback");

        // notifications() lists what is posted right now, so after StopOpeningLock the same call
        // must find none.
        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        assertEquals(UnlockNotification.CHANNEL_ID, notification.getChannelId());
        assertEquals("Unlock", notification.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(notification.getSmallIcon());
        assertEquals(NotificationManager.IMPORTANCE_LOW,
                app.getSystemService(NotificationManager.class).getNotificationChannel("unlock").getImportance());

        js.call("SeosAPI", "StopOpeningLock");
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void readerConnectionEventsReachJsOncePerEventWhileScanning() throws Exception {
        start();
        js.call("SeosAPI", "SetMobileKey", "key", "callback");
        // Two SetMobileKey calls, yet each reader event below is counted once, so a repeat adds no
        // second delivery.
        js.call("SeosAPI", "SetMobileKey", "key", "callback");
        ReaderConnectionController reader = MobileKeysApi.getInstance().getReaderConnectionController();
        Reader door = new Reader("Front door");

        reader.onReaderConnectionOpened(door, OpeningType.PROXIMITY_ENHANCED);
        reader.onReaderConnectionClosed(door, new OpeningResult(OpeningStatus.SUCCESS,
                new byte[]{(byte) 0x90, 0x00, (byte) 0xFF}, OpeningType.PROXIMITY_ENHANCED));
        reader.onReaderConnectionFailed(door, OpeningType.PROXIMITY_ENHANCED, OpeningStatus.TIMED_OUT);
        assertEquals(1, count("emit SeosReaderConnectionOpened: null"));
        // 0x90, 0x00, 0xFF become "9000FF": each byte as two uppercase hex digits, joined with no
        // separator.
        assertEquals(1, count("emit SeosReaderConnectionClosed: 9000FF"));
        assertEquals(1, count("emit SeosReaderConnectionFailed: TIMED_OUT"));

        js.call("SeosAPI", "StopOpeningLock");
        reader.onReaderConnectionOpened(door, OpeningType.PROXIMITY_ENHANCED);
        // After StopOpeningLock a new opened event no longer reaches JS, and the count stays at 1.
        assertEquals(1, count("emit SeosReaderConnectionOpened: null"));
    }

    @Test
    public void terminateEndpointUnregistersIt() throws Exception {
        js.call("SeosAPI", "terminateEndpoint");
        // The terminate event is emitted even with no SDK started and no endpoint set up.
        assertEquals(1, count("emit EventSeosDidTerminateEndpoint: null"));

        start();
        js.call("SeosAPI", "InitLock", JavaOnlyMap.of("invitationCode", "AB12-CD34-EF56-GH78"));
        js.call("SeosAPI", "terminateEndpoint");
        js.call("SeosAPI", "getEndpointId", "promise");
        assertEquals(2, count("emit EventSeosDidTerminateEndpoint: null"));
        // Once terminated, the endpoint id resolves to 0 again, as before setup.
        assertTrue(js.log.contains("SeosAPI.getEndpointId resolve: (0)"));
    }
}
