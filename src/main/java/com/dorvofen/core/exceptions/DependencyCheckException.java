package com.dorvofen.core.exceptions;

/**
 * Thrown when a module needs a newer core version than the one found.
 */
public class DependencyCheckException extends RuntimeException {

    public DependencyCheckException(String message) {
        super(message);
    }
}
