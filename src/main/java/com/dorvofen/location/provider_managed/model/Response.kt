/*
 * Callback that receives either a nullable success value or a nullable error.
 */
package com.dorvofen.location.provider_managed.model

interface Response<T> {
    fun onSuccess(value: T?)
    fun onError(error: Throwable?)
}
