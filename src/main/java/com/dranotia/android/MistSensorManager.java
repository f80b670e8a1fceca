/*
 * Collects Android motion, magnetic, pressure and rotation sensor events on a dedicated
 * HandlerThread and turns them into listener callbacks plus a buffered JSON history. start
 * registers listeners through verifyCapability, and stop and destroy unregister them.
 * onSensorChanged forwards raw readings to MistSensorManagerListener, derives heading from the
 * latest gravity and magnetic readings and altitude from pressure, and appends filtered, rounded
 * accelerometer samples to sensorInformation. That buffer is shared between the sensor thread and
 * callers and is guarded by a ReentrantLock; getSensorInformation drains it, keeping at most the
 * newest 60 entries, and the Date-taking overload first prunes entries older than one second. The
 * sample rate is re-estimated every three seconds and passed to the motion filter.
 */
package com.dranotia.android;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.dranotia.android.filters.MistMotionFilter;
import com.dranotia.android.logging.MistLog;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the listener for every sensor it finds, so all events arrive in onSensorChanged on
 * the sensorThread looper rather than on the caller's thread.
 */
class MistSensorManager implements SensorEventListener {
    /**
     * Default sampling argument to registerListener; Android reads values 0 to 3 as the
     * SENSOR_DELAY constants, and 2 is SENSOR_DELAY_UI.
     */
    private static final int SCAN_DURATION = 2;
    private static final int SEND_DURATION = 100;
    /**
     * Used as decimal places, not significant digits, when rounding accelerometer axes: 10^2 =
     * 100, so 0.4567 becomes round(45.67)/100 = 0.46.
     */
    private static final int NUM_OF_SIGNIFICANT_DIGITS = 2;
    /**
     * Window after which updateSampleRateCounters recomputes sampleRateHz;
     * SAMPLE_RATE_UPDATE_INTERVAL_SEC is the same span in seconds and is the divisor.
     */
    private static final int SAMPLE_RATE_UPDATE_INTERVAL_MS = 3000;
    private static final int SAMPLE_RATE_UPDATE_INTERVAL_SEC = 3;
    /**
     * removeOldData prunes entries whose Date is more than this many seconds before the
     * createdTime it is given.
     */
    private static final int HISTORY_FOR_SECS = 1;
    private String tag;
    /**
     * Buffer of JSON sample entries, appended by the sensor thread and drained by callers. The
     * get, set and put methods and the accelerometer path access it under lock; start, stop and
     * destroy replace it directly, and destroy leaves it null.
     */
    private JSONArray sensorInformation;
    /**
     * destroy nulls this from the caller's thread while the sensor thread uses it; volatile makes
     * the null visible, and the resulting exception is caught in onSensorChanged.
     */
    private volatile MistMotionFilter motionFilter;
    private JSONObject aggregateData;
    private Application application;
    private HandlerThread sensorHandlerThread;
    private Handler sensorHandler;
    /**
     * Start of the current sample-rate window; it is null after destroy, which stops
     * updateSampleRateCounters from counting.
     */
    private volatile Date sampleRateLastSecond;
    private int sampleRateCount;
    private int sampleRateHz;
    private final TriggerListener triggerListener= new TriggerListener();
    /**
     * Reentrant, so the nested calls made by getSensorInformation(Date) (removeOldData into
     * setSensorInformation, removeRedundantFields into getSensorInformation) can take it again on
     * the same thread.
     */
    private final Lock lock= new ReentrantLock();
    
    private MistSensorManagerListener mistSensorManagerListener;

    private double[] gravityValues= {0.0,0.0,0.0};
    /**
     * Latest gravity and magnetic readings, combined by extractHeading. Both start as zero
     * vectors, so getRotationMatrix fails and no heading is sent until a gravity event has
     * arrived.
     */
    private float[] mGravity= {0,0,0};
    private float[] mGeomagnetic= {0,0,0};

    /**
     * Last pressure reading in hPa; 0 means none yet and makes extractPressure skip.
     */
    private float mPressure= 0;
    
    private SensorManager sensorManager;

    private Sensor accelerometer;
    private Sensor magneticField;
    private Sensor gravity;
    private Sensor pressure;
    private Sensor gyroscope;
    private Sensor gyroscopeUncalibrated;
    private Sensor rotationVector;
    private Sensor gameRotationVector;
    private Sensor geomagneticRotationVector;

