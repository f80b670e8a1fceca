/*
 * Computes an OCRA response code without keeping any state. generateOCRA parses the suite into an
 * HMAC algorithm, a digit count and the data-input fields that are present. It then lays out the
 * message in a fixed order: suite, a zero byte, counter, a 128-byte question, password hash,
 * session information and time. Finally it HMACs that message with the hex key and truncates the
 * result to the requested number of digits.
 */
package com.dranotia.android;

import java.math.BigInteger;
import java.nio.charset.Charset;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * OCRA, the OATH challenge-response algorithm of RFC 6287, as the websocket handshake uses it.
 * The question is the two challenges joined (the first party's, then the other's), sent as the
 * hex of their UTF-8 bytes, so the server's response uses (QC, QS) and the client's (QS, QC).
 * An empty suite means DEFAULT_SUITE. The key, password and session information are hex strings.
 */
public class OCRA {

    /**
     * With this suite the code uses HMAC-SHA256, 8 digits, an 8-byte counter, the question, 64
     * bytes of session information and an 8-byte time field.
     */
    static final String DEFAULT_SUITE = "OCRA-1:HOTP-SHA256-8:C-QA128-S064-T1M";

    /**
     * Powers of ten for 0 to 8 digits; a digit count above 8 indexes past the end and throws.
     */
    private static final int[] DIGITS_POWER =
            {1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000};

    public static String generateOCRA(String ocraSuite, String key, long counter, String firstQuestion,
                                      String secondQuestion, String password, String sessionInformation,
                                      long timeStamp) throws Exception {
        String suite = (ocraSuite == null || ocraSuite.isEmpty()) ? DEFAULT_SUITE : ocraSuite;
        // parts[1] is the crypto function and parts[2] the data input, so a suite with fewer than
        // three colon-separated parts throws.
        String[] parts = suite.split(":");
        String cryptoFunction = parts[1].toLowerCase();
        String dataInput = parts[2].toLowerCase();

        String algorithm = "HmacSHA1";
        if (cryptoFunction.contains("sha256")) algorithm = "HmacSHA256";
        if (cryptoFunction.contains("sha512")) algorithm = "HmacSHA512";
        // The digits follow the last hyphen: "hotp-sha256-8" gives 8.
        int codeDigits = Integer.parseInt(cryptoFunction.substring(cryptoFunction.lastIndexOf('-') + 1));

        int counterLength = dataInput.startsWith("c") ? 8 : 0;
        int passwordLength = 0;
        if (dataInput.contains("psha1")) passwordLength = 20;
        if (dataInput.contains("psha256")) passwordLength = 32;
        if (dataInput.contains("psha512")) passwordLength = 64;
        int sessionLength = 0;
        for (String token : dataInput.split("-")) {
            // A four-character token such as "s064" sets 64 bytes of session information.
            if (token.startsWith("s") && token.length() == 4) {
                sessionLength = Integer.parseInt(token.substring(1));
            }
        }
        boolean hasTime = dataInput.startsWith("t") || dataInput.contains("-t");

        byte[] suiteBytes = suite.getBytes(Charset.forName("US-ASCII"));
        // For the default suite this is 37 + 1 + 8 + 128 + 0 + 64 + 8 = 246 bytes; the question
        // field is always 128 bytes.
        byte[] msg = new byte[suiteBytes.length + 1 + counterLength + 128 + passwordLength
                + sessionLength + (hasTime ? 8 : 0)];
        int offset = 0;
        System.arraycopy(suiteBytes, 0, msg, 0, suiteBytes.length);
        // The delimiter needs no write because a new array is already zero-filled.
        offset += suiteBytes.length + 1; // the 0x00 delimiter

        if (counterLength > 0) {
            // Counter 5 becomes "0000000000000005", eight big-endian bytes.
            put(msg, offset, leftPadded(Long.toHexString(counter), 16));
            offset += counterLength;
        }

        String question = (firstQuestion == null ? "" : firstQuestion) + (secondQuestion == null ? "" : secondQuestion);
        if (!question.isEmpty()) {
            String questionHex = String.format("%x", new BigInteger(1, question.getBytes(Charset.forName("UTF-8"))));
            // "%x" drops the leading zero of a first byte below 0x10, giving an odd length; the
            // prepended 0 restores byte alignment.
            if (questionHex.length() % 2 != 0) questionHex = "0" + questionHex;
            byte[] questionBytes = hexToBytes(questionHex);
            // The question is left-aligned and zero-padded, and anything past 128 bytes is cut
            // off.
            System.arraycopy(questionBytes, 0, msg, offset, Math.min(questionBytes.length, 128));
        }
        offset += 128;

        if (passwordLength > 0) {
            // The password hex must be at most twice passwordLength characters, or the copy
            // overruns its field.
            put(msg, offset, leftPadded(password, passwordLength * 2));
            offset += passwordLength;
        }
        if (sessionLength > 0) {
            put(msg, offset, leftPadded(sessionInformation, sessionLength * 2));
            offset += sessionLength;
        }
        if (hasTime) {
            // timeStamp is written as given; no time-step division happens here.
            put(msg, offset, leftPadded(Long.toHexString(timeStamp), 16));
        }

        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(hexToBytes(key), "RAW"));
        byte[] hash = mac.doFinal(msg);

        // The low nibble of the last byte picks an offset from 0 to 15, e.g. 0x5A gives 10; the
        // masked top bit leaves a 31-bit value.
        int truncation = hash[hash.length - 1] & 0xf;
        int binary = ((hash[truncation] & 0x7f) << 24) | ((hash[truncation + 1] & 0xff) << 16)
                | ((hash[truncation + 2] & 0xff) << 8) | (hash[truncation + 3] & 0xff);
        // E.g. binary 1234567 with 8 digits gives "1234567", which is padded to "01234567".
        String result = Integer.toString(binary % DIGITS_POWER[codeDigits]);
        while (result.length() < codeDigits) {
            result = "0" + result;
        }
        return result;
    }

    /**
     * A null value becomes all zeros, and a value already longer than length comes back unchanged.
     */
    private static String leftPadded(String hex, int length) {
        String value = hex == null ? "" : hex;
        StringBuilder builder = new StringBuilder();
        for (int i = value.length(); i < length; i++) builder.append('0');
        return builder.append(value).toString();
    }

    private static void put(byte[] msg, int offset, String hex) {
        byte[] bytes = hexToBytes(hex);
        System.arraycopy(bytes, 0, msg, offset, bytes.length);
    }

    private static byte[] hexToBytes(String hex) {
        // Two hex characters per byte; an odd trailing character is ignored, and a non-hex pair
        // throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
