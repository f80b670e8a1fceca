/*
 * Collects device location fixes from the fused location provider and keeps a short, timestamped
 * history of them as JSON. start builds a location request and connects a Google API client.
 * onConnected then registers this object for updates, and each onLocationChanged appends an entry
 * with a UTC timestamp, latitude, longitude and rounded altitude. Readers call
 * getLocationInformation with a reference time, which drops entries more than one second older
 * than that time and returns copies without the timestamp. A reentrant lock guards the shared
 * array, and stop unregisters, disconnects and empties the history.
 */
package com.dranotia.android;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.dranotia.android.logging.MistLog;

import java.text.DateFormat;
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
 * {@link} MistLocationManager manages locating the device and keeps the recent location data.
 *
 */
class MistLocationManager implements LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{

	LocationRequest locationRequest;
	/**
	 * Reentrant because getLocationInformation(Date) holds it while removeOldData and
	 * removeElements call the other locking accessors; a non-reentrant lock would deadlock there.
	 */
	private final Lock lock = new ReentrantLock();
	private Application application;
	/**
	 * Each entry holds Date, Latitude, Longitude and Altitude keys; it is created in start,
	 * replaced by setLocationInformation and reset to an empty array by stop.
	 */
	private JSONArray locationInformation;
	private static final int MILLISECONDS_PER_SECOND = 1000;
	private static final int UPDATE_INTERVAL_IN_SECONDS = 5;
	/**
	 * 1000 * 5 gives a requested update interval of 5000 ms; FASTEST_INTERVAL likewise gives 1000
	 * ms.
	 */
	private static final long UPDATE_INTERVAL = MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;
	private static final int FASTEST_INTERVAL_IN_SECONDS = 1;
	private static final long FASTEST_INTERVAL = MILLISECONDS_PER_SECOND * FASTEST_INTERVAL_IN_SECONDS;
    /**
     * Width of the history window: removeOldData keeps entries no more than this many seconds
     * older than the reference time.
     */
    private static final int HISTORY_FOR_SECS = 1;
    GoogleApiClient googleAPIClient;
    /**
     * Set by start and cleared by stop; onConnected registers for updates only while it is true.
     */
    boolean updatesRequested;
    /**
     * Latest fix from onLocationChanged; null until the first update arrives.
     */
    private Location currentLocation;
	private String tag;
	
	

	protected MistLocationManager(MSTCentralManager centralManager, Application application, String host){

		this.application = application;
		this.tag = this.getClass().getName();
	}

