/*
 * Checks that analytics events are first written to the app's SQLite `event` table through
 * `JobIntentService` work, then uploaded to the VendorServer, and kept when the upload fails. The
 * `WorkKeepingJobScheduler` shadow records each enqueued work intent, and the test hands those
 * intents to `AnalyticsCacheIntentService` itself. `setUp` resets state that outlives a single
 * Robolectric test: the recorded work, `JobIntentService`'s static enqueuer cache, the analytics
 * scheduler and the core session. The one test then adds two located events, stores them and fails
 * a flush. It brings the server back and checks that the retry sends every row in one post.
 */
package com.dorvofen.core.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.core.app.JobIntentService;

import com.dorvofen.core.PwCoreModule;
import com.dorvofen.core.PwCoreSession;
import com.dorvofen.standin.VendorServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = AnalyticsUploadTest.WorkKeepingJobScheduler.class)
public class AnalyticsUploadTest {

    /** Robolectric's JobScheduler drops enqueued work: this one keeps it so the test can deliver it. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class WorkKeepingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Static so the shadow instance Robolectric creates and the test read the same list. It is
         * emptied in each `setUp`.
         */
        static final List<Intent> WORK = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            // The intent is recorded before delegating, so the superclass still tracks the job as
            // usual.
            WORK.add(work.getIntent());
            return super.enqueue(job, work);
        }
    }

    private Application app;
    private VendorServer server;

    @Before
    public void setUp() {
        server = VendorServer.get();
        server.clearReceivedEvents();
        app = RuntimeEnvironment.getApplication();
        // As the app asks for it: each event then waits for the fused client's last location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Emptied before the session is restarted, so any work the new session enqueues is counted
        // along with the events.
        WorkKeepingJobScheduler.WORK.clear();
        forgetCachedJobSchedulers();
        // Nulling the field makes the module create a new scheduler bound to this test's
        // Application.
        forget(PwCoreModule.getInstance(), "scheduler");
        PwCoreSession.killSession();
        PwCoreSession.getInstance().registerKeys(app);
    }

    @Test
    public void cachedEventsAreStoredThenUploadedAndAFailedPostKeepsThem() throws Exception {
        simulateLocation(36.1, -115.2);
        PwAnalyticsModule.addCustomEvent(app, "poiSelected", Collections.singletonMap("poi", "42"));
        // Running the main looper here lets the first event take the location set just before it,
        // before the second location replaces it.
        shadowOf(Looper.getMainLooper()).idle();
        simulateLocation(36.2, -115.1);
        PwAnalyticsModule.addCustomEvent(app, "poiSelected", Collections.singletonMap("poi", "43"));
        shadowOf(Looper.getMainLooper()).idle();

        // Play the JobScheduler: hand each enqueued work item to the cache service.
        AnalyticsCacheIntentService cacheService = Robolectric.setupService(AnalyticsCacheIntentService.class);
        // A copy, so handling an intent can't disturb the loop if more work is enqueued meanwhile.
        List<Intent> work = new ArrayList<>(WorkKeepingJobScheduler.WORK);
        for (Intent intent : work) {
            cacheService.onHandleWork(intent);
        }
        int stored = work.size();
        // At least 3: the two `poiSelected` events plus the session-start event.
        assertTrue(stored >= 3); // the session start and the custom events at least
        // Each handled work item must add exactly one row, so rows equal intents.
        assertEquals(stored, countRows(null));
        // The LIKE pattern matches rows whose JSON body contains `"eventName":"poiSelected"`,
        // which gives exactly the two custom events.
        assertEquals(2, countRows("%\"eventName\":\"poiSelected\"%"));

        server.setAvailable(false);
        PwAnalyticsModule.getInstance().flushAnalyticsCache(app);
        // Advancing the looper 60 s lets the flush job run. The post itself completes off the
        // looper, so `waitFor` then polls in real time for the single attempt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitFor(() -> server.eventPosts() == 1);
        // After the refused post, every row is still in the table.
        assertEquals(stored, countRows(null));
        assertTrue(server.receivedEvents().isEmpty());

        // The job asked to be rescheduled; once the server is back the retry sends and deletes them.
        server.setAvailable(true);
        // Each poll advances the looper 30 s so the rescheduled job comes due. Polling stops once
        // the table is empty, meaning the retry sent and deleted every row.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            return countRows(null) == 0;
        });
        List<JSONObject> received = server.receivedEvents();
        // Two posts: the refused one and one successful retry, so the retry carried all rows in a
        // single post.
        assertEquals(2, server.eventPosts());
        assertEquals(stored, received.size());
        Map<String, Double> latitudeByPoi = new HashMap<>();
        for (JSONObject event : received) {
            assertEquals(PwCoreSession.getInstance().getSessionId(app), event.getString("sessionId"));
            JSONObject data = event.optJSONObject(AnalyticEvent.JSON_KEY_EVENT_DATA);
            // Only `poiSelected` events are checked for parameters. Events without `eventData`,
            // such as the session start, are skipped.
            if (data != null && "poiSelected".equals(data.getString("eventName"))) {
                latitudeByPoi.put(data.getJSONObject("eventParameters").getString("poi"),
                        event.getJSONObject("location").getDouble("latitude"));
            }
        }
        // Each event carries its parameters and the last location when it was added.
        assertEquals(2, latitudeByPoi.size());
        // 36.1 for poi 42 and 36.2 for poi 43 show the location was taken when each event was
        // added, not when it was flushed.
        assertEquals(36.1, latitudeByPoi.get("42"), 1e-9);
        assertEquals(36.2, latitudeByPoi.get("43"), 1e-9);
    }

    @After
    public void tearDown() {
        forgetCachedJobSchedulers();
    }

    /**
     * JobIntentService caches the JobScheduler it got in an earlier test, whose shadow is not this
     * test's: drop the cache so this test's JobScheduler is used (and not kept for later tests).
     */
    private static void forgetCachedJobSchedulers() {
        ((Map<?, ?>) forget(null, "sClassWorkEnqueuer")).clear();
    }

    /**
     * Robolectric gives each test a new Application but keeps singletons: the analytics scheduler
     * made in an earlier test would run the job against that test's Application.
     */
    private static Object forget(Object owner, String fieldName) {
        try {
            // With a null owner the field is looked up as a static field of `JobIntentService`.
            // Otherwise it is looked up among the fields declared by the owner's own class.
            Field field = (owner == null ? JobIntentService.class : owner.getClass()).getDeclaredField(fieldName);
            field.setAccessible(true);
            Object value = field.get(owner);
            // A static field is only returned, not nulled; `forgetCachedJobSchedulers` clears the
            // map it returns.
            if (owner != null) {
                field.set(owner, null);
            }
            return value;
        } catch (ReflectiveOperationException e) {
            // Any reflection failure fails the test.
            throw new AssertionError(e);
        }
    }

    private void simulateLocation(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
    }

    private int countRows(String bodyLike) {
        // Opened read-only on each call and closed in `finally`, so no handle stays open while the
        // app writes to the table.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("dorvofen_core.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = bodyLike == null
                ? db.rawQuery("SELECT COUNT(*) FROM event", null)
                : db.rawQuery("SELECT COUNT(*) FROM event WHERE body LIKE ?", new String[]{bodyLike})) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            db.close();
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The limit is 20 s of real time, checked every 50 ms. The condition is tested before the
        // clock, so a condition that holds at the deadline still passes.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
