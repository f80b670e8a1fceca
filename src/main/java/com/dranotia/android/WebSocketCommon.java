package com.dranotia.android;

import com.dranotia.android.logging.MistLog;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses socket messages laid out as version byte, count byte, subject length byte L, L subject
 * bytes, one response-handle byte, then the payload. Example: subject "ep-req" gives L = 6, the
 * handle at index 9 and the payload from index 10, so a 20-byte message carries 10 payload bytes.
 */
public class WebSocketCommon {

    private static final String tag = "WebSocketCommon";

    /**
     * This method will return subject of the message. Byte 0 is the version, byte 1 the count and byte 2 the subject length.
     * So subject would be from byte 3
     * @param message ByteBuffer of the message
     * @return Subject of the message
     */
    protected static String getSubject(ByteBuffer message){
        // Reads the backing array from index 0, so the buffer must be array-backed with the
        // message starting at array offset 0; position and limit are not consulted.
        byte [] msg = message.array();
        String subject = "";
        if (msg.length < 3) {
            return subject;
        }
        // Masked so that lengths 128 to 255 do not turn negative; the subject length is always 0
        // to 255.
        int size = msg[2] & 0xFF;
        // A truncated message yields "" instead of an index error, so every is* check below is
        // false for it.
        if (msg.length < size + 3) {
            return subject;
        }

        byte [] subByte = new byte[size];
        for (int i=0;i<size;i++){
            subByte[i] = msg[i+3];
        }

        try{
            subject = new String(subByte,"UTF8");
        }catch (UnsupportedEncodingException e){
            // TODO need code to resolve exception here
            if(MSTCentralManager.ERROR) MistLog.e(tag, "UnsupportedEncodingException in getSubject " + e.getMessage());
        }

        return subject;
    }

    /**
     * Strips version, count, subject length, subject and response handle from the message.
     * For "ep-req" messages the response handle is remembered.
     * @param message ByteBuffer of the message
     * @return Payload after removing header, version, length, subject and handle.
     */
    protected static byte[] specialDisassemble(ByteBuffer message){
        byte [] msg = message.array();
        if (msg.length < 3) {
            return new byte[0];
        }
        int v = msg[0];     // version
        int count = msg[1]; // count
        int l = msg[2] & 0xFF;     // length
        // Needs one byte more than getSubject because the response handle follows the subject; a
        // message with a subject but no handle byte gives an empty payload here.
        if (msg.length < l + 4) {
            return new byte[0];
        }
        String subject = "";
        byte [] subByte = new byte[l];
        for (int i=0;i<l;i++){
            subByte[i] = msg[i+3];
        }

        try{
            subject = new String(subByte,"UTF8");
        }catch (UnsupportedEncodingException e){
            // TODO need code to resolve exception here
            if(MSTCentralManager.ERROR) MistLog.e(tag, "UnsupportedEncodingException in specialDisassemble " + e.getMessage());
        }

        int handle = (char) msg[l+3];       // response handle
        // Every ep-req message passing through here overwrites the shared handle, so
        // getResponseHandle must be read before the next ep-req is disassembled.
        if(subject.equalsIgnoreCase("ep-req"))
            responseHandle = handle;

        byte [] retVal = new byte[msg.length - l-4];
        for(int i = 0; i< retVal.length; i++){
            retVal[i] = msg[i + l+4]; //This has to be l+4 (needs to remove one  more as response handle takes one byte)
        }

        return retVal;
    }

    /**
     * Shared by all callers; 0 until the first ep-req message is disassembled.
     */
    private static int responseHandle;

    /**
     * This method gets response handle from the response
     * @return  Response handle from response
     */
    protected static int getResponseHandle(){
        return responseHandle;
    }

    /**
     * Get the message after removing header elements and return it as JSON
     * @param message ByteBuffer of the message
     * @return JSONObject of the message
     */
    protected static JSONObject getMessageJSON(ByteBuffer message){
        // Never returns null: an empty payload, undecodable bytes or invalid JSON all give an
        // empty object, which has() treats as missing every key.
        byte[] mgs = specialDisassemble(message);
        JSONObject o = new JSONObject();
        String ms = "";
        try {
            ms = new String(mgs, "UTF-8");
            o = new JSONObject(ms);
        }catch (UnsupportedEncodingException e){
            if(MSTCentralManager.ERROR) MistLog.e(tag, "UnsupportedEncodingException issue in getMessageJSON " + ms);
        }catch (JSONException e){
            if(MSTCentralManager.ERROR) MistLog.e(tag, "JSONException issue in getMessageJSON " + ms);
        }
        return  o;
    }

