package com.dorvofen.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dorvofen.core.exceptions.DependencyCheckException;

/**
 * <p> This is the base class that must be subclassed in order for an external module to register itself correctly with Core.
 * You should never instantiate a module directly to avoid inconsistencies between task queues and data. </p>
 *
 */
public abstract class CoreModule {
    /**
     * Shared preferences file and key names for the stored module version.
     */
    private static final String PREFS_MODULE_DATA = String.valueOf(581908954);
    /**
     * The key is followed by the module's package name, so each CoreModule subclass keeps its own
     * stored version in this file.
     */
    private static final String SP_MODULE_VERSION = String.valueOf(685245223);

    /**
     * The minimum core version required by this module.
     */
    private final String mCoreRequiredVersion;

    /**
     * The module version code of this module instance.
     */
    private final String mModuleVersionCode;

    /**
     * The environment the module was built for.
     */
    private final PwCoreSession.Environment mBuiltFor;

    /**
     * The http ttl - used as a default for all module http requests
     */
    private int mModuleHttpCacheTtl = 0; // seconds

    /**
     * The package name identifying this module.
     */
    private String mPackageName;
    /**
     * Flag determining if this module is installed on this device or not.
     */
    private boolean mIsInstalled;
    /**
     * Whether this install of this module was an update to a previous installed version.
     */
    private boolean mModuleUpdated;

    /**
     * Whether this module was freshly installed, i.e. no version had been stored before.
     */
    private boolean mIsFreshModuleInstall;

    /**
     * An instance of {@link com.dorvofen.core.PwCoreSession}
     */
    private PwCoreSession mCoreSession;

    /**
     * An instance of {@link com.dorvofen.core.CoreModuleManager}
     */
    private CoreModuleManager mCoreModuleManager;

    /**
     * Create a CoreModule. This module is immediately checked for its compatibility with the core library.
     *
     * @param packageName         the java package that identifies this module
     * @param installedVersion    the module's current version code. These should be set in the configurations
     * @param requiredCoreVersion the minimum core version required by the module
     * @param builtFor            the environment the module was built for
     * @throws DependencyCheckException if the required core version is greater than the core version found
     */
    public CoreModule(String packageName, String installedVersion, String requiredCoreVersion, PwCoreSession.Environment builtFor) {
        // The fields are assigned before the compatibility check. If the check fails, the
        // constructor throws and no instance is returned.
        mPackageName = packageName;
        mModuleVersionCode = installedVersion;
        mCoreRequiredVersion = requiredCoreVersion;
        mBuiltFor = builtFor;

        // compareVersions returns only -1, 0 or 1. For example, a required "3.1.0" against SDK
        // "3.5.1" gives 3=3, then 1<5, so -1 and no throw.
        if (compareVersions(requiredCoreVersion, Config.SDK_VERSION) == 1) {
            // Throw dependency error
            throw new DependencyCheckException("The MaaS module " + packageName + " requires MaaS Core version " + mCoreRequiredVersion + " but found version " + Config.SDK_VERSION);
        }
    }

    /**
     * Sets the http ttl - used as a default for all module http requests
     *
     * @param ttl time is seconds to cache the data
     */
    public void setModuleHttpCacheTtl(int ttl) {
        mModuleHttpCacheTtl = ttl;
    }

    /**
     * Returns the http ttl - used as a default for all module http requests
     *
     * @return ttl time is seconds to cache the data
     */
    public int getModuleHttpCacheTtl() {
        return mModuleHttpCacheTtl;
    }

