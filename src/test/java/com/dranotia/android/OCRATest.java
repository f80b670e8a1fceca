/*
 * Checks OCRA.generateOCRA for the OCRA-1:HOTP-SHA256-8:QA08 suite with the 32-byte hex key
 * against three expected eight-digit responses. The counter is 0 and the password and session
 * strings are empty.
 */
package com.dranotia.android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The handshake's challenge-response against RFC 6287's mutual challenge-response vectors
 * (appendix C, OCRA-1:HOTP-SHA256-8:QA08, 32-byte key "1234...9012").
 */
public class OCRATest {

    static final String KEY32 = "3132333435363738393031323334353637383930313233343536373839303132";
    static final String SUITE = "OCRA-1:HOTP-SHA256-8:QA08";

    @Test
    public void serverAndClientResponsesMatchTheRfcVectors() throws Exception {
        assertEquals("28247970", OCRA.generateOCRA(SUITE, KEY32, 0, "CLI22220", "SRV11110", "", "", 0));
        assertEquals("01984843", OCRA.generateOCRA(SUITE, KEY32, 0, "CLI22221", "SRV11111", "", "", 0));
        // The same two challenges as the first call, in swapped order, give a different response,
        // so the order of the challenge arguments matters.
        assertEquals("15510767", OCRA.generateOCRA(SUITE, KEY32, 0, "SRV11110", "CLI22220", "", "", 0));
    }
}
