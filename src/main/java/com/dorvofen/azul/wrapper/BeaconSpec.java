/*
 * Describes one deployed beacon as plain public fields: its id and name, floor id and level,
 * latitude and longitude, the three identifiers a reading carries, deployment height, average
 * signal strength at one meter and a portal flag.
 */
package com.dorvofen.azul.wrapper;

public class BeaconSpec {

    public int id;
    public String name;
    public long floorId;
    public int floorLevel;
    public double lat;
    public double lon;
    public String id1;
    public String id2;
    public String id3;
    public float deployementHeight;
    public float avgRSSIAtOneMeter;
    public boolean isPortalBeacon;

    /**
     * Private and the sole constructor, so it can only be called from inside this class; it copies
     * each argument unchanged into the same-named field.
     */
    private BeaconSpec(final int id,
                       final String name,
                       final long floorId,
                       final int floorLevel,
                       final double lat,
                       final double lon,
                       final String id1,
                       final String id2,
                       final String id3,
                       final float deployementHeight,
                       final float avgRSSIAtOneMeter,
                       final boolean isPortalBeacon) {

        this.id = id;
        this.name = name;
        this.floorId = floorId;
        this.floorLevel = floorLevel;
        this.lat = lat;
        this.lon = lon;
        this.id1 = id1;
        this.id2 = id2;
        this.id3 = id3;
        this.deployementHeight = deployementHeight;
        this.avgRSSIAtOneMeter = avgRSSIAtOneMeter;
        this.isPortalBeacon = isPortalBeacon;
    }
}
