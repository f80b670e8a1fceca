/*
 * Computes a keyed HMAC-SHA256 over UTF-8 text and returns it Base64 encoded on one line. Any
 * crypto or key error is rethrown as a SignatureException carrying the original message.
 */
package com.dorvofen.core.internal;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SignatureException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs request data for the X-Auth header: HMAC-SHA256 of the data with the signature key,
 * Base64 encoded.
 */
public class Cryptor {

    private static final String ALGORITHM = "HmacSHA256";

    public String hash(String data, String key) throws SignatureException {
        try {
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), ALGORITHM));
            byte[] raw = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
            // NO_WRAP keeps line breaks out of the output, so it fits in a single header value.
            return Base64.encodeToString(raw, Base64.NO_WRAP);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new SignatureException("Failed to generate HMAC : " + e.getMessage());
        }
    }
}
