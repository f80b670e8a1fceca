/*
 * Converts between PwBlueDot and the flat BlueDotJson shape for Moshi. blueDotToJson copies the
 * ids, level, MAC address, x/y and latitude/longitude, and formats updatedAt with a numeric zone
 * offset. jsonToBlueDot reverses this and rebuilds the timestamp through the PwBlueDot
 * constructor.
 */
package com.dorvofen.location.provider_managed.cmx.bluedot;

import com.google.android.gms.maps.model.LatLng;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * This class adapts {@link PwBlueDot} to use the Moshi library,
 * so that JSON can be converted to and from {@link PwBlueDot} objects.
 */
public class BlueDotJsonAdapter {

    @ToJson
    BlueDotJson blueDotToJson(PwBlueDot pwBlueDot) {
        BlueDotJson blueDotJson = new BlueDotJson();
        blueDotJson.buildingId = pwBlueDot.getBuildingId();
        blueDotJson.floorId = pwBlueDot.getFloorId();
        blueDotJson.level = pwBlueDot.getLevel();
        blueDotJson.macAddress = pwBlueDot.getMACAddress();
        // The pattern ends with Z, so the timestamp carries an offset such as +0000; the parse
        // below must use the same pattern for a round trip to work.
        blueDotJson.updatedAt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(pwBlueDot.getUpdatedAt());
        blueDotJson.x = pwBlueDot.x;
        blueDotJson.y = pwBlueDot.y;
        BlueDotJson.Location location = new BlueDotJson.Location();
        location.latitude = pwBlueDot.getLocation().latitude;
        location.longitude = pwBlueDot.getLocation().longitude;
        // Accuracy is always written as 0 and is not read back in jsonToBlueDot.
        location.accuracy = 0;
        blueDotJson.location = location;

        return blueDotJson;
    }

    @FromJson
    PwBlueDot jsonToBlueDot(BlueDotJson blueDotJson) {
        long timeOfUpdate;
        try {
            // An unparseable timestamp falls back to the current time instead of failing the
            // conversion, so such a dot does not count as old until a minute has passed.
            Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(blueDotJson.updatedAt);
            timeOfUpdate = date.getTime();
        } catch (ParseException e) {
            timeOfUpdate = System.currentTimeMillis();
        }
        PwBlueDot pwBlueDot = new PwBlueDot(timeOfUpdate);
        pwBlueDot.setBuildingId(blueDotJson.buildingId);
        pwBlueDot.setFloorId(blueDotJson.floorId);
        pwBlueDot.setLevel(blueDotJson.level);
        pwBlueDot.setMACAddress(blueDotJson.macAddress);
        pwBlueDot.setX(blueDotJson.x);
        pwBlueDot.setY(blueDotJson.y);
        // Accuracy from the JSON is dropped; only latitude and longitude form the LatLng.
        pwBlueDot.setLocation(new LatLng(blueDotJson.location.latitude, blueDotJson.location.longitude));

        return pwBlueDot;
    }
}
