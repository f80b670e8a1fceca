/*
 * Callback receiving an organization's name, id, secret, details and cloud key.
 */
package com.dranotia.android;

public interface MSTOrgCredentialsCallback {
    void onReceivedSecret(String name, String orgId, String secret, String details, String cloudKey);
}
