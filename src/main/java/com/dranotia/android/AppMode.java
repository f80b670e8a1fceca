/*
 * Two app states: running in the foreground or in the background.
 */
package com.dranotia.android;

public enum AppMode {
    FOREGROUND,
    BACKGROUND
}
