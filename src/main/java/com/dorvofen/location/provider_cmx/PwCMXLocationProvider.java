/*
 * Polls for location updates on a fixed 3000 ms cycle while Wi-Fi is on. requestLocationUpdates
 * hands the listener to the interceptor, tells the base class that updates have started, and runs
 * a Runnable. That Runnable starts a CMXLocationAsyncTask with this provider, the context and the
 * venue GUID, then reposts itself on a Handler. removeLocationUpdates ends the cycle by informing
 * the base class and removing the pending callback. The Handler, Runnable and task are reached
 * through protected getters and setters, so anything swapped in through them is what the cycle
 * uses next.
 */
package com.dorvofen.location.provider_cmx;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Settings;

import com.dorvofen.core.PwLog;
import com.dorvofen.location_core.PwAbstractLocationProvider;
import com.dorvofen.location_core.PwLocationInterceptor;
import com.dorvofen.location_core.PwLocationListener;
import com.dorvofen.location_core.PwLocationProviderConnectivityDetector;
import com.dorvofen.location_core.PwLocationUpdateResult;

/**
 * A location provider that polls for new location updates from MSE on an interval.
 */
class PwCMXLocationProvider extends PwAbstractLocationProvider {

    private final static String TAG = PwCMXLocationProvider.class.getSimpleName();

    private static final int LOCATION_UPDATES_INTERVAL = 3000; // in milliseconds
    private LocationUtil locationUtil;
    private String mVenueGuid;
    private Handler mHandler;
    private Runnable mRunnable;
    /**
     * Holds the most recent task; its status decides whether the next tick may start another one.
     */
    private CMXLocationAsyncTask mAsyncTask;

    /**
     * Constructor for CMX Location Provider
     *
     * @param context             Context
     * @param connectionDetector  PwLocationProviderConnectivityDetector
     * @param locationInterceptor PwLocationInterceptor
     * @param venueGuid           String
     */
    public PwCMXLocationProvider(final Context context, final PwLocationProviderConnectivityDetector connectionDetector, final PwLocationInterceptor locationInterceptor,
                                 final String venueGuid) {
        super(context, connectionDetector, locationInterceptor);

        // Both constructors tag the interceptor with the same name that locationProviderName()
        // returns.
        getLocationInterceptor().setProvider("MSE");
        initialize(context, venueGuid);


    }

    /**
     * Constructor for CMX Location Provider
     *
     * @param context            Context
     * @param connectionDetector PwLocationProviderConnectivityDetector
     * @param venueGuid          String
     */
    public PwCMXLocationProvider(final Context context, final PwLocationProviderConnectivityDetector connectionDetector, final String venueGuid) {
        super(context, connectionDetector, new CMXLocationInterceptor());
        getLocationInterceptor().setProvider("MSE");

        initialize(context, venueGuid);
    }


    private void initialize(Context context, String venueGuid) {
        mVenueGuid = venueGuid;

        locationUtil = new LocationUtil();

        // The venue GUID is passed on for processing only when no non-empty hashed MAC address is
        // stored; the boolean result is ignored.
        if (!locationUtil.isHashedMacAddressAvailable(context)) {
            locationUtil.processMacAddressForLocationBasedServices(context, mVenueGuid);
        }

        //Set up Async task to query MSE for location updates at timed interval
        mAsyncTask = new CMXLocationAsyncTask(this, getContext(), mVenueGuid);

        // Handler() binds to the Looper of the thread running the constructor, so every later tick
        // runs on that thread.
        mHandler = new Handler();
        mRunnable = new Runnable() {
            @Override
            public void run() {
                PwLog.p(TAG, "Run async task");
                if (isUpdating()) {
                    // An AsyncTask can execute only once, so each tick builds a new one. A task
                    // still RUNNING is left alone and the tick skips rather than overlapping it.
                    // The first tick sees the task built in initialize as PENDING.
                    if (mAsyncTask.getStatus() == AsyncTask.Status.PENDING || mAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
                        PwLog.p(TAG, "Run async task. Execute async task.");
                        mAsyncTask = new CMXLocationAsyncTask(PwCMXLocationProvider.this, getContext(), mVenueGuid);
                        mAsyncTask.execute();
                    }
                    // Rescheduling goes through the getters, so a handler or runnable set through
                    // the setters takes over. The chain stops once isUpdating() turns false or the
                    // callback is removed.
                    getHandler().postDelayed(getRunnable(), LOCATION_UPDATES_INTERVAL);
                }
            }
        };
    }

    protected void setRunnable(Runnable runnable) {
        mRunnable = runnable;
    }

    protected void setHandler(Handler handler) {
        mHandler = handler;
    }

    protected void setAsyncTask(CMXLocationAsyncTask asyncTask) {
        mAsyncTask = asyncTask;
    }

    protected Handler getHandler() {
        return mHandler;
    }

    protected Runnable getRunnable() {
        return mRunnable;
    }

    protected CMXLocationAsyncTask getAsyncTask() {
        return mAsyncTask;
    }

    @Override
    public boolean isAvailable() {
        return getPwLocationProviderConnectivityDetector().isWifiOn(getContext());
    }

    @Override
    public String getSettingIntentAction() {
        // Null means no settings screen is needed; with Wi-Fi off the caller gets the Wi-Fi
        // settings action instead.
        if (isAvailable()) {
            return null;
        }

        return Settings.ACTION_WIFI_SETTINGS;
    }

    @Override
    public void requestLocationUpdates(final PwLocationListener pwLocationListener) {
        if (pwLocationListener == null) {
            throw new IllegalArgumentException("pwLocationListener can't be null");
        }

        if (!isAvailable()) {
            pwLocationListener.onLocationUpdateFailed(new PwLocationUpdateResult(7));
            return;
        }

        // The listener is set even when polling already runs, so a repeated call swaps the
        // listener without starting a second cycle.
        getLocationInterceptor().setPwLocationListener(pwLocationListener);

        if (!isUpdating()) {
            super.requestLocationUpdates(pwLocationListener);
            // The first poll happens at once on the calling thread, and later polls follow through
            // the handler. The runnable polls only while isUpdating() is true, which is why the
            // base class is told first.
            getRunnable().run();
        }
    }

    @Override
    public void removeLocationUpdates(final PwLocationListener pwLocationListener) {
        if (isUpdating()) {

            super.removeLocationUpdates(pwLocationListener);

            // Only the pending tick is removed; a task that is already executing is not cancelled
            // here.
            getHandler().removeCallbacks(getRunnable());
        }
    }

    @Override
    public String locationProviderName() {
        return "MSE";
    }
}
