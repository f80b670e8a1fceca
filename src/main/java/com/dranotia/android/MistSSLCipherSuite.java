/*
 * Looks up TLS cipher suite numbers from a fixed name table filled once in a static initializer
 * and only read afterwards. Names must match exactly, case included; a lower-case name or a suite
 * missing from the table falls through to 0.
 */
package com.dranotia.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps a TLS cipher suite name, as SSLSession.getCipherSuite gives it, to its IANA number
 * (for example TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 is 0xc02f). Unknown names give 0.
 */
public class MistSSLCipherSuite {

    /**
     * Written only during class initialization, which the JVM completes before any thread can call
     * getCipher, so later reads need no lock.
     */
    private static final Map<String, Integer> SUITES = new HashMap<>();

    static {
        SUITES.put("TLS_RSA_WITH_AES_128_CBC_SHA", 0x002f);
        SUITES.put("TLS_RSA_WITH_AES_256_CBC_SHA", 0x0035);
        SUITES.put("TLS_RSA_WITH_AES_128_CBC_SHA256", 0x003c);
        SUITES.put("TLS_RSA_WITH_AES_256_CBC_SHA256", 0x003d);
        SUITES.put("TLS_RSA_WITH_AES_128_GCM_SHA256", 0x009c);
        SUITES.put("TLS_RSA_WITH_AES_256_GCM_SHA384", 0x009d);
        // The three TLS 1.3 suites, numbered 0x13xx, carry no key-exchange part in their names.
        SUITES.put("TLS_AES_128_GCM_SHA256", 0x1301);
        SUITES.put("TLS_AES_256_GCM_SHA384", 0x1302);
        SUITES.put("TLS_CHACHA20_POLY1305_SHA256", 0x1303);
        SUITES.put("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA", 0xc009);
        SUITES.put("TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA", 0xc00a);
        SUITES.put("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", 0xc013);
        SUITES.put("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA", 0xc014);
        SUITES.put("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256", 0xc023);
        SUITES.put("TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384", 0xc024);
        SUITES.put("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256", 0xc027);
        SUITES.put("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384", 0xc028);
        SUITES.put("TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", 0xc02b);
        SUITES.put("TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384", 0xc02c);
        SUITES.put("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", 0xc02f);
        SUITES.put("TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", 0xc030);
        SUITES.put("TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256", 0xcca8);
        SUITES.put("TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256", 0xcca9);
    }

    /**
     * A null name is caught first and returns 0; for example "TLS_AES_128_GCM_SHA256" returns
     * 0x1301, which is 4865.
     */
    public static int getCipher(String cipherSuite) {
        Integer value = cipherSuite == null ? null : SUITES.get(cipherSuite);
        return value == null ? 0 : value;
    }
}