    /**
     * Passed to registerListener in verifyCapability, so a change through setScanDuration only
     * applies at the next start or restart.
     */
    private int scanDuration = SCAN_DURATION;
    /**
     * Set true only once verifyCapability obtains a SensorManager; stop clears it.
     */
    private boolean isSensorCollectionOn;
    
    /**
     * Uses SCAN_DURATION as the sampling argument. The buffer stays null until start,
     * setSensorInformation or putSensorInformation creates it.
     */
    protected MistSensorManager(MSTCentralManager centralManager, Application application, String tagName, MistSensorManagerListener listener) {
        sensorInformation= null;
        this.application= application;
        aggregateData= new JSONObject();
        this.tag= tagName;
        motionFilter= new MistMotionFilter();
        this.mistSensorManagerListener= listener;
        sampleRateLastSecond= new Date();
        sampleRateCount= 0;
        sampleRateHz= 0;
        scanDuration = SCAN_DURATION;
    }

    /**
     * Same as the other constructor, except that scanRate becomes the registerListener sampling
     * argument: 0 to 3 select a SENSOR_DELAY constant, and larger values are microseconds.
     */
    protected MistSensorManager(MSTCentralManager centralManager, Application application, String tagName, MistSensorManagerListener listener, int scanRate) {
        sensorInformation= null;
        this.application= application;
        aggregateData= new JSONObject();
        this.tag= tagName;
        motionFilter= new MistMotionFilter();
        this.mistSensorManagerListener= listener;
        sampleRateLastSecond= new Date();
        sampleRateCount= 0;
        sampleRateHz= 0;
        scanDuration = scanRate;
    }

    public boolean isSensorCollectionOn() {

        return isSensorCollectionOn;
    }

