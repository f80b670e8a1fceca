/*
 * Converts between PwBlueDot and BlueDotJson for Moshi. The @ToJson method copies the fields and
 * formats updatedAt as text, and the @FromJson method parses that text back and rebuilds the
 * LatLng from latitude and longitude.
 */
package com.dorvofen.location.provider_cmx.bluedot;

import com.google.android.gms.maps.model.LatLng;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class BlueDotJsonAdapter {
    @ToJson BlueDotJson blueDotToJson(PwBlueDot blueDot) {
        BlueDotJson blueDotJson = new BlueDotJson();

        blueDotJson.buildingId = blueDot.getBuildingId();
        blueDotJson.floorId = blueDot.getFloorId();
        blueDotJson.level = blueDot.getLevel();
        blueDotJson.macAddress = blueDot.getMACAddress();
        // The Z in the pattern writes a numeric offset such as +0000. Locale.US keeps the output
        // the same whatever the device locale.
        blueDotJson.updatedAt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ",
                Locale.US).format(blueDot.getUpdatedAt());
        blueDotJson.x = blueDot.x;
        blueDotJson.y = blueDot.y;

        BlueDotJson.Location location = new BlueDotJson.Location();
        location.latitude = blueDot.getLocation().latitude;
        location.longitude = blueDot.getLocation().longitude;
        // Accuracy is always written as 0, and jsonToBlueDot never reads it back.
        location.accuracy = 0;
        blueDotJson.location = location;

        return blueDotJson;
    }

    @FromJson PwBlueDot jsonToBlueDot(BlueDotJson blueDotJson) {
        long time;
        try {
            time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ",
                    Locale.US).parse(blueDotJson.updatedAt).getTime();
        } catch (ParseException e) {
            // A timestamp that does not match the pattern falls back to the current time, so isOld
            // on such a dot stays false for the next minute.
            time = System.currentTimeMillis();
        }

        PwBlueDot blueDot = new PwBlueDot(time);
        blueDot.setBuildingId(blueDotJson.buildingId);
        blueDot.setFloorId(blueDotJson.floorId);
        blueDot.setLevel(blueDotJson.level);
        blueDot.setMACAddress(blueDotJson.macAddress);
        blueDot.setX(blueDotJson.x);
        blueDot.setY(blueDotJson.y);
        blueDot.setLocation(new LatLng(blueDotJson.location.latitude, blueDotJson.location.longitude));

        return blueDot;
    }
}
