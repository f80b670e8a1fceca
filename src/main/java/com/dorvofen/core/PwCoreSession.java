package com.dorvofen.core;

import android.app.Activity;
import android.content.Context;

import com.dorvofen.core.internal.BaseUrl;

import java.util.Locale;

/**
 * PwCoreSession is the central location for registering modules.
 */
public final class PwCoreSession extends CoreSessionImp {

    public static final int SESSION_TIMER = 120;

    private static final String TAG = "PwCoreSession";
    private transient static PwCoreSession mInstance;

    // ### SINGLETON METHODS ###
    protected PwCoreSession() {
    }

    /**
     * Method to get singleton instance
     *
     * @return singleton instance of <code>PwCoreSession</code> object
     */
    public static PwCoreSession getInstance() {
        //noinspection Singleton
        if (mInstance == null) {
            // The instance is created lazily. After killSession the next call builds a fresh
            // session with none of the earlier state.
            mInstance = new PwCoreSession();
        }
        return mInstance;
    }

    /**
     * Method that kills the current session by dropping the singleton instance.
     */
    public static void killSession() {
        PwLog.w(TAG, "Killing Session");
        // Only the static reference is cleared. Callers still holding the old instance keep using
        // it, and the next getInstance returns a different object.
        mInstance = null;
    }


    //
    // ###  CoreSession method overrides ###
    //

