package com.dorvofen.location.provider_cmx.model;

import com.dorvofen.location.provider_managed.cmx.mars.MarsApp;

/**
 * App section of the MARS payload: client id and venue GUID (MarsApp holds them).
 */
public class App extends MarsApp {

    public App(String clientId, String venueGuid) {
        super(clientId, venueGuid);
    }
}
