// Stand-in for the door-key SDK's public API (a private SDK that drives door locks; no registry serves
// it). Plain stand-in that lets SeosAPI run here: only the members the app calls.
package com.assaabloy.mobilekeys.api;

/** A failed SDK call or transaction, with the reason as an error code. */
public class MobileKeysException extends Exception {
    public enum ErrorCode {
        INVALID_INVITATION_CODE,
        ENDPOINT_NOT_SETUP,
    }

    private final ErrorCode errorCode;

    public MobileKeysException(ErrorCode errorCode) {
        super(errorCode.name());
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
