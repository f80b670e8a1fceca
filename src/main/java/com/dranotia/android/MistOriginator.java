/*
 * Two originators: the beacon manager or the central manager.
 */
package com.dranotia.android;

public enum MistOriginator {
    BEACON_MANAGER,
    CENTRAL_MANAGER
}
