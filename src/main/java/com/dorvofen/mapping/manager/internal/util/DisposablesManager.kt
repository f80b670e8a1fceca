package com.dorvofen.mapping.manager.internal.util

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * Manages a [CompositeDisposable] object
 */
class DisposablesManager private constructor() {

    private var compositeDisposable: CompositeDisposable = CompositeDisposable()

    /**
     * Add a [Disposable] to the [CompositeDisposable] set. A new set is created
     * if the current one has already been disposed.
     *
     * @param disposable Provided disposable object from a subscriber
     * @see Disposable
     */
    fun add(disposable: Disposable) {
        // A disposed CompositeDisposable disposes anything added to it right away, so a fresh set
        // keeps later subscriptions alive.
        if (compositeDisposable.isDisposed) {
            compositeDisposable = CompositeDisposable()
        }
        compositeDisposable.add(disposable)
    }

    /**
     * Disposes of the values currently present in the composite, which subsequently
     * disposes all contained Disposables.
     */
    fun dispose() {
        // After this, the next add starts a new set, so the shared manager stays usable.
        compositeDisposable.dispose()
    }

    companion object {
        private val TAG = DisposablesManager::class.java.simpleName

        /**
         * Single shared instance, created on first access.
         */
        private val disposablesManager: DisposablesManager by lazy { DisposablesManager() }

        @JvmStatic
        val manager: DisposablesManager
            get() = disposablesManager
    }

}
