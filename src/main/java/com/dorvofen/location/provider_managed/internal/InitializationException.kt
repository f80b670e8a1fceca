package com.dorvofen.location.provider_managed.internal

/**
 * Indicates issue with extracting and setting up provider objects from location bundle data.
 */
class InitializationException(message: String) : Exception(message)
