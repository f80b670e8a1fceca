/*
 * Checked exception holding just a message string, with no cause attached.
 */
package com.dorvofen.core.exceptions;

public class NoInternetException extends Exception {

    public NoInternetException(String message) {
        super(message);
    }
}
