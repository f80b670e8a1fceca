/*
 * Checks CustomTimer's timing by moving main-looper time and counting the events the JsHost
 * logged. The constructor installs every CytemexPackage module into a bare host. after(...) idles
 * the looper for the given milliseconds, then returns the total number of log lines for one event,
 * so counts within a test only grow.
 */
package com.cytemex.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.facebook.react.bridge.NativeModule;
import com.mirorex.mobileapp.host.JsHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CustomTimerModuleTest {
    private final JsHost js = new JsHost(RuntimeEnvironment.getApplication());

    public CustomTimerModuleTest() {
        for (NativeModule module : new CytemexPackage().createNativeModules(js.context)) {
            js.modules.put(module.getName(), module);
        }
    }

    private int after(long millis, String event) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // Totals run from the start of the test, not per step: after(1, ...) giving 1 right after
        // after(999, ...) gave 0 means the timeout fired at exactly 1000 ms.
        return Collections.frequency(js.log, "emit " + event + ": null");
    }

    @Test
    public void timeoutFiresOnceAfterItsDelayAndClearStopsIt() throws Exception {
        js.call("CustomTimer", "setCustomTimeout", 1000);
        assertEquals(0, after(999, "onTimeout"));
        assertEquals(1, after(1, "onTimeout"));
        assertEquals(1, after(5000, "onTimeout"));

        js.call("CustomTimer", "setCustomTimeout", 1000);
        js.call("CustomTimer", "clearCustomTimeout");
        // Still 1: the clear ran before the second timeout came due.
        assertEquals(1, after(5000, "onTimeout"));
    }

    @Test
    public void intervalTicksAtOnceThenEachIntervalUntilCleared() throws Exception {
        js.call("CustomTimer", "setCustomInterval", 1000);
        assertEquals(1, after(0, "onIntervalTick"));
        // Ticks at 0, 1000 and 2000 ms make the total 3.
        assertEquals(3, after(2000, "onIntervalTick"));

        js.call("CustomTimer", "clearCustomInterval");
        assertEquals(3, after(5000, "onIntervalTick"));
    }

    @Test
    public void aSecondSetReplacesTheFirstSoClearStopsBoth() throws Exception {
        js.call("CustomTimer", "setCustomTimeout", 1000);
        js.call("CustomTimer", "setCustomTimeout", 1000);
        js.call("CustomTimer", "clearCustomTimeout");
        assertEquals(0, after(5000, "onTimeout"));

        js.call("CustomTimer", "setCustomInterval", 1000);
        js.call("CustomTimer", "setCustomInterval", 1000);
        js.call("CustomTimer", "clearCustomInterval");
        // Each set ticks at once, and those two ticks survive the clear; no tick follows in 5000
        // ms, so the second set left no first timer running.
        assertEquals(2, after(5000, "onIntervalTick"));
    }
}
