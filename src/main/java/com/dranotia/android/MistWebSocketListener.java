package com.dranotia.android;

import org.java_websocket.WebSocket;

/**
 * Callbacks of MistWebSocketClient: connection state, handshake pings, server time and the
 * messages the EP terminator sends back.
 */
public interface MistWebSocketListener {
    void onConnected(WebSocket conn);

    void onDisconnected(WebSocket conn, int code, String reason);

    void onHealthCheck(WebSocket conn, String msg);

    void onReceivedTime(WebSocket conn, String msg);

    void onError(Exception ex);

    void onMessage(WebSocket conn, String message);

    void onLocationResponse(WebSocket conn, String message, int handle);

    void onNotificationMessage(WebSocket conn, String message);

    void onConnectionStatus(WebSocket conn, String message);
}
