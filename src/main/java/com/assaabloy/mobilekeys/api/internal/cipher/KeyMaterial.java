/*
 * Holds a key and an array of byte chunks, passing each through ArrayUtils.copy when built and on
 * every get.
 */
package com.assaabloy.mobilekeys.api.internal.cipher;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;

final class KeyMaterial {
    private byte[][] chunks = new byte[0][0];
    private byte[] key = new byte[0];

    KeyMaterial(byte[][] chunks, byte[] key) {
        this.chunks = ArrayUtils.copy(chunks);
        this.key = ArrayUtils.copy(key);
    }

    final byte[][] getChunks() {
        return ArrayUtils.copy(chunks);
    }

    final byte[] getKey() {
        return ArrayUtils.copy(key);
    }

    /**
     * Null and zero-length both count as empty. The same holds for hasKeyData.
     */
    final boolean hasChunks() {
        return  ((chunks != null) && (chunks.length > 0));
    }

    final boolean hasKeyData() {
        return ((key != null) && (key.length > 0));
    }
}
