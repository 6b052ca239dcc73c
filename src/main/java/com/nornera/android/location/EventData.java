package com.nornera.android.location;

import android.os.Bundle;
import android.support.annotation.NonNull;

/**
 * Event carrying a type key and its data
 */
public class EventData
        implements Event
{

    /**
     * The key for the event type
     */
    private final String key;

    /**
     * The data carried by the event
     */
    private final Bundle data;

    /**
     * Default constructor
     *
     * @param key  Key corresponding to the event type
     * @param data The data carried by the event
     */
    public EventData(@NonNull String key, Bundle data)
    {
        // The key must not be null; data may be null. The bundle is stored as given, so later
        // changes to it show through getData.
        this.key = key;
        this.data = data;
    }

    /**
     * Gets the event type key corresponding to the event data
     *
     * @return The type key for the event data
     */
    public String getKey()
    {
        return key;
    }

    /**
     * Gets the data carried by the event
     */
    public Bundle getData()
    {
        return data;
    }

}
