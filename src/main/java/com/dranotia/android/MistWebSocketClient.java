package com.dranotia.android;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;
import com.dranotia.android.logging.MistLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.SSLSocket;

import org.apache.commons.codec.binary.Hex;
import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.InvalidFrameException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Custom implementation of org.java_websocket.client.WebSocketClient.
 * Provides an API to connect and communicate with the EP Service.
 * MistWebSocketListener is an interface that allows the client implement
 * custom handler classes that'll deal with communication responses.
 */

public class MistWebSocketClient extends WebSocketClient {

    MessageType messageType;

    // Strings that define several access methods for the EP service.
    protected static final String REST_SELF = "self";
    protected static final String REST_UPDATE_SELF = "update_self";
    protected static final String REST_SITES = "sites";
    protected static final String REST_MAPS = "maps";
    protected static final String REST_ZONES = "zones";
    protected static final String REST_BEACONS = "beacons";
    protected static final String REST_VBEACONS = "vbeacons";
    protected static final String REST_RFDIAGS_START = "rfdiags_start";
    protected static final String REST_RFDIAGS_STOP = "rfdiags_stop";

    protected int handleCounter;
    private boolean authStatus;
    private long counter;
    private int helloVersion = 2;
    private int helloSuite = 1;
    private String model = "sdk";
    private String firmware = "1.0";
    private String id = "";
    private String QC, QS, RS, RC;
    private long nextDateTime, nextCounter;
    private String host;
    private MistTrustManager trustManager;
    private MistWebSocketListener mistWebSocketListener;
    private MistRestApiManagerListener mistRestApiQueryListener;
    private Certificate serverCertificate;
    private WifiManager wifiManagerForWifiServiceInformation;
    private String venuePassword;
    private String venueId;
    private boolean trust;
    private Context context;
    private HashMap<Integer, String> RESTHandlerToTypeMapping;
    private int RESTHandleCounter;
    private int telemetryHandleCounter;
    private int appModifiedHandleCounter;
    private int cipherSuite = 0;
    private HashMap statsMap;
    private Date startingDate;
    private Framedata fragmentData;
    private static volatile boolean shouldSendAlerts;
    private MistCommonManager mistCommonManager;

