package com.dorvofen.location.provider_cmx;

import android.content.Context;

import com.dorvofen.location_core.LocationProviderFactory;
import com.dorvofen.location_core.PwFloorIdMapLocationInterceptor;
import com.dorvofen.location_core.PwLocationProvider;
import com.dorvofen.location_core.PwLocationProviderConnectivityDetector;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * An implementation of {@link LocationProviderFactory} for CMX location provider.
 */
public class CMXProviderFactory implements LocationProviderFactory {

    @SuppressWarnings("unused")
    private static final String TAG = CMXProviderFactory.class.getSimpleName();

    /**
     * Held weakly so the factory does not keep the context alive. Once it is collected, no more
     * providers can be created.
     */
    WeakReference<Context> contextWeakReference;
    private final Map<String, Long> floorIdMap;
    private final String cmxVenueGuid;

    /**
     * Create an instance of {@link CMXProviderFactory}.
     *
     * @param context
     *         The context in question.
     * @param cmxVenueGuid
     *         The CMX venue guid.
     * @param indoorMapIdToFloorIdMap
     *         A mapping of MapId to FloorId.
     * @return The instance created.
     */
    public static CMXProviderFactory create(Context context, String cmxVenueGuid, Map<String, Long> indoorMapIdToFloorIdMap) {
        return new CMXProviderFactory(context, cmxVenueGuid, indoorMapIdToFloorIdMap);
    }

    /**
     * Create an instance of {@link CMXProviderFactory}.
     *
     * @param context
     *         The context in question.
     * @param cmxVenueGuid
     *         The CMX venue guid.
     * @return The instance created.
     */
    public static CMXProviderFactory create(Context context, String cmxVenueGuid) {
        return new CMXProviderFactory(context, cmxVenueGuid, null);
    }


    private CMXProviderFactory(Context context, String cmxVenueGuid, Map<String, Long> indoorMapIdToFloorIdMap) {
        contextWeakReference = new WeakReference<>(context);
        // The map is kept by reference, not copied. Null selects the provider without floor-id
        // mapping.
        this.floorIdMap = indoorMapIdToFloorIdMap;
        this.cmxVenueGuid = cmxVenueGuid;
    }

    @Override
    public PwLocationProvider createLocationProvider() {
        // Returns null when the context is gone, so callers must handle a null provider.
        Context context = contextWeakReference.get();
        if (context == null) {
            return null;
        }
        if (floorIdMap != null) {
            // With a floor map, the provider gets a PwFloorIdMapLocationInterceptor. Otherwise the
            // shorter constructor decides its interceptor.
            return new PwCMXLocationProvider(context, new PwLocationProviderConnectivityDetector(),
                    new PwFloorIdMapLocationInterceptor(floorIdMap), cmxVenueGuid);
        }
        return new PwCMXLocationProvider(context, new PwLocationProviderConnectivityDetector(), cmxVenueGuid);
    }
}
