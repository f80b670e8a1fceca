/*
 * Looks up a string by numeric id, or decodes data with base64 key and IV.
 */
package com.assaabloy.mobilekeys.api.internal.logging;

public interface StringResolver {
    String lookup(long id);

    String decode(long data, String keyBase64, String ivBase64, String ckey);
}