    public MistWebSocketClient(URI uri, MistTrustManager trustManager, MistWebSocketListener mistWebSocketListener,
                               Context context, String venueId, String venuePassword,
                               MistCommonManager mistCommonManager) {
        super(uri);
        handleCounter = 0;
        telemetryHandleCounter = 0;
        appModifiedHandleCounter = 0;
        this.trustManager = trustManager;
        this.mistWebSocketListener = mistWebSocketListener;
        counter = new Date().getTime();
        host = uri.getHost();
        this.context = context;
        this.venueId = venueId;
        this.venuePassword = venuePassword;
        wifiManagerForWifiServiceInformation = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        trust = false;
        this.RESTHandleCounter = 0;
        statsMap = new HashMap<>();
        RESTHandlerToTypeMapping = new HashMap<>();
        this.fragmentData = null;
        this.mistCommonManager = mistCommonManager;
        wifiManagerForWifiServiceInformation.getConnectionInfo();
        if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, isAndroidEmulator() ? "Emulator" : "Real Device");
        id = this.venueId.concat(".").concat(MistIDGenerator.getMistUUID(context).replace("-", ""));
            if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "venueId:" + this.venueId);
        if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "host:" + host);
        if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "id:" + id);
    }

    public static boolean isAndroidEmulator() {
        String model = Build.MODEL;
        if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "model=" + model);
        String product = Build.PRODUCT;
        if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "product=" + product);
        boolean isEmulator = false;
        if (product != null && (product.equals("sdk") || product.contains("_sdk") || product.contains("sdk_"))) {
            isEmulator = true;
        }
        if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "isEmulator=" + isEmulator);
        return isEmulator;
    }

    // Sets the restApiQueryListener.
    public void setRestApiQueryListener(MistRestApiManagerListener mistRestApiQueryListener) {
        this.mistRestApiQueryListener = mistRestApiQueryListener;
    }

    // Performs the trust evaluation using the trust store.
    // The entries from the trust store depend on the host with which the the websocket
    // is trying to establish a connection.
    private void trustEvaluation() {
        trust = false;
        KeyStore keyStore = trustManager.getKeyStore();
        X509Certificate serverCertificateChain = null, productionRootCertificate = null,
                kalamRootCertificate = null, stagingRootCertificate = null;
        try {
            serverCertificateChain = (X509Certificate)serverCertificate;
            productionRootCertificate = (X509Certificate) keyStore.getCertificate("production");
            kalamRootCertificate = (X509Certificate) keyStore.getCertificate("kalam");
            stagingRootCertificate = (X509Certificate) keyStore.getCertificate("staging");
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
        String serverCertificateIssuerName = serverCertificateChain.getIssuerDN().getName();
        String[] certString;
        X509Certificate rootCertificate;
        String url = host;
        switch (url) {
            case "primary-gateway.example":
                rootCertificate = productionRootCertificate;
                break;
            case "preprod-gateway.example":
                rootCertificate = stagingRootCertificate;
                break;
            case "test-gateway.example":
                rootCertificate = stagingRootCertificate;
                break;
            case "lab-gateway.example":
                rootCertificate = kalamRootCertificate;
                break;
            default:
                rootCertificate = productionRootCertificate;
                break;
        }
        certString = rootCertificate != null ? rootCertificate.getIssuerDN().getName().split(",") : new String[]{};
        for (String s : certString) {
            if (!serverCertificateIssuerName.contains(s)) {
                trust = false;
                break;
            }
            trust = true;
        }
        if (trust) {
            try {
                serverCertificateChain.verify(rootCertificate.getPublicKey());
            } catch (GeneralSecurityException e) {
                if (MSTCentralManager.ERROR) MistLog.e(MSTCentralManager.tag, "Certificate signature verification failed: " + e.getMessage());
                trust = false;
            }
        }
    }

    // This method gets called when The websocket successfully established a connection.
    @Override
    public void onOpen(ServerHandshake handshakeData) {

        if( getSocket() instanceof SSLSocket ) {
            String cipher = ((SSLSocket) getSocket()).getSession().getCipherSuite();
            this.cipherSuite = MistSSLCipherSuite.getCipher(cipher);
            if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "cipher = " + cipher);
            if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "cipher int = " + cipherSuite);
        } else {
            this.cipherSuite = 0xc02f;
        }

        serverCertificate = trustManager.getServerCertificate();
        if (!trust)
            trustEvaluation();
        String serverDNInfo = trustManager.getServerDNInformation().toLowerCase();
        if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "trust evaluation = " + trust);
        if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "Server DN Info = " + serverDNInfo);
        if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "Host name = " + host);
        if (serverDNInfo.contains("acme networks") && serverDNInfo.contains(host) && trust) {
            if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "Trusted Server");
            mistWebSocketListener.onConnectionStatus(this, "Connection Opened");
            messageType = MessageType.WEBSOCKET_PING;
            Framedata pingFrame = pingWebsocket();
            mistWebSocketListener.onConnectionStatus(this, "Pinging Websocket");
            this.sendFrame(pingFrame);
        } else if (serverDNInfo.contains("acme networks") && serverDNInfo.contains("test-gateway.example") && host.equals("test-gateway.example") && trust) {
            if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "Trusted Server");
            mistWebSocketListener.onConnectionStatus(this, "Connection Opened");
            messageType = MessageType.WEBSOCKET_PING;
            Framedata pingFrame = pingWebsocket();
            mistWebSocketListener.onConnectionStatus(this, "Pinging Websocket");
            this.sendFrame(pingFrame);
        } else if (serverDNInfo.contains("acme networks") && serverDNInfo.contains("preprod-gateway.example") && host.equals("preprod-gateway.example") && trust) {
            if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "Trusted Server");
            mistWebSocketListener.onConnectionStatus(this, "Connection Opened");
            messageType = MessageType.WEBSOCKET_PING;
            Framedata pingFrame = pingWebsocket();
            mistWebSocketListener.onConnectionStatus(this, "Pinging Websocket");
            this.sendFrame(pingFrame);
        } else if (serverDNInfo.contains("acme networks") && ((serverDNInfo.contains("primary-gateway.example") && host.equals("primary-gateway.example")) || (host.indexOf('.') > 0 && serverDNInfo.contains("*" + host.substring(host.indexOf('.'))))) && trust) {
            if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "Trusted Server");
            mistWebSocketListener.onConnectionStatus(this, "Connection Opened");
            messageType = MessageType.WEBSOCKET_PING;
            Framedata pingFrame = pingWebsocket();
            mistWebSocketListener.onConnectionStatus(this, "Pinging Websocket");
            this.sendFrame(pingFrame);
        } else {
            mistWebSocketListener.onError(new Exception("Untrusted Server"));
            close(CloseFrame.POLICY_VALIDATION, "Untrusted Server");
            return;
        }
        this.sendFrame(pingWebsocket());
    }

    // Callback method for each received Pong Frames.
    @Override
    public void onWebsocketPong(WebSocket webSocket, Framedata f) {
        if (messageType == MessageType.WEBSOCKET_PING) {
            if (f.getOpcode().toString().equals("PONG") && f.getPayloadData().array().length > 0) {
                mistWebSocketListener.onConnectionStatus(this, "Ping Websocket Successful");
                try {
                    mistWebSocketListener.onConnectionStatus(this, "Pong Response: " + new String(f.getPayloadData().array(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                messageType = MessageType.EP_TERM_PING;
                startingDate = new Date();
                this.sendEPPing();
            } else {
                mistWebSocketListener.onConnectionStatus(this, "Ping Websocket Unsuccessful");
                messageType = MessageType.CONNECTION_ERROR;
                mistWebSocketListener.onDisconnected(this, 999, "Ping Websocket Unsuccessful");
            }
        } else if (messageType == MessageType.HEALTH_CHECK_PING) {
            if (f.getOpcode().toString().equals("PONG") && f.getPayloadData().array().length > 0) {
                mistWebSocketListener.onConnectionStatus(this, "Health Check: Ping Websocket Successful");
                try {
                    mistWebSocketListener.onConnectionStatus(this, "Health Check Pong Response: " + new String(f.getPayloadData().array(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                messageType = MessageType.HEALTH_CHECK_PING;
            } else {
                mistWebSocketListener.onConnectionStatus(this, "Health Check: Ping Websocket Unsuccessful");
                messageType = MessageType.CONNECTION_ERROR;
                mistWebSocketListener.onDisconnected(this, 998, "Health Check: Ping Websocket Unsuccessful");
            }
        }

    }

    @Override
    public void onMessage(ByteBuffer blob) {
        if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "WebsocketMessage: Blob1: " + blob);
        handleMessageBlob(blob);
    }

    private void handleMessageBlob(ByteBuffer blob) {
        if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "Message Subject: " + ((WebSocketCommon.isPong(blob)) ? "Pong" : ((WebSocketCommon.isAuth(blob)) ? "Auth" : ((WebSocketCommon.isLocationReq(blob)) ? "Location Req" : ((WebSocketCommon.isRestCall(blob)) ? "Rest" : "Not determined")))));
        if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "WebsocketMessage: Received: " + getInformation(blob));
        String message = "";
        if (WebSocketCommon.isPong(blob)) {
            byte[] pong = WebSocketCommon.specialDisassemble(blob);
            if (pong.length > 0) {
                mistWebSocketListener.onConnectionStatus(this, "Ping EP Term Successful");
                try {
                    message = new String(pong, "UTF-8");
                    mistWebSocketListener.onConnectionStatus(this, "Pong Response: " + message);
                } catch (UnsupportedEncodingException e) {
                    if (MSTCentralManager.ERROR) MistLog.e(MSTCentralManager.tag, "UnsupportedEncodingException in handleMessage isPong " + e.getMessage());
                }
                Date now = new Date();
                double timeDiff = now.getTime() - startingDate.getTime();
                statsMap.put("Pong", timeDiff);
                if (message.contains("Connecting"))
                    this.sendHelloAuth();
                mistWebSocketListener.onHealthCheck(this, message);
            } else {
                mistWebSocketListener.onConnectionStatus(this, "Ping EP Term Unsuccessful");
                mistWebSocketListener.onDisconnected(this, 999, "Ping Acme Unsuccessful");
            }
        } else if (WebSocketCommon.isAuth(blob) && WebSocketCommon.isHelloResponse(blob)) {
            JSONObject authJson = WebSocketCommon.getMessageJSON(blob);
            Date now = new Date();
            double timeDiff = now.getTime() - startingDate.getTime();
            statsMap.put("ServerRspChallenge", timeDiff);
            long dateTime = 0;
            try {
                RS = authJson.getString("RS");
                QS = authJson.getString("QS");
                dateTime = authJson.getLong("datetime_ns");
            } catch (JSONException e) {
                if (MSTCentralManager.ERROR) MistLog.e(MSTCentralManager.tag, "JSONException in handleMessage in RS/QS extraction " + e.getMessage());
            }
            if (RS == null || QS == null || dateTime <= 0 || RS.length() <= 0 || QS.length() <= 0) {
                mistWebSocketListener.onDisconnected(this, 977, "Server Failed to Respond");
                statsMap.put("Status", "SERVER_AUTH_RESPONSE_NOT_RECEIVED");
            } else {
                String password = (venuePassword.length() / 2) >= 32 ? venuePassword : getSHA256Hash(venuePassword);
                String sVersion2 = getSVersion2(helloVersion, id, model, firmware, helloSuite, serverCertificate, cipherSuite, "SERVER");
                String RScheck = "";
                try {
                    RScheck = OCRA.generateOCRA("", password, counter, QC, QS, "", getSHA256Hash(sVersion2), dateTime);
                    RScheck = RScheck.substring(0, RS.length());
                } catch (Exception e) {
                    if (MSTCentralManager.ERROR) MistLog.e(MSTCentralManager.tag, "Exception in handleMessage in RS calculation " + e.getMessage());
                }
                if (RS.equalsIgnoreCase(RScheck)) {
                    Date date = new Date();
                    long nextDateTime = date.getTime();
                    this.nextDateTime = nextDateTime;
                    sVersion2 = getSVersion2(helloVersion, id, model, firmware, helloSuite, serverCertificate, cipherSuite, "CLIENT");
                    try {
                        RC = OCRA.generateOCRA("", password, counter, QS, QC, "", getSHA256Hash(sVersion2), dateTime);
                        RC = RC.replace(" ", "");
                    } catch (Exception e) {
                        if (MSTCentralManager.ERROR) MistLog.e(MSTCentralManager.tag, "Exception in handleMessage in RC calculations " + e.getMessage());
                    }
                    mistWebSocketListener.onConnectionStatus(this, "Keyhash values matched");
                    this.sendAuthReply();
                } else {
                    mistWebSocketListener.onDisconnected(this, 999, "Auth Failed on Client Side");
                    statsMap.put("Status", "CLIENT_OCRA_AUTH_FAILED");
                }
            }
        } else if (WebSocketCommon.isAuth(blob) && !WebSocketCommon.isHelloResponse(blob)) {
            JSONObject authJson = WebSocketCommon.getMessageJSON(blob);
            Date now = new Date();
            double timeDiff = now.getTime() - startingDate.getTime();
            statsMap.put("AuthStatus", timeDiff);
            boolean authed = false;
            try {
                authed = authJson.getBoolean("authed");
                nextCounter = authJson.getLong("nextcounter");
            } catch (JSONException e) {
                if (MSTCentralManager.ERROR) MistLog.e(MSTCentralManager.tag, "JSONException in handleMessage isAuth " + e.getMessage());
            }
            authStatus = authed;
            if (authed) {
                mistWebSocketListener.onConnectionStatus(this, "Connected Successfully");
                mistWebSocketListener.onConnected(this);
                statsMap.put("Status", "Connected");
                if (getIfShouldSendAlerts())
                    MistAlertMechanism.sendConnectionStats(statsMap, MistIDGenerator.getMistUUID(context));
            } else {
                mistWebSocketListener.onDisconnected(this, 999, "Auth Failed on Server Side");
                statsMap.put("Status", "SERVER_OCRA_AUTH_FAILED");
                if (getIfShouldSendAlerts())
                    MistAlertMechanism.sendConnectionStats(statsMap, MistIDGenerator.getMistUUID(context));
            }
        } else if (WebSocketCommon.isLocationReq(blob)) {
            int handle = WebSocketCommon.getResponseHandle();
            JSONObject messageJson = WebSocketCommon.getMessageJSON(blob);
            mistWebSocketListener.onLocationResponse(this, messageJson.toString(), handle);
        } else if (WebSocketCommon.isNotificationMessage(blob)) {
            JSONObject messageJson = WebSocketCommon.getMessageJSON(blob);
            mistWebSocketListener.onNotificationMessage(this, messageJson.toString());
        } else if(WebSocketCommon.isRestCall(blob)) {
            Integer handle = getHandle(blob);
            String type = RESTHandlerToTypeMapping.get(handle);
            message = WebSocketCommon.getMessage(blob);
            mistRestApiQueryListener.onRestResponse(this, message, type);
        } else if(WebSocketCommon.isTime(blob)) {
            message = WebSocketCommon.getMessage(blob);
            mistWebSocketListener.onReceivedTime(this, message);
        } else {
            JSONObject jsonResponse = WebSocketCommon.getMessageJSON(blob);
            mistWebSocketListener.onMessage(this, jsonResponse.toString());
        }
    }

    private ByteBuffer getMessage() {
        ByteBuffer payloadData = fragmentData.getPayloadData();
        byte[] bArray = payloadData.array();
        String s = new String(bArray, Charset.forName("UTF-8"));
        if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "getMessage " + s);
        fragmentData = null;
        return payloadData;
    }

    @Override
    public void onFragment(Framedata fragment) {
        boolean isFin = fragment.isFin();
        if (fragmentData == null) {
            fragmentData = fragment;
        } else {
            fragmentData.append(fragment);
        }
        if (isFin) {
            handleMessageBlob(getMessage());
        }
    }

    @Override
    public void onMessage(String message) {
        if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "WebsocketMessage: onMessage: " + message);
        mistWebSocketListener.onMessage(this, message);
    }

    // Callback method gets called when the Websocket closes.
    @Override
    public void onClose(int code, String reason, boolean remote) {
        if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "Disconnected code: " + code + " reason: " + reason + " remote: " + ((remote) ? "yes" : "no"));
        mistWebSocketListener.onDisconnected(this, code, reason);
        messageType = MessageType.CONNECTION_CLOSED;
        statsMap.put("Status", "OTHER_ERROR_ISSUES");
    }

    // Callback method gets called when there is an error with the connection.
    // This method is responsible to notify the client about any errors that may arise.
    @Override
    public void onError(Exception e) {
        mistWebSocketListener.onError(e);
        statsMap.put("Status", "OTHER_ERROR_ISSUES");
        if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "onError " + e.getMessage());
    }

    // This method is used to send REST queries to the EP Service. Few examples of REST queries
    // access services like zones information and maps.
    protected void sendRestQuery(String query, final String RESTType) {
        if (RESTType.equalsIgnoreCase("maps")) {
            if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "ep-rest map counter = " + RESTHandleCounter);
            Iterator iterator = RESTHandlerToTypeMapping.keySet().iterator();
            while(iterator.hasNext()) {
                Integer key = (Integer) iterator.next();
                if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "ep-rest map = " + key + " " + RESTHandlerToTypeMapping.get(key));
            }
        }
        final int handleNumber;
        if (RESTHandlerToTypeMapping.containsValue(RESTType)) {
            Iterator iterator = RESTHandlerToTypeMapping.entrySet().iterator();
            int tempHandleNumber = 0;
            while (iterator.hasNext()) {
                Map.Entry<Integer, String> pair = (Map.Entry<Integer, String>) iterator.next();
                if ((pair.getValue()).equals(RESTType)) {
                    tempHandleNumber = pair.getKey();
                }
            }
            handleNumber = tempHandleNumber;
        } else {
            RESTHandlerToTypeMapping.put(RESTHandleCounter, RESTType);
            int tempHandleNumber = RESTHandleCounter;
            handleNumber = tempHandleNumber;
            RESTHandleCounter++;
        }

        // Constructing a message to be sent to the server.
        String handleNumberString = Integer.toString(handleNumber).charAt(0) + "";
        final Framedata frame = specialAssemble("ep-rest", '\u0001', '\u0002', handleNumberString.charAt(0), query);
        byte[] bArray = frame.getPayloadData().array();

        // Log
        if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "Sending rest = " + new String(bArray, Charset.forName("UTF-8")));

        mistWebSocketListener.onConnectionStatus( this, "Sending Rest Query");
        this.sendFrame(frame);
    }

    // This method is used to send REST queries to the EP Service. Few examples of REST queries
    // access services like zones information and maps.
    protected void sendFullRestQuery(JSONObject requestObject, final String RESTType) {
        final int handleNumber;
        if (RESTHandlerToTypeMapping.containsValue(RESTType)) {
            Iterator iterator = RESTHandlerToTypeMapping.entrySet().iterator();
            int tempHandleNumber = 0;
            while (iterator.hasNext()) {
                Map.Entry<Integer, String> pair = (Map.Entry<Integer, String>) iterator.next();
                if ((pair.getValue()).equals(RESTType)) {
                    tempHandleNumber = pair.getKey();
                }
            }
            handleNumber = tempHandleNumber;
        } else {
            RESTHandlerToTypeMapping.put(RESTHandleCounter, RESTType);
            int tempHandleNumber = RESTHandleCounter;
            handleNumber = tempHandleNumber;
            RESTHandleCounter++;
        }

        String handleNumberString = Integer.toString(handleNumber).charAt(0) + "";
        String requestString = requestObject.toString().replace("\\", "");
        if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "requestString: " + requestString);

        // Constructing a message to be sent to the server.
        final Framedata frame = specialAssemble("ep-rest", '\u0001', '\u0002', handleNumberString.charAt(0), requestString);

        byte[] bArray = frame.getPayloadData().array();
        // Log
        if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "Sending rest = " + new String(bArray, Charset.forName("UTF-8")));

        mistWebSocketListener.onConnectionStatus( this, "Sending Rest Query");
        this.sendFrame(frame);
    }

    // This method is used to request the current time.
    protected void sendGetTime() {
        String timeQuery = "Get Current Time";
        Framedata frame = specialAssemble("get-time", '\u0001', '\u0002', 1, timeQuery);
        byte[] bArray = frame.getPayloadData().array();
        this.sendFrame(frame);
    }

    // This method is used to send a Location Request to the EP Service.
    protected void sendRequestData(String request, long lat, long lon) {
        handleCounter++;
        // Handle counter should accept only 1 to 127 as values.
        if (handleCounter < 1 || handleCounter > 127)
            handleCounter = 1;

        // Making a copy of handleCounter so that the new value meant for the next Location Request
        // doesn't affect the one meant for the immediate request.
        int handleCount = handleCounter;

        // Constructing a message to be sent to the server.
        Framedata frame = specialAssemble("ep-req", '\u0001', '\u0002', handleCount, request);
        byte[] bArray = frame.getPayloadData().array();

        mistWebSocketListener.onConnectionStatus( this, "Sending Location Request#" +
                    handleCount);
        if (mistCommonManager != null)
            mistCommonManager.setUnansweredRequest(handleCount, System.currentTimeMillis(), lat, lon, false);
        this.sendFrame(frame);
    }

    // This method is used to send a Location Request to the EP Service.
    protected void sendRequestData(String request, long lat, long lon, boolean resend, long sentDate) {
        handleCounter++;
        // Handle counter should accept only 1 to 127 as values.
        if (handleCounter < 1 || handleCounter > 127)
            handleCounter = 1;

        // Making a copy of handleCounter so that the new value meant for the next Location Request
        // doesn't affect the one meant for the immediate request.
        int handleCount = handleCounter;

        // Constructing a message to be sent to the server.
        Framedata frame = specialAssemble("ep-req", '\u0001', '\u0002', handleCount, request);
        byte[] bArray = frame.getPayloadData().array();

        if (resend) {
            mistWebSocketListener.onConnectionStatus(this, "Resending Location Request#" +
                    handleCount);
        } else {
            mistWebSocketListener.onConnectionStatus(this, "Sending Location Request#" +
                    handleCount);
        }

        if (mistCommonManager != null) {
            if (!resend) {
                mistCommonManager.setUnansweredRequest(handleCount, System.currentTimeMillis(), lat, lon, false);
            } else {
                mistCommonManager.setUnansweredRequest(handleCount, sentDate, lat, lon, true);
            }
        }
        this.sendFrame(frame);
    }

    // This method is used to send a Location Request to the EP Service.
    protected void sendRequestData(byte[] request, long lat, long lon) {
        handleCounter++;
        // Handle counter should accept only 1 to 127 as values.
        if (handleCounter < 1 || handleCounter > 127)
            handleCounter = 1;

        // Making a copy of handleCounter so that the new value meant for the next Location Request
        // doesn't affect the one meant for the immediate request.
        int handleCount = handleCounter;

        // Constructing a message to be sent to the server.
        Framedata frame = specialAssemble("ep-req", '\u0001', '\u0002', handleCount, request);
        byte[] bArray = frame.getPayloadData().array();

        mistWebSocketListener.onConnectionStatus( this, "Sending Location Request#" +
                handleCount);
        if (mistCommonManager != null)
            mistCommonManager.setUnansweredRequest(handleCount, System.currentTimeMillis(), lat, lon, false);
        this.sendFrame(frame);
    }

    // This method is used to send a Location Request to the EP Service.
    protected void sendRequestData(byte[] request, long lat, long lon, boolean resend, long sentDate) {
        handleCounter++;
        // Handle counter should accept only 1 to 127 as values.
        if (handleCounter < 1 || handleCounter > 127)
            handleCounter = 1;

        // Making a copy of handleCounter so that the new value meant for the next Location Request
        // doesn't affect the one meant for the immediate request.
        int handleCount = handleCounter;

        // Constructing a message to be sent to the server.
        Framedata frame = specialAssemble("ep-req", '\u0001', '\u0002', handleCount, request);
        byte[] bArray = frame.getPayloadData().array();

        if (resend) {
            mistWebSocketListener.onConnectionStatus(this, "Resending Location Request#" +
                    handleCount);
        } else {
            mistWebSocketListener.onConnectionStatus(this, "Sending Location Request#" +
                    handleCount);
        }

        if (mistCommonManager != null) {
            if (!resend) {
                mistCommonManager.setUnansweredRequest(handleCount, System.currentTimeMillis(), lat, lon, false);
            } else {
                mistCommonManager.setUnansweredRequest(handleCount, sentDate, lat, lon, true);
            }
        }
        this.sendFrame(frame);
    }

    // This is method is used to send Telemetry information to the EP Service.
    protected void sendTelemetryData( String telemetryData) {
        telemetryHandleCounter++;
        // Handle counter should accept only 1 to 127 as values.
        if( telemetryHandleCounter < 1 || telemetryHandleCounter > 127 )
            telemetryHandleCounter = 1;

        // Making a copy of handleCounter so that the new value meant for the next Telemetry Request
        // doesn't affect the one meant for the immediate request.
        int handleCount = telemetryHandleCounter;

        // Constructing a message to be sent to the server.
        Framedata frame = specialAssemble("ep-telemetry", '\u0001', '\u0002', handleCount, telemetryData);
        byte[] bArray = frame.getPayloadData().array();

        mistWebSocketListener.onConnectionStatus( this, "Sending Telemetry Information#" +
                    handleCount);
        this.sendFrame(frame);
    }

    // This is method is used to send app modified information to the EP Service.
    protected void sendAppModifiedData( String appModified ) {
        appModifiedHandleCounter++;
        // Handle counter should accept only 1 to 127 as values.
        if( appModifiedHandleCounter < 1 || appModifiedHandleCounter > 127 )
            appModifiedHandleCounter = 1;

        // Making a copy of handleCounter so that the new value meant for the next Telemetry Request
        // doesn't affect the one meant for the immediate request.
        int handleCount = appModifiedHandleCounter;

        // Constructing a message to be sent to the server.
        Framedata frame = specialAssemble("ep-telemetry", '\u0001', '\u0002', handleCount, appModified);
        byte[] bArray = frame.getPayloadData().array();

        mistWebSocketListener.onConnectionStatus( this, "Sending App Modified Information#" +
                    handleCount);
        this.sendFrame(frame);
    }

    // This is method is used to send app modified information to the EP Service.
    protected void sendAppModifiedData( byte[] appModified ) {
        appModifiedHandleCounter++;
        // Handle counter should accept only 1 to 127 as values.
        if( appModifiedHandleCounter < 1 || appModifiedHandleCounter > 127 )
            appModifiedHandleCounter = 1;

        // Making a copy of handleCounter so that the new value meant for the next Telemetry Request
        // doesn't affect the one meant for the immediate request.
        int handleCount = appModifiedHandleCounter;

        // Constructing a message to be sent to the server.
        Framedata frame = specialAssemble("ep-telemetry", '\u0001', '\u0002', handleCount, appModified);
        byte[] bArray = frame.getPayloadData().array();

        mistWebSocketListener.onConnectionStatus( this, "Sending App Modified Information#" +
                    handleCount);
        this.sendFrame(frame);
    }

    // This is the first handshake message that is used to authenticate the client.
    private void sendHelloAuth() {
        updateCounter();
        final String qc = getChallenge();
        this.QC = qc;
        Framedata frame = specialAssemble("ep-auth", '\u0001', '\u0002', 0, helloMessage(helloVersion, helloSuite, model, firmware, id, counter, qc).toString());
        byte[] bArray = frame.getPayloadData().array();

        mistWebSocketListener.onConnectionStatus( this, "Sending Hello Auth Message");
        this.sendFrame(frame);
    }

    // This method is used to respond to the server's challenge.
    private void sendAuthReply() {
        Framedata frameAuthReply = specialAssemble("ep-auth", '\u0001', '\u0002', 0, AuthReply(helloVersion, nextDateTime, true, RC).toString());
        byte[] bArray = frameAuthReply.getPayloadData().array();

        mistWebSocketListener.onConnectionStatus( this, "Sending Auth Reply Message");
        this.sendFrame(frameAuthReply);
    }

    // Pings the EP Service.
    private void sendEPPing() {
        Framedata frame = specialAssemble("ping", '\u0001', '\u0002', 0, "Connecting To Acme Networks");
        mistWebSocketListener.onConnectionStatus( this, "Pinging EP Terminator");
        this.sendFrame(frame);
    }

    // This method is used to check the Health of the websocket connection.
    protected void sendHealthCheckPing() {
        messageType = MessageType.HEALTH_CHECK_PING;
        Framedata pingFrame = specialAssemble("ping", '\u0001', '\u0002', 0, "Pinging Websocket For Health Check");
        mistWebSocketListener.onConnectionStatus( this, "Pinging Websocket To Check Health");
        this.sendFrame(pingFrame);
    }

    protected void setIfShouldSendAlerts(boolean sendAlerts) {
        shouldSendAlerts = sendAlerts;
    }

    protected boolean getIfShouldSendAlerts() {
        return shouldSendAlerts;
    }

    private String getInformation(ByteBuffer binMessage) {
        byte[] bArray = binMessage.array();
        return new String(bArray, Charset.forName("UTF-8"));
    }

    private String getSubject(ByteBuffer byteBuffer) {
        byte[] origBuf = byteBuffer.array();
        byte b = origBuf[2];
        byte[] bytes = new byte[b];
        for (int i = 0; i < b; i++)
            bytes[i] = origBuf[i + 3];
        String subject;
        try {
            subject = new String(bytes, "UTF8");
        } catch (UnsupportedEncodingException e) {
            subject = "";
            if (MSTCentralManager.ERROR) MistLog.e(MSTCentralManager.tag, "UnsupportedEncodingException in getSubject: " + e.getMessage());
        }

        return subject;
    }

    private Integer getHandle(ByteBuffer buffer) {
        byte[] origBuf = buffer.array();
        String message;
        try {
            message = new String(origBuf, "UTF8");
        } catch (UnsupportedEncodingException e) {
            message = "";
            if (MSTCentralManager.ERROR) MistLog.e(MSTCentralManager.tag, "UnsupportedEncodingException in getHandle: " + e.getMessage());
        }

        int start = message.indexOf("ep-rest");
        int end = message.indexOf("ep-rest") + 7;
        String handle = message.substring(start, end + 1);
        handle = handle.replaceAll("ep-rest", "");
        if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "ep-rest Handle Received: " + handle);

        return Integer.parseInt(handle);
    }

    private Framedata specialAssemble(String subject, char b1, char b2, int handle, String msg) {
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write(b1);
        os.write(b2);
        os.write(subject.length());
        try {
            os.write(subject.getBytes("UTF8"));
            os.write(handle);
            os.write(msg.getBytes("UTF8"));
        } catch (UnsupportedEncodingException e) {
            if (MSTCentralManager.ERROR) MistLog.e(MSTCentralManager.tag, "UnsupportedEncodingException in specialAssemble: " + e.getMessage());
        } catch (IOException e) {
            if (MSTCentralManager.ERROR) MistLog.e(MSTCentralManager.tag, "IOException in specialAssemble: " + e.getMessage());
        }

        final byte[] finalMessage;
        finalMessage = os.toByteArray();

        Framedata frame = new Framedata() {
            @Override
            public void append(Framedata framedata) {
            }

            @Override
            public boolean isRSV1() {
                return false;
            }

            @Override
            public boolean isRSV2() {
                return false;
            }

            @Override
            public boolean isRSV3() {
                return false;
            }

            @Override
            public Opcode getOpcode() {
                return Opcode.BINARY;
            }

            @Override
            public boolean getTransfereMasked() {
                return false;
            }

            @Override
            public boolean isFin() {
               return true;
            }

            @Override
            public ByteBuffer getPayloadData() {
                return ByteBuffer.wrap(finalMessage);
            }
        };
        return frame;
    }

    private Framedata specialAssemble(String subject, char b1, char b2, int handle, byte[] msg) {
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write(b1);
        os.write(b2);
        os.write(subject.length());
        try {
            os.write(subject.getBytes("UTF8"));
            os.write(handle);
        } catch (UnsupportedEncodingException e) {
            if (MSTCentralManager.ERROR) MistLog.e(MSTCentralManager.tag, "UnsupportedEncodingException in specialAssemble: " + e.getMessage());
        } catch (IOException e) {
            if (MSTCentralManager.ERROR) MistLog.e(MSTCentralManager.tag, "IOException in specialAssemble: " + e.getMessage());
        }

        final byte[] partialMessage;
        partialMessage = os.toByteArray();

        final byte[] finalMessage;
        finalMessage = new byte[partialMessage.length + msg.length];
        for (int i = 0; i < partialMessage.length; i++)
            finalMessage[i] = partialMessage[i];
        for (int i = 0; i < msg.length; i++)
            finalMessage[partialMessage.length + i] = msg[i];

        Framedata frame = new Framedata() {
            @Override
            public void append(Framedata framedata) {
            }

            @Override
            public boolean isRSV1() {
                return false;
            }

            @Override
            public boolean isRSV2() {
                return false;
            }

            @Override
            public boolean isRSV3() {
                return false;
            }

            @Override
            public Opcode getOpcode() {
                return Opcode.BINARY;
            }

            @Override
            public boolean getTransfereMasked() {
                return false;
            }

            @Override
            public boolean isFin() {
                return true;
            }

            @Override
            public ByteBuffer getPayloadData() {
                return ByteBuffer.wrap(finalMessage);
            }
        };
        return frame;
    }

    // This frame is used to send a websocket ping.
    private Framedata pingWebsocket() {
        Framedata pingFrame = new Framedata() {

            @Override
            public void append(Framedata framedata) {
            }

            @Override
            public boolean isRSV1() {
                return false;
            }

            @Override
            public boolean isRSV2() {
                return false;
            }

            @Override
            public boolean isRSV3() {
                return false;
            }

            @Override
            public Opcode getOpcode() {
                return Opcode.PING;
            }

            @Override
            public boolean getTransfereMasked() {
                return false;
            }

            @Override
            public boolean isFin() {
                return true;
            }

            @Override
            public ByteBuffer getPayloadData() {
                ByteBuffer payloadData = ByteBuffer.allocate(20);
                CharBuffer charBuffer = payloadData.asCharBuffer();
                charBuffer.put("Ping");
                return payloadData;
            }
        };
        return pingFrame;
    }

    // This method generates a random alphanumeric challenge.
    private String getChallenge() {
        String challengeString = "";
        char[] symbols = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXZY0123456789".toCharArray();
        int symbol = symbols.length;
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < 43; i++)
            challengeString = challengeString.concat(String.valueOf(symbols[random.nextInt(symbol)]));
        challengeString = challengeString.concat("=");
        return challengeString;
    }

    // This method constructs the hello authentication message.
    private JSONObject helloMessage(int version, int suite, String model, String firmware, String id, long counter, String QC) {
        JSONObject helloMsg = new JSONObject();
        try {
            startingDate = new Date();
            helloMsg.put("version", version);
            helloMsg.put("suite", suite);
            helloMsg.put("model", model);
            helloMsg.put("firmware", firmware);
            helloMsg.put("id", id);
            helloMsg.put("counter", counter);
            helloMsg.put("QC", QC);
        } catch (JSONException e) {
            if (MSTCentralManager.ERROR) MistLog.e(MSTCentralManager.tag, "JSONException in helloMessage: " + e.getMessage());
        }
        return helloMsg;
    }

    // This message constructs the auth reply message.
    private JSONObject AuthReply(int version, long dateTime, boolean authed, String RC) {
        JSONObject helloMsg = new JSONObject();
        try {
            startingDate = new Date();
            helloMsg.put("version", version);
            helloMsg.put("nextdatetime_ns", dateTime);
            helloMsg.put("authed", authed);
            helloMsg.put("RC", RC);
        } catch (JSONException e) {
            if (MSTCentralManager.ERROR) MistLog.e(MSTCentralManager.tag, "JSONException in AuthReply: " + e.getMessage());
        }
        return helloMsg;
    }

    // This method is used to update the counter.
    private void updateCounter() {
        Date date = new Date();
        this.counter = date.getTime();
    }

    public String getSHA256Hash(String password) {
        return Hashing.sha256().hashString(password, Charsets.UTF_8).toString();
    }

    public String getSVersion2( int version, String id, String model, String firmware, int suite, Certificate cert, int cipherSuite, String entity ) {
        byte[] certBytes = null;
        try {
            certBytes = cert.getEncoded();
        } catch (CertificateEncodingException e) {
            if (MSTCentralManager.ERROR) MistLog.e(MSTCentralManager.tag, "CertificateEncodingException in getSVersion2: " + e.getMessage());
        }
        StringBuilder text = new StringBuilder();
        text.append("START");
        text.append(", ");
        text.append("Version");
        text.append(" ");
        text.append(version);
        text.append(", ");

        text.append("ID");
        text.append(" ");
        text.append(id);
        text.append(", ");

        text.append("Model");
        text.append(" ");
        text.append(model);
        text.append(", ");

        text.append("Firmware");
        text.append(" ");
        text.append(firmware);
        text.append(", ");

        text.append("Suite");
        text.append(" ");
        text.append(suite);
        text.append(", ");

        text.append("Cert");
        text.append(" ");
        text.append(new String(Hex.encodeHex(certBytes)));
        text.append(", ");

        text.append("CipherSuite");
        text.append(" ");
        text.append(cipherSuite);
        text.append(", ");

        text.append("Entity");
        text.append(" ");
        text.append(entity);
        text.append(", ");

        text.append("END");
       return text.toString();
    }

    public boolean connectBlocking() throws InterruptedException
    {
        statsMap = new HashMap<>();
        statsMap.put("ConnectStartDate", new Date());
        boolean toReturn = false;
        if (!super.isConnecting() && !super.isOpen())
            toReturn = super.connectBlocking();
        return toReturn;
    }

    public void connect()
    {
        statsMap = new HashMap<>();
        statsMap.put("ConnectStartDate", new Date());
        if (!super.isConnecting() && !super.isOpen()) {
            super.connect();
        }
    }

    public void close() {
        super.close();
        if (getIfShouldSendAlerts()) {
            statsMap = new HashMap<>();
            statsMap.put("Status", "CLIENT_WILLFUL_TERMINATION");
            statsMap.put("DisconnectDate", new Date());
            MistAlertMechanism.sendDisconnection(statsMap, MistIDGenerator.getMistUUID(context));
        }
    }

    public void getSocketInfo() {
    }


    public boolean getSocketConnectionStatus() {
        return getSocket().isConnected();
    }

    public void flushOutputStream() {
        try {
            System.out.println("Socket: Output stream getting flushed");
            getSocket().getOutputStream().flush();
        } catch (IOException e) {
            System.out.println("Socket: IOexception " + e.getMessage());
        }
    }
}
