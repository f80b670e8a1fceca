package com.dorvofen.location.provider_cmx.mars;

/**
 * The error object of a MARS response ("error": {"message": ..}).
 */
public class MarsNetworkError {
    private String message;

    public String getMessage() {
        return message;
    }
}
