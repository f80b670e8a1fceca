package com.dorvofen.location.provider_managed;

import com.jaredrummler.android.device.DeviceName;

public class DeviceUtils {

    private DeviceUtils() {
        //Unused ctor. There are all static methods in this class and this class should NOT be instantiated
    }

    /**
     * The name returned here is used as a key for device overrides in the hardware config.
     */
    public static String getDeviceName() {
        return DeviceName.getDeviceName();

    }

}
