/*
 * Keeps the user's location marker and its accuracy circle on a Google Map in step with a location
 * provider and the building's selected floor. Each update goes through onLocationChanged to
 * updateLocation, which may smooth it, notifies listeners, selects the reported floor and hands
 * the position to BlueDotAnimator. The animator interpolates toward the new position, one
 * AsyncTask per frame posted from a Handler, and calls moveTo on each frame to recentre the camera
 * and move or create the marker and circle. The dot is shown only while the floor from the
 * locations (mCurrentFloorId) equals the floor the map shows (mCurrentlyVisibleFloorId). Optional
 * barometer tracking hides the marker while pressure is changing quickly.
 */
package com.dorvofen.mapping.bluedot;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dorvofen.core.PwLog;
import com.dorvofen.location_core.PwLocationListener;
import com.dorvofen.location_core.PwLocationProvider;
import com.dorvofen.location_core.PwLocationUpdateResult;
import com.dorvofen.mapping.DorvofenMap;
import com.dorvofen.mapping.R;
import com.dorvofen.mapping.internal.animation.AnimatorPool;
import com.dorvofen.mapping.model.Building;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

class MyLocationLayer implements PwLocationListener, Building.OnFloorChangedListener {
    /**
     * moveTo treats LOCATE_ME and FOLLOW_ME the same, recentring the camera on every animation
     * frame; MODE_NORMAL leaves the camera alone.
     */
    public static final int MODE_NORMAL = 0;
    public static final int MODE_LOCATE_ME = 1;
    public static final int MODE_FOLLOW_ME = 3;

    private static final String TAG = MyLocationLayer.class.getSimpleName();
    private static final float MARKER_ANCHOR_DEFAULT = 0.5f;
    /**
     * Size of the rolling pressure window: the newest reading is compared with the one 49 readings
     * older, roughly 1.6 seconds apart at the requested rate.
     */
    private static final int PRESSURE_BUFFER_SIZE = 50;
    private static final int SENSOR_UPDATE_RATE_US = 33333; //30hz
    /**
     * Hysteresis on the pressure difference, in hPa: transition mode starts above 0.1 and ends
     * below 0.03. A difference of 0.05 keeps whichever state is current.
     */
    private static final double PRESSURE_THRESHOLD_EXIT = 0.03D;
    private static final double PRESSURE_THRESHOLD_ENTER = 0.1D;

    private final DorvofenMap mPwMap;
    private final Building building;
    /**
     * Only onPostExecute flips this flag, each time the snapped state changes.
     */
    private boolean mSnappingToRoute;
    private boolean mBlueDotSmoothingEnabled;
    private Marker mMyLocationMarker;
    private Circle mMyLocationAccuracyCircle;
    private PwLocationProvider mLocationProvider;
    private int mMyLocationMode;
    /**
     * Last accepted location. While it is animated, the animator writes interpolated coordinates
     * into this same object.
     */
    private Location mLastLocation;
    private BlueDotAnimator mBlueDotAnimator;
    public interface SensorChangedCallback {
        void onSensorChanged(Location currentMapLocation, int altitudeRange, float percentComplete);
    }
    /**
     * Notified in updateLocation, in insertion order, after modifyLocationListener and for each
     * new location whether or not the dot is enabled.
     */
    private List<LocationManager.LocationListener> updateListeners = new ArrayList<>();

    private Sensor pressureSensor;
    private SensorManager mSensorManager;

    private LocationManager.ModifyLocationListener modifyLocationListener;

