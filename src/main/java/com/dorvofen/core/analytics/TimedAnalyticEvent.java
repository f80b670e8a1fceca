/*
 * An analytics event that measures elapsed wall-clock time while leaving out paused spans. The
 * start time is taken at construction, pause and resume add each paused span to pauseOffset, and
 * end fixes the end time once. buildBody adds the resulting duration, in seconds, to the parent's
 * applicationEventData JSON.
 */
package com.dorvofen.core.analytics;

import android.content.Context;
import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

class TimedAnalyticEvent extends AnalyticEvent {

    private static final String TAG = "TimedAnalyticEvent";
    private long startTime;
    /**
     * -1 marks a time that has not been set yet, for both endTime and pauseTime.
     */
    private long endTime = -1;
    private long pauseTime = -1;
    private long pauseOffset = 0;

    public TimedAnalyticEvent(String eventName, String area) {
        super(eventName, area);
        startTime = System.currentTimeMillis();
    }

    public void pause() {
        // A repeated pause keeps the first pause timestamp, so the paused span is not shortened.
        if (pauseTime == -1) {
            pauseTime = System.currentTimeMillis();
        }
    }

    public void resume() {
        long now = System.currentTimeMillis();
        if (pauseTime == -1) {
            return;
        }
        // For example, paused at 10,000 ms and resumed at 13,500 ms adds 3,500 ms to the offset.
        pauseOffset = pauseOffset + (now - pauseTime);
        pauseTime = -1;
    }

    public void end() {
        if (endTime == -1) {
            if (pauseTime != -1) {
                // Ending while paused uses the pause time, so the unfinished paused span is left
                // out without being added to the offset.
                endTime = pauseTime;
            } else {
                endTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * @return duration of timed event in seconds
     */
    public long duration() {
        if (endTime == -1) {
            return -1;
        }
        // Start 0, end 65,000 and offset 5,000 give (65,000 − 0 − 5,000) / 1000 = 60 s. Integer
        // division drops any remainder, and -1 is returned before end is called.
        return (endTime - startTime - pauseOffset) / 1000;
    }

    void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    long getStartTime() {
        return this.startTime;
    }

    @Override
    public String buildBody(Context context, Location location) {
        String parentBody = super.buildBody(context, location);
        String body;

        if (parentBody != null) {
            try {
                JSONObject bodyObject = new JSONObject(parentBody);
                // getJSONObject throws if the parent body lacks this key, which makes the result
                // null.
                JSONObject appEventData = bodyObject.getJSONObject("applicationEventData");

                long elapsedSeconds = duration();
                // The value is -1 when end has not been called.
                appEventData.put("duration", elapsedSeconds);
                bodyObject.put("applicationEventData", appEventData);

                body = bodyObject.toString();
            } catch (JSONException e) {
                body = null;
            }
        } else {
            body = null;
        }
        return body;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        TimedAnalyticEvent that = (TimedAnalyticEvent) o;

        // Two events are equal only when all four timing fields match as well as the parent's
        // fields.
        if (endTime != that.endTime) return false;
        if (pauseOffset != that.pauseOffset) return false;
        if (pauseTime != that.pauseTime) return false;
        if (startTime != that.startTime) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (int) (startTime ^ (startTime >>> 32));
        result = 31 * result + (int) (endTime ^ (endTime >>> 32));
        result = 31 * result + (int) (pauseTime ^ (pauseTime >>> 32));
        result = 31 * result + (int) (pauseOffset ^ (pauseOffset >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "TimedAnalyticEvent [startTime=" + startTime + ", endTime=" + endTime
                + ", pauseTime=" + pauseTime + ", pauseOffset=" + pauseOffset + "]";
    }
}
