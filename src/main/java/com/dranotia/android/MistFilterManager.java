package com.dranotia.android;

import android.util.SparseArray;

import com.google.common.primitives.Ints;
import com.dranotia.android.logging.MistLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps beacons seen on air to the UUID:major:minor values configured for the current organization.
 * Also keeps per-UUID major/minor sets for AP virtual beacons.
 */
class MistFilterManager {

    /*
      This is a HashMap in the format (key, value) where,
      key  = namespace (+) instance hash for Eddystone UID OR
             UUID (+) major (+) minor for iBeacons (UUID, major & Minor are as received in advertisement)
      value = UUID (+) major (+) minor
    */
    private static HashMap<String, String> filterHashMap = new HashMap<String, String>();

    /*
    This is a dictionary facilitating 'level1' VBLE filtering
      The first level (String) is the UUID.
      This points to a "Major8:Minor8" filtering-level
      So this sparse array can be written, for example, as [ major8 ] -> (minor8, minor8, ...) => filtering eligible
    */
    protected static HashMap<String /*UUID*/, SparseArray<int[]> /* int = major8, int[] = minors */ > listOfVBLEs = new HashMap<>();
    static final String TYPE_AP = "ap";
    static final String TYPE_EDDY_UID = "eddystone-uid";
    static final String TYPE_EDDY_URL = "eddystone-url";
    static final String TYPE_IBEACON = "ibeacon";

    // Padding appended to the hex major and minor to form the AP instance in a filter key
    private static final String EDDY_UID_INSTANCE_PADDING_FOR_MIST_VBLES = "0000";

    private static String currentOrgID;

    private static void clearFilterHash() {
        if (filterHashMap != null) {
            filterHashMap = null;
        }
        filterHashMap = new HashMap<String, String>();
    }
    /**
     * Loads the filter table from the organization's beacon lists. A change of orgID, compared
     * case-insensitively, drops all earlier keys first. Since currentOrgID starts null, the first
     * call always starts from an empty table. listOfVBLEs is not reset here. Entries without a
     * type, or that fail JSON parsing, are skipped one at a time without stopping the rest.
     */
    static void procuredBeacon(ArrayList<JSONArray> arrayOfCorrespondingBeaconsInfo, String orgID)
    {
        if(!orgID.equalsIgnoreCase(currentOrgID))
        {
            // Keys coming from different organizations. Lets clear the hash table
            clearFilterHash();

            // Update the organization for which the filter hash is currently belonging to
            currentOrgID = orgID;
        }

        for (JSONArray beaconArray : arrayOfCorrespondingBeaconsInfo)
        {
            if(beaconArray != null)
            {
                for(int i = 0; i < beaconArray.length(); i++)
                {
                    try {
                        JSONObject beaconObj = beaconArray.getJSONObject(i);

                        if (beaconObj != null && beaconObj.has("type")) {

                            String beaconType = beaconObj.getString("type");
                            switch (beaconType) {
                                case TYPE_AP:
                                {
                                     processAPNamespaceInstance(beaconObj, beaconType);
                                } break;

                                case TYPE_EDDY_UID:
                                {
                                    // The key is eddystone_namespace followed by
                                    // eddystone_instance. It is lowercased to match the lowercased
                                    // lookup in getParametersForBeacon.
                                    String hashKey = keyForEddystoneUID(beaconObj);
                                    if (hashKey != null)
                                        hashKey = hashKey.toLowerCase();

                                    if(hashKey != null)
                                        putHashValueInList(beaconObj, hashKey, beaconType);
                                }break;

                                case TYPE_EDDY_URL:
                                {
                                }break;

                                case TYPE_IBEACON:
                                {
                                    // The key is ibeacon_uuid, then major and minor in decimal,
                                    // joined with no separator and lowercased. The same form is
                                    // rebuilt from uuid, major and minor on lookup.
                                    String hashKey = keyForiBeacon(beaconObj);
                                    if (hashKey != null)
                                        hashKey = hashKey.toLowerCase();

                                    if(hashKey != null)
                                        putHashValueInList(beaconObj, hashKey, beaconType);
                                }break;
                            }
                        } else if (MSTCentralManager.ERROR) {
                            MistLog.e(MSTCentralManager.tag, "No type in the beacon response. Discarding");
                        }
                    } catch (JSONException jsonEx) {
                        if (MSTCentralManager.ERROR) {
                            MistLog.e(MSTCentralManager.tag, "JSONException in procuredBeacon() of MistFilterManager");
                        }
                    }
                }
            }
        }
    }
    protected static void updatedBeacon(JSONObject beaconReceived)
    {
    }
    protected static void deletedBeacon(JSONObject beaconRemoved)
    {
    }

