// Stand-in for seatgeek places-autocomplete's PlacesAutocompleteTextView (library not served).
// There is no Places server here: the one suggestion offered is the text typed, and choosing it
// hands the listener a Place whose description is that text. Result type and language only shape
// server queries, so they are taken and not used.
package com.seatgeek.placesautocomplete;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;

import com.seatgeek.placesautocomplete.model.AutocompleteResultType;
import com.seatgeek.placesautocomplete.model.Place;

import java.util.ArrayList;
import java.util.List;

public class PlacesAutocompleteTextView extends AutoCompleteTextView {
    private OnPlaceSelectedListener listener;

    public PlacesAutocompleteTextView(Context context) {
        super(context);
        init();
    }

    public PlacesAutocompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setAdapter(new TypedTextAdapter(getContext()));
        setOnItemClickListener((parent, view, position, id) -> {
            if (listener != null) {
                listener.onPlaceSelected(new Place((String) parent.getItemAtPosition(position)));
            }
        });
    }

    public void setOnPlaceSelectedListener(OnPlaceSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * This body is empty, so the result type is ignored; the library uses it to narrow its Places
     * queries, and this stub sends none.
     */
    public void setResultType(AutocompleteResultType resultType) {
    }

    /**
     * This body is empty, so the language code is ignored; the library sends it with its Places
     * queries.
     */
    public void setLanguageCode(String languageCode) {
    }

    private static final class TypedTextAdapter extends ArrayAdapter<String> {
        private final Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<String> found = new ArrayList<>();
                // The only suggestion is the trimmed typed text, while the library lists
                // predictions returned by the Places API.
                if (constraint != null && constraint.toString().trim().length() > 0) {
                    found.add(constraint.toString().trim());
                }
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                clear();
                addAll((List<String>) results.values);
            }
        };

        TypedTextAdapter(Context context) {
            super(context, android.R.layout.simple_dropdown_item_1line);
        }

        @Override
        public Filter getFilter() {
            return filter;
        }
    }
}
