/*
 * Turns virtual-beacon zone notifications into ranging results for the listener.
 * didReceiveVirtualBeaconInformation replaces the table of known virtual beacons, and the start
 * and stop methods keep a set of notifiers for each region; both pieces of state are read and
 * written under this object's lock. didReceiveClientMsg parses the JSON without the lock, then
 * matches ids against the table and copies the region keys under it. It calls the listener only
 * after the lock is released, once per region that still has at least one notifier.
 */
package com.dranotia.android;

import com.dranotia.android.logging.MistLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the current map's virtual beacons and the regions being ranged. A "zone-event-vb"
 * notification names the virtual beacons the device is at; those are handed to the listener as
 * beacons once for every ranged region.
 */
public class MistVirtualBeaconManager {

    private static final String TAG = "MistVirtualBeaconManager";

    /**
     * Called once per ranged region for each accepted notification, never while this object's lock
     * is held.
     */
    private final MistVirtualBeaconListener listener;
    /**
     * A region stays a key only while its notifier set is non-empty, so every key is a region that
     * is still being ranged.
     */
    private final Map<MSTBeaconRegion, Set<MistRangeNotifier>> rangedRegions = new HashMap<>();
    /**
     * Never null: it starts empty and a null update becomes an empty array, so the matching loop
     * needs no null check.
     */
    private MSTVirtualBeacon[] virtualBeacons = new MSTVirtualBeacon[0];

    public MistVirtualBeaconManager(MistVirtualBeaconListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the whole table; the array is stored as given, not copied.
     */
    public synchronized void didReceiveVirtualBeaconInformation(MSTVirtualBeacon[] beacons) {
        virtualBeacons = beacons != null ? beacons : new MSTVirtualBeacon[0];
    }

    /**
     * Adding the same notifier twice for one region leaves a single entry, because notifiers are
     * kept in a set.
     */
    public synchronized void startRangingBeaconsInRegion(MSTBeaconRegion region, MistRangeNotifier notifier) {
        Set<MistRangeNotifier> notifiers = rangedRegions.get(region);
        if (notifiers == null) {
            notifiers = new HashSet<>();
            rangedRegions.put(region, notifiers);
        }
        notifiers.add(notifier);
    }

    /**
     * An unknown region or notifier is ignored; removing the last notifier drops the region, so it
     * gets no further callbacks.
     */
    public synchronized void stopRangingBeaconsInRegion(MSTBeaconRegion region, MistRangeNotifier notifier) {
        Set<MistRangeNotifier> notifiers = rangedRegions.get(region);
        if (notifiers != null) {
            notifiers.remove(notifier);
            if (notifiers.isEmpty()) {
                rangedRegions.remove(region);
            }
        }
    }

    /**
     * Returns a new set, so callers can't change the ranging state, and a notifier ranging several
     * regions appears once.
     */
    public synchronized Set<MistRangeNotifier> getRangingNotifiers() {
        Set<MistRangeNotifier> all = new HashSet<>();
        for (Set<MistRangeNotifier> notifiers : rangedRegions.values()) {
            all.addAll(notifiers);
        }
        return all;
    }

    /**
     * The notification's "message" holds the virtual beacon id under "vbid" or "id", or a list of
     * them under "vbids".
     */
    public void didReceiveClientMsg(String message) {
        List<MSTBeacon> spotted = new ArrayList<>();
        // Assigned only inside the synchronized block; every earlier exit returns, so it is always
        // set by the time the loop at the end runs.
        List<MSTBeaconRegion> regions;
        try {
            JSONObject notification = new JSONObject(message);
            // Notifications that aren't virtual-beacon ones are dropped without any callback.
            if (!NotificationCommon.isVBNotification(notification)) {
                return;
            }
            JSONObject body = notification.optJSONObject("message");
            if (body == null) {
                return;
            }
            // A set, so an id given under several keys matches once; for example
            // {"vbid":"a","vbids":["a","b"]} yields {a, b}.
            Set<String> ids = new HashSet<>();
            if (body.has("vbid")) ids.add(body.optString("vbid"));
            if (body.has("id")) ids.add(body.optString("id"));
            JSONArray list = body.optJSONArray("vbids");
            for (int i = 0; list != null && i < list.length(); i++) ids.add(list.optString(i));
            // Table and keys are read together under the lock; copying the keys lets the listener
            // run unlocked and start or stop ranging without disturbing this iteration.
            synchronized (this) {
                for (MSTVirtualBeacon virtualBeacon : virtualBeacons) {
                    if (ids.contains(virtualBeacon.vbid)) {
                        MSTBeacon beacon = new MSTBeacon();
                        beacon.proximityUUID = virtualBeacon.uuid;
                        beacon.major = virtualBeacon.major;
                        beacon.minor = virtualBeacon.minor;
                        // Matches carry no distance data, so each one is reported at immediate
                        // proximity.
                        beacon.proximity = MSTBeacon.Proximity.ProximityImmediate;
                        spotted.add(beacon);
                    }
                }
                regions = new ArrayList<>(rangedRegions.keySet());
            }
        } catch (Exception e) {
            MistLog.e(TAG, "Could not read virtual beacon message: " + e.getMessage());
            return;
        }
        // The same list goes to every region and is still delivered when it is empty because no id
        // matched.
        for (MSTBeaconRegion region : regions) {
            listener.setRangeBeacons(spotted, region);
        }
    }
}