    /**
     * {@inheritDoc}
     */
    @Override
    public void activityStartSession(Activity activity) {
        super.activityStartSession(activity);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void activityStopSession(Activity activity) {
        super.activityStopSession(activity);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAccessKey() {
        return super.getAccessKey();
    }

    /**
     * {@inheritDoc}
     */    
    @Override
    public String getApplicationId() {
        return super.getApplicationId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerSDK(Context context, String appId, String accessKey) throws IllegalArgumentException {
        // All three arguments must be non-null before anything reaches the base class. Only the
        // application context is passed on, never an Activity passed in by the caller.
        if (context == null || appId == null || accessKey == null) {
            throw new IllegalArgumentException("invalid parameter");
        }
        super.registerSDK(context.getApplicationContext(), appId, accessKey);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerModule(Context context, String moduleName, String moduleVersion) throws IllegalArgumentException {
        // Same null rule as registerSDK. The base class receives the application context.
        if (context == null || moduleName == null || moduleVersion == null) {
            throw new IllegalArgumentException("invalid parameter");
        }
        super.registerModule(context.getApplicationContext(), moduleName, moduleVersion);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getModuleVersion(Context context, String moduleName) {
        // A null context or name is rejected with IllegalArgumentException rather than failing
        // inside the base class.
        if (context == null || moduleName == null) {
            throw new IllegalArgumentException("invalid parameter");
        }
        return super.getModuleVersion(context.getApplicationContext(), moduleName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Module[] getModules(Context context) {
        // A null context is rejected here, so the base class always gets an application context.
        if (context == null) {
            throw new IllegalArgumentException("invalid parameter");
        }
        return super.getModules(context.getApplicationContext());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSignatureKey() {
        return super.getSignatureKey();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSessionId(Context context) {
        // There is no null check, so a null context throws NullPointerException instead of
        // IllegalArgumentException.
        return super.getSessionId(context.getApplicationContext());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SessionData getSessionData() {
        return super.getSessionData();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getInstalledVersionCode() {
        return super.getInstalledVersionCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAppHasUpdated() {
        return super.isAppHasUpdated();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFreshInstall() {
        return super.isFreshInstall();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSessionStarted() {
        return super.isSessionStarted();
    }


    public void installModules(CoreModule... modules) {
        // This session is passed along, so modules are installed against this instance and not
        // whatever getInstance returns later.
        super.installModules(this, modules);
    }

    // ### PW CORE SESSION SPECIFIC METHODS ###
    
    /**
     * Set the Environment that the SDK should run in.
     *
     * @param environment Enum sets the environment level of the SDK.
     */
    @Override
    public void setEnvironment(Environment environment) {
        super.setEnvironment(environment);
    }

    /**
     * Returns the current Environment that the SDK is set to.
     * @return Environment enum value representing the environment the SDK is set to.
     */
    @Override
    public Environment getEnvironment() {
        return super.getEnvironment();
    }

    /**
     * Register module keys with Core by passing Context.
     *
     * @param context Context of the application.
     */
    public final void registerKeys(Context context) {
        // The context must be non-null, because it is dereferenced before the base class is
        // called.
        super.registerKeys(this, context.getApplicationContext());
    }

    /**
     * Register module keys with Core by passing Context, application id, access key and signatureKey.
     *
     * @param context      Context of the application.
     * @param applicationId Application identification.
     * @param accessKey    Access key associated with this application id.
     * @param signatureKey Signature key associated with this application id.
     */
    public final void registerKeys(Context context, String applicationId, String accessKey, String signatureKey) {
        super.registerKeys(this, context.getApplicationContext(), applicationId, accessKey, signatureKey);
    }

    /**
     * Register module keys with Core by passing Context, application id, access key, signatureKey and broadcast key.
     * The broadcast key is ignored.
     *
     * @param Context        Context of the application.
     * @param applicationId  Application identification.
     * @param accessKey      Access key associated with this application id.
     * @param signatureKey   Signature key associated with this application id.
     * @param broadcastKey   Broadcast key associated with this application id.
     *
     * @deprecated Deprecated in favor of registerKeys(Context,applicationId,accessKey,signatureKey).
     */
    @Deprecated
    public final void registerKeys(Context Context, String applicationId, String accessKey, String signatureKey, String broadcastKey) {
        // broadcastKey is dropped. The four-argument overload converts to the application context
        // again, which leaves it unchanged.
        registerKeys(Context.getApplicationContext(), applicationId, accessKey, signatureKey);
    }

    //
    // HELPERS
    //

    /**
     * {@inheritDoc}
     */
    @Override
    public String getEnvironmentString() {
        return super.getEnvironmentString();
    }

    /**
     * Returns the device id from the session data.
     *
     * @return String unique ID for the device.
     *
     * @deprecated Use getSessionData().getDeviceId()
     */
    @Deprecated
    public String getDeviceId() {
        return super.getSessionData().getDeviceId();
    }

    /**
     * Get LaaS endpoint based on environment
     *
     * @return String base url
     */
    public String getLaasBaseUrl() {
        String base;
        // SANDBOX and TEST have no case and fall to default. They get the empty suffix and
        // therefore the production host.
        switch (getEnvironment()) {
            case STAGE:
                base = "-stage";
                break;
            case DEV:
                base = "-dev";
                break;
            case PROD:
            default:
                base = "";
                break;
        }
        // The suffix lands directly after the host label, so STAGE gives the host label
        // "laas-api-stage". Locale.US keeps the formatting independent of the device locale.
        return BaseUrl.of(String.format(Locale.US, "https://laas-api%s.sdk-vendor.example/v1.0", base));
    }

    /**
     * Get Core endpoint based on environment
     *
     * @return String base url
     */
    public String getCoreBaseUrl() {
        String base;
        // Same mapping as getLaasBaseUrl: SANDBOX and TEST resolve to the production host.
        switch (getEnvironment()) {
            case STAGE:
                base = "-stage";
                break;
            case DEV:
                base = "-dev";
                break;
            case PROD:
            default:
                base = "";
                break;
        }
        return BaseUrl.of(String.format(Locale.US, "https://core-api%s.sdk-vendor.example/v1.0", base));
    }

    /**
     * Get Core analytics endpoint based on environment
     *
     * @return String base url
     */
    public String getCoreBaseAnalyticsUrl() {
        String base;
        // Same environment mapping as the other endpoints, including the production host for
        // SANDBOX and TEST.
        switch (getEnvironment()) {
            case STAGE:
                base = "-stage";
                break;
            case DEV:
                base = "-dev";
                break;
            case PROD:
            default:
                base = "";
                break;
        }
        // This endpoint uses version 3.0 in its path, while the LaaS and Core endpoints use 1.0.
        return BaseUrl.of(String.format(Locale.US, "https://platform-events%s.sdk-vendor.example/v3.0", base));
    }

    //
    // PwCore SPECIFIC CLASSES
    //

    /**
     * The possible environments for the backend services
     */
    public enum Environment {
        /**
         * Development environment
         */
        DEV,
        /**
         * Stage environment
         */
        STAGE,
        /**
         * Sandbox environment
         */
        SANDBOX,
        /**
         * Production environment
         */
        PROD,
        /**
         * Test environment
         */
        TEST
    }

    /**
     * Module information with name and version information for each module.
     */
    public static class Module {

        private String name;
        @SuppressWarnings("FieldCanBeLocal")
        private String version;

        /**
         * Creates a module with the given name and version.
         */
        public Module(String name, String version) {
            // Name and version are only set here and may be null; no check is made.
            this.name = name;
            this.version = version;
        }

        public String getName() {
            return name;
        }

        public String getVersion() {
            return version;
        }
    }
}
