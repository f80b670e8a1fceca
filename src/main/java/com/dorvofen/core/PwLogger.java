/*
 * Forwards each Logger level call to the matching android.util.Log method with the same tag and
 * message, passing the throwable on only when one is given.
 */
package com.dorvofen.core;

import android.util.Log;

/**
 * Implementation of the {@link com.dorvofen.core.Logger} interface backed by {@link android.util.Log}
 */
public class PwLogger implements Logger {

    @Override
    public void v(String tag, String msg, Throwable t) {
        // A null throwable selects the two-argument Log overload, so only the message is written;
        // a non-null one uses the three-argument overload, which also writes its stack trace. The
        // same choice is made at every level below.
        if (t == null) {
            Log.v(tag, msg);
        } else {
            Log.v(tag, msg, t);
        }
    }

    @Override
    public void i(String tag, String msg, Throwable t) {
        if (t == null) {
            Log.i(tag, msg);
        } else {
            Log.i(tag, msg, t);
        }
    }

    @Override
    public void d(String tag, String msg, Throwable t) {
        if (t == null) {
            Log.d(tag, msg);
        } else {
            Log.d(tag, msg, t);
        }
    }

    @Override
    public void w(String tag, String msg, Throwable t) {
        if (t == null) {
            Log.w(tag, msg);
        } else {
            Log.w(tag, msg, t);
        }
    }

    @Override
    public void e(String tag, String msg, Throwable t) {
        if (t == null) {
            Log.e(tag, msg);
        } else {
            Log.e(tag, msg, t);
        }
    }

    @Override
    public void wtf(String tag, String msg, Throwable t) {
        // Log.wtf is the platform's call for conditions that should never happen.
        if (t == null) {
            Log.wtf(tag, msg);
        } else {
            Log.wtf(tag, msg, t);
        }
    }
}
