/*
 * Checks the life of the PwCoreSession singleton. registerKeys starts a session with an
 * application id, keys and a session id, and wires that session into PwCoreModule and
 * PwAnalyticsModule. killSession discards it, so getInstance then returns a new, uninitialised
 * session. The second test drives the same setup through PwActivityLifecycleCallback and
 * Robolectric's activity lifecycle. It moves main-looper time to show that a stop followed by
 * exactly SESSION_TIMER seconds keeps the session id, while one second more gives a new id on
 * restart.
 */
package com.dorvofen.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.dorvofen.core.analytics.PwAnalyticsModule;
import com.dorvofen.standin.VendorServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PwCoreSessionTest {

    private Application app;

    @Before
    public void setUp() {
        VendorServer.get();
        app = RuntimeEnvironment.getApplication();
        // The session is static and outlives a test, so each test first kills whatever the
        // previous one left.
        PwCoreSession.killSession();
    }

    @Test
    public void registerKeysStartsSessionAndInstallsModulesAndKillSessionEndsIt() {
        PwCoreSession session = PwCoreSession.getInstance();
        assertFalse(session.isInitialized());

        session.registerKeys(app);

        assertTrue(session.isInitialized());
        assertEquals("local-application-id", session.getApplicationId());
        assertEquals("local-access-key", session.getSessionData().getAppAccessKey());
        assertEquals("local-signature-key", session.getSignatureKey());
        // Non-null only once keys are registered; the session after killSession gives null.
        String sessionId = session.getSessionId(app);
        assertNotNull(sessionId);
        assertTrue(session.isSessionStarted());
        assertSame(session, PwCoreModule.getInstance().getCoreSession());
        assertSame(session, PwAnalyticsModule.getInstance().getCoreSession());
        assertTrue(PwCoreModule.getInstance().getCoreModuleManager().getInstallModules().contains(PwAnalyticsModule.getInstance()));
        assertEquals("3.5.1", session.getModuleVersion(app, "PW_Analytics"));
        // Each module keeps its own stored version, so on a first start both are fresh installs.
        assertTrue(PwCoreModule.getInstance().isFreshModuleInstall());
        assertTrue(PwAnalyticsModule.getInstance().isFreshModuleInstall());

        // A second registration (each WayfindingActivity.onCreate) keeps the running session.
        session.registerKeys(app);
        // A repeat of registerKeys keeps the running session, with the same id as before.
        assertEquals(sessionId, session.getSessionId(app));

        PwCoreSession.killSession();
        PwCoreSession next = PwCoreSession.getInstance();
        // A different object, with no id and no session data, shows that killSession dropped the
        // old session entirely.
        assertNotSame(session, next);
        assertFalse(next.isInitialized());
        assertNull(next.getSessionId(app));
        assertNull(next.getSessionData());
    }

    @Test
    public void activityCallbacksRegisterKeysAndRestartTheSessionOnlyAfterTheTimer() {
        app.registerActivityLifecycleCallbacks(new PwActivityLifecycleCallback());
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        PwCoreSession session = PwCoreSession.getInstance();
        // Nothing called registerKeys directly: creating the activity did it through the callback
        // registered above.
        assertTrue(session.isInitialized());
        String sessionId = session.getSessionId(app);

        activity.pause().stop();
        // Idling exactly SESSION_TIMER seconds after the stop leaves the id unchanged on restart,
        // so the timer has not yet run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(PwCoreSession.SESSION_TIMER));
        activity.restart();
        assertEquals(sessionId, session.getSessionId(app));

        activity.stop();
        // One second past the timer, the restart gets a new id, so the cut-off lies between
        // SESSION_TIMER and SESSION_TIMER + 1 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(PwCoreSession.SESSION_TIMER + 1));
        activity.restart();
        assertNotEquals(sessionId, session.getSessionId(app));
    }
}
