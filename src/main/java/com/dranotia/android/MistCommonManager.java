package com.dranotia.android;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Request bookkeeping for the location requests: each sent handle is kept with its send time,
 * sequence number and websocket counter until its answer arrives. An answer is handed to the
 * listener with its latency (-1 when the handle is unknown), and the counts of unanswered and
 * timed-out requests are reported whenever they change.
 */
public class MistCommonManager {

    /**
     * A request older than this without an answer is counted as timed out and forgotten.
     */
    static final long REQUEST_TIMEOUT_MS = 8000;

    private final MistCommonManagerListener listener;
    private final Map<Integer, long[]> unansweredRequests = new HashMap<>();
    private long timedOutRequests = 0;

    public MistCommonManager(MistCommonManagerListener listener) {
        this.listener = listener;
    }

    public void setUnansweredRequest(int handle, long sentTime, long seqNum, long websocketCounter, boolean resend) {
        long unanswered;
        synchronized (this) {
            pruneTimedOut(System.currentTimeMillis());
            unansweredRequests.put(handle, new long[]{sentTime, seqNum, websocketCounter});
            unanswered = unansweredRequests.size();
        }
        listener.didUpdateOverallUnansweredRequestsCount(unanswered);
    }

    public void setReceivedResponse(int handle, long receivedTime, String message) {
        long[] request;
        long unanswered;
        synchronized (this) {
            request = unansweredRequests.remove(handle);
            unanswered = unansweredRequests.size();
        }
        long latency = request != null ? receivedTime - request[0] : -1;
        long seqNum = request != null ? request[1] : -1;
        long websocketCounter = request != null ? request[2] : -1;
        listener.didUpdateLatency(latency, seqNum, websocketCounter, message);
        listener.didUpdateOverallUnansweredRequestsCount(unanswered);
    }

    private void pruneTimedOut(long now) {
        boolean changed = false;
        for (Iterator<long[]> it = unansweredRequests.values().iterator(); it.hasNext(); ) {
            if (now - it.next()[0] > REQUEST_TIMEOUT_MS) {
                it.remove();
                timedOutRequests++;
                changed = true;
            }
        }
        if (changed) {
            listener.didUpdateTimedOutRequests(timedOutRequests);
        }
    }
}
