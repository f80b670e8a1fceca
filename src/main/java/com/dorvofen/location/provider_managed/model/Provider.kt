/*
 * Named component whose start and stop report results through a String Response.
 */
package com.dorvofen.location.provider_managed.model

interface Provider {
    val name: String?
    fun start(response: Response<String>)
    fun stop(response: Response<String>)
}
