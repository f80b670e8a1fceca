/*
 * Receives per-answer latency with its sequence number, websocket counter and message, plus
 * unanswered and timed-out request counts.
 */
package com.dranotia.android;

public interface MistCommonManagerListener {
    void didUpdateLatency(long responseLatency, long responseSeqNum, long responseWebsocketCounter, String message);

    void didUpdateOverallUnansweredRequestsCount(long unansweredRequests);

    void didUpdateTimedOutRequests(long timedOutRequests);
}
