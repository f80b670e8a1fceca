package com.dorvofen.mapping.manager;

/**
 * Result of an asynchronous mapping request.
 */
public interface Callback<T> {
    void onSuccess(T result);

    void onFailure(Throwable throwable);
}
