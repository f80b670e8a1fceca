/*
 * Keeps a list of PwErrorListener objects and sends each error, wrapped in a LocationException, to
 * all of them in the order they were added. It is a single lazily created instance reached through
 * handler. The short broadcastError overload fills in SDK as the source and -1 as the error code.
 */
package com.dorvofen.location.provider_managed.internal

import com.dorvofen.location_core.LocationException
import com.dorvofen.location_core.LocationException.SOURCE
import com.dorvofen.location_core.LocationException.TYPE
import com.dorvofen.location_core.PwErrorListener

internal class EventHandler private constructor() {

  private val errorListeners = mutableListOf<PwErrorListener>()

  fun addErrorListener(listener: PwErrorListener) {
    // A listener added twice is called twice per error, and a remove call drops only one
    // occurrence.
    errorListeners.add(listener)
  }

  fun removeErrorListener(listener: PwErrorListener) {
    errorListeners.remove(listener)
  }

  fun broadcastError(type: TYPE, source: SOURCE, errorCode: Int, message: String) {
    val e = LocationException(type, source, errorCode, message)
    errorListeners.forEach { listener -> listener.onError(e) }
  }

  fun broadcastError(type: TYPE, message: String) =
    broadcastError(type, SOURCE.SDK, -1, message)

  companion object {
    private val eventHandler: EventHandler by lazy { EventHandler() }

    @JvmStatic
    val handler: EventHandler
      get() = eventHandler
  }
}
