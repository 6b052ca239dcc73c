package com.nornera.android.location;

/**
 * Event that carries no data
 */
public class EmptyEvent
        implements Event
{

}
