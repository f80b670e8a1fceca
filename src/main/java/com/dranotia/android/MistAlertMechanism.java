/*
 * Posts short JSON messages to webhook URLs in Slack's incoming-webhook shape (channel, username,
 * icon_emoji, text). Each method builds a HashMap of those fields, serializes it with JSONObject
 * and POSTs it with UrlConnectionHttpHandler, logging only the status code. Every exception is
 * caught and logged, so callers never see a failure. sendSlackAlert and sendHeartBeatwithMistID
 * block the calling thread, while sendConnectionStats and sendDisconnection start a new Thread on
 * each call.
 */
package com.dranotia.android;

import android.util.Log;

import com.dranotia.android.http.Request;
import com.dranotia.android.http.Response;
import com.dranotia.android.http.UrlConnectionHttpHandler;

import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MistAlertMechanism {

    public static final String TAG = MistAlertMechanism.class.getSimpleName();
    /**
     * These URL fields are public and not final, so any code may reassign them; each send reads
     * the current value when it builds its URL.
     */
    public static String kAlert = "https://hooks.slack.com/services/YOUR_ALERT_WEBHOOK_PATH";
    public static String kConnectionStats = "https://hooks.slack.com/services/YOUR_CONNECTION_STATS_WEBHOOK_PATH";
    public static String kHeartBeat = "https://hooks.slack.com/services/YOUR_HEARTBEAT_WEBHOOK_PATH";

    /**
     * messageType picks the bot persona and also prefixes the text; a null messageType throws
     * inside the try and is only logged.
     */
    public static void sendSlackAlert(String errMsg, String mistID, String messageType){


        try {
            String username = "alertbot";
            String iconEmoji = ":glitch_crab:";

            // Matching ignores case, so "clear" selects clearbot; anything other than CLEAR,
            // MESSAGE or MSG keeps alertbot with the default icon.
            if(messageType.toUpperCase().equalsIgnoreCase("CLEAR")){
                iconEmoji = ":innocent:";
                username = "clearbot";
            }
            else if(messageType.toUpperCase().equalsIgnoreCase("MESSAGE") || messageType.toUpperCase().equalsIgnoreCase("MSG")){
                iconEmoji = ":envelope:";
                username = "msgbot";
            }

            Map<String, String> parms = new HashMap<String, String>();

            parms.put("channel", "#sdk-alerts");
            parms.put("username", username);
            parms.put("icon_emoji", iconEmoji);

            // For example, messageType "MSG", mistID "abc" and errMsg "lost" give "MSG from abc:
            // lost at " followed by the current Date's toString.
            parms.put("text", String.format("%s from %s: %s at %s", messageType, mistID, errMsg, new Date()));

            JSONObject jsonObject = new JSONObject(parms);
            URL url = new URL(kAlert);
            Request request = new Request(url, "POST", jsonObject.toString().getBytes(), null);
            UrlConnectionHttpHandler urlConnectionHttpHandler = new UrlConnectionHttpHandler();
            Response resp = urlConnectionHttpHandler.execute(request);

            // The response body is ignored; only the status code is logged.
            Log.i(TAG, "sendSlackAlert" + resp.statusCode);


        }catch (Exception e){
            Log.e(TAG, "sendSlackAlert" + e.getMessage());
        }

    }

    /**
     * Synchronous like sendSlackAlert; the given mistID becomes the displayed username.
     */
    public static void sendHeartBeatwithMistID(String mistID){
        try {
            Map<String, String> parms = new HashMap<String, String>();

            Date date = new Date();
            parms.put("channel", "#sdk-heart-beat");
            parms.put("username", mistID);
            parms.put("text", String.format("%s I'm Alive", date));

            JSONObject jsonObject = new JSONObject(parms);
            URL url = new URL(kHeartBeat);
            Request request = new Request(url, "POST", jsonObject.toString().getBytes(), null);
            UrlConnectionHttpHandler urlConnectionHttpHandler = new UrlConnectionHttpHandler();
            Response resp = urlConnectionHttpHandler.execute(request);

            Log.i(TAG, "sendHeartBeatwithMistID" + resp.statusCode);


        }catch (Exception e){
            Log.e(TAG, "sendHeartBeatwithMistID" + e.getMessage());
        }
    }

    /**
     * The parameters are final so the anonymous Runnable can capture them; the map is read when
     * the thread runs, so changes the caller makes before then may appear in the text.
     */
    public static void sendConnectionStats(final HashMap<String, String> connectionStats, final String mistID){
        new Thread((new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> parms = new HashMap<String, String>();

                    parms.put("channel", "#sdk-connection-stats");
                    parms.put("username", mistID);
                    parms.put("icon_emoji", ":electric_plug:");

                    parms.put("text", connectionStats.toString());

                    JSONObject jsonObject = new JSONObject(parms);
                    URL url = new URL(kConnectionStats);
                    Request request = new Request(url, "POST", jsonObject.toString().getBytes(), null);
                    UrlConnectionHttpHandler urlConnectionHttpHandler = new UrlConnectionHttpHandler();
                    Response resp = urlConnectionHttpHandler.execute(request);

                    Log.i(TAG, "sendConnectionStats: " + resp.statusCode);

                } catch (Exception e) {
                    Log.e(TAG, "sendConnectionStats" + e.getMessage());
                }
            }
        })).start();
    }

    /**
     * Same flow and same URL as sendConnectionStats, but the username gets a "-DISC" suffix, e.g.
     * "abc-DISC", and a raw HashMap is accepted.
     */
    public static void sendDisconnection(final HashMap disconnection, final String mistID){
        new Thread((new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> parms = new HashMap<String, String>();

                    parms.put("channel", "#sdk-connection-stats");
                    parms.put("username", String.format("%s-DISC", mistID));
                    parms.put("icon_emoji", ":no_entry_sign:");

                    parms.put("text", disconnection.toString());

                    JSONObject jsonObject = new JSONObject(parms);
                    URL url = new URL(kConnectionStats);
                    Request request = new Request(url, "POST", jsonObject.toString().getBytes(), null);
                    UrlConnectionHttpHandler urlConnectionHttpHandler = new UrlConnectionHttpHandler();
                    Response resp = urlConnectionHttpHandler.execute(request);

                    Log.i(TAG, "sendDisconnection" + resp.statusCode);

                } catch (Exception e) {
                    Log.e(TAG, "sendDisconnection" + e.getMessage());
                }
            }
        })).start();

        }


}
