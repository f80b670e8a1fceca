/*
 * Checked exception that carries only a message; callers must catch or declare it.
 */
package com.dorvofen.core.exceptions;

public class EncryptionException extends Exception {

    public EncryptionException(String message) {
        super(message);
    }
}
