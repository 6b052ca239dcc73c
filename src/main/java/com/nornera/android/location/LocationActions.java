package com.nornera.android.location;

/**
 * Holds the intent action and extra keys for visit events. These strings are the broadcast
 * contract, so changing one breaks any sender or receiver that still uses the old value.
 */
public class LocationActions
{

    // Intent action about a visit event
    public static final String ACTION_VISIT_EVENT = "com.nornera.android.location.VISIT_EVENT";

    // Extra - Event identifier
    /** @hide */
    public static final String ACTION_VISIT_EVENT_EXTRAS_ID = "com.nornera.android.location.EXTRAS_ID";

    // Extra - Event type
    /** @hide */
    public static final String ACTION_VISIT_EVENT_EXTRAS_TYPE = "com.nornera.android.location.EXTRAS_TYPE";

    // Extra - Location of the event
    public static final String ACTION_VISIT_EVENT_EXTRAS_LOCATION =
            "com.nornera.android.location.EXTRAS_LOCATION";

    // Extra - List of Places
    /** @hide */
    public static final String ACTION_VISIT_EVENT_EXTRAS_PLACES =
            "com.nornera.android.location.EXTRAS_PLACES";

    // Extra - Event timestamp
    /** @hide */
    public static final String ACTION_VISIT_EVENT_EXTRAS_TIMESTAMP =
            "com.nornera.android.location.EXTRAS_TIMESTAMP";

    // Extra - Extra information
    /** @hide */
    public static final String ACTION_VISIT_EVENT_EXTRAS_METADATA =
            "com.nornera.android.location.EXTRAS_METADATA";

}
