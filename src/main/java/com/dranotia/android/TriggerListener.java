package com.dranotia.android;

import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;

import com.dranotia.android.logging.MistLog;

/**
 * Listener for one-shot trigger sensors (significant motion): logs each trigger.
 */
class TriggerListener extends TriggerEventListener {

    @Override
    public void onTrigger(TriggerEvent event) {
        MistLog.d("TriggerListener", "Trigger from " + event.sensor.getName() + " at " + event.timestamp);
    }
}
