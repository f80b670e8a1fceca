package com.dorvofen.location.provider_managed.internal

/**
 * Marker for objects produced by an [Initializer].
 */
interface Manager
