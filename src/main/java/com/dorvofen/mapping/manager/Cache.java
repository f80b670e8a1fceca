package com.dorvofen.mapping.manager;

/**
 * A small key/value store.
 */
public interface Cache {
    void write(String key, String data);

    String read(String key);
}