    /**
     * Get the message after removing header elements
     * @param message ByteBuffer of the message
     * @return message
     */
    protected static String getMessage(ByteBuffer message){
        byte[] mgs = specialDisassemble(message);
        String ms = "";
        try {
            ms = new String(mgs, "UTF-8");
        }catch (UnsupportedEncodingException e){
            if(MSTCentralManager.ERROR) MistLog.e(tag, "UnsupportedEncodingException issue in getMessage " + ms);
        }
        return  ms;
    }

    //This is response for get-time from server
    protected static boolean isTime(ByteBuffer message){
        if(getSubject(message).equalsIgnoreCase("get-time")){
            return true;
        }
        return false;
    }

    //Response after sending ping
    protected static boolean isPong(ByteBuffer message){
        if(getSubject(message).equalsIgnoreCase("pong")){
            return true;
        }
        return false;
    }

    //Response for ep-auth
    protected static boolean isAuth(ByteBuffer message){
        if(getSubject(message).equalsIgnoreCase("ep-auth")){
            return true;
        }
        return false;
    }

    //This is to know whether it is a rest callback or not
    protected static boolean isRestCall(ByteBuffer message){
        if(getSubject(message).equalsIgnoreCase("ep-rest")){
            return true;
        }
        return  false;
    }

    /**
     * This is to check whether it is an ep-loc-single POST request or not
     * If it is "ep-req" subject and if it has "ReplyPath" key in the message, consider it as location request
     * @param message ByteBuffer of message to be checked for ep-loc-single POST request
     * So it is "ep-req" and it has "ReplyPath" field
     * @return true if it is ep-loc-single POST request else false
     */
    protected static boolean isLocationReq(ByteBuffer message){
        //ReplyPath in JSON and "ep-req" subject means it is "ep-loc-single" POST request
        if(getSubject(message).equalsIgnoreCase("ep-req") &&
                getMessageJSON(message).has("ReplyPath")){
            // Kept for its side effect of recording this ep-req message's response handle; the
            // returned bytes are not used.
            byte[] mgs = specialDisassemble(message); // do not remove this
            return true;
        }
        return false;
    }

    /**
     * check if this is MQTT notification message or not
     * "message" should be in JSONObject, if not just drop it
     * @param message message to be checked for MQTT message
     * @return true if it is "ep-client-msg" else false
     */
    protected static boolean isNotificationMessage(ByteBuffer message) {
        String subject = getSubject(message);
        if (subject.equalsIgnoreCase("ep-client-msg")) {
            JSONObject jsonObject = getMessageJSON(message);
            if (jsonObject.has("message")) {
                return true;
            }
        }
        return false;
    }


    /**
     * This method is only used to distinguish hello message from history response,
     * Socket signature and key exchange etc
     * @param message message has to be validated
     * @return true if the message is a hello response
     */
    protected static boolean isHelloResponse(ByteBuffer message){
        // Besides returning the payload, this records the response handle when the subject is
        // ep-req.
        byte[] mgs = specialDisassemble(message); //do not remove this

        JSONObject o = new JSONObject();
        String subj = getSubject(message);
        if(MSTCentralManager.DEBUG) MistLog.d(tag,"Subject: "+getSubject(message));

        String ms = "";
        try{
            ms = new String(mgs, "UTF-8");
            o = new JSONObject(ms);
        }catch (UnsupportedEncodingException e){
            if(MSTCentralManager.ERROR) MistLog.e(tag, "UnsupportedEncodingException in isHelloResponse " + e.getMessage());
        }catch (JSONException e){
            if(MSTCentralManager.ERROR) MistLog.e(tag, "JSONException in isHelloResponse " + e.getMessage());
        }

        // All five fields must be present; one missing field, or a payload that is not JSON, means
        // this is not a hello response.
        if(o.has("version") && o.has("RS") && o.has("suite") && o.has("datetime_ns") && o.has("QS")){
            return true;
        }


        return false;
    }


}
