package com.dorvofen.core.internal;

import android.content.Context;

import java.util.ArrayList;

/**
 * Interface to a local database for caching events.
 */
public interface AnalyticsCache {

    /**
     * Gets a specific {@link Event} by its id property.
     *
     * @param c  Context Object
     * @param id The id of the Event
     * @return An Event, or null when none has that id
     */
    Event getEventByTaskId(Context c, long id);

    /**
     * Gets all Event Objects currently cached in the database.
     *
     * @param c Context Object
     * @return ArrayList of Event Objects
     */
    ArrayList<Event> getAllEvents(Context c);

    /**
     * Gets all Event Objects of a certain eventType currently cached in the database.
     *
     * @param c    Context Object
     * @param type the eventType being requested
     * @return ArrayList of Event Objects
     */
    ArrayList<Event> getAllEventsByType(Context c, int type);

    /**
     * Queries at most {@code limit} events from the database.
     *
     * @param c     Context
     * @param limit maximum number of records to return.
     * @return arraylist of events from the database
     */
    ArrayList<Event> getFirstNEvents(Context c, int limit);

    /**
     * Gets count of current number of Event rows in the database
     *
     * @param c Context Object
     * @return the number of Event rows
     */
    long getEventsSize(Context c);

    /**
     * Caches a single Event.
     *
     * @param c Context object
     * @param e Event that needs to be cached
     * @return The id of the inserted Event
     */
    long insertEvent(Context c, Event e);

    /**
     * Caches an ArrayList of Events.
     *
     * @param c      Context object
     * @param events Array of Events that need to be cached
     * @return A long array of ids of the inserted Event Objects
     */
    long[] insertEvents(Context c, ArrayList<Event> events);

    /**
     * Deletes multiple Events given an Array of Event ids
     *
     * @param c         Context object
     * @param eventIds Long array of Event ids
     * @return rows affected
     */
    int deleteEventByIds(Context c, Long[] eventIds);

    /**
     * Deletes all cached Events from the db
     *
     * @param c Context object
     * @return rows affected
     */
    int deleteAll(Context c);

}
