/*
 * Copies the data and error out of a MARS response once, at construction; the getters return those
 * stored values. A null response throws NullPointerException at once.
 */
package com.dorvofen.location.provider_cmx.mars;

/**
 * Holds the data and error of a MARS response.
 */
public class MarsSuccessResponse {
    private final MarsNetworkData data;
    private final MarsNetworkError error;

    public MarsSuccessResponse(MarsNetworkResponse response) {
        this.data = response.getData();
        this.error = response.getError();
    }

    public MarsNetworkData getData() {
        return data;
    }

    public MarsNetworkError getError() {
        return error;
    }
}
