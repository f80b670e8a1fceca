/*
 * Supplies KeyMaterial, verifies given chunk arrays, and clears the store.
 */
package com.assaabloy.mobilekeys.api.internal.cipher;

public interface SecureStore {

    public KeyMaterial getStore();
    public boolean verify(byte[][] data);

    public void clear();

}
