/*
 * Turns an implicit service intent into a list of explicit intents, one for each service the
 * package manager resolves for it. Each entry is a copy of the original intent with its component
 * set.
 */
package com.dorvofen.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for working with services
 */
public final class ServiceUtils {


    private ServiceUtils() {
    }


    public static List<Intent> convertImplicitIntentToExplicitIntent(Context context, Intent implicitIntent) {
        List<Intent> explicitIntents = new ArrayList<>();
        PackageManager packageManager = context.getPackageManager();
        // With no package manager nothing can be resolved, so an empty list is returned, never
        // null, and callers can always iterate the result.
        if (packageManager == null) {
            return explicitIntents;
        }
        List<ResolveInfo> resolveInfo = packageManager.queryIntentServices(implicitIntent, 0);
        if (resolveInfo == null || resolveInfo.isEmpty()) {
            return explicitIntents;
        }

        // Each matching service becomes an explicit intent targeting this application's package
        for (ResolveInfo info : resolveInfo) {
            ComponentName component = new ComponentName(context.getApplicationContext().getPackageName(), info.serviceInfo.name);
            // The copy constructor keeps the implicit intent's action, data, extras and flags.
            // Only the component is added, and the caller's intent is left unchanged.
            Intent explicitIntent = new Intent(implicitIntent);
            explicitIntent.setComponent(component);
            explicitIntents.add(explicitIntent);
        }
        return explicitIntents;
    }
}
