// Stand-in for the door-key SDK's public API (a private SDK that drives door locks; no registry serves
// it). Plain stand-in that lets SeosAPI run here: only the members the app calls.
package com.assaabloy.mobilekeys.api;

/** A key held by the endpoint. */
public class MobileKey {
    private final KeyIdentifier identifier;

    MobileKey(KeyIdentifier identifier) {
        this.identifier = identifier;
    }

    public KeyIdentifier getIdentifier() {
        return identifier;
    }
}
