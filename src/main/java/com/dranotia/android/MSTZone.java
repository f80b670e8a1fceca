package com.dranotia.android;

/**
 * A zone of a map (the SDK passes these to the listeners).
 */
public class MSTZone {
}