	/**
	 * Replaces the stored location information; a null value resets it to an empty array.
	 * @param locationInformation {@link}JSONArray - The location entries to keep.
	 */
	protected void setLocationInformation(JSONArray locationInformation){
		try {
			lock.lock();
			// Null is never stored, so later put and length calls always find an array.
			if(locationInformation != null)
				this.locationInformation = locationInformation;
			else
				this.locationInformation = new JSONArray();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Stores the location information received from the device. 
	 * @param jsonObject
	 */
	protected void putLocationInformation(JSONObject jsonObject){
		try {
			lock.lock();
			this.locationInformation.put(jsonObject);
		} finally {
			lock.unlock();
		}
	}
	
	/*
	 * Copies the location information without the "Date" field.
	 * @return The location information without the timestamp.
	 */
	private JSONArray removeRedundantFields() {
		
		// Entries are rebuilt into new objects, so removing the timestamp leaves the stored
		// entries unchanged.
		JSONArray redundantFieldsRemoveLocationInfo = new JSONArray();
		JSONArray locationInfo = getLocationInformation();
		
		for(int i=0;i<locationInfo.length();i++){

			JSONObject locationObject;
			JSONObject newlocationObject = new JSONObject();
			
			try {
				locationObject = locationInfo.getJSONObject(i);
			} catch (JSONException e2) {
				locationObject = null;
				e2.printStackTrace();
			}
			Iterator<String> keys = locationObject.keys();

			while (keys.hasNext()) {

				String currentKey = keys.next();
				
				// The comparison ignores case, so a key spelled "date" is dropped too.
				if (!currentKey.equalsIgnoreCase("Date")){
					
					try {
						newlocationObject.put(currentKey, locationObject.get(currentKey));
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
			}
			
			// An entry whose only key was Date ends up empty and is left out, so the result can be
			// shorter than the stored array.
			if (newlocationObject.length() > 0) {
				redundantFieldsRemoveLocationInfo.put(newlocationObject);
			}
		}
		return redundantFieldsRemoveLocationInfo;
	}
	
	/**
	 * Drops the entries older than the given time and returns the rest without their timestamps.
	 * @param timestamp The time of the earliest location information that is needed.
	 * @return The remaining location information without the timestamp field.
	 */
	protected JSONArray getLocationInformation(Date timestamp){
		try {
			lock.lock();
			// Pruning runs first, so the returned array holds only entries inside the window
			// around the given time.
			removeOldData(timestamp);
			return removeRedundantFields();
			
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Returns the stored location information.
	 * @return The stored location information.
	 */
	protected JSONArray getLocationInformation(){
		try {
			lock.lock();
			// Returns the stored array itself, so callers see later additions and any change they
			// make reaches the stored history.
			return locationInformation;
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Removes all locations recorded more than HISTORY_FOR_SECS before the provided timestamp. 
	 * @param timeStamp The time of the earliest location information that is needed.
	 */
	protected void removeOldData(Date timeStamp){
		JSONArray coordinatesArray = getLocationInformation();
		
		// One slot more than the entry count, all -1, so even when every entry is old a -1 remains
		// to mark the end of the list for removeElements.
		int[] indexArray = new int[coordinatesArray.length() + 1];
		Arrays.fill(indexArray, -1);
		
		int indexCounter = 0;
		
		TimeZone tz = TimeZone.getTimeZone("UTC");
		// Must match the pattern used in displayCurrentLocation; an entry whose Date fails to
		// parse is kept.
		String ISO_8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSS'Z'";
		DateFormat iso_8601_format = new SimpleDateFormat(ISO_8601_FORMAT, Locale.US);
		iso_8601_format.setTimeZone(tz);
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(timeStamp);

		Date newTimeStamp;
		// The cutoff is one second before the reference time: for a reference of 12:00:10.000 the
		// cutoff is 12:00:09.000, so an entry stamped 12:00:08.500 is marked and one stamped
		// exactly 12:00:09.000 is kept, since before is strict.
		newTimeStamp = new Date(calendar.getTimeInMillis() - HISTORY_FOR_SECS * 1000L);

		
		for(int i=0;i<coordinatesArray.length();i++){
			
			try {
				JSONObject coordinate = coordinatesArray.getJSONObject(i);
								
				// Empty objects and entries whose Date is missing or unparsable are never marked,
				// so they stay in the history.
				if(coordinate.length() > 0){
					String coordinateTime = coordinate.getString("Date");
					
					if((iso_8601_format.parse(coordinateTime)).before(newTimeStamp)){
						indexArray[indexCounter] = i;
						indexCounter++;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		// Example: with three entries where indices 0 and 2 are old, indexArray is [0, 2, -1, -1]
		// and only entry 1 survives.
		removeElements(indexArray);
	}
	
	private void removeElements(int indexArray[]){
		
		JSONArray validCoordinates = new JSONArray();
		JSONArray coordinatesArray = new JSONArray();
		coordinatesArray = getLocationInformation();
		boolean tobeRemoved;
		int arraySize = 0;
		
		// The index list ends at the first negative entry
		for(int i=0; i< indexArray.length; i++){
			// arraySize becomes the number of marked indices, and only that many are checked in
			// the scan below.
			if(indexArray[i] < 0){
				arraySize = i;
				break;
			}
		}
		
		for(int i=0;i<coordinatesArray.length();i++){
			tobeRemoved = false;
			
			// Linear search over the marked indices for each entry, so cost grows with entries
			// times removals.
			for(int j=0; j< arraySize; j++){
				
				if(i == indexArray[j]){
					tobeRemoved = true;
					break;
				}
			}
			if(!tobeRemoved){
				try {
					validCoordinates.put(coordinatesArray.get(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Both branches leave a non-null array, since a null argument makes setLocationInformation
		// store a fresh empty one.
		if(validCoordinates.length() > 0){
			setLocationInformation(validCoordinates);
		} else {
			setLocationInformation(null);
		}
	}
	

	protected void start() {
		
        if(locationInformation == null)
        	locationInformation = new JSONArray();
        
		if(MSTCentralManager.INFO && MSTCentralManager.WARN) MistLog.w(tag,"Starting Location");
		
		locationRequest = LocationRequest.create();
		// Balanced power is the default; the check below upgrades to high accuracy only when fine
		// location permission is granted.
		locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		
		if (ContextCompat.checkSelfPermission(
                application.getApplicationContext(), 
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            }
		
		locationRequest.setInterval(UPDATE_INTERVAL);
	    	    
		locationRequest.setFastestInterval(FASTEST_INTERVAL);

        
		googleAPIClient = new GoogleApiClient.Builder(application.getApplicationContext())
        	.addApi(LocationServices.API)
        	.addConnectionCallbacks(this)
        	.addOnConnectionFailedListener(this)
        	.build();
		
		// Connecting is asynchronous; updates are requested later in onConnected, not here.
		googleAPIClient.connect();
		
        // onConnected reads this flag before it registers the listener.
        updatesRequested = true;
	}

	protected void stop() {

		if(MSTCentralManager.WARN) MistLog.w(tag,"Stopping Location");
		try{
			// Any exception here, such as a listener never registered, is caught and logged so
			// stop still disconnects and clears state.
			LocationServices.FusedLocationApi.removeLocationUpdates(googleAPIClient, this);
		}catch (Exception e) {
			if(MSTCentralManager.ERROR) MistLog.e(tag,"Listener Already unregistered");
		}
        updatesRequested = false;

        if (googleAPIClient != null) {
        	googleAPIClient.disconnect();
        }
		locationRequest = null;
		// A later start keeps this empty array, because start only creates one when the field is
		// null.
		locationInformation = new JSONArray();

	}
		
	
	private void displayCurrentLocation(Location location) {
		JSONObject locationObject = new JSONObject();
		try{

			TimeZone tz = TimeZone.getTimeZone("UTC");
			String ISO_8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSS'Z'";
			DateFormat iso_8601_format = new SimpleDateFormat(ISO_8601_FORMAT, Locale.US);
			iso_8601_format.setTimeZone(tz);

	        // The timestamp is taken on the device clock when the fix is received, not from the
	        // Location itself, and removeOldData compares against it.
	        Date timestamp = new Date();
			locationObject.put("Date", iso_8601_format.format(timestamp));
	        locationObject.put("Latitude", location.getLatitude());
	        locationObject.put("Longitude", location.getLongitude());
	        // Altitude is rounded to a whole number, e.g. 12.6 becomes 13.
	        locationObject.put("Altitude", (int) Math.round(location.getAltitude()));
	        
			}catch (JSONException e) {
				e.printStackTrace();
			}
		
		putLocationInformation(locationObject);
	}
	
	protected Location getCurrentLocation(){
		return currentLocation;
	}
	
    @Override
    public void onLocationChanged(Location location) {
            // currentLocation is written before the entry is added, so getCurrentLocation already
            // reflects this fix.
            currentLocation = location;
           	displayCurrentLocation(location);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // The failure is only logged; nothing in this class retries the connection.
        if(MSTCentralManager.ERROR) MistLog.e(tag,"Connection failed " + connectionResult);
    }

    @Override
    public void onConnected(Bundle dataBundle) {
        if(MSTCentralManager.INFO) MistLog.i(tag,"Connected For Location");
        // Request updates only when they were asked for and a location permission is granted
        if (googleAPIClient != null && googleAPIClient.isConnected() &&  updatesRequested) {
        	if (application != null) {
        		boolean isFineLocationPermissionGranted = ActivityCompat.checkSelfPermission(application, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;
        		boolean isCoarseLocationPermissionGranted = ActivityCompat.checkSelfPermission(application, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED;
        		// Returns without requesting updates only when neither fine nor coarse location
        		// permission is granted; if either is granted, updates are requested.
        		if (isFineLocationPermissionGranted && isCoarseLocationPermissionGranted) {
        			return;
        		}
    	    	// Registers this object with the request built in start, so onLocationChanged
    	    	// begins receiving fixes about every five seconds.
    	    	LocationServices.FusedLocationApi.requestLocationUpdates(googleAPIClient, locationRequest, this);
        	}
        }
    }
    
    @Override
    public void onConnectionSuspended(int cause) {
        // Do nothing
    }

    public void onDisconnected() {
        if(MSTCentralManager.WARN) MistLog.w(tag,"Disconnected");
    }
    
}