    /**
     * Null is replaced by an empty array, so this path never leaves the buffer null;
     * removeElements relies on this when every entry was pruned.
     */
    protected void setSensorInformation(JSONArray sensorInformation) {
        try {
            lock.lock();
            if (sensorInformation != null) {
                this.sensorInformation = sensorInformation;
            } else {
                this.sensorInformation = new JSONArray();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Appends one entry, creating the buffer first if construction or destroy left it null.
     */
    protected synchronized void putSensorInformation(JSONObject info) {
        try {
            lock.lock();
            if (this.sensorInformation != null) {
                this.sensorInformation.put(info);
            } else {
                this.sensorInformation = new JSONArray();
                this.sensorInformation.put(info);
            }
        } finally {
            lock.unlock();
        }
    }
    /**
     * Integer events per second from the last completed three-second window; it is 0 until the
     * first window closes.
     */
    public int getSensorSampleRate() {
        return sampleRateHz;
    }
    
    /**
     * Drains the buffer. If any entry's serialized text contains Date, each entry is replaced by
     * the last nested JSONObject value found under a key other than Date, so {Date: ..., Acc: {X:
     * 1}} becomes {X: 1}. Entries with no nested object, such as plain accelerometer samples, are
     * dropped. If no Date appears, the drained array is returned as is.
     */
    private JSONArray removeRedundantFields() {
        JSONArray drained = getSensorInformation();
        // The check runs on the whole array's text, so one dated entry switches every entry to
        // flattening.
        if(drained.toString().contains("Date")) {
            JSONArray sensorData = new JSONArray();
            JSONArray tempData = new JSONArray();
            tempData = drained;

            for (int i = 0; i < tempData.length(); i++) {
                JSONObject temp1 = null;
                JSONObject temp2 = new JSONObject();
                try {
                    temp1 = tempData.getJSONObject(i);
                } catch (JSONException e) {
                    if (MSTCentralManager.ERROR) {
                        MistLog.e(MSTCentralManager.tag, "JSONException in removeRedundantFields");
                    }
                }
                Iterator<?> keys = temp1.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    if (!key.equalsIgnoreCase("Date")) {
                        try {
                            // When several keys hold objects, each one overwrites temp2, so only
                            // the one the JSONObject iterator visits last survives.
                            if (temp1.get(key) instanceof JSONObject) {
                                temp2 = (JSONObject) temp1.get(key);
                            }
                        } catch (JSONException e) {
                            if (MSTCentralManager.ERROR) {
                                MistLog.e(MSTCentralManager.tag, "JSONException in removeRedundantFields");
                            }
                        }
                    }
                }
                if (temp2.length() > 0) {
                    sensorData.put(temp2);
                }
            }
            return sensorData;
        }else{
            return drained;
        }
    }

    /**
     * Returns the newest 60 entries as a new array, or the buffer itself when it holds 60 or
     * fewer; callers hold lock. With 75 entries it copies indices 15 to 74.
     */
    private JSONArray condenseSensorInformation() {
        JSONArray condensedSensorInformation= new JSONArray();
        int size= sensorInformation.length();
        if (size > 60) {
            for (int i= size - 60; i < size; i++ ) {
                try {
                    condensedSensorInformation.put(sensorInformation.get(i));
                } catch (JSONException e) {
                    if (MSTCentralManager.ERROR) {
                        MistLog.e(MSTCentralManager.tag, "JSONException in condenseSensorInformation");
                    }
                }
            }
            return condensedSensorInformation;
        } else {
            return sensorInformation;
        }
    }

    /**
     * Reports motion from the buffered accelerometer samples. Each entry's vector magnitude is
     * compared with 0.10, and the result is true once more than 8 entries exceed it. Only the
     * array reference is taken under lock; the entries are read afterwards.
     */
    private boolean calculateMotion() {
        boolean result= true;
        JSONArray localSensorInfo= null;
        boolean[] motion= null;

        try {
            lock.lock();
            localSensorInfo= sensorInformation;
        } finally {
            lock.unlock();
        }

        // A missing or empty buffer means no motion.
        if ((localSensorInfo== null) || (localSensorInfo.length()<= 0)) {
            result= false;
        } else {
            int size= localSensorInfo.length();
            // With (0.06, 0.06, 0.06) the magnitude is about 0.104, which counts; (0.05, 0.05,
            // 0.05) gives about 0.087, which does not.
            double threshold= 0.10;
            motion= new boolean[size];
            for (int i= 0; i< localSensorInfo.length(); i++) {
                try {
                    // Entries without X, Y or Z throw here and keep the default false, so they
                    // count as still.
                    JSONObject sensorEntry= localSensorInfo.getJSONObject(i);
                    double n= Math.sqrt(Math.pow(sensorEntry.getDouble("X"), 2)+ Math.pow(sensorEntry.getDouble("Y"), 2)+ Math.pow(sensorEntry.getDouble("Z"), 2));
                    motion[i]= (n > threshold) ? true : false;
                } catch (JSONException e) {}
            }

            int motionCount= 0;
            for (int i= 0; i< size; i++) {
                motionCount+= (motion[i]) ? 1 : 0;
            }
            // In motion when more than 8 samples exceed the threshold
            result= ((motionCount > 8) ? true : false);
        }
        return result;
    }

    /**
     * Prunes entries dated more than HISTORY_FOR_SECS before createdTime, then drains the buffer
     * (newest 60) and flattens it through removeRedundantFields. The array returned is the one
     * from that last call, and the buffer is empty afterwards.
     */
    protected synchronized JSONArray getSensorInformation(Date createdTime) {
        JSONArray result = null;
        try {
            lock.lock();
            result= condenseSensorInformation();
            removeOldData(createdTime);
            // removeRedundantFields re-enters getSensorInformation(), which takes this monitor and
            // lock again on the same thread.
            result= removeRedundantFields();
        } finally {
            lock.unlock();
        }
        return result;
    }

    /**
     * Hands the caller the newest 60 entries and starts a fresh buffer, so each sample is returned
     * at most once.
     */
    protected synchronized JSONArray getSensorInformation() {
        JSONArray result= null;
        try {
            lock.lock();
            result= condenseSensorInformation();
            // The buffer is replaced rather than cleared, so when condenseSensorInformation
            // returned the buffer itself, the caller's array stays intact.
            sensorInformation= new JSONArray();
        } finally {
            lock.unlock();
        }
        return result;
    }

    /**
     * Marks entries whose Date string parses to a time before createdTime minus one second, then
     * rebuilds the buffer without them; entries with no Date or an unparseable one are kept. It
     * reads sensorInformation directly and relies on the caller holding lock, as
     * getSensorInformation(Date) does.
     */
    protected void removeOldData(Date createdTime) {
        JSONArray filtered= new JSONArray();
        JSONArray data= sensorInformation;
        // The extra slot keeps at least one -1 at the end, and removeElements uses it as the
        // terminator even when every entry is marked.
        int[] elementsToRemove= new int[data.length()+ 1];
        Arrays.fill(elementsToRemove, -1);
        JSONObject httpData;
        TimeZone tz = TimeZone.getTimeZone("UTC");
        // Parsing in UTC makes the stored strings compare with createdTime regardless of the
        // device time zone.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSS'Z'", Locale.US); // Quoted "Z" to indicate UTC, no timezone offset
        df.setTimeZone(tz);

        int count= 0;
        Calendar cal= Calendar.getInstance();
        cal.setTime(createdTime);

        // A createdTime of 10000 ms gives a cutoff of 9000 ms: an entry at 8999 ms is removed,
        // while one at exactly 9000 ms is kept because before is strict.
        Date createdDate= new Date(cal.getTimeInMillis() - (HISTORY_FOR_SECS * 1000L));
        
        for (int i= 0; i< data.length(); i++) {
            try {
                httpData= data.getJSONObject(i);
                if ((httpData.length()> 0) && (httpData.has("Date")) && (df.parse(httpData.getString("Date")).before(createdDate))){
                    elementsToRemove[count]= i;
                    count++;
                }
            } catch (JSONException e) {
                if (MSTCentralManager.ERROR) {
                    MistLog.e(MSTCentralManager.tag, "JSONException in Sensor removeOldData: " + data.toString());
                }
            } catch (ParseException e) {
                if (MSTCentralManager.ERROR) {
                    MistLog.e(MSTCentralManager.tag, "ParseException in removeOldData");
                }
            }
        }
        removeElements(elementsToRemove);
    }

    /**
     * Copies every entry whose index is not listed into a new array and installs it. Only indices
     * before the first negative value count, so [0, 2, -1, -1] over four entries keeps indices 1
     * and 3. An empty result becomes an empty buffer through setSensorInformation(null).
     */
    private void removeElements(int[] removeIndices) {
        JSONArray filtered= new JSONArray();
        JSONArray data= new JSONArray();
        data= sensorInformation;
        int numToRemove;
        boolean select;
        for (numToRemove= 0; numToRemove< removeIndices.length; numToRemove++) {
            if (removeIndices[numToRemove] < 0)
                break;
        }
        for(int i = 0; i < data.length();  i++) {
            select = true;
            for (int j= 0; j< numToRemove; j++) {
                if (i== removeIndices[j]) {
                    select= false;
                    break;
                }
            }
            if (select) {
                try {
                    filtered.put(data.get(i));
                } catch (JSONException e) {
                    if (MSTCentralManager.ERROR) {
                        MistLog.e(MSTCentralManager.tag, "JSONException in removeElements");
                    }
                }
            }
        }
        if (filtered.length()> 0) {
            setSensorInformation(filtered);
        } else {
            setSensorInformation(null);
        }
    }

    /**
     * Gets the SensorManager, creates the sensorThread looper once, and registers this listener
     * for each sensor present, so events are delivered on that thread. Absent sensors are only
     * logged, and their fields stay null.
     */
    private void verifyCapability() {
        sensorManager = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
        if(sensorManager!= null) {
            isSensorCollectionOn = true;
            // The thread and handler survive stop and are reused by the next start; only destroy
            // quits them.
            if( sensorHandlerThread == null){
                sensorHandlerThread= new HandlerThread("sensorThread");
                sensorHandlerThread.start();
            }
            if( sensorHandler == null){
                // The thread must already be started, because getLooper blocks until its looper
                // exists.
                sensorHandler = new Handler(sensorHandlerThread.getLooper());
            }
            if(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null){
                if (MSTCentralManager.DEBUG) {
                    MistLog.d(tag, "Accelerometer Sensor:Present");
                }
                accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                sensorManager.registerListener(this, accelerometer, scanDuration , sensorHandler);
            } else {
                if (MSTCentralManager.DEBUG) {
                    MistLog.d(tag, "Accelerometer Sensor:Absent");
                }
            }
            if(sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null) {
                if (MSTCentralManager.DEBUG) {
                    MistLog.d(tag, "Magnetic Field Sensor: Present");
                }
                magneticField= sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
                sensorManager.registerListener(this, magneticField , scanDuration, sensorHandler);
            } else {
                if (MSTCentralManager.DEBUG) {
                    MistLog.d(tag, "Magnetic Field Sensor:Absent");
                }
            }
            if(sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY) != null) {
                if (MSTCentralManager.DEBUG) {
                    MistLog.d(tag, "Gravity Sensor: Present");
                }
                gravity= sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
                sensorManager.registerListener(this, gravity , scanDuration, sensorHandler);
            } else {
                if (MSTCentralManager.DEBUG) {
                    MistLog.d(tag, "Magnetic Field Sensor:Absent");
                }
            }
            if(sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) != null) {
                if(MSTCentralManager.DEBUG) {
                    MistLog.d(tag, "Pressure Sensor: Present");
                }
                pressure = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
                // Pressure is always registered at SENSOR_DELAY_UI, whatever scanDuration is.
                sensorManager.registerListener(this, pressure, SensorManager.SENSOR_DELAY_UI , sensorHandler);
            } else {
                if(MSTCentralManager.DEBUG) {
                    MistLog.d(tag, "Pressure Sensor: Absent");
                }
            }
            if(sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null) {
                if (MSTCentralManager.DEBUG) {
                    MistLog.d(tag, "Gyroscope Sensor: Present");
                }
                gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
                sensorManager.registerListener(this, gyroscope, scanDuration, sensorHandler);
            } else{
                if (MSTCentralManager.DEBUG) {
                    MistLog.d(tag, "Gyroscope Sensor: Absent");
                }
            }
            if(sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE_UNCALIBRATED) != null) {
                if (MSTCentralManager.DEBUG) {
                    MistLog.d(tag, "Gyroscope Uncalibrated Sensor: Present");
                }
                gyroscopeUncalibrated = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE_UNCALIBRATED);
                sensorManager.registerListener(this, gyroscopeUncalibrated, scanDuration, sensorHandler);
            } else {
                if (MSTCentralManager.DEBUG) {
                    MistLog.d(tag, "Gyroscope Uncalibrated Sensor: Absent");
                }
            }
            if(sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null) {
                if (MSTCentralManager.DEBUG) {
                    MistLog.d(tag, "Rotation Vector Sensor: Present");
                }
                rotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
                sensorManager.registerListener(this, rotationVector, scanDuration, sensorHandler);
            } else {
                if (MSTCentralManager.DEBUG) {
                    MistLog.d(tag, "Rotation Vector Sensor: Absent");
                }
            }

