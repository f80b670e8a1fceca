/*
 * Kinds of mobile keys transaction that SeosAPI records so its shared completion callbacks know
 * what just finished.
 */
package com.cytemex.core;

enum ACTION {
    STARTUP,
    ENDPOINT_SETUP,
    ENDPOINT_UPDATE,
}
