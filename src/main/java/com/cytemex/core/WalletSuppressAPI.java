/*
 * Exposed to JavaScript as PassPresentationSuppression. SuppressWallet switches the device's
 * default NFC adapter into reader mode for the current activity. While reader mode is on,
 * Android's NFC controller acts only as a reader and disables card emulation. The outcome goes
 * back through the callback as a single status string.
 */
package com.cytemex.core;

import android.app.Activity;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class WalletSuppressAPI extends ReactContextBaseJavaModule {
    /**
     * Static and shared by every instance, and each construction replaces it.
     */
    private static ReactApplicationContext reactContext;
    private static String SuppressToken;

    WalletSuppressAPI(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    @Override
    public String getName() {
        return "PassPresentationSuppression";
    }

    @ReactMethod
    public void SuppressWallet(Callback result) {

        NfcManager manager = (NfcManager) reactContext.getSystemService(Context.NFC_SERVICE);
        // Each failed precondition invokes the callback exactly once with a reason and returns
        // before reader mode is touched.
        if (manager == null) {
            result.invoke("NfcManager is null");
            return;
        }

        NfcAdapter nfcAdapter = manager.getDefaultAdapter();
        if (nfcAdapter == null) {
            result.invoke("NfcAdapter is null");
            return;
        }

        // Reader mode is tied to this activity, so there must be one in the foreground.
        Activity activity = this.getCurrentActivity();
        if (activity == null) {
            result.invoke("Activity is null");
            return;
        }

        // Enable reader mode on the current activity
        nfcAdapter.enableReaderMode(activity, new NfcAdapter.ReaderCallback() {
            @Override
            public void onTagDiscovered(Tag tag) {
                // Discovered tags are ignored
            }
        }, NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK | NfcAdapter.FLAG_READER_NFC_A, null);

        // Reported after reader mode is enabled, polling NFC-A only and skipping the NDEF check.
        // Any tag it discovers is ignored.
        result.invoke("Suppressed");
    }

    @ReactMethod
    public void UnSuppressWallet(Callback result) {

    }
}