            if(sensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR) != null) {
                if (MSTCentralManager.DEBUG) {
                    MistLog.d(tag, "Geomagnetic Rotation Vector Sensor: Present");
                }
                geomagneticRotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
                sensorManager.registerListener(this, geomagneticRotationVector, scanDuration, sensorHandler);
            } else {
                if (MSTCentralManager.DEBUG) {
                    MistLog.d(tag, "Geomagnetic Rotation Vector Sensor: Absent");
                }
            }

            if(sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR) != null) {
                if (MSTCentralManager.DEBUG) {
                    MistLog.d(tag, "Game Rotation Vector Sensor: Present");
                }
                gameRotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
                sensorManager.registerListener(this, gameRotationVector, scanDuration , sensorHandler);
            } else {
                if (MSTCentralManager.ERROR) {
                    MistLog.e(tag, "Game Rotation Vector Sensor: Absent");
                }
            }
        }  else {
            if (MSTCentralManager.ERROR) {
                MistLog.e(tag, "SensorManager is Null");
            }
        }
    }


    /**
     * Rounds to scale significant digits, not decimal places: round(123.456f, 2) gives 120.0 and
     * round(0.4567f, 2) gives 0.46. new BigDecimal(float) takes the exact binary value first, and
     * MathContext rounds HALF_UP.
     */
    private double round(float number, int scale) 
    {
        BigDecimal bd = new BigDecimal(number);
        bd = bd.round(new MathContext(scale));
        return bd.doubleValue();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            switch (accuracy) {
            case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:                   
                magneticAccuracy= SensorManager.SENSOR_STATUS_ACCURACY_HIGH;
                break;
                
            case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
                magneticAccuracy= SensorManager.SENSOR_STATUS_ACCURACY_LOW;
                break;
                
            case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
                magneticAccuracy= SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM;
                break;
                
            case SensorManager.SENSOR_STATUS_UNRELIABLE:
                magneticAccuracy= SensorManager.SENSOR_STATUS_UNRELIABLE;
                break;
                
            default:
                magneticAccuracy= SensorManager.SENSOR_STATUS_UNRELIABLE;
                break;
            }
        } else if (sensor.getType() == Sensor.TYPE_PRESSURE) {
            if (MSTCentralManager.DEBUG) {
                MistLog.d(tag, "Accuracy of the pressure sensor is " + accuracy);
            }
        }
    }
    /**
     * Starts at 0, the value of SENSOR_STATUS_UNRELIABLE, until the first accuracy callback.
     */
    private int magneticAccuracy= 0;

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent != null) {
            // Wall-clock milliseconds as a double, passed with each raw callback.
            double sensorChangedTime= System.currentTimeMillis();
            if(MSTCentralManager.VERBOSE)
                MistLog.v(tag, "Sensor Information Changed. Type = " + sensorEvent.sensor.getStringType() + " values = " + Arrays.toString(sensorEvent.values));
            if(sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                if((sensorEvent.values != null) && (mistSensorManagerListener!= null)) {
                    mistSensorManagerListener.didUpdateRawAcceleration(sensorEvent.values.clone(), sensorChangedTime);
                    // Counted before filtering, so sampleRateHz tracks the accelerometer rate that
                    // the filter is given.
                    updateSampleRateCounters();
                    float[] motion = sensorEvent.values;
                    double[] doubleMotion = new double[motion.length];
                    for(int i =0; i < motion.length ; i ++){
                        doubleMotion[i]= motion[i];
                    }
                    try {
                        // The filter receives the current rate estimate, which is 0 during the
                        // first three seconds.
                        double[] filteredMotion= motionFilter.filter(doubleMotion, sampleRateHz);
                        double filteredX = (double)Math.round(filteredMotion[0]*Math.pow(10,NUM_OF_SIGNIFICANT_DIGITS))/Math.pow(10,NUM_OF_SIGNIFICANT_DIGITS);
                        double filteredY = (double)Math.round(filteredMotion[1]*Math.pow(10,NUM_OF_SIGNIFICANT_DIGITS))/Math.pow(10,NUM_OF_SIGNIFICANT_DIGITS);
                        double filteredZ = (double)Math.round(filteredMotion[2]*Math.pow(10,NUM_OF_SIGNIFICANT_DIGITS))/Math.pow(10,NUM_OF_SIGNIFICANT_DIGITS);
                        JSONObject object = new JSONObject();
                        // Time is stored in wall-clock seconds with a fraction; 1500 ms after the
                        // epoch is stored as 1.5.
                        object.put("Time", (double) System.currentTimeMillis() / 1000d);
                        object.put("X",filteredX);
                        object.put("Y",filteredY);
                        object.put("Z",filteredZ);
                        // Appended under the lock. After destroy the buffer and filter are null,
                        // and the resulting exception is caught below.
                        lock.lock();
                        try {
                            sensorInformation.put(object);
                        } finally {
                            lock.unlock();
                        }
                    } catch (Exception e) {
                        if (MSTCentralManager.ERROR) {
                            MistLog.e(MSTCentralManager.tag, "Exception in onSensorChanged-Accelerometer" + e.getMessage());
                        }
                    }                   
                }
            } else if(sensorEvent.sensor.getType() == Sensor.TYPE_GRAVITY) {
                if((sensorEvent.values != null) && (mistSensorManagerListener!= null)) {
                    // Stored before anything else, so the next magnetic event computes heading
                    // with this gravity vector.
                    mGravity= sensorEvent.values.clone();
                    mistSensorManagerListener.didUpdateGravity(sensorEvent.values.clone(), sensorChangedTime);
                }
            } else if(sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                if((sensorEvent.values != null) && (mistSensorManagerListener!= null)) {
                    try {
                        // Heading is recomputed on each magnetic event, using the most recent
                        // gravity vector.
                        mGeomagnetic= sensorEvent.values.clone();
                        extractHeading();
                        if (mistSensorManagerListener != null) {
                            mistSensorManagerListener.didUpdateMagneticField(sensorEvent.values.clone(), sensorChangedTime);
                        }
                    } catch (Exception e) {
                        if (MSTCentralManager.ERROR) MistLog.e(MSTCentralManager.tag, "Exception in onSensorChanged-Magnetic field" + e.getMessage());
                    }
                }
            } else if(sensorEvent.sensor.getType() == Sensor.TYPE_PRESSURE) {
                if((sensorEvent.values != null)) {
                    // Only values[0], the pressure in hPa, is used.
                    mPressure= sensorEvent.values[0];
                    extractPressure();
                }
            } else if (sensorEvent.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                if ((sensorEvent.values != null) && (mistSensorManagerListener != null)) {
                    mistSensorManagerListener.didUpdateGyroscope(sensorEvent.values.clone(), sensorChangedTime);
                }
            }else if (sensorEvent.sensor.getType() == Sensor.TYPE_GYROSCOPE_UNCALIBRATED) {
                if ((sensorEvent.values != null) && (mistSensorManagerListener != null)) {
                    mistSensorManagerListener.didUpdateUncalibratedGyroscope(sensorEvent.values.clone(), sensorChangedTime);
                }
            }else if (sensorEvent.sensor.getType() == Sensor.TYPE_GAME_ROTATION_VECTOR) {
                if ((sensorEvent.values != null) && (mistSensorManagerListener != null)) {
                    mistSensorManagerListener.didUpdateGameRotationVector(sensorEvent.values.clone(), sensorChangedTime);
                }
            }
        }
    }

    /**
     * Builds a rotation matrix from the latest gravity and magnetic vectors, remaps it to the
     * current display rotation, and reports azimuth in degrees from 0 to 360 together with the
     * stored magnetic accuracy. Nothing is reported when getRotationMatrix fails or the rotation
     * value is not one of the four handled.
     */
    private void extractHeading() {
        // These are null only after destroy.
        if (mGravity == null|| mGeomagnetic == null) {
            return;
        }
        float azimuth;
        float[] R= new float[9];
        float[] outR= new float[9];
        int xAxis;
        int yAxis;
        if (SensorManager.getRotationMatrix(R, null, mGravity, mGeomagnetic)) {
            WindowManager wm = (WindowManager) (application.getApplicationContext().getSystemService(Context.WINDOW_SERVICE));          
            Display d= wm.getDefaultDisplay();
            // Remapping keeps azimuth relative to the screen's top edge; for ROTATION_90, device Y
            // becomes screen X and device minus X becomes screen Y.
            switch (d.getRotation()) {
            case Surface.ROTATION_0:
                xAxis = SensorManager.AXIS_X;
                yAxis = SensorManager.AXIS_Y;
                break;
            case Surface.ROTATION_90:
                xAxis = SensorManager.AXIS_Y;
                yAxis = SensorManager.AXIS_MINUS_X;
                break;
            case Surface.ROTATION_180:
                xAxis = SensorManager.AXIS_MINUS_X;
                yAxis = SensorManager.AXIS_MINUS_Y;
                break;
            case Surface.ROTATION_270:
                xAxis = SensorManager.AXIS_MINUS_Y;
                yAxis = SensorManager.AXIS_X;
                break;
            default:
                return;
            }
            SensorManager.remapCoordinateSystem(R, xAxis, yAxis, outR);
            
            float[] orientation= new float[3];
            SensorManager.getOrientation(outR, orientation);
            // getOrientation gives azimuth in radians from -π to π; negative values are shifted,
            // so -π/2 becomes -90 and then 270.
            azimuth= (float)(orientation[0]* 180/ Math.PI);
            if (orientation[0]< 0.0f)
                azimuth+= 360;
            
            if (mistSensorManagerListener!= null) {
                mistSensorManagerListener.didUpdateHeading(azimuth, magneticAccuracy, mGeomagnetic);
            }
        }
    }

    /**
     * Converts the latest pressure to altitude relative to the standard sea-level pressure of
     * 1013.25 hPa; at 1013.25 the altitude is 0, and lower pressure gives positive metres.
     */
    private void extractPressure() {
        float altitude= 0;
        if (mPressure!= 0 && mistSensorManagerListener!= null) {
            altitude= SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, mPressure);
            mistSensorManagerListener.didUpdateAltitude(mPressure, altitude);
        }
    }

    /**
     * Clears any earlier registrations before registering again, so repeated starts do not stack
     * listeners; an existing buffer is kept.
     */
    protected synchronized void start() {
        // unregisterListeners also nulls sensorManager, which verifyCapability then fetches again.
        unregisterListeners();
        cleanUpSensors();
        if (sensorInformation == null) 
            sensorInformation= new JSONArray();
        if (MSTCentralManager.INFO) {
            MistLog.i(tag, "Starting Sensor Scan");
        }
        verifyCapability();
    }

    public void setScanDuration( int duration){
        scanDuration = duration;
    }
    /**
     * Unregisters all sensors and discards buffered samples, but keeps the handler thread for a
     * later start.
     */
    protected synchronized void stop() {
        unregisterListeners();
        cleanUpSensors();
        if (MSTCentralManager.INFO) {
            MistLog.i(tag, "Stopping Sensor Scan");
        }
        sensorInformation= new JSONArray();
        isSensorCollectionOn = false;

    }

    /**
     * Holding lock across stop and start makes getSensorInformation and the accelerometer append
     * wait until both have finished; the nested calls re-enter the same monitor.
     */
    protected synchronized void restart() {
        try {
            lock.lock();
            stop();
            start();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Final teardown: unregisters, quits the handler thread, and nulls the buffer, filter,
     * listener and vectors. Events already in flight then hit the null checks, or the caught
     * exception in onSensorChanged.
     */
    protected synchronized void destroy() {
        unregisterListeners();
        // quitSafely lets messages that are already due finish before the looper stops.
        cleanUpHandlerThreads();
        cleanUpSensors();
        sensorInformation= null;
        application= null;
        aggregateData= null;
        motionFilter= null;
        mistSensorManagerListener= null;
        sampleRateLastSecond= null;
        aggregateData= null;

        gravityValues = null;
        mGravity= null;
        mGeomagnetic= null;
    }
    
    /**
     * Counts accelerometer events and, once at least 3000 ms have passed, sets sampleRateHz to
     * count / 3 with integer division and starts a new window. 151 events give 50 Hz; because the
     * divisor is fixed, a 3600 ms window with 180 events reports 60 Hz.
     */
    private synchronized void updateSampleRateCounters() {
        if (sampleRateLastSecond != null) {
            sampleRateCount++;
            Date now= new Date();
            if ((now.getTime()-sampleRateLastSecond.getTime())>= SAMPLE_RATE_UPDATE_INTERVAL_MS) {
                sampleRateHz= sampleRateCount/ SAMPLE_RATE_UPDATE_INTERVAL_SEC;
                sampleRateLastSecond= now;
                sampleRateCount= 0;
                if (MSTCentralManager.DEBUG) {
                    MistLog.d(tag, "Sensor sample rate = " + sampleRateHz + " Hz");
                }
            }
        }
    }
   
    /**
     * Nulls sensorManager afterwards, so a second call before the next start does nothing.
     */
    private synchronized void unregisterListeners() {
        if(sensorManager != null){
            sensorManager.unregisterListener(this, accelerometer);
            sensorManager.unregisterListener(this, gameRotationVector);
            sensorManager.unregisterListener(this, magneticField);
            sensorManager.unregisterListener(this, gravity);
            sensorManager.unregisterListener(this, pressure);
            sensorManager.unregisterListener(this, gyroscope);
            sensorManager.unregisterListener(this, gyroscopeUncalibrated);
            sensorManager.unregisterListener(this, rotationVector);
            sensorManager.unregisterListener(this, geomagneticRotationVector);
            sensorManager = null;
        }
    }

    /**
     * Drops the sensor references after unregistering; verifyCapability assigns them again.
     */
    private void cleanUpSensors() {
        accelerometer = null;
        magneticField = null;
        gravity = null;
        pressure = null;
        gyroscope = null;
        gyroscopeUncalibrated = null;
        rotationVector = null;
        geomagneticRotationVector = null;
    }

    private void cleanUpHandlerThreads() {
        if(sensorHandler != null)
            sensorHandler = null;
        if(sensorHandlerThread != null) {
            sensorHandlerThread.quitSafely();
            sensorHandlerThread = null;
        }
    }

    /**
     * Appends object to the buffer, then drains the newest 60 entries into a JSON object under the
     * key Sensor; the buffer is empty afterwards.
     */
    private void sendInfo(JSONObject object) {
        if (MSTCentralManager.DEBUG) {
            MistLog.d(tag, "Sending Sensor Info");
        }
        synchronized(this) {
            JSONObject content = new JSONObject();
            try {
                putSensorInformation(object);
                content.put("Sensor", getSensorInformation());
            } catch (JSONException e) {
                if (MSTCentralManager.ERROR) {
                    MistLog.e(MSTCentralManager.tag, "JSONException in sendInfo Sensor");
                }
            }
        }
    }
}
