package com.dorvofen.core.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = AnalyticsUploadTest.WorkKeepingJobScheduler.class)
public class AnalyticsUploadTest {

    /** Robolectric's JobScheduler drops enqueued work: this one keeps it so the test can deliver it. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class WorkKeepingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        static final List<Intent> WORK = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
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
        WorkKeepingJobScheduler.WORK.clear();
        forgetCachedJobSchedulers();
        forget(PwCoreModule.getInstance(), "scheduler");
        PwCoreSession.killSession();
        PwCoreSession.getInstance().registerKeys(app);
    }

    @Test
    public void cachedEventsAreStoredThenUploadedAndAFailedPostKeepsThem() throws Exception {
        PwAnalyticsModule.addCustomEvent(app, "poiSelected", Collections.singletonMap("poi", "42"));

        // Play the JobScheduler: hand each enqueued work item to the cache service.
        AnalyticsCacheIntentService cacheService = Robolectric.setupService(AnalyticsCacheIntentService.class);
        List<Intent> work = new ArrayList<>(WorkKeepingJobScheduler.WORK);
        for (Intent intent : work) {
            cacheService.onHandleWork(intent);
        }
        int stored = work.size();
        assertTrue(stored >= 2); // the session start and the custom event at least
        assertEquals(stored, countRows(null));
        assertEquals(1, countRows("%\"eventName\":\"poiSelected\"%"));

        server.setAvailable(false);
        PwAnalyticsModule.getInstance().flushAnalyticsCache(app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitFor(() -> server.eventPosts() == 1);
        assertEquals(stored, countRows(null));
        assertTrue(server.receivedEvents().isEmpty());

        // The job asked to be rescheduled; once the server is back the retry sends and deletes them.
        server.setAvailable(true);
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            return countRows(null) == 0;
        });
        List<JSONObject> received = server.receivedEvents();
        assertEquals(2, server.eventPosts());
        assertEquals(stored, received.size());
        int custom = 0;
        for (JSONObject event : received) {
            assertEquals(PwCoreSession.getInstance().getSessionId(app), event.getString("sessionId"));
            JSONObject data = event.optJSONObject(AnalyticEvent.JSON_KEY_EVENT_DATA);
            if (data != null && "poiSelected".equals(data.getString("eventName"))) {
                custom++;
            }
        }
        assertEquals(1, custom);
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
            Field field = (owner == null ? JobIntentService.class : owner.getClass()).getDeclaredField(fieldName);
            field.setAccessible(true);
            Object value = field.get(owner);
            if (owner != null) {
                field.set(owner, null);
            }
            return value;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private int countRows(String bodyLike) {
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
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