    /**
     * Compare two version strings. The string must be in the format of "major.minor.patchLevel.buildNumbers".
     * Compares by major, then minor, then patchLevel then buildNumbers. e.g., 3.3.1 &gt; 3.3.0.1 &gt; 3.3.0 &gt; 3.2.0.0
     * Versions do not have to be of the same length; a part missing from the second version counts as lower.
     * Parts that are not numbers count as lower than any number.
     *
     * @param currentVersion the installed version
     * @param requiredVersion the version to compare against
     * @return a value &lt; 0 if currentVersion is less than requiredVersion
     * 0 if equal
     * a value &gt; 0 if currentVersion is grater than requiredVersion.
     */
    /* package */ static int compareVersions(String currentVersion, String requiredVersion) {
        // Blank means null or only whitespace. Two blanks are equal, and a blank version is lower
        // than any non-blank one.
        if ((currentVersion == null || currentVersion.trim().length() == 0) && (requiredVersion == null || requiredVersion.trim().length() == 0)) {
            return 0;
        }
        if (currentVersion == null || currentVersion.trim().length() == 0) {
            return -1;
        }
        if (requiredVersion == null || requiredVersion.trim().length() == 0) {
            return 1;
        }

        // The split is on a literal dot. Trailing empty parts are dropped, and an empty middle
        // part such as in "3..1" fails to parse and counts as -1.
        String installed[] = currentVersion.split("\\.");

        String min[] = requiredVersion.split("\\.");
        // Only the parts of currentVersion are walked, and the first differing part decides the
        // result.
        for (int i = 0, ii = installed.length; i < ii; ++i) {
            int iCode, mCode;
            try {
                iCode = Integer.parseInt(installed[i]);
            } catch (NumberFormatException e) {
                // A non-numeric part counts as -1. For example, in "3.3.1-beta" against "3.3.1",
                // the part "1-beta" gives -1 < 1, so the result is -1.
                iCode = -1;
            }

            if (i < min.length) {
                try {
                    mCode = Integer.parseInt(min[i]);
                } catch (NumberFormatException e) {
                    mCode = -1;
                }
            } else {
                mCode = -1;
            }

            if (iCode > mCode) {
                return 1;
            }
            if (iCode < mCode) {
                return -1;
            }
        }
        // Extra trailing parts in requiredVersion are never examined. For example, "3.3" against
        // "3.3.1" returns 0.
        return 0;
    }

    /**
     * Get the package name of this module instance.
     *
     * @return the package identifying this module
     */
    public String getPackageName() {
        return mPackageName;
    }

    /**
     * This is where this module should start the registration process. Only called after Core has been fully started.
     *
     * @param isFreshInstall a flag noting whether this MaaS Core (not module) was built upon a first install. This will only be true
     *                       if it was freshly installed after an uninstall or the first install.
     * @param isAppUpdated a flag noting whether this core build was built from a version change.
     */
    protected void onCoreInitialized(Context context, boolean isFreshInstall, boolean isAppUpdated) {

        // The module flags come from the stored module version, not from the core flags passed in.
        // Subclasses that override this must call super for isFreshModuleInstall and
        // isModuleUpdated to be set.
        boolean versionUpdateFlags[] = checkForUpdateFlags(context, mPackageName, mModuleVersionCode);
        // update locals
        mIsFreshModuleInstall = versionUpdateFlags[0];
        // Index 0 is the fresh-install flag and index 1 is the updated flag, as returned by
        // checkForUpdateFlags.
        mModuleUpdated = versionUpdateFlags[1];
    }

    /**
     * Returns the version code of this module.
     *
     * @return the version code of this module
     */
    public String getInstalledVersionCode() {
        return mModuleVersionCode;
    }

    /**
     * Get the minimum required version of core this module was built for.
     *
     * @return a min version code of Core in the format major.major.path.build
     */
    public String getCoreVersionRequirement() {
        return mCoreRequiredVersion;
    }

    /**
     * Get the module updated flag for this instance. This is true on a fresh install or when the module
     * provided a version code greater than the last one that was stored.
     *
     * @return a boolean flag with this service was just updated
     */
    public boolean isModuleUpdated() {
        return mModuleUpdated;
    }

    /**
     * Get the flag see if this module instance is freshly installed or not.
     *
     * @return a boolean flag of whether this instance is freshly installed
     */
    public boolean isFreshModuleInstall() {
        return mIsFreshModuleInstall;
    }

    /**
     * Callback that is fired when a MaaS Session is fully ready.
     */
    protected void onSessionReady() {
    }

    /**
     * Callback that is generated whenever an activity of the application is started.
     * This only provides the activity and Module can (usually should) ignore it.
     */
    protected void onActivityStart(Activity activity) {
        // override
    }

    /**
     * Callback that is generated whenever an activity of the application is stopped.
     * This only provides the activity and Module can (usually should) ignore it.
     */
    protected void onActivityStop(Activity activity) {
        // override
    }

