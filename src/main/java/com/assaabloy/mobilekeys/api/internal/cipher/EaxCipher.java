/*
 * Encrypts and decrypts byte arrays with AES in EAX authenticated mode through BouncyCastle, and
 * makes random 16-byte keys from SecureRandom. Each call builds a fresh cipher with a 128-bit tag
 * and the caller's nonce. It streams the data through a BouncyCastle cipher stream into memory.
 * I/O failures become an ApiException carrying a storage encryption or decryption error code.
 */
package com.assaabloy.mobilekeys.api.internal.cipher;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.io.CipherInputStream;
import org.bouncycastle.crypto.io.CipherOutputStream;
import org.bouncycastle.crypto.modes.EAXBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;

final class EaxCipher {

    /**
     * Sixteen bytes is the size of an AES-128 key, the only size newRandomKey produces.
     */
    private static final int RND_LENGTH = 16;

    private static byte[] randomBytes () {
        byte[] data = new byte[RND_LENGTH];
        new SecureRandom().nextBytes(data);
        return data;
    }

    static byte[] newRandomKey () {
        return randomBytes();
    }

    /**
     * @return Byte array containing the encrypted data followed by the authentication tag.
     */
    static byte[] encrypt (byte[] plaintext, byte[] key, byte[] nonce) {
        // A new engine and mode object per call means no cipher state carries over between calls.
        EAXBlockCipher cipher = new EAXBlockCipher(new AESEngine());
        // 128 is the tag size in bits, so the output is 16 bytes longer than the plaintext.
        // Decrypt must be given the same key and nonce.
        AEADParameters aeadParameters = new AEADParameters(new KeyParameter(key), 128, nonce);
        cipher.init(true, aeadParameters);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        CipherOutputStream output = new CipherOutputStream(baos, cipher);

        try {
            output.write(plaintext);
            // Closing the cipher stream finishes EAX and writes the tag, so it must come before
            // toByteArray or the tag would be missing.
            output.close();
            baos.close();
        } catch (IOException e) {
            throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED);
        }

        // The array holds only ciphertext followed by the tag. The nonce is not prepended, so
        // callers have to keep it themselves.
        byte[] nonceAndCiphertext = baos.toByteArray();
        return nonceAndCiphertext;
    }

    static byte[] decrypt (byte[] ciphertext, byte[] key, byte[] nonce) {
        EAXBlockCipher cipher = new EAXBlockCipher(new AESEngine());

        AEADParameters aeadParameters = new AEADParameters(new KeyParameter(key), 128, nonce);
        // False selects decryption. The tag is checked once the stream reaches the end of the
        // input.
        cipher.init(false, aeadParameters);

        ByteArrayInputStream bais = new ByteArrayInputStream(ciphertext);
        CipherInputStream input = new CipherInputStream(bais, cipher);
        byte[] plaintext = null;

        try {
            // A tag mismatch or truncated input is reported by the stream as an IOException and
            // rethrown with its cause.
            plaintext = readAll(input);
        } catch (IOException e) {
            throw new ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e);
        }

        return plaintext;
    }

    /**
     * Reads 16 bytes at a time until read returns -1, then closes the input stream.
     */
    private static byte[] readAll (InputStream input) throws IOException {
        int buffLen = 16;
        byte[] buff = new byte[buffLen];
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        int size;
        while (-1 != (size = input.read(buff))) {
            output.write(buff, 0, size);
        }

        input.close();
        output.close();
        return output.toByteArray();
    }

}
