/*
 * Collects nearby Wi-Fi access point scan results into a JSON array of timestamped records and
 * drops records older than one second when they are read. The constructor checks once whether
 * Wi-Fi is connected. start creates the array and registers three broadcast receivers only in that
 * case, and only the scan-results receiver does any work. Each scan-results broadcast appends one
 * record per access point, stamped with the current UTC time, the device IP and the last link
 * RSSI. getWifiInformation needs start to have run, since the array is null until then, and stop
 * unregisters the receivers and empties the array.
 */
package com.dranotia.android;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import com.dranotia.android.logging.MistLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MistWifiManager {

	private int linkSpeed;
	/**
	 * Last RSSI of the current link, refreshed only when the active network is Wi-Fi; otherwise
	 * new records carry the previous value, or 0 before any refresh.
	 */
	private int rssi;
	private Runnable runnable;
    private String tag;
    public static final int SEND_DURATION = 1000;
    /**
     * Age limit for records, in seconds, that removeOldData subtracts to get its cutoff.
     */
    private static final int HISTORY_FOR_SECS = 1;
    /**
     * Null until start; removeOldData replaces it with a new array on every call, and apScan
     * appends to whichever array is current.
     */
    private JSONArray wifiInformation;
    private WifiManager wifiManagerForWifiService;
    /**
     * Read once in the constructor and never updated, so start registers receivers only if Wi-Fi
     * was connected when the manager was built.
     */
    private boolean isWifiConnected;
    private Application application;

    private BroadcastReceiver rssiChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            rssiChange(context, intent);
        }
    };

    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            wifi(context, intent);
        }
    };

    private BroadcastReceiver apScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            apScan(context, intent);
        }
    };
	
	protected MistWifiManager(MSTCentralManager mistCentralManager, Application application, String tag) {
        this.application = application;

        // Wifi stuff
        WifiManager wifiManagerForWifiService = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
        this.wifiManagerForWifiService = wifiManagerForWifiService;

        ConnectivityManager connectivityManager = (ConnectivityManager) this.application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (info.isConnected()){
            isWifiConnected = true;
        } else {
            isWifiConnected = false;
        }

        MistLog.d(MSTCentralManager.tag, "Wifi available " + (isWifiConnected ? "True" : "False"));

        this.tag = tag;
	}

    /**
     * Prunes before returning, so the result holds only records no more than one second older than
     * timeStamp, plus any whose Date could not be read.
     */
    protected JSONArray getWifiInformation(Date timeStamp) {
        removeOldData(timeStamp);
        return wifiInformation;
    }

    protected void removeOldData(Date timeStamp) {
        // Sized one past the record count and filled with -1 so that, even when every record is
        // marked, a -1 follows the last index for removeElements to stop at.
        int[] elementsToRemove = new int[(wifiInformation.length() + 1)];
        Arrays.fill(elementsToRemove, -1);
        TimeZone tz = TimeZone.getTimeZone("UTC");
        // Same pattern and UTC zone that apScan uses to write Date, so the written values parse
        // back.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSS'Z'", Locale.US);
        df.setTimeZone(tz);
        Calendar calender = Calendar.getInstance();
        calender.setTime(timeStamp);
        // Example: a timeStamp of 12:00:05.000 gives a cutoff of 12:00:04.000. A record dated
        // 12:00:03.900 is marked, and one dated exactly 12:00:04.000 is kept because before is
        // strict.
        calender.add(Calendar.SECOND, -HISTORY_FOR_SECS);
        Date cutoffTimeStamp = new Date(calender.getTimeInMillis());
        int count = 0;
        for(int i = 0; i < wifiInformation.length(); i++){
            try {
                JSONObject jsonObject = wifiInformation.getJSONObject(i);
                String stringDate = jsonObject.getString("Date");
                Date currentDate = df.parse(stringDate);
                if(currentDate.before(cutoffTimeStamp)) {
                    elementsToRemove[count] = i;
                    count = count + 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        removeElements(elementsToRemove);
    }

    /**
     * Rebuilds the array without the marked indices. Example: with three records and records 0 and
     * 2 marked, the input is [0, 2, -1, -1], actualLength is 2, and only record 1 is copied.
     */
    private void removeElements(int[] elementsToRemove) {
        JSONArray filteredWifiInformation = new JSONArray();
        int actualLength = 0;

        // Counts the leading non-negative entries, stopping at the first -1.
        for (int i = 0; i < elementsToRemove.length; i++) {
            if (elementsToRemove[i] >= 0) {
                actualLength += 1;
            } else {
                break;
            }
        }

        for (int i = 0; i < wifiInformation.length(); i++) {
            boolean addFlag = true;

            for (int j = 0; j < actualLength; j++) {
                if (i == elementsToRemove[j]) {
                    addFlag = false;
                    break;
                }
            }

            if (addFlag) {
                try {
                    filteredWifiInformation.put(wifiInformation.get(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Both branches leave a new array in the field, so the previous array is never changed in
        // place.
        if (filteredWifiInformation.length() > 0){
            wifiInformation = filteredWifiInformation;
        } else {
            wifiInformation = new JSONArray();
        }

    }

	/**
	 * Existing records are not cleared, so calling start again keeps what was already collected.
	 */
	public void start() {
        if (wifiInformation == null) wifiInformation = new JSONArray();

        MistLog.d(tag, "Starting Wifi Scan");
        if (isWifiConnected) startWifiScan();
	}

	/**
	 * Clears all records, so a later start begins from an empty array.
	 */
	public void stop() {
        stopWifiScan();
        wifiInformation = new JSONArray();
	}
	
	/**
     * Register receivers
     */
    private void startWifiScan() {

        MistLog.d(tag, "Starting Wifi Scan");
        application.registerReceiver(wifiReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        application.registerReceiver(rssiChangeReceiver, new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));
        application.registerReceiver(apScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

    }

    /**
     * Unregister receivers
     */
    private void stopWifiScan() {
        MistLog.d(tag, "Stopping Wifi Scan");
        // unregisterReceiver throws for a receiver that is not registered, as when start skipped
        // registration because Wi-Fi was down; the catch logs that case.
        try {
            application.unregisterReceiver(wifiReceiver);
            application.unregisterReceiver(rssiChangeReceiver);
            application.unregisterReceiver(apScanReceiver);
        } catch (Exception e) {
            MistLog.d(tag, "Listener was already unregistered");
        }
        runnable = null;
    }

    private void rssiChange(Context context, Intent intent) {
        // do nothing
    }

    private void wifi(Context context, Intent intent) {
        // do nothing
    }

	/**
	 * Runs on each scan-results broadcast and appends one record per entry in the current scan
	 * list, so later broadcasts can add more records for the same access point until they age out.
	 */
	private void apScan(Context context, Intent intent) {

		// Fetched before the Wi-Fi check, so its IP address goes into every record whatever the
		// active network type.
		WifiInfo wifiInfo = wifiManagerForWifiService.getConnectionInfo();


		ConnectivityManager connectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();

		if(info != null && info.getType() == ConnectivityManager.TYPE_WIFI){
			MistLog.d(tag, "Getting WiFi Info");
			linkSpeed = wifiManagerForWifiService.getConnectionInfo().getLinkSpeed();
			rssi = wifiManagerForWifiService.getConnectionInfo().getRssi();
		}

		List<ScanResult> apScanResults = wifiManagerForWifiService.getScanResults();

        for (ScanResult scanResult : apScanResults) {

            JSONObject data = new JSONObject();
            try {
            	TimeZone tz = TimeZone.getTimeZone("UTC");
                // A new formatter is built for each record, with the format that removeOldData
                // parses.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSS'Z'", Locale.US);
                df.setTimeZone(tz);

                data.put("Date", df.format(new Date()));
                String IPADRESS = Formatter.formatIpAddress(wifiInfo.getIpAddress());
                if (IPADRESS == null)
                	data.put("IPAddress", "");
                else
                	data.put("IPAddress", IPADRESS);
                
                data.put("Frequency", scanResult.frequency);
                data.put("ApRssi", scanResult.level);
                data.put("Rssi", rssi);
                data.put("Ssid", scanResult.SSID);
                data.put("Bssid", scanResult.BSSID);
                data.put("Timestamp", scanResult.timestamp);
                data.put("Capabilities", scanResult.capabilities);
            } catch (JSONException e) {
            	e.printStackTrace();
                MistLog.d(tag, "Error: " + e);
            }
            wifiInformation.put(data);
           
        }
	}
}
