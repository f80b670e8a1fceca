/*
 * Three point sources: Cloud, LastKnown and Device, in ordinal order.
 */
package com.dranotia.android;

public enum MSTPointType {
    Cloud,
    LastKnown,
    Device
}
