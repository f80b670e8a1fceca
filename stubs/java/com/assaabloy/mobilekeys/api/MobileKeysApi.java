// Stand-in for the door-key SDK's public API (a private SDK that drives door locks; no registry serves
// it). Plain stand-in that lets SeosAPI run here: only the members the app calls.
package com.assaabloy.mobilekeys.api;

import android.content.Context;

import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;

/** The SDK's entry point: one instance per process, configured once by initialize. */
public class MobileKeysApi {
    private static MobileKeysApi instance;
    private MobileKeys mobileKeys;
    private ReaderConnectionController readerConnectionController;

    public static synchronized MobileKeysApi getInstance() {
        if (instance == null) {
            instance = new MobileKeysApi();
        }
        return instance;
    }

    public void initialize(Context context, ApiConfiguration apiConfiguration, ScanConfiguration scanConfiguration) {
        Context appContext = context.getApplicationContext();
        mobileKeys = new MobileKeys();
        readerConnectionController = new ReaderConnectionController(appContext);
    }

    public boolean isInitialized() {
        return mobileKeys != null;
    }

    public MobileKeys getMobileKeys() {
        return mobileKeys;
    }

    public ReaderConnectionController getReaderConnectionController() {
        return readerConnectionController;
    }
}
