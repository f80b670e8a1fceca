/*
 * Keeps the installed modules in installation order without duplicates and forwards every activity
 * start and stop to each of them in that order.
 */
package com.dorvofen.core;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the modules installed into the core session and relays activity changes to them.
 */
public class CoreModuleManager {

    private final List<CoreModule> installedModules = new ArrayList<>();

    public CoreModuleManager() {
    }

    /**
     * contains compares with equals, so a module installed twice stays listed once and hears each
     * event once.
     */
    void install(CoreModule module) {
        if (!installedModules.contains(module)) {
            installedModules.add(module);
        }
    }

    /**
     * Returns the live list rather than a copy, so a caller's changes decide which modules get
     * later events.
     */
    public List<CoreModule> getInstallModules() {
        return installedModules;
    }

    void onActivityStart(Activity activity) {
        for (CoreModule module : installedModules) {
            module.onActivityStart(activity);
        }
    }

    void onActivityStop(Activity activity) {
        for (CoreModule module : installedModules) {
            module.onActivityStop(activity);
        }
    }
}