    /**
     * Stores hashKey -> "uuid:major:minor" (decimal, lowercased) for third-party beacons. Only
     * entries with exactly one minor are stored; others are logged and dropped. A later entry with
     * the same key overwrites the earlier one.
     */
    private static void putHashValueInList(JSONObject beaconObj, String hashKey, String beaconType) {
        if (!beaconType.equalsIgnoreCase(TYPE_AP)) {
            try {
                if (beaconObj.has("uuid")
                        && beaconObj.has("major")
                        && beaconObj.has("minors")) {

                    String uuid = beaconObj.getString("uuid");
                    int major = beaconObj.getInt("major");

                    JSONArray minorsArray = beaconObj.getJSONArray("minors");
                    if (minorsArray.length() == 1) {
                        int minor = minorsArray.getInt(0);

                        String uuidMajorMinorString = uuid.concat(":")
                                .concat(Integer.toString(major))
                                .concat(":")
                                .concat(Integer.toString(minor));
                        uuidMajorMinorString = uuidMajorMinorString.toLowerCase();
                        filterHashMap.put(hashKey, uuidMajorMinorString);
                    } else if (MSTCentralManager.ERROR) {
                        MistLog.e(MSTCentralManager.tag, "For a third party beacon, minor array count is incorrectly equal to " + minorsArray.length());
                    }
                }
            } catch (JSONException jsonEx) {
                if (MSTCentralManager.ERROR) {
                    MistLog.e(MSTCentralManager.tag, "JSONException in putHashValueInList() of MistFilterManager");
                }
            }
        }
    }

    /**
     * For an AP entry, records its minors in listOfVBLEs and adds one filter key per minor in
     * Eddystone UID form. The namespace is the first 23 characters of uuid with hyphens removed.
     * The instance is the byte-swapped major hex, then the byte-swapped minor hex, then "0000".
     * For uuid 01234567-89ab-cdef-0123-456789abcdef, major 4660 and minor 1, the key is
     * 0123456789abcdef0123 + 3412 + 0100 + 0000, mapped to that uuid with ":4660:1".
     */
    private static void processAPNamespaceInstance(JSONObject beaconObj, String beaconType) {

        try {
            if (beaconType.equalsIgnoreCase(TYPE_AP)) {
                if (beaconObj.has("uuid")
                        && beaconObj.has("major")
                        && beaconObj.has("minors")) {

                    String uuid = beaconObj.getString("uuid");
                    int major = beaconObj.getInt("major");

                    JSONArray minorsArray = beaconObj.getJSONArray("minors");
                    // An empty minors array adds nothing to either structure.
                    if (minorsArray != null && minorsArray.length() > 0) {
                        int[] minorArray = new int[minorsArray.length()];
                        for (int i = 0; i < minorsArray.length(); i++)
                            minorArray[i] = minorsArray.getInt(i);

                        updateListOfVBLEs(uuid, major, minorArray);
                    }

                    // Mist Virtual BLE Instance will be the Hex Equivalent of Major and minor
                    String hexMajor = integerToHexString(major, true);

                    if (minorsArray != null && minorsArray.length() > 0) {
                        for (int j = 0; j < minorsArray.length(); j++) {

                            int minor = minorsArray.getInt(j);
                            String uuidMajorMinorString = uuid.concat(":")
                                    .concat(Integer.toString(major))
                                    .concat(":")
                                    .concat(Integer.toString(minor));

                            uuidMajorMinorString = uuidMajorMinorString.toLowerCase();

                            String hexMinor = integerToHexString(minor, true);
                            // Beware of the Endianness
                            // major.minor is beacon hex
                            String totalString = hexMajor.concat(hexMinor)
                                    .concat(EDDY_UID_INSTANCE_PADDING_FOR_MIST_VBLES);

                            String formattedInstance = totalString.toLowerCase();
                            // The first 23 characters of a 36-character UUID are its first four
                            // groups, giving the 20 hex digits of a namespace. uuid must be at
                            // least 23 characters long, or substring throws.
                            String formattedUUID = uuid.substring(0, 23).replace("-", "");
                            formattedUUID = formattedUUID.toLowerCase();
                            String hashKey = formattedUUID.concat(formattedInstance);

                            filterHashMap.put(hashKey, uuidMajorMinorString);
                        }
                    }
                }
            }
        } catch(JSONException jsonEx){
            if( MSTCentralManager.ERROR )
            {
                MistLog.e(MSTCentralManager.tag, "JSONException in processAPNamespaceInstance() of MistFilterManager");
            }
        }
    }

