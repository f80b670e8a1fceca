/*
 * Builds managed location providers from an application, a weakly held context, a building id and
 * an error listener collected through a fluent builder. build() copies the builder's values into
 * the factory, and each createLocationProvider call makes a new PwManagedLocationProvider with its
 * own connectivity detector and ManagedInterceptor.
 */
package com.dorvofen.location.provider_managed;

import android.app.Application;
import android.content.Context;

import com.dorvofen.location_core.LocationProviderFactory;
import com.dorvofen.location_core.PwErrorListener;
import com.dorvofen.location_core.PwLocationProvider;
import com.dorvofen.location_core.PwLocationProviderConnectivityDetector;

import java.lang.ref.WeakReference;

public class ManagedProviderFactory implements LocationProviderFactory {
    private Application application;
    /**
     * Held weakly so the factory does not keep the context alive; it is dereferenced again on each
     * create call.
     */
    private WeakReference<Context> contextWeakReference;
    private String buildingId;
    private PwErrorListener errorListener;

    private ManagedProviderFactory(ManagedProviderFactoryBuilder builder) {
        application = builder.application;
        contextWeakReference = builder.contextWeakReference;
        buildingId = builder.buildingId;
        errorListener = builder.errorListener;
    }

    @Override
    public PwLocationProvider createLocationProvider() {
        // The context setter must have been called, because the reference is used without a null
        // check; if the context has since been collected, the provider receives null.
        Context context = contextWeakReference.get();
        return new PwManagedLocationProvider(application,
                context,
                new PwLocationProviderConnectivityDetector(),
                new ManagedInterceptor(),
                buildingId,
                errorListener);
    }

    public static class ManagedProviderFactoryBuilder {
        private Application application;
        private WeakReference<Context> contextWeakReference;
        private String buildingId;
        private PwErrorListener errorListener;

        /**
         * Every field starts null and the setters do no checks, so unset values reach the factory
         * as null.
         */
        public ManagedProviderFactoryBuilder() {

        }

        public ManagedProviderFactoryBuilder application(Application application) {
            this.application = application;
            return this;
        }

        public ManagedProviderFactoryBuilder context(WeakReference<Context> weakReference) {
            this.contextWeakReference = weakReference;
            return this;
        }

        public ManagedProviderFactoryBuilder buildingId(String buildingId) {
            this.buildingId = buildingId;
            return this;
        }

        public ManagedProviderFactoryBuilder errorListener(PwErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        /**
         * Each call makes a new factory from the builder's current values.
         */
        public ManagedProviderFactory build() {

            return new ManagedProviderFactory(this);
        }

    }
}
