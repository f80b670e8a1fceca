/*
 * Receives a REST response message and its type, with the websocket it arrived on.
 */
package com.dranotia.android;

import org.java_websocket.WebSocket;

public interface MistRestApiManagerListener {
    void onRestResponse(WebSocket responseSocket, String message, String type);
}
