/*
 * Checks the three answers of PassPresentationSuppression's SuppressWallet. With NFC present and
 * an activity current, it puts that activity's adapter in reader mode and answers Suppressed. With
 * no NFC hardware it answers NfcAdapter is null, and with no current activity it answers Activity
 * is null. Each test instance builds and resumes a plain Activity, hands it to the JsHost and
 * installs the CytemexPackage modules.
 */
package com.cytemex.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import com.facebook.react.bridge.NativeModule;
import com.mirorex.mobileapp.host.JsHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WalletSuppressAPITest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Field initialisers run in order, so the activity exists before the host resumes it.
     */
    private final JsHost js = new JsHost(RuntimeEnvironment.getApplication()).resume(activity);

    public WalletSuppressAPITest() {
        for (NativeModule module : new CytemexPackage().createNativeModules(js.context)) {
            js.modules.put(module.getName(), module);
        }
    }

    @Test
    public void suppressWalletPutsTheCurrentActivityInNfcReaderMode() throws Exception {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        js.call("PassPresentationSuppression", "SuppressWallet", "callback");

        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(activity));
        // Reader mode is read from the shadow of the adapter returned for this activity.
        assertTrue(nfc.isInReaderMode());
        assertTrue(js.log.contains("PassPresentationSuppression.SuppressWallet callback: (Suppressed)"));
    }

    @Test
    public void suppressWalletWithoutNfcAnswersWhy() throws Exception {
        ShadowNfcAdapter.setNfcHardwareExists(false);
        js.call("PassPresentationSuppression", "SuppressWallet", "callback");

        // The hardware switch is turned off before the call, so the answer comes from the missing
        // adapter.
        assertTrue(js.log.contains("PassPresentationSuppression.SuppressWallet callback: (NfcAdapter is null)"));
    }

    @Test
    public void suppressWalletWithNoActivityAnswersWhy() throws Exception {
        // NFC is on here too, so the Activity is null answer comes from the missing activity
        // alone.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // onHostDestroy clears the context's current activity, leaving the module none to read.
        js.context.onHostDestroy();
        js.call("PassPresentationSuppression", "SuppressWallet", "callback");

        assertTrue(js.log.contains("PassPresentationSuppression.SuppressWallet callback: (Activity is null)"));
    }
}