    /**
     * Callback for a received broadcast. The module can (usually should) ignore it.
     */
    protected void onReceive(Context context, Intent intent) {
        // override
    }


    /**
     * Checks to see if the core module was just updated or its first install. If the core module
     * for the application has not been built before TRUE is returned for both.
     * Will update internal variables to the latest saved for this module.
     *
     * @param context     A valid context for the application, used to reference shared preferences.
     * @param packageName the package identifying the module whose stored version is checked
     * @param codeToCheck the candidate to compare to shared preferences (if it exists)
     * @return a boolean array where [0] = fresh installed, [1] = updated. On a fresh install both are true.
     */
    static boolean[] checkForUpdateFlags(Context context, String packageName, String codeToCheck) {
        // check core module for updates and freshness
        String previousVersion = getStoredApplicationVersionCode(context, packageName);

        // store update
        storeApplicationVersionCode(context, packageName, codeToCheck);

        // previousVersion was read before the store above overwrote it. The comparison below
        // depends on that order.
        boolean[] updateArray = new boolean[]{false, false};

        // was there a stored version already?
        if (previousVersion == null) {
            // When no version was stored before, both flags are set.
            updateArray[0] = true;
            updateArray[1] = true;
        } else { // stored version exists
            // this is a previous build and being updated from previousVersion to codeToCheck
            if (codeToCheck != null) {
                // normalize beta
                // Everything from the first "-" on is dropped before comparing. For example,
                // "3.2.0-beta" becomes "3.2.0".
                if (previousVersion.contains("-")) {
                    previousVersion = previousVersion.substring(0, previousVersion.indexOf("-"));
                }

                if (codeToCheck.contains("-")) {
                    codeToCheck = codeToCheck.substring(0, codeToCheck.indexOf("-"));
                }
                if (compareVersions(codeToCheck, previousVersion) > 0) { // we found an increment on the version number
                    // update stored version to current version
                    storeApplicationVersionCode(context, packageName, codeToCheck);
                    updateArray[1] = true;
                }
            }
        }

        return updateArray;
    }

    /**
     * Gets the last version of this module that was set.
     *
     * @param context the activity to use to get the application context
     * @param packageName the package identifying the module
     * @return String of the last version of this module that was stored, or null if this app has not saved an version yet.
     */
    static String getStoredApplicationVersionCode(Context context, String packageName) {
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(
                PREFS_MODULE_DATA, Context.MODE_PRIVATE);

        // Returns null until storeApplicationVersionCode has run at least once for this package.
        return preferences.getString(SP_MODULE_VERSION + packageName, null);
    }

    /**
     * Stores a version code to shared preferences for later checking.
     *
     * @param context     the activity to use to get the application context
     * @param packageName the package identifying the module
     * @param versionCode a string formatted version of the form:
     *                    <ul>
     *                    <li>N</li>
     *                    <li>N.N</li>
     *                    <li>N.N.N</li>
     *                    <li>N.N.N.N</li>
     *                    </ul>
     */
    static void storeApplicationVersionCode(Context context, String packageName, String versionCode) {
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences(PREFS_MODULE_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SP_MODULE_VERSION + packageName, versionCode);
        // commit() writes synchronously, so the value is on disk before this method returns.
        editor.commit();
    }

    public CoreModuleManager getCoreModuleManager() {
        return mCoreModuleManager;
    }

    protected void setCoreModuleManager(CoreModuleManager mCoreModuleManager) {
        this.mCoreModuleManager = mCoreModuleManager;
    }

    public PwCoreSession getCoreSession() {
        return mCoreSession;
    }

    protected void setCoreSession(PwCoreSession mCoreSession) {
        this.mCoreSession = mCoreSession;
    }

    protected void setInstalled(boolean installed) {
        mIsInstalled = installed;
    }

    public boolean isInstalled() {
        return mIsInstalled;
    }

    public PwCoreSession.Environment getBuildEnvironment() {
        return mBuiltFor;
    }

    @Override
    public String toString() {
        // Produces "packageName: versionCode - environment".
        return getPackageName() + ": " + getInstalledVersionCode() + " - " + getBuildEnvironment();
    }
}
