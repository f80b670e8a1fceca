/*
 * Provides one shared instance that installs a process-wide RxJava error handler, replacing any
 * handler set before. The handler unwraps undeliverable errors, drops I/O and interruption errors
 * without a trace, forwards likely bugs to the current thread's uncaught handler, and logs
 * everything else as a warning.
 */
package com.dorvofen.mapping.manager.internal.util

import com.dorvofen.core.PwLog

import io.reactivex.exceptions.UndeliverableException
import io.reactivex.plugins.RxJavaPlugins

import java.io.IOException
import java.net.SocketException

/**
 * Installs a global RxJava error handler.
 */
class ErrorHandler private constructor() {

    companion object {
        private val TAG = ErrorHandler::class.java.simpleName

        private val errorHandler: ErrorHandler by lazy { ErrorHandler() }

        @JvmStatic
        val handler: ErrorHandler
            get() = errorHandler
    }

    fun initErrorHandler() {
        RxJavaPlugins.setErrorHandler { throwable ->
            var e = throwable
            // Undeliverable errors are judged by their cause, not by the wrapper.
            if (e is UndeliverableException) {
                e = e.cause
            }
            if ((e is IOException) || (e is SocketException)) {
                return@setErrorHandler
            }
            if (e is InterruptedException) {
                return@setErrorHandler
            }
            // These usually signal programming errors, so they go to the uncaught handler instead
            // of only the log.
            if ((e is NullPointerException) || (e is IllegalArgumentException) || (e is IllegalStateException)) {
                // hand over to the current thread's uncaught exception handler
                Thread.currentThread().uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), e)
                return@setErrorHandler
            }
            PwLog.w(TAG, "Undeliverable exception", e)
        }

    }

}
