package com.dranotia.android;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * interface to interact with mist SDK.This interface contains all the methods which are used to notify the clients about logs and errors.
 * These delegate methods allow you to handle region events, service changes, and perform updates.
 */
public interface MSTCentralManagerIndoorOnlyListener {
    /**
     * Called whenever Zone and its vicinity collection are updated.
     */
    void onZoneStatsUpdated(MSTZone[] zones, Date date);

    /**
     *Updates Map.
     *  When it receives a position update, here you should move your mobile client to the position determined by the x y coordinates. It also has the underlying floor plan URL it should show with its dimensions.
     */
    void onMapUpdated(MSTMap map, Date date);

    /**
     *Notifies about Log level message.
     */
    void receivedVerboseLogMessage(String message);

    /**
     *Notifies the Client disability with an appropriate status code.
     */
    void receivedLogMessageForCode(String message, MSTCentralManagerStatusCode code);

    /**
     *Notifies error message.
     */
    void onMistErrorReceived(String message, Date date);

    /**
     *Populates skyhook id,mist id, mist token.
     */
    void onReceivedSecret(String skyhookId, String mistId, String mistToken, String latitudeLongitudeAltitude);

    /**
     * Called whenever new notification is received
     */
    public void onNotificationReceived(Date date, String message);

    /**
     *
     *Updates clients including sensors.
     */
    void onClientUpdated(MSTClient[] clients, MSTZone[] zoneDictionaries, Date date);

    /**
     *
     *Updates assets.
     */
    void onAssetUpdated(MSTAsset[] assets, MSTZone[] zoneDictionaries, Date date);

    /**
     * Calls when client information updated
     */
    public void onClientInformationUpdated(String clientInfo);

    /**
     * Gives Detected iBeacon information
     *
     * @param beaconList : list of beacon
     * @param mistId     : MistScan ID
     * @param date       : Local Date when event occurred
     */
    void onBeaconDetected(MSTBeacon[] beaconList, String mistId, Date date);

    /**
     * Gives Detected iBeacon information
     *
     * @param beacons    : list of beacon in json format:
     *                   <pre>{
     *                   "Total": <tb>,
     *                   "numBeamsUnique": <nbu>,
     *                   "RSSIs": [
     *                   {
     *                   "uuid": "<maj>:<min>",
     *                   "ids": ["<maj>", "<min>"],
     *                   "mPow": <mp>,
     *                   "types": [<t0>,<t1>,...],
     *                   "RSSIs": [<r0>,<r1>,...],
     *                   "beamId": <b>
     *                   },{more json RSSIs here...}...
     *                   ]}</pre>
     * @param localDate: Local Date when event occurred
     */
    void onBeaconDetected(JSONArray beacons, Date localDate);

    /**
     * Gives Detected iBeacon information
     *
     * @param receivedMsg  : list of fake beacon in json format:
     *                     <pre>{
     *                          "beacons": [
     *                          "Mist": 0x<mm>
     *                          "MfgID": 0x004C",
     *                          "MfgDataType": <mdt>,
     *                          "UUID": "<uuid>",
     *                          "TxPower": <txpow>,
     *                          "Major": <maj>,
     *                          "Minor": <min>
     *                          ],...
     *                          }</pre>
     * @param localeDate : Local Date when event occurred
     */
    void onVirtualBeaconListUpdated(MSTVirtualBeacon[] receivedMsg, Date localeDate);

    /**
     * Get current Map with calculated location
     *
     * @param map        : calculated location
     * @param localeDate : Local Date when event occurred
     */
    void onRelativeLocationUpdated(MSTPoint map, MSTMap[] maps, Date localeDate);

    /**
     * Gives Detected iBeacon information
     *
     * @param receivedData : list of iBeacons
     * @param localeDate   : Local Date when event occurred
     */
    void onBeaconListUpdated(HashMap<String, HashMap<Integer, Integer[]>> receivedData, Date localeDate);

    /**
     * Called whenever a new reconfiguration command is received
     * @param command : reconfiguration command like 'reboot'
     */
    public void onMistRecommendedAction(String command);

    /**
     * Nearest Sensor Updates
     * @param pressure : pressure
     * @param date : updated Time
     */
    void onPressureUpdated(double pressure, Date date);

}
