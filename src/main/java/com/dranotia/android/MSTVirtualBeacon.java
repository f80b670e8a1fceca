package com.dranotia.android;

import java.util.UUID;

/**
 * A virtual beacon placed on a map (coordinates in the map's units).
 */
public class MSTVirtualBeacon {
    public String vbid;
    public String name;
    public String power;
    public String message;
    public String url;
    public int major;
    public int minor;
    public int x;
    public int y;
    public MSTMap map;
    public UUID uuid;
}
