// Stand-in for the door-key SDK's public API (a private SDK that drives door locks; no registry serves
// it). Plain stand-in that lets SeosAPI run here: only the members the app calls.
package com.assaabloy.mobilekeys.api;

/** Names one mobile key. */
public class KeyIdentifier {
    private final String value;

    KeyIdentifier(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
