package com.dranotia.android;

import com.dranotia.android.adapter.go.LocalCloud;
import com.dranotia.android.listeners.DetailedDotListener;
import com.dranotia.android.logging.MistLoggingLevelListener;
import java.util.List;
import java.util.Set;
import org.json.JSONObject;

/**
 * Receives callbacks from the socket, REST, beacon, sensor, logging and virtual-beacon managers
 * through the listener interfaces it implements.
 */
public class MSTCentralManager implements MistWebSocketListener, MistRestApiQueryResponseListener, MistBeaconManagerListener,
        MistCommonManagerListener, MistSensorManagerListener, MistLoggingLevelListener, MistVirtualBeaconListener
{
    private DetailedDotListener detailedDotListener;
    private int siteSurveySelectedIndex = 0;
    private boolean dDead=false;
    private boolean snappedDR = false;

    private boolean useOffset;
    private int compassOffset;
    public boolean shouldSendPressure = false;

    private MistVirtualBeaconManager mistVirtualBeaconManager;



    /**
     * Each alert gets its own thread, so the caller returns at once; alerts sent close together
     * may arrive in any order.
     */
    void sendAlerts(final String alert, final String alertType)
    {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                MistAlertMechanism.sendSlackAlert(alert, getMistUUID(), alertType);
            }
        })).start();
    }

    public void startRangingBeaconsInRegion( final MSTBeaconRegion region, final MistRangeNotifier notifier)
    {
        // While no virtual beacon manager is set, the request is dropped without notice.
        if( mistVirtualBeaconManager!= null) {
            mistVirtualBeaconManager.startRangingBeaconsInRegion(region, notifier);
        }

    }

    public void stopRangingBeaconsInRegion( final MSTBeaconRegion region, final MistRangeNotifier notifier)
    {
        // While no virtual beacon manager is set, the request is dropped without notice.
        if( mistVirtualBeaconManager!= null) {
            mistVirtualBeaconManager.stopRangingBeaconsInRegion(region, notifier);
        }
    }


    @Override
    public void setRangeBeacons(List<MSTBeacon> beaconArray, MSTBeaconRegion region){
        Set<MistRangeNotifier> mistRangeNotifiers = mistVirtualBeaconManager.getRangingNotifiers();
        if( mistVirtualBeaconManager!= null && mistRangeNotifiers != null) {
            // Every registered notifier gets the same beacon list and region, in the set's
            // iteration order.
            for (MistRangeNotifier mistRangeNotifier : mistRangeNotifiers) {
                mistRangeNotifier.didRangeBeaconsInRegion(beaconArray, region);
            }
        }


    }


    public void setCompassOffset(int compassOffset) {
        this.compassOffset = compassOffset;
    }

    public void setUseOffset(boolean useOffset) {
        this.useOffset = useOffset;
    }

    public void setdDead( boolean dDead)
    {
        this.dDead = dDead;
    }


    public void setSendPressure(boolean sendPressure) {
        shouldSendPressure = sendPressure;
    }

    /**
     * The index is stored as given, with no range check.
     */
    public void setSiteSurveySelectedIndex(int index)
    {
        siteSurveySelectedIndex = index;
    }

    public void useLE( boolean useLE)
    {
        // The setting lives in the shared LocalCloud instance, so it applies process-wide rather
        // than per manager.
        LocalCloud.getInstance().setUseLE(useLE);
    }

    public void snappedDR(boolean snapped)
    {
        snappedDR = snapped;
    }

    public void initializeDR()
    {
        LocalCloud.getInstance().initializeDR();
    }

    private void checkIfDeadReckoningCanStart(String msg) {

    }


    private void sendStaticData(JSONObject anchorArray)
    {

    }


    private void sendWalkDataResponse()
    {

    }

    private boolean shouldDeadReckoningStart()
    {
        return false;
    }

    //SetDetailedDotListener
    public void setDetailedDotListener(DetailedDotListener detailedDotListener) {
        this.detailedDotListener = detailedDotListener;
    }



    public MSTZone[] getZones()
    {
        return null;

    }

    public MSTAsset[] getAssets()
    {
        return null;

    }

    public MSTClient[] getClients() { return null; }


    @Deprecated
    public void getSecretInformation(String secret) {

    }




}
