/*
 * Checked exception that carries a severity, an origin and an integer error code alongside the
 * message.
 */
package com.dorvofen.location_core;

public class LocationException extends Exception {

    public enum TYPE {
        ERROR, FATAL_ERROR
    }

    public enum SOURCE {
        SDK, ALGORITHM
    }

    private TYPE type = TYPE.ERROR;
    private SOURCE source = SOURCE.SDK;
    /**
     * The message-only constructor leaves these defaults in place: ERROR, SDK and -1 for
     * errorCode.
     */
    private int errorCode = -1;

    public LocationException(String message) {
        super(message);
    }

    public LocationException(TYPE t, SOURCE s, int code, String message) {
        super(message);
        type = t;
        errorCode = code;
        source = s;
    }

    public TYPE getType() {
        return type;
    }

    public SOURCE getSource() {
        return source;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
