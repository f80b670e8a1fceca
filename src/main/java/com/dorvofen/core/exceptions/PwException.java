/*
 * Checked exception built from a message alone, without any wrapped cause.
 */
package com.dorvofen.core.exceptions;

public class PwException extends Exception {

    public PwException(String message) {
        super(message);
    }
}
