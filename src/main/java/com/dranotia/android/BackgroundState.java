/*
 * Four background phases: Unknown, Sending, Resting and Transition, in ordinal order.
 */
package com.dranotia.android;

public enum BackgroundState {
    Unknown,
    Sending,
    Resting,
    Transition
}
