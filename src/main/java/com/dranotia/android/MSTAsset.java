package com.dranotia.android;

/**
 * An asset tracked on a map (the SDK passes these to the listeners).
 */
public class MSTAsset {
}
