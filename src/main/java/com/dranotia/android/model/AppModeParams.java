/*
 * Holds five run settings that the constructor sets once and the getters read back; the class has
 * no setters, so a change of mode means building a new instance. Nothing is validated: the two
 * durations pass through as given, zero or negative included.
 */
package com.dranotia.android.model;

import com.dranotia.android.AppMode;
import com.dranotia.android.BatteryUsage;

/**
 * How the SDK runs: battery mode, foreground or background, and the background send and rest
 * durations in minutes.
 */
public class AppModeParams {
    private AppMode appMode;
    private BatteryUsage batteryUsage;
    private boolean shouldWorkInBackground;
    private double sendDuration;
    private double restDuration;

    /**
     * Neither enum argument is checked, so a null here comes back unchanged from its getter.
     */
    public AppModeParams(AppMode appMode, BatteryUsage batteryUsage, boolean shouldWorkInBackground,
                         double sendDuration, double restDuration) {
        this.appMode = appMode;
        this.batteryUsage = batteryUsage;
        this.shouldWorkInBackground = shouldWorkInBackground;
        this.sendDuration = sendDuration;
        this.restDuration = restDuration;
    }

    public AppMode getAppMode() {
        return appMode;
    }

    public BatteryUsage getBatteryUsage() {
        return batteryUsage;
    }

    public boolean isShouldWorkInBackground() {
        return shouldWorkInBackground;
    }

    public double getSendDuration() {
        return sendDuration;
    }

    public double getRestDuration() {
        return restDuration;
    }
}
