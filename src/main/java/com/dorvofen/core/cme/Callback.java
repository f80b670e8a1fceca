package com.dorvofen.core.cme;

/**
 * This interface should be implemented to process service responses asynchronously.
 * @param <T> data response model.
 */
public interface Callback<T> {

    /**
     * Process response with success.
     * @param response data response.
     */
    void onSuccess(T response);

    /**
     * Process exceptions in case of network or service failure.
     * @param t The exception that occurred on the processing of the response.
     */
    void onFailed(Throwable t);
}
