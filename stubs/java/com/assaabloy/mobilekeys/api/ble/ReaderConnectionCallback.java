// Stand-in for the door-key SDK's public API (a private SDK that drives door locks; no registry serves
// it). Plain stand-in that lets SeosAPI run here: only the members the app calls.
package com.assaabloy.mobilekeys.api.ble;

import android.content.Context;

import com.assaabloy.mobilekeys.api.MobileKeysApi;

/** Registers a listener for the reader connection events of the started SDK. */
public class ReaderConnectionCallback {
    private ReaderConnectionListener listener;

    public ReaderConnectionCallback(Context context) {
    }

    public void registerReceiver(ReaderConnectionListener listener) {
        unregisterReceiver();
        this.listener = listener;
        MobileKeysApi.getInstance().getReaderConnectionController().addReaderConnectionListener(listener);
    }

    public void unregisterReceiver() {
        if (listener != null) {
            MobileKeysApi.getInstance().getReaderConnectionController().removeReaderConnectionListener(listener);
            listener = null;
        }
    }
}
