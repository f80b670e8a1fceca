/*
 * Opens one TLS WebSocket connection per connectToMist call and forwards outgoing payloads of
 * several kinds to the current client. connectToMist builds a new client for the configured host
 * and loads a CA keystore from a raw resource chosen by host URI. It puts the custom trust manager
 * ahead of the platform ones in an SSLContext, hands the resulting socket to the client and blocks
 * until the connect finishes. Every send method stamps the client's messageType before sending and
 * uses the client without a null check, so connectToMist must have created one first. The alert
 * flag is static and so is shared by all instances.
 */
package com.dranotia.android;

import android.content.Context;

import com.dranotia.android.logging.MistLog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

class MistWebSocketManager {

    private static final String TAG = "MistWebSocketManager";
    private Runnable runnable;
    private MistWebSocketClient socket;
    private Context context;
    private String venueId;
    private String venuePassword;
    private MistWebSocketListener mistWebSocketListener;
    private MistCommonManager mistCommonManager;
    /**
     * Static, so one setting covers every manager instance; volatile so a change made on one
     * thread is seen by connectToMist on another, which copies it into each new client.
     */
    private static volatile boolean shouldSendAlerts = false;
    /**
     * Held here so it can be passed to each client that connectToMist creates, including on a
     * reconnect; setting it later does not reach a client that already exists.
     */
    private MistRestApiManagerListener mistRestApiQueryListener;
    private String hostUri;

    public MistWebSocketManager(
            Context context, MistWebSocketListener mistWebSocketListener, String venueId, String venuePassword, String hostUri, MistCommonManager mistCommonManager
    ) {
        this.context = context;
        this.venueId = venueId;
        this.venuePassword = venuePassword;
        this.mistWebSocketListener = mistWebSocketListener;
        this.mistCommonManager = mistCommonManager;
        this.hostUri = hostUri;
    }

    public void setRestApiQueryListener(MistRestApiManagerListener mistRestApiQueryListener) {
        this.mistRestApiQueryListener = mistRestApiQueryListener;
    }