    /**
     * Merges minors into listOfVBLEs under uuid, then major. When the major already exists, the
     * union is stored sorted and without duplicates: {5,2} plus {2,9} gives {2,5,9}. A new major
     * or uuid stores the given array as is, unsorted.
     */
    private static void updateListOfVBLEs(String uuid, int major, int[] minorArray) {
        // The first level (String) is the UUID.
        // This points to a "Major8:Minor8" filtering-level
        // So this sparse array can be written, for example, as [ major8 ] -> (minor8, minor8, ...)

        if(listOfVBLEs == null)
            listOfVBLEs = new HashMap<>();

        if(listOfVBLEs.containsKey(uuid))
        {
            SparseArray<int[]> gettingFiltered = listOfVBLEs.get(uuid);

            if(gettingFiltered.indexOfKey(major) > -1)
            {
                // The major is present. Add the new minors if any.
                int[] minorWithinThisMajor = gettingFiltered.get(major);


                TreeSet<Integer> minorTree = new TreeSet<Integer>();
                // Add the minors which are already there into the TreeSet
                minorTree.addAll(Ints.asList(minorWithinThisMajor));

                // Add the minors which are newly obtained into the TreeSet as well
                // This way TreeSet will only have unique values for the minors by itself
                minorTree.addAll(Ints.asList(minorArray));

                int updatedMinArr[] = new int[minorTree.size()];
                int i = 0;
                Iterator<Integer> iterator = minorTree.iterator();
                while(iterator.hasNext()){
                    updatedMinArr[i] = iterator.next();
                    i++;
                }
                gettingFiltered.put(major, updatedMinArr);
                // Filters updated; will be available at a global level
                listOfVBLEs.put(uuid, gettingFiltered);
            }
            else
            {
                // uuid exists but major has not been set
                gettingFiltered.put(major, minorArray);

                // Filters updated; will be available at a global level
                listOfVBLEs.put(uuid, gettingFiltered);
            }
        }
        else
        {
            // In the uuid - major8 - minors8 elimination sequence, the very basic uuid itself is not available
            SparseArray<int[]> vbleFilterArray = new SparseArray<>();

            // Values set; nested sparse array ...
            vbleFilterArray.put(major, minorArray);

            // Final complete nested filter to be used going forward. Including new addition of 'uuid'
            listOfVBLEs.put(uuid, vbleFilterArray);
        }
    }

    /**
     * Formats the low 16 bits as four uppercase hex digits; higher bits are dropped. With endian
     * true the two bytes are swapped: 4660 gives "1234", returned as "3412". Callers lowercase the
     * result.
     */
    private static String integerToHexString(int integer, boolean endian) {

        String hexString = String.format("%04X", integer & 0xFFFF);
        if (endian) {
            // Swap the two bytes
            String firstTwoMSB = hexString.substring(2, 4);
            String nextTwoLSB = hexString.substring(0, 2);
            hexString = firstTwoMSB.concat(nextTwoLSB);
        } else {
            hexString = String.format("%04X", integer & 0xFFFF);
        }
        return hexString;
    }

    /**
     * Returns null when any of the three fields is missing or unreadable.
     */
    private static String keyForiBeacon(JSONObject beaconObj) {
        String uuid = null;
        try {
            if(beaconObj != null) {

                if (beaconObj.has("ibeacon_uuid")
                        && beaconObj.has("ibeacon_major")
                        && beaconObj.has("ibeacon_minor")) {

                    String ibeaconUuid = beaconObj.getString("ibeacon_uuid");
                    int major = beaconObj.getInt("ibeacon_major");
                    int minor = beaconObj.getInt("ibeacon_minor");

                    uuid = ibeaconUuid.concat(Integer.toString(major)).concat(Integer.toString(minor));
                }
            }
        }catch (JSONException jsonEx){
            if( MSTCentralManager.ERROR )
            {
                MistLog.e(MSTCentralManager.tag, "JSONException in keyForiBeacon() of MistFilterManager");
            }
        }
        return uuid;
    }

    /**
     * Returns null when either field is missing or unreadable.
     */
    private static String keyForEddystoneUID(JSONObject beaconObj) {

        String key = null;
        try {
            if(beaconObj != null) {

                if (beaconObj.has("eddystone_namespace")
                        && beaconObj.has("eddystone_instance")) {

                    String namespace = beaconObj.getString("eddystone_namespace");
                    String instance = beaconObj.getString("eddystone_instance");
                    key = namespace.concat(instance);
                }
            }
        }catch (JSONException jsonEx) {
            if( MSTCentralManager.ERROR )
            {
                MistLog.e(MSTCentralManager.tag, "JSONException in keyForEddystoneUID() of MistFilterManager");
            }
        }
        return key;
    }

