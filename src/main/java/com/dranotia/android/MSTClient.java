package com.dranotia.android;

/**
 * A client device seen on a map (the SDK passes these to the listeners).
 */
public class MSTClient {
}