    /**
     * Synchronized so two concurrent connects cannot interleave the keystore setup and the
     * replacement of socket. The caller's thread waits in connectBlocking until the connect
     * finishes.
     */
    public synchronized void connectToMist() {
        // Cleared first so that, if building the client fails, the field does not keep pointing at
        // the previous client.
        socket = null;
        try {
            MistTrustManager tm = new MistTrustManager();
            socket = new MistWebSocketClient(
                    new URI(hostUri), tm, mistWebSocketListener, context, venueId, venuePassword, mistCommonManager
            );
            // The client gets the alert flag and REST listener before the TLS setup, so it is
            // fully configured before connectBlocking runs.
            socket.setIfShouldSendAlerts(getIfShouldSendAlerts());
            socket.setRestApiQueryListener(mistRestApiQueryListener);

            // Keystore to host trust certificates
            KeyStore keyStore = KeyStore.getInstance("BKS");
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            int caCertFile;
            // Each known host URI maps to its own CA resource name, two hosts share one name, and
            // any other URI falls back to the same resource as the first case. Resources are
            // looked up by name at run time, so each name must match a file in the raw resource
            // folder.
            switch (hostUri){
                case "wss://client-terminator.vendor.example:443/ws":
                    caCertFile = context.getResources().getIdentifier(
                            "client_production_ca_cert", "raw", context.getPackageName()
                    );
                    break;
                case "wss://client-terminator-test.vendor.example:443/ws":
                    caCertFile = context.getResources().getIdentifier(
                            "client_kalam_ca_cert", "raw", context.getPackageName()
                    );
                    break;
                case "wss://client-terminator-staging.vendor.example:443/ws":
                case "wss://client-terminator-dev.vendor.example:443/ws":
                    caCertFile = context.getResources().getIdentifier(
                            "client_staging_ca_cert", "raw", context.getPackageName()
                    );
                    break;
                default:
                    caCertFile = context.getResources().getIdentifier(
                            "client_production_ca_cert", "raw", context.getPackageName()
                    );
                    break;
            }
            // The finally below closes the stream even when load fails; a failed load reaches the
            // catch blocks as an IOException or CertificateException.
            InputStream caInput = context.getResources().openRawResource(caCertFile);

            char[] trustPassword = "KEYSTORE_PASSWORD".toCharArray();
            try {
                keyStore.load(caInput, trustPassword);
            } finally {
                caInput.close();
            }

            // Create an SSLContext that uses the Keystore.
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            // The factory and the custom trust manager both get the same loaded keystore, so load
            // must finish before these two calls.
            tmf.init(keyStore);
            tm.setTrustStore(keyStore);

            TrustManager[] customTm = tmf.getTrustManagers();
            // One extra slot holds the custom manager at index 0, with the factory's managers
            // shifted up by one; for example, two factory managers give an array of three.
            // SSLContext.init uses the first trust manager of each type it supports, so this order
            // gives tm precedence if it is of such a type.
            TrustManager[] allTrustManagers = new TrustManager[customTm.length + 1];
            allTrustManagers[0] = tm;

            for (int i = 1; i < customTm.length + 1; i++) {
                allTrustManagers[i] = customTm[i - 1];
            }

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, allTrustManagers, null);
            SSLSocketFactory sslFactory = sslContext.getSocketFactory();
            // createSocket() with no arguments returns an unconnected socket, which the client
            // receives before connectBlocking is called.
            Socket sslSocket = sslFactory.createSocket();

            socket.setSocket(sslSocket);
            // Listeners hear of the attempt before the blocking connect starts.
            mistWebSocketListener.onConnectionStatus(socket, "Attempting Connection");
            socket.connectBlocking();

        } catch(KeyStoreException e){
            if(MSTCentralManager.ERROR) MistLog.e(TAG, "KeyStoreException in connecting");
        } catch(NoSuchAlgorithmException e){
            if(MSTCentralManager.ERROR) MistLog.e(TAG, "NoSuchAlgorithmException in connecting");
        } catch(CertificateException e){
            if(MSTCentralManager.ERROR) MistLog.e(TAG, "CertificateException in connecting");
        } catch(FileNotFoundException e){
            if(MSTCentralManager.ERROR) MistLog.e(TAG, "FileNotFoundException in connecting");
        } catch(IOException e){
            if(MSTCentralManager.ERROR) MistLog.e(TAG, "IOException in connecting");
        } catch(KeyManagementException e){
            if(MSTCentralManager.ERROR) MistLog.e(TAG, "KeyManagementException in connecting");
        } catch(URISyntaxException e){
            if(MSTCentralManager.ERROR) MistLog.e(TAG, "URISyntaxException in connecting");
        } catch(InterruptedException e){
            if(MSTCentralManager.ERROR) MistLog.e(TAG, "InterruptedException in connecting");
            // Restores the interrupt flag that the exception cleared, so code further up the
            // thread can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Serializes the JSON to text and passes duration and sequence unchanged to the client.
     */
    protected void send(JSONObject message, long durationSeconds, long sequence) {
        // messageType is set on the client before each send, so getMessageType reports the kind of
        // the most recent send.
        socket.messageType = MessageType.EP_TERM_DATA;
        String data = message.toString();

        socket.sendRequestData(data, durationSeconds, sequence);
        if(MSTCentralManager.DEBUG) MistLog.d(TAG, "Sending Web-Socket Message: " + data);
    }

    protected void sendCompressedData(byte[] data, long durationSeconds, long sequence) {
        socket.messageType = MessageType.EP_TERM_DATA;

        try {
            new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e){
            if (MSTCentralManager.ERROR) MistLog.e(MSTCentralManager.tag, "UnsupportedEncodingException in sendCompressedData byte array version: " + e.getMessage());
        }

        socket.sendRequestData(data, durationSeconds, sequence);
        if(MSTCentralManager.DEBUG) MistLog.d(TAG, "Sending Web-Socket Message: " + data);
    }

    /**
     * Same as the three-argument version, plus the multicast-location flag and point count passed
     * through to the client's five-argument send.
     */
    protected void sendCompressedData(byte[] data, long durationSeconds, long sequence, boolean isApMcastLocation, long numPoints) {
        socket.messageType = MessageType.EP_TERM_DATA;

        try {
            new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e){
            if (MSTCentralManager.ERROR) MistLog.e(MSTCentralManager.tag, "UnsupportedEncodingException in sendCompressedData byte array version: " + e.getMessage());
        }

        socket.sendRequestData(data, durationSeconds, sequence, isApMcastLocation, numPoints);
        if(MSTCentralManager.DEBUG) MistLog.d(TAG, "Sending Web-Socket Message: " + data);
    }

    /**
     * The JSON overload sends text and the byte overload below sends raw bytes, both under the
     * app-modified-location type.
     */
    protected void sendAppModifiedLocation(JSONObject data) {
        socket.messageType = MessageType.EP_APP_MODIFIED_LOCATION;
        socket.sendAppModifiedData(data.toString());
        if (MSTCentralManager.DEBUG) MistLog.d(TAG, "Sending App modified Location: " + data);
    }

    protected void sendAppModifiedLocation(byte[] data) {
        socket.messageType = MessageType.EP_APP_MODIFIED_LOCATION;
        socket.sendAppModifiedData(data);
        if (MSTCentralManager.DEBUG) MistLog.d(TAG, "Sending App modified Location: " + data);
    }

    /**
     * Logs, metrics and telemetry all go through the same telemetry send with the same message
     * type; the three methods differ only in parameter name.
     */
    protected void sendLogs(JSONObject logs) {
        socket.messageType = MessageType.EP_TERM_TELEMETRY;
        socket.sendTelemetryData(logs.toString());
    }

    protected void sendMetrics(JSONObject metrics) {
        socket.messageType = MessageType.EP_TERM_TELEMETRY;
        socket.sendTelemetryData(metrics.toString());
    }

    protected void sendTelemetry(JSONObject telemetry) {
        socket.messageType = MessageType.EP_TERM_TELEMETRY;
        socket.sendTelemetryData(telemetry.toString());
    }

    /**
     * sendRest passes a URL and a response string, and sendFullRest passes a JSON description and
     * a method name; both use the REST message type.
     */
    protected void sendRest(String url, String response) {
        socket.messageType = MessageType.EP_TERM_REST;
        socket.sendRestQuery(url, response);
    }

    protected void sendFullRest(JSONObject info, String method) {
        socket.messageType = MessageType.EP_TERM_REST;
        socket.sendFullRestQuery(info, method);
    }

    protected void sendHealthCheckPing() {
        socket.messageType = MessageType.HEALTH_CHECK_PING;
        socket.sendHealthCheckPing();
    }

    protected void sendTimeRequest() {
        socket.messageType = MessageType.EP_TERM_TIME;
        socket.sendGetTime();
    }

    /**
     * Writes the shared static flag and, when a client exists, pushes the value to it at once;
     * without a client the value waits until connectToMist copies it.
     */
    protected void setIfShouldSendAlerts(boolean sendAlerts) {
        MistWebSocketManager.shouldSendAlerts = sendAlerts;
        if (this.socket != null) this.socket.setIfShouldSendAlerts(sendAlerts);
    }

    protected boolean getIfShouldSendAlerts() {
        return MistWebSocketManager.shouldSendAlerts;
    }

    /**
     * Unlike the methods below, this has no null check, so it needs a prior connectToMist.
     */
    protected MessageType getMessageType() {
        return this.socket.messageType;
    }

    /**
     * This and the next two methods check for a null client and do nothing before the first
     * connectToMist.
     */
    protected void disconnect() {
        if (this.socket != null) this.socket.close();
    }

    protected void getSocketDetails() {
        if (this.socket != null) this.socket.getSocketInfo();
    }

    protected void flushOutStream() {
        if (this.socket != null) this.socket.flushOutputStream();
    }

}
