/*
 * Buffers BLE beacon advertisements and turns them, on request, into a per-beacon RSSI report
 * sorted strongest first. onBleAdvertisement builds a timestamped JSON record for each
 * advertisement and appends it to allBeaconInformation. getBeaconInformation then prunes records
 * older than the sliding window and drops weak readings. Unless data collection is on or no vBLE
 * list is set, it also drops beacons not in that list. It passes the survivors to the listener as
 * MSTBeacon objects and collates them into one entry per UUID/major/minor. Shared buffers are
 * guarded by a ReentrantLock, and most entry points are also synchronized; because the lock is
 * reentrant, helpers called while it is held can take it again.
 */
package com.dranotia.android;

import android.app.Application;
import android.os.ParcelUuid;
import android.util.SparseArray;

import com.dranotia.android.logging.MistLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MistBeaconManager {
    protected static final int MIST_MANUFACTURER_ID = 0x0118;
    protected static final int EST_MANUFACTURER_ID = 0x004C;
    public static final ParcelUuid EDDYSTONE_SERVICE_UUID = ParcelUuid.fromString("0000FEAA-0000-1000-8000-00805F9B34FB");
    private static final String AVE_RSSI_KEY = "AveRSSI";
    /**
     * Cap on how many RSSI readings one collated beacon entry keeps; the oldest readings are
     * dropped first in getCollatedBeaconInformation.
     */
    public static final int MAX_NUM_RSSI_VALUES_PER_BEAM = 5;

    /**
     * When true, segregateBeaconInformation skips the vBLE filter and reports every beacon above
     * the RSSI threshold.
     */
    protected boolean isDataCollectionOn;
    private boolean isBeaconCollectionOn;

    private MistBeaconScanner mistBeaconScanner;
    private MSTCentralManager mstCentralManager;
    private Application application;
    private String regionName;
    private MistBeaconManagerListener mistBeaconManagerListener;
    /**
     * Filter list keyed by proximity UUID, then major, then the array of accepted minors; null
     * means no filtering. Records carry lowercase UUIDs and the key lookup is case-sensitive, so
     * keys must be lowercase to match.
     */
    private HashMap<String, HashMap<Integer, Integer[]>> vBLEList;

    /**
     * Records that passed filtering in the latest segregation pass and wait for collation;
     * getBeaconInformation swaps it for an empty array on each call.
     */
    private JSONArray beaconInformation;
    /**
     * Raw timestamped records from every advertisement. It is pruned to the sliding window rather
     * than cleared after a report, so a reading can appear in several consecutive reports while it
     * stays inside the window.
     */
    private JSONArray allBeaconInformation;
    /**
     * Semicolon-terminated type labels seen since the last getBeaconTypesInformation call, for
     * example "iBeacon;Altbeacon;".
     */
    private String beaconTypes = "";
    /**
     * Frame strings recorded since the last getBeaconFrameInformation call; the set keeps each
     * distinct frame only once.
     */
    private HashSet<String> beaconFrames = new HashSet<String>();
    /**
     * Maximum record age, in whole seconds, kept by pruneBeaconsOutsideSlidingWindow.
     */
    private int slidingWindow;
    /**
     * When false, removeAverageRssi replaces each entry's RSSI list with its rounded average.
     */
    private boolean shouldSendRawRSSIs;
    /**
     * MSTBeacon objects built during segregation for the listener; getBeaconInformation replaces
     * it with a new list after every call.
     */
    private ArrayList<MSTBeacon> mstBeaconArrayList = new ArrayList<MSTBeacon>();
    /**
     * Guards the JSON buffers, beaconTypes and beaconFrames. Being reentrant, it lets
     * testLabMethod call putBeaconInformation while getBeaconInformation already holds it.
     */
    private final Lock lock = new ReentrantLock();
    /**
     * A reading must be strictly greater than this to pass, so -105 itself is rejected.
     */
    public static final int RSSI_THRESHOLD = -105;
    private MistBeaconMetrics beaconMetrics;
    private BatteryUsage batteryUsage;
    private MistLoggingMetricsHub mistLoggingMetricsHub;
    private HashMap<String, SparseArray<int[]>> testLabParametersArray;
    private boolean writingData, isTimeToSendLog;
    /**
     * Triplet strings already counted as unrecognized; the list only grows until destroy, so each
     * triplet increments the metric once.
     */
    protected ArrayList<String> unrecognizedBeaconList;
    private final String tag = getClass().getName();
    protected String defaultAPHUUID;

    /**
     * Uses a one-second sliding window and keeps raw RSSI lists in reports.
     */
    protected MistBeaconManager (MSTCentralManager mstCentralManager, Application application,
    		String regionName, String defaultAPHUUID, MistBeaconManagerListener mistBeaconManagerListener,
    		BatteryUsage batteryUsage) {
        this.mstCentralManager = mstCentralManager;
        this.application = application;
        this.regionName = regionName;
        this.mistBeaconManagerListener = mistBeaconManagerListener;
        this.batteryUsage = batteryUsage;
        beaconMetrics = new MistBeaconMetrics();
        slidingWindow = 1;
        shouldSendRawRSSIs = true;
    }

    protected MistBeaconManager (MSTCentralManager mstCentralManager, Application application,
    		String regionName, String defaultAPHUUID, MistBeaconManagerListener mistBeaconManagerListener,
    		BatteryUsage batteryUsage, int slidingWindow, boolean shouldSendRawRSSIs) {
        this.mstCentralManager = mstCentralManager;
        this.application = application;
        this.regionName = regionName;
        this.mistBeaconManagerListener = mistBeaconManagerListener;
        this.batteryUsage = batteryUsage;
        beaconMetrics = new MistBeaconMetrics();
        this.slidingWindow = slidingWindow;
        this.shouldSendRawRSSIs = shouldSendRawRSSIs;
    }

    public boolean isBeaconCollectionOn(){
        return isBeaconCollectionOn;
    }

    protected BatteryUsage getBatteryUsage(){
        return batteryUsage;
    }

    protected void setBatteryUsage(BatteryUsage batteryUsage){
        this.batteryUsage = batteryUsage;
    }

    protected void setVBLEList(HashMap<String, HashMap<Integer, Integer[]>> vBLEList){
        this.vBLEList = vBLEList;
    }

    /**
     * A null argument is stored as an empty array, so later length calls on this field never see
     * null.
     */
    protected void setBeaconInformation (JSONArray beaconInformation){
    	try {
    		lock.lock();
    		if (beaconInformation != null){
    			this.beaconInformation = beaconInformation;
    		} else {
    			this.beaconInformation = new JSONArray();
    		}
    	} finally {
    		lock.unlock();
    	}
    }

    /**
     * Creates the buffer when it is null, as happens before start or after destroy.
     */
    protected synchronized void putBeaconInformation (JSONObject beaconJsonObject){
        try {
            lock.lock();
            if (allBeaconInformation != null){
                allBeaconInformation.put(beaconJsonObject);
            } else {
                allBeaconInformation = new JSONArray();
                allBeaconInformation.put(beaconJsonObject);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Applies from the next prune onward; records already pruned are not restored by a larger
     * window.
     */
    protected void updateSlidingWindowSize(int slidingWindow){
        this.slidingWindow = slidingWindow;
    }

    /**
     * Read by removeAverageRssi on the next report.
     */
    protected void updateSendRawRssisStatus(boolean shouldSendRawRSSIs){
        this.shouldSendRawRSSIs = shouldSendRawRSSIs;
    }

    public MistBeaconMetrics getBeaconMetrics(){
        return beaconMetrics;
    }

    /**
     * Linear search comparing UUID, Major and Minor case-insensitively as strings. Entries missing
     * any of these keys are skipped. Returns -1 when no entry matches.
     */
    private int getIndexIfBeaconPresentInArray(JSONArray beaconInformationArray,
            String beaconUuid, String beaconMajor, String beaconMinor) {
        for (int i = 0; i <beaconInformationArray.length(); i++ ){
            try {
                if((beaconUuid.equalsIgnoreCase(beaconInformationArray.getJSONObject(i).getString("UUID")))
                        &&(beaconMajor.equalsIgnoreCase(beaconInformationArray.getJSONObject(i).getString("Major")))
                        &&(beaconMinor.equalsIgnoreCase(beaconInformationArray.getJSONObject(i).getString("Minor")))){
                    return i;
                }
            } catch (JSONException e) {
                continue;
            }
        }
        return -1;
    }

    /**
     * Merges records with the same UUID/major/minor into one entry whose RSSIs array holds
     * readings in input order. A matched entry is removed and re-appended, so output order follows
     * each beacon's latest reading, and Frame takes the newest record's value. A record missing a
     * key or RSSI is logged and skipped.
     */
    private JSONArray getCollatedBeaconInformation(JSONArray inputArray){
        JSONArray newBeaconInformation = new JSONArray();

        for (int i = 0; i<inputArray.length(); i++){
            JSONObject beaconObject;
            try {
                beaconObject = inputArray.getJSONObject(i);
                String newUuid = beaconObject.getString("UUID");
                String newMajor = beaconObject.getString("Major");
                String newMinor = beaconObject.getString("Minor");
                String newFrame = beaconObject.getString("Frame");

                int indexInArray = getIndexIfBeaconPresentInArray(newBeaconInformation,newUuid,newMajor,newMinor);


                if (indexInArray>-1){
                    JSONObject existingBeaconObject = newBeaconInformation.getJSONObject(indexInArray);
                    JSONArray rssiArray = existingBeaconObject.getJSONArray("RSSIs");
                    // Keeps only the newest readings: with [-60,-61,-62,-63,-64] and a new -65,
                    // -60 is removed first, leaving [-61,-62,-63,-64,-65].
                    if (rssiArray.length() >= MAX_NUM_RSSI_VALUES_PER_BEAM) {
                        rssiArray.remove(0);
                    }
                    int newRssi = beaconObject.getInt("RSSI");
                    rssiArray.put(newRssi);
                    newBeaconInformation.remove(indexInArray);
                    JSONObject newBeaconInformationObject = new JSONObject();
                    newBeaconInformationObject.put("UUID",newUuid);
                    newBeaconInformationObject.put("Major",newMajor);
                    newBeaconInformationObject.put("Minor",newMinor);
                    newBeaconInformationObject.put("RSSIs",rssiArray);
                    newBeaconInformationObject.put("Frame",newFrame);
                    newBeaconInformation.put(newBeaconInformationObject);
                } else {
                    JSONObject newBeaconInformationObject = new JSONObject();
                    newBeaconInformationObject.put("UUID",newUuid);
                    newBeaconInformationObject.put("Major",newMajor);
                    newBeaconInformationObject.put("Minor",newMinor);
                    JSONArray rssiArray = new JSONArray();
                    int newRssi = beaconObject.getInt("RSSI");
                    rssiArray.put(newRssi);
                    newBeaconInformationObject.put("RSSIs",rssiArray);
                    newBeaconInformation.put(newBeaconInformationObject);
                    // The object is already in the array by reference, so adding Frame after the
                    // put still shows up in the output.
                    newBeaconInformationObject.put("Frame",newFrame);
                }
            } catch (JSONException e1) {
            	if (MSTCentralManager.ERROR){
            		MistLog.e(tag, "JSONException in getting collated beacon information");
            	}
            }
        }

        if (MSTCentralManager.DEBUG){
        	MistLog.d(this.getClass().getName(), "getCollatedBeaconInformation");
        	MistLog.d(this.getClass().getName(), "newBeaconInformation: " + newBeaconInformation);
        }

        return newBeaconInformation;
    }

    /**
     * Any non-empty map switches on synthetic readings in testLabMethod; only its size is checked
     * there.
     */
    public void setTestLabParametersArray(HashMap<String, SparseArray<int[]>> testLabParametersArray){
        this.testLabParametersArray = testLabParametersArray;
    }

    /**
     * Injects synthetic readings for every UUID, major and minor in MistFilterManager.listOfVBLEs
     * through putBeaconInformation. They then go through pruning, filtering and collation exactly
     * like real advertisements, with type "TestLabBeacon" and frame "TestBeacon".
     */
    private void testLabMethod(){
        ArrayList<MSTBlueforceData> listofParameters = new ArrayList<MSTBlueforceData>();

        if (testLabParametersArray != null && testLabParametersArray.size()>0){
	        for (String key: MistFilterManager.listOfVBLEs.keySet()){
	            SparseArray<int[]> majorMap = MistFilterManager.listOfVBLEs.get(key);
	            for (int i = 0; i<majorMap.size(); i ++){
	                int major = majorMap.keyAt(i);
	                int[] minors = majorMap.get(major);
	                Random ran = new Random();
	                // The base RSSI per major lies between -40 and -79. Each reading subtracts 0
	                // to 8 more, giving -40 to -87, all above RSSI_THRESHOLD.
	                int randomRssi = -1*ran.nextInt(40)-40;
	                for (int minor : minors){
	                    // The repetition bound is drawn again on every iteration
	                    for (int d =0; d<ran.nextInt(7)+1; d++ ){
	                        int randomRssiDifference = ran.nextInt(9);
	                        JSONObject fakeBeaconObject = getBeaconJsonObject(key, major, minor,
	                                (randomRssi-randomRssiDifference), "TestLabBeacon", "TestBeacon");
	                        putBeaconInformation(fakeBeaconObject);
	                    }
	                }
	            }
	        }
	    }
    }

    /**
     * Records without a Date key are dropped. Age uses integer division of milliseconds: with
     * slidingWindow 1, a record 1999 ms old gives 1 and is kept, while one 2000 ms old gives 2 and
     * is dropped.
     */
    private JSONArray pruneBeaconsOutsideSlidingWindow(){
        JSONArray prunedArray = new JSONArray();
        long dateNow = System.currentTimeMillis();

        try {
            lock.lock();
            if (allBeaconInformation != null){
                for (int i = 0; i< allBeaconInformation.length(); i++){
                    try {
                        JSONObject beaconObject = allBeaconInformation.getJSONObject(i);
                        if (beaconObject.has("Date")){
                            long beaconCreationDate = beaconObject.getLong("Date");
                            long timeElapsedSeconds = (dateNow-beaconCreationDate)/1000;
                            if(timeElapsedSeconds <= slidingWindow){
                                prunedArray.put(beaconObject);
                            }
                        }
                    } catch (JSONException e) {
                    	if (MSTCentralManager.ERROR){
                    		MistLog.e(tag, "JSONException in pruneBeaconsOutsideSlidingWindow" + e.getMessage());
                    	}
                    }
                }
            }
        } finally {
            lock.unlock();
        }

        return prunedArray;
    }

    /**
     * Runs under the lock taken by getBeaconInformation, its only caller. It rebuilds
     * beaconInformation from scratch each pass, appends type labels and MSTBeacon objects, and
     * records unrecognized triplets.
     */
    private void segregateBeaconInformation(){
    	if (MSTCentralManager.DEBUG){
    		MistLog.d(this.getClass().getName(), "segregateBeaconInformation " + allBeaconInformation);
    	}
        // Synthetic readings are added before pruning, so their fresh Date values keep them inside
        // the window.
        testLabMethod();

        beaconInformation = new JSONArray();
        // The pruned array replaces the buffer, so expired records are gone for good.
        allBeaconInformation = pruneBeaconsOutsideSlidingWindow();

        // For each beacon out of "allBeaconInformation"
        for (int i =0; i<allBeaconInformation.length(); i++){
            try {
                JSONObject beaconObject = allBeaconInformation.getJSONObject(i);

                String proximityUUID = beaconObject.getString("UUID");
                // getBeaconJsonObject stores Major and Minor as decimal strings, so they are
                // parsed back to int here.
                int major = Integer.parseInt(beaconObject.getString("Major"));
                int minor = Integer.parseInt(beaconObject.getString("Minor"));
                int rssi = beaconObject.getInt("RSSI");
                String beaconType = beaconObject.getString("Type");

                //If this beacon maps to one of my vBLEs, then I will report it back to the user
                if (rssi > RSSI_THRESHOLD){
                	// Only send beacons in the region they belong to
                	if (vBLEList != null && !isDataCollectionOn){
	                    if (checkUUIDMajorMinorTriplet(proximityUUID, major, minor)) {
	                        beaconInformation.put(beaconObject);
	                        // Each label is appended at most once per reporting period, followed
	                        // by a semicolon.
	                        if (beaconType != null && !beaconTypes.contains(beaconType)){
	                            beaconTypes = beaconTypes.concat(beaconType).concat(";");
	                        }

	                        // A beacon whose UUID cannot be parsed still stays in
	                        // beaconInformation; only its MSTBeacon is dropped.
	                        MSTBeacon mstBeacon = new MSTBeacon();
	                        try {
	                            // This will throw exception if beaconUUID is invalid
	                            mstBeacon.proximityUUID = UUID.fromString(proximityUUID.toLowerCase());
	                            mstBeacon.major = major;
	                            mstBeacon.minor = minor;
	                            mstBeacon.rssi = rssi;
	                            mstBeaconArrayList.add(mstBeacon);
	                        } catch (IllegalArgumentException e){
	                        	if (MSTCentralManager.DEBUG){
	                        		MistLog.d(tag, "Illegal UUID " + proximityUUID.toString() + ". Dropping");
	                        	}
	                        }
	                    } else {
	                        // Beacon was not found for this region in the vBLE list
	                    	if (MSTCentralManager.DEBUG){
	                    		if (MSTCentralManager.DEBUG) {
	                    			MistLog.d(tag, "Beacon UUID: " + proximityUUID + "," + major + "," + minor 
	                    					+ " was not found in the list. Dropping");
	                    		}
	                    	}
	                    	
	                        if (unrecognizedBeaconList == null){
	                            unrecognizedBeaconList = new ArrayList<String>();
	                        }
	                        
	                        // Taken from the central manager on the first unrecognized beacon. The
	                        // report after the loop depends on it, and isTimeToSendLog is set only
	                        // in this branch, after this assignment.
	                        if(mistLoggingMetricsHub == null){
	                            mistLoggingMetricsHub = mstCentralManager.mistLoggingMetricsHub;
	                        }
	                        
	                        // Builds the dedup key; for major 3 and minor 7 the key ends in
	                        // ",Major3,Minor7".
	                        String beaconUUIDMajorMinorString = "UUID".concat(proximityUUID).
	                                concat(",Major").concat(String.valueOf(major)).concat(",Minor")
	                                .concat(String.valueOf(minor));

	                        // Only the first sighting of a triplet increments the metric and marks
	                        // a log report as due.
	                        if(unrecognizedBeaconList.size() == 0 || !unrecognizedBeaconList.contains(beaconUUIDMajorMinorString)) {
	                        	unrecognizedBeaconList.add(beaconUUIDMajorMinorString);
	                        	isTimeToSendLog = true;
	                        	mistLoggingMetricsHub.increaseMetrics(MistOriginator.BEACON_MANAGER, 
	                        			MistLogType.UNRECOGNIZED_BEACON_HEARD);
	                        }
	                    }
                	} else {
                		if (MSTCentralManager.VERBOSE){
                			MistLog.v(this.getClass().getName(), (vBLEList == null ? "Filter list is empty" :
									isDataCollectionOn ? "Data collection is on" : "SENDING ALL BEACONS FOR NO REASON"));
                		}
                		
	            		// Pass-all branch; same bookkeeping as the filtered branch, minus the
	            		// triplet check.
	            		beaconInformation.put(beaconObject);
	                    if (beaconType != null && !beaconTypes.contains(beaconType)){
	                        beaconTypes = beaconTypes.concat(beaconType).concat(";");
	                    }	
	                    
	                    MSTBeacon mstBeacon = new MSTBeacon();
	                    try {
	                        // This will throw exception if beaconUUID is invalid
	                        mstBeacon.proximityUUID = UUID.fromString(proximityUUID.toLowerCase());
	                        mstBeacon.major = major;
	                        mstBeacon.minor = minor;
	                        mstBeacon.rssi = rssi;
	                        mstBeaconArrayList.add(mstBeacon);
	                    } catch (IllegalArgumentException e){
	                    	if (MSTCentralManager.DEBUG){
	                    		MistLog.d(tag, "Illegal UUID " + proximityUUID.toString() + ". Dropping");
	                    	}
	                    }
                	}
                } else {
                	if (MSTCentralManager.DEBUG){
                		MistLog.d(tag, String.format(Locale.US, 
                				"Rejecting UUID %s, Major %d, Minor %d, RSSI %d on account of low RSSI value", 
                				proximityUUID, major, minor, rssi));
                	}
                }
            } catch (JSONException e) {
            	if (MSTCentralManager.ERROR){
            		MistLog.e(tag, "JSONException in segregating beacon information" + e.getMessage());
            	}
            }
        }
        
        // Sends at most one log report per pass, and only after a new unrecognized triplet was
        // seen. The flag is then cleared, so later passes stay silent until another new triplet
        // appears.
        if(isTimeToSendLog && unrecognizedBeaconList!=null  && unrecognizedBeaconList.size() > 0){
        	
            for (String uuidMajorMinorString : unrecognizedBeaconList){
            	"".concat(uuidMajorMinorString).concat("");
            }
            
            mistLoggingMetricsHub.reportLogMessage("", MistOriginator.BEACON_MANAGER, 
            		MistLogType.UNRECOGNIZED_BEACON_HEARD);
            
            isTimeToSendLog = false;
        }
    }

    /**
     * Returns the labels gathered since the previous call and resets the string, so each label is
     * reported once per period.
     */
    protected String getBeaconTypesInformation() {
        String returnValue;
        try {
            lock.lock();
            returnValue = beaconTypes;
            beaconTypes = "";
        } finally {
            lock.unlock();
        }
        return returnValue;
    }

    /**
     * Copies the frames into a JSON array and swaps in a new set, so each call returns only frames
     * recorded since the previous one. After destroy the field is null and an empty array comes
     * back.
     */
    protected synchronized JSONArray getBeaconFrameInformation() {
        JSONArray returnArray = new JSONArray();
        try {
            lock.lock();
            if (beaconFrames != null) {
                HashSet<String> tempSet = (HashSet<String>) beaconFrames.clone();
                for (String frameStr : tempSet) {
                    returnArray.put(frameStr);
                }
                beaconFrames = new HashSet<String>();
            }
        } finally {
            lock.unlock();
        }
        return returnArray;
    }

    /**
     * Main report entry. Segregation runs under the lock, the listener then receives this period's
     * MSTBeacon objects, and the filtered records are detached, collated, fed to the metrics and
     * sorted strongest first.
     */
    protected synchronized JSONArray getBeaconInformation (){
        long startTime = new Date().getTime();

        if (MSTCentralManager.DEBUG) {
            MistLog.d(getClass().getName(), "getBeaconInformation");
        }

        try {
            lock.lock();
            segregateBeaconInformation();
        } finally {
            lock.unlock();
        }

        // The listener runs while this object's monitor is held but outside the lock, and the
        // region is always given as "allRegions".
        if (mistBeaconManagerListener != null) {
            int arrayCount = mstBeaconArrayList != null ? mstBeaconArrayList.size() : 0;
            MSTBeacon[] mstBeaconArray = new MSTBeacon[arrayCount];

            mistBeaconManagerListener.onBeaconDetected(mstBeaconArrayList.toArray(mstBeaconArray),
                    "allRegions", new Date());
        }

        // A fresh list means the next call reports only beacons segregated during that call.
        mstBeaconArrayList = new ArrayList<MSTBeacon>();

        JSONArray returnArray = null;

        try {
            lock.lock();
            JSONArray currentBeaconInformation = beaconInformation;
            beaconInformation = new JSONArray();
            JSONArray newBeaconInformation = getCollatedBeaconInformation(currentBeaconInformation);
            // Metrics see the collated entries with their raw RSSI lists, before averages are
            // attached and before RSSIs may be replaced.
            beaconMetrics.update(newBeaconInformation);
            // Averages are attached for sorting and then removed again, so AveRSSI never reaches
            // the caller.
            returnArray = (newBeaconInformation == null ? null : removeAverageRssi(
            		sortedListOfBeams(newBeaconInformation)));
        } finally {
            lock.unlock();
            long endTime = new Date().getTime();
            if (MSTCentralManager.DEBUG) {
                MistLog.d(tag, "*** GET BEACON: elapsed = " + (endTime-startTime) + " ms");
            }
        }

        return returnArray;
    }

    /**
     * Expects AveRSSI on each entry, as set by sortedListOfBeams; an entry without it is logged
     * and left out. With raw RSSIs off, [-60,-65] averages -62.5, and Math.round gives -62, sent
     * as [-62].
     */
    private synchronized JSONArray removeAverageRssi(JSONArray inputArray){
        JSONArray newArray = null;

        if (inputArray != null) {
            newArray = new JSONArray();
            for (int i = 0; i<inputArray.length(); i++){
                JSONObject beaconObject;
                try {
                    beaconObject = inputArray.getJSONObject(i);
                    double averageRssi = beaconObject.getDouble(AVE_RSSI_KEY);

                    if (shouldSendRawRSSIs == false){
                        beaconObject.remove("RSSIs");
                        JSONArray averageRssiArray = new JSONArray();
                        averageRssiArray.put((int) Math.round(averageRssi));
                        beaconObject.put("RSSIs", averageRssiArray);
                    }

                    beaconObject.remove(AVE_RSSI_KEY);

                    newArray.put(beaconObject);

                } catch (JSONException e) {
                    if (MSTCentralManager.ERROR){
                    	MistLog.e(tag, "JSONException in removeAverageRssi " + e.getMessage());
                    }
                }
            }
        }

        return newArray;
    }

    /**
     * Attaches AveRSSI computed from each entry's RSSIs, then sorts. Entries whose RSSIs are
     * missing or unreadable are logged and left out. For [-60,-62,-67] the average is -63.0.
     */
    private JSONArray sortedListOfBeams(JSONArray inputArray) {
        JSONArray newArray = null;

        if (inputArray != null) {
            newArray = new JSONArray();

            for (int i = 0; i < inputArray.length(); i++) {
                JSONObject beaconObject;
                try {
                    beaconObject = inputArray.getJSONObject(i);
                    double averageRssi = averageRSSI(beaconObject
                            .getJSONArray("RSSIs"));
                    beaconObject.put(AVE_RSSI_KEY, averageRssi);
                    newArray.put(beaconObject);

                } catch (JSONException e) {
                    if (MSTCentralManager.ERROR) {
                        MistLog.e(tag, "JSONException in sortedListOfBeams " + e.getMessage());
                    }
                }
            }
           return sortJSONArray(newArray);
        }
        return null;
    }

    /**
     * Sorts strongest average first. For first=-60 and second=-70, the comparator returns
     * a negative value, so -60 comes before -70. An IllegalArgumentException from the sort
     * is logged, and the list is used in whatever order it then holds.
     */
    private JSONArray sortJSONArray (JSONArray array)
    {
        JSONArray sortedJsonArray = new JSONArray();

        ArrayList<JSONObject> jsonValues = new ArrayList<JSONObject>();
        try {
        	int arrayLength = array.length();
            for (int i = 0; i < arrayLength; i++) {
                jsonValues.add(array.getJSONObject(i));
            }

            try{
	            Collections.sort( jsonValues, new Comparator<JSONObject>() {
	                @Override
	                public int compare(JSONObject first, JSONObject second) {
	                    double valA = 0;
	                    double valB = 0;

	                    try {
	                         // Entries here always carry AveRSSI from sortedListOfBeams; if a read
	                         // did fail, the unread values would stay at 0.
	                         valA = first.getDouble(AVE_RSSI_KEY);
	                         valB = second.getDouble(AVE_RSSI_KEY);
	                    }
	                    catch (JSONException e) {
	                        if (MSTCentralManager.ERROR){
	                        	MistLog.e(tag, "JSONException in Comparator compare method and the information is " 
	                        			+ e.getMessage());
	                        }
	                    }

	                    return Double.compare(valB, valA);
	                }
	            });
            } catch(IllegalArgumentException e){
            	if (MSTCentralManager.ERROR){
            		MistLog.e(tag, "IllegalArgumentException in sorting JSONArray method and the information is " 
            				+ e.getMessage());
            	}
			}
        }
        catch (JSONException e) {
            if (MSTCentralManager.ERROR){
            	MistLog.e(tag, "JSONException in sorting JSONArray method and the information is " + e.getMessage());
            }
        }

        // Writes the objects back in the list's current order, sorted unless the sort threw.
        for (int i = 0; i < array.length(); i++) {
            sortedJsonArray.put(jsonValues.get(i));
        }

        return sortedJsonArray;
    }

    /**
     * Collated RSSIs arrays hold one to five readings, so the divisor is never zero for them.
     */
    private double averageRSSI(JSONArray rssiArray) throws JSONException {
        double averageRssi = -10000; // -10000 is returned for a null array
        if (rssiArray != null) {
            double total = 0;
            for (int i = 0; i < rssiArray.length(); i++) {
                total += rssiArray.getInt(i);
            }
            averageRssi = total / rssiArray.length();
        }
        return averageRssi;
    }

    /**
     * Requires vBLEList to be non-null, which segregateBeaconInformation checks first. The UUID
     * match is exact and case-sensitive; major and minor are matched as boxed Integers by equals.
     */
    private synchronized boolean checkUUIDMajorMinorTriplet(String beaconUUID, int beaconMajor, int beaconMinor) {
        HashMap<String, HashMap<Integer, Integer[]>> hashMap = this.vBLEList;

        if (MSTCentralManager.VERBOSE)
            MistLog.v(this.getClass().getName(), "Found uuid = " + beaconUUID + " major = " 
        			+ beaconMajor + " minor = " + beaconMinor);

        if (!hashMap.keySet().contains(beaconUUID)) {
        	if (MSTCentralManager.DEBUG){
        		MistLog.d(tag, "uuid = " + beaconUUID + " major = " + beaconMajor + " minor = " + beaconMinor 
        				+ " is not present");
        	}
            return false;
        }

        HashMap<Integer, Integer[]> majorList = hashMap.get(beaconUUID);
        if (!majorList.keySet().contains(beaconMajor)){
            return false;
        }

        if (MSTCentralManager.DEBUG){
        	MistLog.d(tag, "Major " + beaconMajor + " is present. Checking for minor " + beaconMinor);
        }
        Integer[] minorList = majorList.get(beaconMajor);
        return Arrays.asList(minorList).contains(beaconMinor);
    }

    /**
     * Creates the buffers and the scanner only when they are missing, so repeated calls reuse
     * them. The scanner receives this manager and the current BatteryUsage.
     */
    protected synchronized void start (){
        if (beaconInformation == null) { 
        	beaconInformation = new JSONArray(); 
        }
        
        if (allBeaconInformation == null) { 
        	allBeaconInformation = new JSONArray(); 
        }
        
        if (mistBeaconScanner == null) {
            mistBeaconScanner = new MistBeaconScanner(this, getBatteryUsage(), application);
        }
        
        mistBeaconScanner.start();

        isBeaconCollectionOn = true;
    }

    /**
     * Runs stop and then start under the lock. The existing scanner object is reused, and
     * allBeaconInformation survives the restart.
     */
    protected synchronized void restart (){
        try{
            lock.lock();
            stop();
            start();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Clears only the filtered records; allBeaconInformation, beaconTypes and beaconFrames are
     * kept.
     */
    protected synchronized void stop() {
        beaconInformation = new JSONArray();

        if(mistBeaconScanner != null){
            mistBeaconScanner.stop();
        }

        isBeaconCollectionOn = false;
    }

    /**
     * Stops and releases the scanner and nulls every reference, including the listener and
     * metrics. Afterwards getBeaconMetrics returns null and listener callbacks are skipped.
     */
    protected synchronized void destroy(){
        beaconInformation = null;

        if (mistBeaconScanner != null){
            mistBeaconScanner.stop();
            mistBeaconScanner.destroy();
            mistBeaconScanner = null;
        }

        mstCentralManager = null;
        application = null;
        regionName = null;
        mistBeaconManagerListener = null;
        batteryUsage = null;
        beaconMetrics = null;

        if (vBLEList != null) {
            vBLEList.clear();
            vBLEList = null;
        }

        if (testLabParametersArray != null){
            testLabParametersArray.clear();
            testLabParametersArray = null;
        }

        if (unrecognizedBeaconList != null) {
            unrecognizedBeaconList.clear();
            unrecognizedBeaconList = null;
        }

        if (mstBeaconArrayList != null) {
            mstBeaconArrayList.clear();
            mstBeaconArrayList = null;
        }
        
        mistLoggingMetricsHub = null;
        beaconInformation = null;
        allBeaconInformation = null;
        beaconFrames = null;
    }

    /**
     * Builds the record that pruning and segregation later read: Date in milliseconds, lowercase
     * UUID, and Major and Minor as decimal strings. The averageRssi argument is stored under RSSI.
     * The frame is also added to beaconFrames unless either is null.
     */
    private synchronized JSONObject getBeaconJsonObject (String beaconUUID, int beaconMajor, int beaconMinor,
    		int averageRssi, String beaconType, String frame) {
        JSONObject beaconInformationJsonObject = new JSONObject();

        try {
            lock.lock();

            // Get the current date and time
            long dateTimestamp = System.currentTimeMillis();

            beaconInformationJsonObject.put("Date",dateTimestamp);
            beaconInformationJsonObject.put("UUID",beaconUUID.toLowerCase());
            beaconInformationJsonObject.put("RSSI",averageRssi);
            beaconInformationJsonObject.put("Major",Integer.toString(beaconMajor));
            beaconInformationJsonObject.put("Minor",Integer.toString(beaconMinor));
            beaconInformationJsonObject.put("Type", beaconType);
            beaconInformationJsonObject.put("Frame", frame);

            if(frame!=null && beaconFrames != null) {
                beaconFrames.add(frame);
            }

            if (MSTCentralManager.DEBUG){
                MistLog.d(tag, "Date" + dateTimestamp + "UUID " + beaconUUID + " RSSI " + averageRssi 
            			+ " Major " + beaconMajor + " Minor " + beaconMinor + "Type" + beaconType);
            }
        } catch (JSONException e){
        	if (MSTCentralManager.ERROR){
        		MistLog.e(tag, "JSON Exception in getBeaconJsonObject");
        	}
        } finally {
            lock.unlock();
        }

        return beaconInformationJsonObject;
    }

    /**
     * Maps advertisement types to labels: the two iBeacon kinds and Mist iBeacon become "iBeacon",
     * both AltBeacon kinds "Altbeacon", and both Eddystone UID kinds "EddystoneUID". Any other
     * type is ignored. The frame is the advertisement bytes as converted by
     * MistBleParser.bytesToHex.
     */
    protected void onBleAdvertisement(MistBleAdvertisement bleAdvertisement){
        String beaconUUID = bleAdvertisement.uuid;
        int beaconMajor = bleAdvertisement.major;
        int beaconMinor = bleAdvertisement.minor;
        int averageRssi = bleAdvertisement.rssi;

        switch (bleAdvertisement.beaconType){
            case IBEACON:
            case EST_IBEACON:
                putBeaconInformation(getBeaconJsonObject(beaconUUID, beaconMajor, beaconMinor, averageRssi,
                        "iBeacon", MistBleParser.bytesToHex(bleAdvertisement.bytes)));
                break;
            case MIST_IBEACON:
                putBeaconInformation(getBeaconJsonObject(beaconUUID, beaconMajor, beaconMinor, averageRssi,
                        "iBeacon", MistBleParser.bytesToHex(bleAdvertisement.bytes)));
                break;
            case ALTBEACON:
            case MIST_ALTBEACON:
                putBeaconInformation(getBeaconJsonObject(beaconUUID, beaconMajor, beaconMinor, averageRssi,
                        "Altbeacon", MistBleParser.bytesToHex(bleAdvertisement.bytes)));
                break;
            case EDDYSTONE_UID:
            case MIST_EDDYSTONE_UID:
                putBeaconInformation(getBeaconJsonObject(beaconUUID, beaconMajor, beaconMinor, averageRssi,
                        "EddystoneUID",MistBleParser.bytesToHex(bleAdvertisement.bytes)));
                break;
            default:
                break;
        }
    }

    /**
     * Forwards to the listener; after destroy the listener is null and the call does nothing.
     */
    protected void onRestartScan(long durationSeconds) {
        if (mistBeaconManagerListener != null) {
            mistBeaconManagerListener.onRestartScan(durationSeconds);
        }
    }

    /**
     * Forwards the Bluetooth state to the listener, if one is still set.
     */
    void didBluetoothStateChange(boolean enabled) {
        if (mistBeaconManagerListener != null) {
        	mistBeaconManagerListener.didBluetoothStateChange(enabled);
        }
    }
}
