package com.dorvofen.azul.wrapper;

/**
 * One beacon family of the building's Android settings, as handed to the engine in
 * Settings.BEACON_FAMILIES.
 */
public class BeaconFamily {

    public String UUID;
    public String Description;
    public int ATTENUATION;
    public int MIN_BEACON_POWER;
    public int BEACON_MAX_POWER_STDDEV;
    public double BEACON_MAX_SAMPLE_BAD;
    public double BEACON_MINSAMPLES_PER_SECOND;
    public int BEACON_NEAR_PORTAL_POWER;
    public int BEACON_PORTAL_POWER_DELTA;
}
