// Stand-in for seatgeek places-autocomplete's OnPlaceSelectedListener (library not served).
package com.seatgeek.placesautocomplete;

import com.seatgeek.placesautocomplete.model.Place;

public interface OnPlaceSelectedListener {
    void onPlaceSelected(Place place);
}