    private final SensorEventListener mSensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_PRESSURE) {
                onPressureSensorChanged(event.values);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    };

    /**
     * Lets setFloorTransitionMode ignore repeated calls, so the sensor listener is never
     * registered twice.
     */
    private boolean isPressureSensorEnabled = false;
    private SensorChangedCallback mSensorChangedCallback;
    /**
     * True while the pressure difference is above the entry threshold. While tracking, moveTo then
     * hides the marker and freezes the circle.
     */
    private boolean isPressureChanging = false;
    private boolean isTrackingPressure;
    /**
     * Newest reading at the head, oldest at the tail. Cleared whenever pressure updates are
     * removed.
     */
    private Deque<Float> pastPressureReadings = new ArrayDeque<>();
    /**
     * -1 means no floor is known. It follows the floor reported by locations, while
     * mCurrentlyVisibleFloorId follows the floor the map shows.
     */
    private long mCurrentFloorId = -1L;

    private boolean mBluedotEnable = false;
    private long mCurrentlyVisibleFloorId = -1;


    private void onPressureSensorChanged(float[] values) {
        if (values == null) return;

        // Copy the sensor values
        float[] sensorValues = values.clone();

        // Only the first value is used. For a pressure sensor this is the atmospheric pressure.
        if (sensorValues.length >= 1) {
            checkFloorTransitionMode(sensorValues[0]);
        }
    }

    /**
     * Read only by removeLocationUpdates. It resets there once the cached marker reference is
     * dropped.
     */
    private boolean removeCachedBluedot = false;
    private AnimatorPool animatorPool = AnimatorPool.getPool();

    /**
     * Stops provider updates and any running animation, then hides the dot and the circle. A
     * flagged cached marker is dropped only if it was visible at that moment. Dropping it makes
     * the next moveTo build a new marker.
     */
    public void removeLocationUpdates() {
        if(mLocationProvider!=null) {
            mLocationProvider.removeLocationUpdates(this);
        }
        if(mBlueDotAnimator!=null){
            mBlueDotAnimator.stop();
        }
        if (getMyLocationMarker() != null && getMyLocationMarker().isVisible()) {
            getMyLocationMarker().setVisible(false);

            if (removeCachedBluedot) {
                PwLog.d(TAG, "Removing cached bluedot due to building reload");
                mMyLocationMarker = null;
                removeCachedBluedot = false;
            }
        }
        if (getMyLocationAccuracyCircle() != null && getMyLocationAccuracyCircle().isVisible()) {
            getMyLocationAccuracyCircle().setVisible(false);
        }
    }

    void removeCachedBluedot() {
        removeCachedBluedot = true;
    }
    /**
     * Registers this layer with the provider. It also turns off Google Maps' own location layer so
     * only this dot is drawn. A SecurityException from that call is printed and ignored.
     */
    public void requestLocationUpdates(){
        if(mLocationProvider!=null) {
            mLocationProvider.requestLocationUpdates(this);
        }

        //Disable GMaps
        try {
            mPwMap.getGoogleMap().setMyLocationEnabled(false);
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * With this constructor mSensorChangedCallback stays null, so requestPressureUpdates returns
     * early and pressure tracking never starts.
     */
    public MyLocationLayer(PwLocationProvider locationProvider, DorvofenMap pwMap, Building building) {
        if (pwMap == null) {
            throw new IllegalArgumentException("pwMap can not be null");
        }

        if (building == null) {
            throw new IllegalArgumentException("building can not be null");
        }
        mLocationProvider = locationProvider;
        mPwMap = pwMap;
        this.building = building;
        mSensorManager = (SensorManager) pwMap.getContext().getSystemService(Context.SENSOR_SERVICE);
    }
    /**
     * Replaces the sensor manager taken from the map's context with one from the given context. It
     * also stores the callback that requestPressureUpdates needs.
     */
    public MyLocationLayer(PwLocationProvider locationProvider, DorvofenMap pwMap, Building building, Context context, SensorChangedCallback sensorChangedCallback) {
        this(locationProvider,pwMap,building);
        if (context == null) {
            throw new IllegalArgumentException("context can not be null");
        }
        if (sensorChangedCallback == null) {
            throw new IllegalArgumentException("sensorChangedCallback can not be null");
        }
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mSensorChangedCallback = sensorChangedCallback;
    }

    public void addOnLocationUpdateListener(LocationManager.LocationListener listener) {
        updateListeners.add(listener);
    }
    public void removeOnLocationUpdateListener(LocationManager.LocationListener listener) {
        updateListeners.remove(listener);
    }
    void setModifyLocationListener(LocationManager.ModifyLocationListener listener) {
        modifyLocationListener = listener;
    }

    public boolean isBluedotEnable() {
        return mBluedotEnable;
    }

    /**
     * When false, updateLocation still records the location and notifies listeners. It skips floor
     * selection and animation.
     */
    public void setBluedotEnable(boolean bluedotEnable) {
        this.mBluedotEnable = bluedotEnable;
    }

    /**
     * True only when a location has been received and it lies within the camera's current visible
     * bounds.
     */
    public boolean isBluedotVisibleOnMap(){
        if(mLastLocation!=null){
            LatLng latLng = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
            return mPwMap.getGoogleMap().getProjection().getVisibleRegion().latLngBounds.contains(latLng);
        }
        return false;
    }
    public boolean isBluedotVisibleOnFloor(){
        // Both floors must match and be known. If neither floor has been set, both are -1, which
        // gives false.
        return mCurrentFloorId==mCurrentlyVisibleFloorId && mCurrentlyVisibleFloorId!=-1;
    }


    protected void updateLocation(Location location) {
        if(location==null) {
            return;
        }

        try {
			// A location with no provider name becomes "unknown", so the case-insensitive "Fused"
			// checks below can't hit a null.
			String locationProvider = PwMapUtils.getLocationProviderFromLocation(location);
			locationProvider = locationProvider == null ? "unknown" : locationProvider;

            final long reportedFloorId = PwMapUtils.getFloorIdFromLocation(location);

            PwLog.d(TAG, "reportedFloorId = " + reportedFloorId);
            PwLog.d(TAG, "mCurrentFloorId = " + mCurrentFloorId);

            // A floor change reported by a provider other than Fused clears the shared smoother's
            // history, so averaging does not mix positions from two floors.
            if (reportedFloorId != mCurrentFloorId && reportedFloorId != -1 && !locationProvider.equalsIgnoreCase("Fused")) {
                getBlueDotSmootherInstance().clearLocations();
            }
            if (mBlueDotSmoothingEnabled) {
                // With smoothing on, the smoother's result replaces the raw location for the rest
                // of this method.
                location = getBlueDotSmootherInstance().addLocation(location);
            }

            // Repeats stop here, before any listener or the animator sees them.
            if (!location.equals(mLastLocation)) {
                mLastLocation = location;
            } else {
                return;
            }

            // Called before the update listeners and given the same object they receive.
            if (modifyLocationListener != null) {
                modifyLocationListener.onNewLocation(mLastLocation);
            }

            //Notifiying external subscribers only on regular location update
            for(LocationManager.LocationListener listener: updateListeners) {
                listener.onLocationUpdate(mLastLocation);
            }

            if(mBluedotEnable){
                LatLng latLng = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
                if(mBlueDotAnimator ==null) {
                    // A new animator has no beginLatLng, so its first animateTo jumps straight to
                    // the position without interpolating.
                    mBlueDotAnimator =new BlueDotAnimator();
                }else{
                    if (mCurrentFloorId != reportedFloorId && reportedFloorId != -1 && !locationProvider.equalsIgnoreCase("Fused")) {
                        // reset intermediate position thus animate the marker to the new location on new floor incase the location do not report position when switching floor
                        mBlueDotAnimator.beginLatLng = null;
                    }
                }

                // Change the selected floor if needed
                if (mCurrentFloorId != reportedFloorId) {
                    // The floor id is updated only after the floor is requested, and -1 is passed
                    // through as is.
                    building.selectFloorById(reportedFloorId);

                    mCurrentFloorId = reportedFloorId;
                    //Location could come back before the floor is selected.
                    if (getMyLocationMarker() != null) {
                        getMyLocationMarker().setVisible(isBluedotVisibleOnFloor());
                        getMyLocationAccuracyCircle().setVisible(isBluedotVisibleOnFloor());
                    }
                }

                // Positions on a floor other than the one shown are stored but not animated, so
                // the dot stays where it was.
                if (isBluedotVisibleOnFloor()) {
                    mBlueDotAnimator.animateTo(latLng, mLastLocation.getAccuracy());
                }
            }


        } catch (Exception ex) {
            // Any exception is logged and swallowed so a single bad location does not break later
            // updates.
            PwLog.e(TAG, "Error occurs in updateLocation: "+ex.getMessage(), ex);
        }
    }

    /**
     * Runs on every animation frame. A negative accuracy still moves the marker but leaves the
     * circle untouched.
     */
    private void moveTo(LatLng latLng, float accuracy) {

        if (getMyLocationMode() == MODE_FOLLOW_ME || getMyLocationMode() == MODE_LOCATE_ME) {
            CameraPosition curCameraPostn = mPwMap.getGoogleMap().getCameraPosition();
            CameraPosition newCameraPosition = new CameraPosition.Builder(curCameraPostn)
                    .target(latLng).build();

            // Camera moves are queued in the shared animator pool under the "location" key, not
            // applied directly.
            animatorPool.addTask("location", mPwMap.getGoogleMap(), newCameraPosition);
        }

        if (getMyLocationMarker() == null) {
            createMyLocationMarker(latLng);
        } else {
            Marker myLocationMarker = getMyLocationMarker();
            // During a pressure transition the marker becomes fully transparent but keeps moving,
            // so it reappears at the current position.
            myLocationMarker.setAlpha(isTrackingPressure && isPressureChanging ? 0 : 1);
            myLocationMarker.setPosition(latLng);
        }

        if (accuracy < 0) return;

        if (getMyLocationAccuracyCircle() == null) {
            createMyLocationAccuracyCircle(latLng, accuracy);
        } else if(!isTrackingPressure || !isPressureChanging){
            getMyLocationAccuracyCircle().setCenter(latLng);
            getMyLocationAccuracyCircle().setRadius(accuracy);
        }
    }

    /**
     * Does nothing once a marker exists. Visibility is taken from the floor check at creation, and
     * zIndex 100 draws it above overlays with a lower z-index.
     */
    protected void createMyLocationMarker(LatLng latLng) {
        if (mMyLocationMarker != null) {
            return;
        }
        mMyLocationMarker = mPwMap.getGoogleMap().addMarker(new MarkerOptions()
                .icon(getBlueDotIcon(R.drawable.mapping_my_location_blue_dot))
                .anchor(MARKER_ANCHOR_DEFAULT,MARKER_ANCHOR_DEFAULT)
                .position(latLng)
                .zIndex(100f)
                .visible(isBluedotVisibleOnFloor()));
    }

    /**
     * Overridable hook for the marker bitmap, loaded from a drawable resource.
     */
    protected BitmapDescriptor getBlueDotIcon(int blueDotResId) {
        return BitmapDescriptorFactory.fromResource(blueDotResId);
    }

    /**
     * Does nothing once a circle exists. The fill is the stroke colour at alpha 51 of 255, about
     * 20 percent opacity.
     */
    protected void createMyLocationAccuracyCircle(LatLng latLng, float radius) {
        if (mMyLocationAccuracyCircle != null) {
            return;
        }
        mMyLocationAccuracyCircle = mPwMap.getGoogleMap().addCircle(new CircleOptions()
                .center(latLng)
                .radius(radius)
                .fillColor(Color.argb(51, 149, 190, 228))
                .strokeWidth(2)
                .strokeColor(Color.rgb(149, 190, 228))
                .visible(isBluedotVisibleOnFloor()));
    }

    /**
     * Returns a shared singleton, so smoothing history outlives this layer and is shared with any
     * other user of that instance.
     */
    protected BlueDotLastAverageSmoother getBlueDotSmootherInstance() {
        return BlueDotLastAverageSmoother.getInstance();
    }

    public Location getMyLocation() {
        return mLastLocation;
    }

    public PwLocationProvider getLocationProvider() {
        return mLocationProvider;
    }

    void setLocationProvider(PwLocationProvider locationProvider) {
        mLocationProvider = locationProvider;
    }

    public boolean isVisible() {
        // False until both the marker and the circle exist, then true only if both are shown.
        return !(getMyLocationMarker() == null || getMyLocationAccuracyCircle() == null) &&
                getMyLocationMarker().isVisible() && getMyLocationAccuracyCircle().isVisible();
    }

    /**
     * Showing is still gated on the floor check, so show=true on another floor keeps the dot
     * hidden. Before the first marker exists this does nothing.
     */
    public void toggleVisibility(boolean show) {
        if (getMyLocationMarker() != null) {
            if (show) {
                PwLog.v(TAG,"Show MyLocation marker in toggleVisibility");
            } else {
                PwLog.v(TAG,"Hide MyLocation marker in toggleVisibility");
            }
            getMyLocationMarker().setVisible(show && isBluedotVisibleOnFloor());
            getMyLocationAccuracyCircle().setVisible(show && isBluedotVisibleOnFloor());
        }
    }

    @Override
    public void onLocationUpdateFailed(PwLocationUpdateResult detail) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onLocationChanged(Location location) {
        // Null updates are dropped here and again in updateLocation.
        if(location != null) {
            updateLocation(location);
        }

    }

    /**
     * Without a callback this returns before setting isTrackingPressure, so moveTo never hides the
     * dot for pressure.
     */
    private void requestPressureUpdates() {
        PwLog.d(TAG, "@requestPressureUpdates");
        if (mSensorChangedCallback == null) return;

        isTrackingPressure = true;
        this.pressureSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        mSensorManager.registerListener(mSensorListener, pressureSensor, SENSOR_UPDATE_RATE_US);
    }

    /**
     * Resets the transition state and empties the window, so a later enable refills all 50
     * readings before it judges a transition.
     */
    private void removePressureUpdates() {
        PwLog.d(TAG, "@removePressureUpdates");
        if (mSensorManager != null && pressureSensor != null) mSensorManager.unregisterListener(mSensorListener, pressureSensor);
        isTrackingPressure = false;
        isPressureChanging = false;
        pastPressureReadings.clear();
    }

    /**
     * Sensor registration follows only real changes of the flag.
     */
    void setFloorTransitionMode(boolean enabled) {
        if (isPressureSensorEnabled == enabled) return;

        isPressureSensorEnabled = enabled;
        if (isPressureSensorEnabled) {
            requestPressureUpdates();
        } else {
            removePressureUpdates();
        }
    }

    protected Marker getMyLocationMarker() {
        return mMyLocationMarker;
    }

    protected Circle getMyLocationAccuracyCircle() {
        return mMyLocationAccuracyCircle;
    }

    public boolean isSnappingToRoute() {
        return mSnappingToRoute;
    }


    public boolean isBlueDotSmoothingEnabled() {
        return mBlueDotSmoothingEnabled;
    }

    public void setBlueDotSmoothingEnabled(boolean blueDotSmoothingEnabled) {
        this.mBlueDotSmoothingEnabled = blueDotSmoothingEnabled;
    }

    public int getMyLocationMode() {
        return mMyLocationMode;
    }

    /**
     * Entering locate or follow mode while another floor is shown asks the building to show the
     * floor last reported by a location.
     */
    public void setMyLocationMode(int myLocationMode) {
        mMyLocationMode = myLocationMode;
        if( (myLocationMode==MODE_LOCATE_ME || myLocationMode==MODE_FOLLOW_ME)
                && !isBluedotVisibleOnFloor()){
            //User has turned on LOCATE or FOLLOW, but is out of floor. Turning back on floor
            building.selectFloorById(mCurrentFloorId);
        }
    }

    /**
     * Records the floor the map now shows and refreshes the dot and circle visibility against the
     * reported floor.
     */
    @Override
    public void onFloorChanged(Building building, long newFloorId) {
        PwLog.d(TAG, "changing floor from : "+mCurrentlyVisibleFloorId +" to: "+newFloorId);
        mCurrentlyVisibleFloorId =newFloorId;
        if (mMyLocationMarker != null) {
            mMyLocationMarker.setVisible(isBluedotVisibleOnFloor());
            mMyLocationAccuracyCircle.setVisible(isBluedotVisibleOnFloor());
        }
    }

    /**
     * Floored modulo with the sign of y, e.g. mod(-1, 360) = ((-1 % 360) + 360) % 360 = 359.
     */
    protected double mod(double x, double y) {
        return ((x % y) + y) % y;
    }

    /**
     * Until 50 readings are stored, each new one is only added and the mode stays off. After that
     * the window slides, and the newest reading is compared with the oldest. Example: newest
     * 1000.00 and oldest 1000.15 give a difference of 0.15, above 0.1, so the mode turns on. A
     * later difference of 0.02 is below 0.03, so it turns off.
     */
    private void checkFloorTransitionMode(float pressure) {
        if (pastPressureReadings.size() < PRESSURE_BUFFER_SIZE) {
            pastPressureReadings.addFirst(pressure);
            isPressureChanging = false;
            return;
        }

        // The oldest reading is removed before the newest is added, which keeps the window at
        // exactly 50 entries.
        pastPressureReadings.removeLast();
        pastPressureReadings.addFirst(pressure);

        // Index 49 of the head-first array is the tail, so this is the oldest reading.
        float lastPressure = (Float) pastPressureReadings.toArray()[PRESSURE_BUFFER_SIZE - 1];
        float pressureDifference = Math.abs(pressure - lastPressure);

        PwLog.v(TAG, "Pressure -- Current: " + pressure + "\t\tLast: " + lastPressure + "\t\tDiff: " + pressureDifference + "\t\tTransition Mode: " + isPressureChanging);
        final double pressureThreshold = isPressureChanging ? PRESSURE_THRESHOLD_EXIT : PRESSURE_THRESHOLD_ENTER;
        if (!isPressureChanging) {
            if (pressureDifference > pressureThreshold) {
                PwLog.v(TAG, "Entry threshold met -- entering floor transition mode");
                isPressureChanging = true;
            }
        } else {
            if (pressureDifference < pressureThreshold) {
                PwLog.v(TAG, "Exit threshold met -- exiting floor transition mode");
                isPressureChanging = false;
            }
        }


    }

    /**
     * A Runnable-style class which smoothly animates the user
     * location blue dot when a new location update is received.
     * Interpolates linearly in latitude and longitude to the new location.
     */
    private final class BlueDotAnimator implements Runnable {

        /**
         * After this many milliseconds since animateTo, t reaches 1 and the dot sits on the
         * target.
         */
        private static final int ANIMATE_DURATION = 1000; // milliseconds

        /**
         * Number of times per second that we update the location.
         */
        private static final int ANIMATE_REFRESH_RATE = 50; // hertz


        /**
         * Linear interpolation makes t equal the clamped fraction of elapsed time.
         */
        private final Interpolator interpolator = new LinearInterpolator();
        /**
         * Bound to the looper of the thread that creates the animator. Each frame is posted
         * through it.
         */
        private final Handler mHandler = new Handler();
        private long startTime = SystemClock.uptimeMillis();
        /**
         * A null start point makes the next animateTo jump instead of interpolating.
         */
        private LatLng beginLatLng = null;
        private LatLng endLatLng = null;
        private LatLng currentLatLng = null;
        private LatLng mIntermediatePosition;
        private LatLng mSnappedCoordinates;
        private List<LatLng> mRouteStepPoints;
        private float mLocationAccuracy, mCurrentLocationAccuracy;

        private AsyncTask<Void, Void, Double> mAnimationAsyncTask;
        /**
         * The location this animation belongs to. Frames write into mLastLocation only while it is
         * still this same object.
         */
        private Location mAnimatedLocation;

        /**
         * Ignores a null target or one equal to the dot's current position. It cancels any queued
         * frame and in-flight task, so only one animation runs.
         */
        public void animateTo(LatLng finalPosition, float accuracy) {
            // No need to animate to the same position.
            if (finalPosition == null || finalPosition.equals(currentLatLng)) return;

            mLocationAccuracy = accuracy;
            mCurrentLocationAccuracy = accuracy;
            mAnimatedLocation = mLastLocation;

            mHandler.removeCallbacks(this);

            startTime = SystemClock.uptimeMillis();
            if (mAnimationAsyncTask != null) {
                // A cancelled AsyncTask does not reach onPostExecute, so a stale frame can't move
                // the dot after retargeting.
                mAnimationAsyncTask.cancel(true);
            }
            mHandler.removeCallbacks(this);
            if (beginLatLng == null) {
                beginLatLng = finalPosition;
                currentLatLng = finalPosition;
                endLatLng = finalPosition;
                moveTo(finalPosition, accuracy);
                return;
            }

            // The next animation starts from where the dot is now, not from the old target. A move
            // redirected halfway continues from the midpoint.
            beginLatLng = currentLatLng;
            endLatLng = finalPosition;
            mHandler.post(this);
        }

        @Override
        public void run() {
            // Each frame computes its position on the thread pool. onPostExecute then applies it
            // on the main thread.
            mAnimationAsyncTask = new AnimationAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        private final class AnimationAsyncTask extends AsyncTask<Void, Void, Double> {
            long taskStartTime;
            @Override
            protected void onPreExecute() {
                taskStartTime = System.currentTimeMillis();
            }

            @Override
            protected Double doInBackground(Void... voids) {
                if (beginLatLng == null || endLatLng == null) {
                    return null;
                }

                // With smoothing off, t stays 1 and the dot moves to the target in one frame.
                double t = 1;
                if (isBlueDotSmoothingEnabled()) {
                    long elapsed = SystemClock.uptimeMillis() - startTime;
                    // Example: 250 ms after animateTo, v = 0.25 and t = 0.25. Going from latitude
                    // 10.000 to 10.004 then gives 10.001.
                    float v = elapsed / (float) ANIMATE_DURATION;
                    t = interpolator.getInterpolation(Math.min(Math.max(0, v), 1));

                    mIntermediatePosition = new LatLng(
                            beginLatLng.latitude + (endLatLng.latitude - beginLatLng.latitude) * t,
                            beginLatLng.longitude + (endLatLng.longitude - beginLatLng.longitude) * t);
                } else {
                    mIntermediatePosition = endLatLng;
                }

                currentLatLng = mIntermediatePosition;

                return t;
            }

            @Override
            protected void onPostExecute(Double t) {
                try {
                    // Identity comparison: a newer location that replaced mLastLocation is not
                    // overwritten by this older animation.
                    if (mLastLocation != null && mLastLocation == mAnimatedLocation) {
                        mLastLocation.setLatitude(currentLatLng.latitude);
                        mLastLocation.setLongitude(currentLatLng.longitude);
                    }
                    // When the snapped state flips, the dot is moved once, the snapping flag is
                    // updated and the frame loop stops, with no further frames posted.
                    if (mSnappedCoordinates == null) {
                        if (isSnappingToRoute()) {
                            // No longer snapped to a route
                            mSnappingToRoute = false;
                            moveTo(currentLatLng, mCurrentLocationAccuracy);
                            mHandler.removeCallbacks(BlueDotAnimator.this);
                            cancel(true);
                            return;
                        }
                    } else if (mSnappedCoordinates != null) {
                        if (!isSnappingToRoute()) {
                            // Started snapping to a route
                            mSnappingToRoute = true;
                            moveTo(currentLatLng, mCurrentLocationAccuracy);
                            mHandler.removeCallbacks(BlueDotAnimator.this);
                            cancel(true);
                            return;
                        }
                    }

                    moveTo(currentLatLng, mCurrentLocationAccuracy);
                    // Frames continue only until t reaches 1.
                    if (t < 1.0) {
                        // Post again 20ms after this task started.
                        long timeElapsed = System.currentTimeMillis() - taskStartTime;
                        // Targets a 20 ms frame interval (1000 / 50) measured from the task's
                        // start. A task that took 5 ms posts the next frame after 15 ms, and one
                        // that took 30 ms posts it at once.
                        long sleepTime = (1000 / ANIMATE_REFRESH_RATE) - timeElapsed;
                        mHandler.postDelayed(BlueDotAnimator.this, sleepTime < 0 ? 0 : sleepTime);
                    }
                } catch (Exception e) {
                    PwLog.e(TAG, "Error in onPostExecute", e);
                }
            }
        }

        /**
         * Removes any queued frame and cancels the current task only if it is in the RUNNING
         * state. Errors are logged, not thrown.
         */
        public void stop() {
            try {
                mHandler.removeCallbacks(this);

                if (mAnimationAsyncTask != null) {
                    if (mAnimationAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
                        mAnimationAsyncTask.cancel(true);
                    }
                }
            } catch (Exception e) {
                PwLog.e(TAG, "Error in stop", e);
            }
        }
    }
}
