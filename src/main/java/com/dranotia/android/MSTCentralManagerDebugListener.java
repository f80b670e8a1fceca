package com.dranotia.android;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Interface with mist SDK.This interface contains all the methods that are used to give some feedback to end user.
 */
public interface MSTCentralManagerDebugListener {

    /**
     *Delegate function to notify the client of DR updates.
     *
     * @param mistId    : Unique mist ID
     * @param x         : x coordinate value of DR
     * @param y         : y coordinate value of DR
     * @param heading:  : for passing current heading given by IMU
     * @param time      : total time required to calculate DR point
     * @param hasMotion : motion state
     * @param direction : direction
     */
    void onDRInfoUpdated(String mistId, double x, double y, double heading, double time, boolean hasMotion, double direction);

    /**
     *total number of beacons that have been sent to the server
     *
     * @param beaconBlobs : JSON array of beacons
     */
    void onBeaconsSent(JSONArray beaconBlobs);

    /**
     *Indicates total number of requests that have been sent to server but received no response.
     *
     * @param count : total number of requests
     */
    void onMessageSentWithNoResponseCountUpdated(int count);

    /**
     *Indicates total number of requests that timed out.
     *
     * @param count        : total number
     * @param timeInterval : app time interval
     */
    void onTimedOutRequestCountUpdated(long count, Date timeInterval);

    /**
     *Indicates total number of unanswered requests.
     *
     * @param count : count
     * @param date  : timestamp
     */
    void onUnansweredCountUpdated(long count, Date date);

    /**
     *Total number of mobile data packets transmitted (Reported by OS).
     *Report total number of mobile data packets transmitted in interval defined as parameter.
     * @param packets : Total packets transmitted in interval defined.
     * @param date    : Interval in which packets are calculated.
     */
    void onPacketsEgressUpdated(double packets, Date date);

    /**
     *Total number of mobile data packets received (Reported by OS).
     *Report total number of mobile data packets received in interval defined as parameter.
     *
     * @param packets : Total packets received in interval define.
     * @param date    : Interval in which packets are calculated.
     */
    void onOSProvidedPacketStatsUpdated(double packets, double direction, Date date);

    /**
     * Method to notify the client of count of requests that are being sent without internet connectivity.
     *
     * @param count: Total count of requests.
     */
    void onNoInternetCountUpdated(double count);

    /**
     * Method to notify the client of count of location packets that are sent and received
     *
     * @param clientRequestSent     Indicates total number of requests sent to Backend.
     * @param serverResponseReceived Indicates total number of responses received from Backend.
     * @param relativeTimeInfo       Relative time information
     */
    void onLocationPacketStatsUpdated(long clientRequestSent, long serverResponseReceived, String relativeTimeInfo);

    /**
     * This method notify the new interval rate on which the client will be sending  DR data.
     */
    void onSendRateUpdate(long rate);

    /**
     * This method notify the new interval rate on which the client was restarting scan.
     */
    void onRestartScanRateUpdate(long rateOfRestartScan);

    /**
     *Callback to Notify that max number of request was in that time with count.
     *
     * @param requestInTimeInt : Total request with time in sec.
     */
    void onRequestInTimeIntHistoric(HashMap<String, Integer> requestInTimeInt);

    /**
     *Callback to Notify about number of request at that instant of time.
     *
     * @param requestInTime : Total request time in sec.
     */
    void onRequestInTimeInt(long requestInTime);

    /**
     * Called when RF Recording start response is received from server
     * @param recordId : recording ID given from server
     * @param success : is start command successful
     * @param details : response details from server
     */
    public void onStartRFRecordingResponse(String recordId, boolean success, String details);

    /**
     * Called when RF Recording stop response is received from server
     * @param success: is stop command successful
     * @param recordId : current recording ID
     * @param packetCount : packet count
     */
    public void onStopRFRecordingResponse(boolean success, String recordId, int packetCount);

    /**
     * Passes best_ple and mists_intercept_count as two plain ints. The interface sets no range for
     * either, so implementers must accept whatever value arrives.
     */
    public void onPleAndInterceptUpdate(int best_ple, int mists_intercept_count );

}
