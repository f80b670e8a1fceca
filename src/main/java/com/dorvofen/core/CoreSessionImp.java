/*
 * Holds the application's keys and the analytics session state. The first key registration builds
 * SessionData, compares the installed version code with the stored one, creates a session id,
 * installs the core and analytics modules and sends the start and installed-modules events; later
 * registrations only swap the key strings. Activity start and stop calls keep a count of started
 * activities: the session pauses when it reaches zero, and the next start either resumes it or
 * opens a new id after the timeout. SDK versions live in their own preferences file, and each send
 * first waits for the last known location.
 */
package com.dorvofen.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;

import com.dorvofen.core.analytics.PwAnalyticsModule;
import com.dorvofen.core.cme.Callback;
import com.dorvofen.core.internal.CoreFactory;
import com.dorvofen.core.internal.Event;
import com.dorvofen.core.internal.LocationConnector;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The core session behind {@link PwCoreSession}: the application's keys, the session id and its
 * start/pause/resume, the installed modules and the registered SDK modules.
 * <p>
 * registerKeys(context) reads the keys from the application's manifest meta-data
 * {@value #META_APPLICATION_ID}, {@value #META_ACCESS_KEY} and {@value #META_SIGNATURE_KEY}.
 */
public abstract class CoreSessionImp implements CoreSessionSenderI {

    private static final String TAG = "CoreSessionImp";

    public static final String META_APPLICATION_ID = "com.dorvofen.core.APPLICATION_ID";
    public static final String META_ACCESS_KEY = "com.dorvofen.core.ACCESS_KEY";
    public static final String META_SIGNATURE_KEY = "com.dorvofen.core.SIGNATURE_KEY";

    /**
     * PREFS_SESSION holds only the version code seen at the last registration; PREFS_MODULES maps
     * each module or SDK name to its recorded version string.
     */
    private static final String PREFS_SESSION = "com.dorvofen.core.session";
    private static final String PREFS_MODULES = "com.dorvofen.core.modules";
    private static final String SP_VERSION_CODE = "version_code";

    /**
     * Stays PROD until setEnvironment runs; getEnvironmentString lowercases the enum name, so PROD
     * gives "prod".
     */
    private PwCoreSession.Environment environment = PwCoreSession.Environment.PROD;
    private final CoreModuleManager coreModuleManager = CoreFactory.createCoreModuleManager();

    private Context context;
    private String applicationId;
    private String accessKey;
    private String signatureKey;
    private SessionData sessionData;
    /**
     * Set by the first registerKeys only. installModules also reads it, to decide whether a module
     * gets its initialization callbacks at once.
     */
    private boolean initialized;

    private String sessionId;
    private boolean sessionStarted;
    /**
     * Count of activities between activityStartSession and activityStopSession; only the moves
     * between 0 and 1 pause or resume the session.
     */
    private int startedActivities;
    private boolean paused;
    /**
     * Taken from elapsedRealtime, so the timeout does not move when the wall clock is changed.
     */
    private long pausedAt;

    /**
     * Filled by checkInstalledVersion during the first registration and handed to every module's
     * onCoreInitialized.
     */
    private int installedVersionCode;
    private boolean freshInstall;
    private boolean appHasUpdated;

    protected CoreSessionImp() {
    }

    // ### Keys ###

    protected void registerKeys(PwCoreSession session, Context context) {
        // Stays null if the package lookup fails or the manifest has no meta-data. Both cases end
        // in the IllegalStateException below, not in a NullPointerException.
        Bundle metaData = null;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            metaData = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            PwLog.e(TAG, "Application info not found", e);
        }
        if (metaData == null || metaData.get(META_APPLICATION_ID) == null || metaData.get(META_ACCESS_KEY) == null
                || metaData.get(META_SIGNATURE_KEY) == null) {
            throw new IllegalStateException("The manifest must hold the meta-data " + META_APPLICATION_ID + ", "
                    + META_ACCESS_KEY + " and " + META_SIGNATURE_KEY);
        }
        // Bundle.get returns an Object, and String.valueOf turns a number written in the manifest
        // into its text form, so numeric keys are accepted too.
        registerKeys(session, context, String.valueOf(metaData.get(META_APPLICATION_ID)),
                String.valueOf(metaData.get(META_ACCESS_KEY)), String.valueOf(metaData.get(META_SIGNATURE_KEY)));
    }

    /**
     * Stores the keys. The first registration also starts the session and installs the core's
     * modules into it.
     */
    protected void registerKeys(PwCoreSession session, Context context, String applicationId, String accessKey, String signatureKey) {
        this.applicationId = applicationId;
        this.accessKey = accessKey;
        this.signatureKey = signatureKey;
        // Repeat calls change the keys but keep the first Context, SessionData and session.
        // SessionData therefore still holds the first applicationId and accessKey.
        if (initialized) {
            return;
        }
        this.context = context;
        sessionData = new SessionData(context, applicationId, accessKey);
        // Runs before initialized is set and before installModules, because the modules'
        // onCoreInitialized receives the freshInstall and appHasUpdated values it computes.
        checkInstalledVersion(context);
        initialized = true;

        // The modules build their events from the session id, and the events read the session
        // through PwCoreModule: id first, then the modules, then the events.
        sessionId = UUID.randomUUID().toString();
        sessionStarted = true;
        // initialized is already true here, so both modules get onCoreInitialized and
        // onSessionReady straight away.
        installModules(session, PwCoreModule.getInstance(), PwAnalyticsModule.getInstance());
        sendSessionStart(context);
        // Returns early when analytics records the list as already sent; an app update clears that
        // record in checkInstalledVersion.
        sendInstalledModules(context);
    }

    public boolean isInitialized() {
        return initialized;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getSignatureKey() {
        return signatureKey;
    }

    public SessionData getSessionData() {
        return sessionData;
    }

    // ### Environment ###

    public void setEnvironment(PwCoreSession.Environment environment) {
        this.environment = environment;
    }

    public PwCoreSession.Environment getEnvironment() {
        return environment;
    }

    public String getEnvironmentString() {
        return environment.name().toLowerCase(Locale.US);
    }

    // ### Version of the application ###

    private void checkInstalledVersion(Context context) {
        try {
            installedVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup counts as version 0. That is never above a stored code, so it cannot
            // mark an update.
            installedVersionCode = 0;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_SESSION, Context.MODE_PRIVATE);
        // -1 marks that nothing is stored, which is the first run. Stored 12 with installed 13
        // gives freshInstall false and appHasUpdated true; stored 13 with installed 13 or 12 sets
        // neither flag.
        int stored = prefs.getInt(SP_VERSION_CODE, -1);
        freshInstall = stored == -1;
        appHasUpdated = !freshInstall && installedVersionCode > stored;
        // The current code is written on every registration, so appHasUpdated is true only for the
        // first registration after an upgrade.
        prefs.edit().putInt(SP_VERSION_CODE, installedVersionCode).apply();
        if (appHasUpdated) {
            // Clearing the sent flag lets sendInstalledModules report the module list again after
            // an upgrade.
            Analytics.clearStoredSentInstalledModulesAnalyics(context);
        }
    }

    public int getInstalledVersionCode() {
        return installedVersionCode;
    }

    public boolean isAppHasUpdated() {
        return appHasUpdated;
    }

    public boolean isFreshInstall() {
        return freshInstall;
    }

    // ### Session ###

    public String getSessionId(Context context) {
        // Null until registerKeys has run; afterwards it is the id from registration or from the
        // last timeout restart.
        return sessionId;
    }

    public boolean isSessionStarted() {
        return sessionStarted;
    }

    private void startNewSession(Context context) {
        // The id is replaced before sending, so the start event and every later event carry the
        // new one.
        sessionId = UUID.randomUUID().toString();
        sessionStarted = true;
        PwLog.d(TAG, "Session started: " + sessionId);
        sendSessionStart(context);
    }

    /**
     * The first started activity resumes the session, or starts a new one when the application
     * was in the background longer than {@link PwCoreSession#SESSION_TIMER} seconds.
     */
    public void activityStartSession(Activity activity) {
        // The post-increment tests the count before this start, so only the move from 0 to 1 is
        // checked. paused is false until the first pause, so the first activity after registration
        // neither resumes nor restarts the session.
        if (startedActivities++ == 0 && paused) {
            // Milliseconds are divided by 1000 with truncation before the comparison. If
            // SESSION_TIMER is 30, a gap of 30 999 ms gives 30, which is not above 30, so the
            // session resumes; a gap of 31 000 ms gives 31 and starts a new session.
            if ((SystemClock.elapsedRealtime() - pausedAt) / 1000 > PwCoreSession.SESSION_TIMER) {
                startNewSession(activity.getApplicationContext());
            } else {
                sendSessionResume(activity.getApplicationContext());
            }
            paused = false;
        }
        // Modules hear of every activity start, not only the first one.
        coreModuleManager.onActivityStart(activity);
    }

    /**
     * The last stopped activity pauses the session.
     */
    public void activityStopSession(Activity activity) {
        // Modules are told of each stop before the count changes.
        coreModuleManager.onActivityStop(activity);
        // The > 0 guard keeps an unmatched stop from driving the count negative, so a later start
        // still finds 0.
        if (startedActivities > 0 && --startedActivities == 0) {
            paused = true;
            pausedAt = SystemClock.elapsedRealtime();
            sendSessionPause(activity.getApplicationContext());
        }
    }

    public String getCurrentTimeFormatted() {
        // Second precision with a literal Z; the Z is only true because the next line forces the
        // zone to UTC. A new formatter is built on each call.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    // ### Modules ###

    protected void installModules(PwCoreSession session, CoreModule... modules) {
        // Each module gets the session and the manager before it is listed. A module installed
        // before registration is marked installed but gets no initialization callbacks from this
        // method.
        for (CoreModule module : modules) {
            module.setCoreSession(session);
            module.setCoreModuleManager(coreModuleManager);
            // install skips a module already listed, but setCoreSession, setInstalled and the
            // callbacks still run again for it.
            coreModuleManager.install(module);
            module.setInstalled(true);
            if (initialized) {
                module.onCoreInitialized(context, freshInstall, appHasUpdated);
                module.onSessionReady();
            }
        }
    }

    /**
     * Records an SDK and its version; a new SDK or version is reported to the platform.
     */
    public void registerSDK(Context context, String sdkName, String sdkVersion) {
        // sdkVersion must not be null. A stored version equal to it means this version was already
        // recorded, so nothing is stored or sent.
        if (sdkVersion.equals(getModuleVersion(context, sdkName))) {
            return;
        }
        registerModule(context, sdkName, sdkVersion);
        sendSdkVersion(context, sdkName, sdkVersion, null);
    }

    public void registerModule(Context context, String moduleName, String moduleVersion) {
        context.getSharedPreferences(PREFS_MODULES, Context.MODE_PRIVATE).edit().putString(moduleName, moduleVersion).apply();
    }

    public String getModuleVersion(Context context, String moduleName) {
        // Null when the name was never registered, so registerSDK treats any version of a new SDK
        // as changed.
        return context.getSharedPreferences(PREFS_MODULES, Context.MODE_PRIVATE).getString(moduleName, null);
    }

    public PwCoreSession.Module[] getModules(Context context) {
        List<PwCoreSession.Module> modules = new ArrayList<>();
        // getAll may hold values of any type, and String.valueOf turns each into text. Entries
        // come in the map's own order.
        for (Map.Entry<String, ?> entry : context.getSharedPreferences(PREFS_MODULES, Context.MODE_PRIVATE).getAll().entrySet()) {
            modules.add(new PwCoreSession.Module(entry.getKey(), String.valueOf(entry.getValue())));
        }
        return modules.toArray(new PwCoreSession.Module[0]);
    }

    // ### CoreSessionSenderI ###

    @Override
    public void sendSessionStart(final Context context) {
        // The id is read now because the location arrives later. A session restarted in the
        // meantime does not change the id this event carries.
        final String id = sessionId;
        LocationConnector.getLastKnownServicesLocation(context, new LocationConnector.OnLocationReceivedListener() {
            @Override
            public void onLocationReceived(Location location) {
                Analytics.sendAnalyticEventStart(context, id, location, getCurrentTimeFormatted());
            }
        });
    }

    @Override
    public void sendSessionPause(final Context context) {
        // Captured now for the same reason as in sendSessionStart.
        final String id = sessionId;
        LocationConnector.getLastKnownServicesLocation(context, new LocationConnector.OnLocationReceivedListener() {
            @Override
            public void onLocationReceived(Location location) {
                Analytics.sendAnalyticEventPause(context, id, location, getCurrentTimeFormatted());
            }
        });
    }

    @Override
    public void sendSessionResume(final Context context) {
        final String id = sessionId;
        LocationConnector.getLastKnownServicesLocation(context, new LocationConnector.OnLocationReceivedListener() {
            @Override
            public void onLocationReceived(Location location) {
                Analytics.sendAnalyticEventResume(context, id, location, getCurrentTimeFormatted());
            }
        });
    }

    @Override
    public void sendInstalledModules(final Context context) {
        // Checked before asking for a location, so once the list is marked sent no location
        // request is made.
        if (Analytics.isAnalyticsSentInstalledModules(context)) {
            return;
        }
        LocationConnector.getLastKnownServicesLocation(context, new LocationConnector.OnLocationReceivedListener() {
            @Override
            public void onLocationReceived(Location location) {
                try {
                    Analytics.sendAnalyticsInstalledModules(context, Analytics.buildAnalyticsInstalledModules(context, location));
                } catch (JSONException e) {
                    PwLog.e(TAG, "failed to build the installed modules event", e);
                }
            }
        });
    }

    @Override
    public void sendSdkVersion(Context context, String sdk, String version, Callback<Boolean> callback) {
        // When a callback is given, it gets true after sendAnalyticEvent returns and the
        // JSONException if the build fails. Other exceptions reach the caller.
        try {
            Event event = Analytics.buildAnalyticsSdkVersion(context, sdk, version);
            Analytics.sendAnalyticEvent(context, event);
            if (callback != null) {
                callback.onSuccess(true);
            }
        } catch (JSONException e) {
            PwLog.e(TAG, "failed to build the sdk version event", e);
            if (callback != null) {
                callback.onFailed(e);
            }
        }
    }

    @Override
    public void sendSessionExtra(Context context, JSONObject keyValueParams) {
        // Sent at once with the current id and no location, unlike the start, pause and resume
        // events.
        Analytics.sendAnalyticEventExtra(context, sessionId, keyValueParams, getCurrentTimeFormatted());
    }
}
