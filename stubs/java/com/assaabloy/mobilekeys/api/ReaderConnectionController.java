// Stand-in for the door-key SDK's public API (a private SDK that drives door locks; no registry serves
// it). Plain stand-in that lets SeosAPI run here: only the members the app calls.
package com.assaabloy.mobilekeys.api;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.assaabloy.mobilekeys.api.ble.OpeningResult;
import com.assaabloy.mobilekeys.api.ble.OpeningStatus;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Card emulation (HCE) and foreground scanning for readers. While scanning, the given notification
 * is shown, as the SDK's foreground service shows it. There is no lock here (so nothing for HCE to
 * answer): a reader's side of a connection is played by calling this controller's
 * ReaderConnectionListener methods, which pass the event on to every registered
 * ReaderConnectionCallback.
 */
public class ReaderConnectionController implements ReaderConnectionListener {
    private static final int NOTIFICATION_ID = 0x5E05;
    private final Context context;
    private final List<ReaderConnectionListener> listeners = new CopyOnWriteArrayList<>();

    ReaderConnectionController(Context context) {
        this.context = context;
    }

    public void enableHce() {
    }

    public void startForegroundScanning(Notification notification) {
        context.getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notification);
    }

    public void stopScanning() {
        context.getSystemService(NotificationManager.class).cancel(NOTIFICATION_ID);
    }

    public void addReaderConnectionListener(ReaderConnectionListener listener) {
        listeners.add(listener);
    }

    public void removeReaderConnectionListener(ReaderConnectionListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onReaderConnectionOpened(Reader reader, OpeningType openingType) {
        for (ReaderConnectionListener listener : listeners) {
            listener.onReaderConnectionOpened(reader, openingType);
        }
    }

    @Override
    public void onReaderConnectionClosed(Reader reader, OpeningResult openingResult) {
        for (ReaderConnectionListener listener : listeners) {
            listener.onReaderConnectionClosed(reader, openingResult);
        }
    }

    @Override
    public void onReaderConnectionFailed(Reader reader, OpeningType openingType, OpeningStatus openingStatus) {
        for (ReaderConnectionListener listener : listeners) {
            listener.onReaderConnectionFailed(reader, openingType, openingStatus);
        }
    }
}
