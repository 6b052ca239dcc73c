// Stand-in for seatgeek places-autocomplete's AutocompleteResultType (library not served): the kind
// of places a search asks for.
package com.seatgeek.placesautocomplete.model;

public enum AutocompleteResultType {
    CITIES_ONLY
}
