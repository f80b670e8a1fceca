package com.dorvofen.location.provider_managed.internal

/**
 * Parses needed files from [Repository] to initialize [Manager] object.
 */
interface Initializer {
  /**
   * Implementations report failure by throwing, never by returning a partial Manager.
   */
  @Throws(InitializationException::class)
  fun initialize(): Manager
}
