// Stand-in for seatgeek places-autocomplete's Place (library not served): a chosen suggestion.
package com.seatgeek.placesautocomplete.model;

public class Place {
    public final String description;

    public Place(String description) {
        this.description = description;
    }
}
