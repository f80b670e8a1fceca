/*
 * Carries either data or an error from a network reply. Nothing in this class assigns either
 * field, so each getter returns null unless the object is filled by other means.
 */
package com.dorvofen.location.provider_managed.cmx.mars;

import com.dorvofen.location.provider_cmx.mars.MarsNetworkData;
import com.dorvofen.location.provider_cmx.mars.MarsNetworkError;

public class MarsNetworkResponse {
    private MarsNetworkData data;
    private MarsNetworkError error;

    public MarsNetworkData getData() {
        return data;
    }

    public MarsNetworkError getError() {
        return error;
    }
}