    private static boolean isKeyAlreadyThere(String key)
    {
        if(filterHashMap != null && filterHashMap.containsKey(key))
            return true;
        else
            return false; // hash table has just initialized or the key is not present in the hash table
    }

    // Beacons in present orgID
    protected static JSONObject getParametersForBeacon(JSONObject beaconObj)
    {
        // This function will return a JSONObj with the updated values for the UUID:Major:Minor
        // If the hashtable does not have the UUID, it will return null.
        // If the UUID is there, it will use the namespace (+) instance hash to generate a UUID:Major:Minor
        // for the beacon and send it back

        JSONObject paramObject = null;

        try
        {
            // Only eddystone-uid and ibeacon produce a result. ap, eddystone-url, unknown types
            // and missing fields return null. The received beacon uses namespace/instance and
            // uuid/major/minor field names, not the eddystone_ and ibeacon_ names of the filter
            // entries.
            if(beaconObj != null && beaconObj.has("type"))
            {
                String beaconType = beaconObj.getString("type");
                String uuid = null;
                int major = 0;
                int minor = 0;

                switch (beaconType) {
                    case TYPE_AP: {

                    } break;

                    case TYPE_EDDY_UID: {

                        // Both parts are lowercased so the key matches the lowercased keys stored
                        // by procuredBeacon.
                        if(beaconObj.has("namespace") && beaconObj.has("instance")) {
                            String namespace = beaconObj.getString("namespace");
                            namespace = namespace.toLowerCase();
                            String instance = beaconObj.getString("instance");
                            instance = instance.toLowerCase();
                            String namespaceInstanceHash = namespace.concat(instance);
                            paramObject = processHashForBeaconReceived(beaconObj, namespaceInstanceHash);
                        } else {
                            if (MSTCentralManager.ERROR) {
                                MistLog.e(MSTCentralManager.tag, "Beacon does not have the parameters required for " + beaconObj);
                            }
                        }

                    } break;

                    case TYPE_EDDY_URL: {

                    } break;

                    case TYPE_IBEACON: {
                        if( beaconObj.has("uuid") && beaconObj.has("major") && beaconObj.has("minor"))
                        {
                            uuid = beaconObj.getString("uuid");
                            uuid = uuid.toLowerCase();
                            major = beaconObj.getInt("major");
                            minor = beaconObj.getInt("minor");
                            String uuidMajorMinorHash = uuid.concat(Integer.toString(major)).concat(Integer.toString(minor));

                            paramObject = processHashForBeaconReceived(beaconObj, uuidMajorMinorHash);
                        }
                        else
                        {
                            if( MSTCentralManager.ERROR )
                            {
                                MistLog.e(MSTCentralManager.tag, "Beacon does not have the parameters required for " + beaconObj);
                            }
                        }
                    } break;
                }

            }
        }
        catch (JSONException jsEx)
        {
            if( MSTCentralManager.ERROR )
            {
                MistLog.e(MSTCentralManager.tag, "JSONException in getParametersForBeacon() of MistFilterManager");
            }
        }

        return paramObject;
    }

    /**
     * Returns null if the key is absent, or if the stored value doesn't split into exactly three
     * parts on ':'. major and minor come back as JSON strings, not numbers.
     */
    private static JSONObject processHashForBeaconReceived(JSONObject beaconObj, String uuidMajorMinorHash)
            throws JSONException
    {
        JSONObject paramObject = null;
        if( isKeyAlreadyThere(uuidMajorMinorHash))
        {
            // These parameters also exist in this organization filter hash
            // value would be UUID:major:minor Update the json with the new values
            String uuidMajorMinor = filterHashMap.get(uuidMajorMinorHash);
            String params[] = uuidMajorMinor.split(":");
            if(params.length == 3) {
                paramObject = new JSONObject();
                paramObject.put("uuid",params[0]);
                paramObject.put("major", params[1]);
                paramObject.put("minor",params[2]);
            }
            else
            {
                if( MSTCentralManager.ERROR )
                {
                    MistLog.e(MSTCentralManager.tag, "Filter table doesn't have hash in the right format " + uuidMajorMinor);
                }
            }
        }
        else if(MSTCentralManager.DEBUG){

            MistLog.d(MSTCentralManager.tag, "Filtering out this beacon " + beaconObj + "not belong to this org");
        }

        return paramObject;
    }
}
