package com.dorvofen.location.provider_managed;

/**
 * Provider name, active flag and confidence factor are set only through the constructors; no
 * setters exist.
 */
public class PwManagedProviderInfo {

    /**
     * The name of a Managed Location Provider
     * */
    private String providerName;

    private boolean isActive;

    /**
     * The confidence factor determines the contribution of this provider's proposed location to the final deemed
     * location this provider can contribute an errors range of plus minus the currnet distance to the averaged x y location (statistically speaking, one standard deviation is actually half the radius of the cluster)
     *
     */
    private double confidenceFactor;

    /**
     * Defaults to inactive with a confidence factor of 0.0.
     */
    protected PwManagedProviderInfo(String providerName) {
        this(providerName, false, 0.0);
    }

    /**
     * @param providerName The name of this provider
     * @param isActive If this provider is currently providing coordinates
     * @param confidenceFactor confidenceFactor being contributed
     * */
    protected PwManagedProviderInfo(String providerName, boolean isActive, double confidenceFactor) {
        this.providerName = providerName;
        this.isActive = isActive;
        this.confidenceFactor = confidenceFactor;
    }

    /**
     *
     * @return the name of this provider
     * */
    public String getProviderName() {
        return this.providerName;
    }

    /**
     * @return if this provider is active and the coordinates it is returning is being added to the deemed final location
     * */
    public boolean isActive() { return  this.isActive; }

    /**
    * @return the confidence factor contributed by this provider to the final deemed location
    * */
    public double getConfidenceFactor() { return this.confidenceFactor; }
}
