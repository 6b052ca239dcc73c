/*
 * Turns coordinates or a place name into a list of Address objects. Each public lookup first asks
 * the Android Geocoder, built once in the constructor with US locale, and calls queryGeocodeApi
 * with a web URL only when that gives no addresses. queryGeocodeApi runs a blocking request on the
 * shared OkHttpClient and maps the JSON results into Address objects. Failures are caught and
 * printed at each step, so callers get a list that may be empty, or null when the web fallback
 * fails before it builds its list.
 */
package com.evlalor.mymoonphase.models;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomGeocoder {

    public static final String TAG = "CustomGeocoder";
    /**
     * Static, so every instance's web fallback reuses one client and its connection pool.
     */
    static OkHttpClient client = new OkHttpClient();
    private Context context;
    private Geocoder mainGeocoder;

    /**
     * If building the Geocoder throws, the trace is printed and mainGeocoder stays null; each
     * lookup then throws inside its own try block and falls through to the web query.
     */
    public CustomGeocoder(Context context) {
        try {
            this.context = context;
            mainGeocoder = new Geocoder(context, Locale.US);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> addressList = null;

        try {
            // The platform lookup asks for a single address; maxResults is passed only to the web
            // fallback.
            addressList = mainGeocoder.getFromLocation(latitude, longitude, 1);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // A null result, or one left unset by an exception, becomes an empty list so the size
        // check below can run.
        if (addressList == null) {
            addressList = new ArrayList<>();
        }

        // Fall back to the web geocoding API when the platform geocoder finds nothing
        if (addressList.size() == 0) {
            // Locale.US keeps the decimal separator a dot, and %f gives six decimals, so latitude
            // 51.5 is sent as la=51.500000.
            String geocodeApiUrl = String.format(Locale.US,"https://api.moonphase.example/app-apis/data/g.php?la=%1$f&lo=%2$f", latitude, longitude);

            try {
                addressList = queryGeocodeApi(geocodeApiUrl, maxResults);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        return addressList;
    }

    public List<Address> getFromLocationName(String locationName, int maxResults) {
        List<Address> addressList = null;

        try {
            addressList = mainGeocoder.getFromLocationName(locationName, 1);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        if (addressList == null) {
            addressList = new ArrayList<>();
        }

        // Fall back to the web geocoding API when the platform geocoder finds nothing
        if (addressList.size() == 0) {
            try {
                // The name is URL-encoded as UTF-8, so New York is sent as loc=New+York.
                addressList = queryGeocodeApi("https://api.moonphase.example/app-apis/data/g.php?loc=" + URLEncoder.encode(locationName, "UTF-8"), maxResults);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        return addressList;
    }

    /**
     * Performs a synchronous GET, which blocks the calling thread, and parses a JSON object with
     * status and results fields. Each result contributes locality, a street line and coordinates.
     */
    private static List<Address> queryGeocodeApi(String geocodeApiUrl, int maxResults) {
        Request request = new Request.Builder()
                .url(geocodeApiUrl)
                .build();

        List<Address> addressList = null;

        try {
            Response response = client.newCall(request).execute();
            String jsonData = response.body().string();
            JSONObject jsonResponse = new JSONObject(jsonData);
            // The list is created only after the body parses as JSON. An IOException or
            // JSONException before this point makes the method return null, while a later one
            // returns the addresses added so far.
            addressList = new ArrayList<>();

            // A status other than OK, compared case-insensitively, leaves the list empty.
            if ("OK".equalsIgnoreCase(jsonResponse.getString("status"))) {
                JSONArray resultsArray = jsonResponse.getJSONArray("results");

                if (resultsArray.length() > 0) {
                    // Stops at maxResults, so a maxResults of 0 or less adds nothing.
                    for (int i = 0; i < resultsArray.length() && i < maxResults; i++) {
                        JSONObject addressResult = resultsArray.getJSONObject(i);
                        Address address = new Address(Locale.getDefault());

                        JSONArray addressComponentsArray = addressResult.getJSONArray("address_components");

                        String streetAddress = "";
                        String streetNumber = "";

                        // A component whose types include locality sets the locality, and
                        // street_number or route fill the two street strings. A later matching
                        // component overwrites an earlier one.
                        for (int j = 0; j < addressComponentsArray.length(); j++) {
                            JSONObject addressComponentObject = addressComponentsArray.getJSONObject(j);
                            JSONArray addressTypeArray = addressComponentObject.getJSONArray("types");

                            for (int k = 0; k < addressTypeArray.length(); k++) {
                                String typeName = addressTypeArray.getString(k);
                                if (typeName.equals("locality")) {
                                    address.setLocality(addressComponentObject.getString("long_name"));
                                }
                                else if (typeName.equals("street_number")) {
                                    streetNumber = addressComponentObject.getString("long_name");
                                }
                                else if (typeName.equals("route")) {
                                    streetAddress = addressComponentObject.getString("long_name");
                                }
                            }
                        }

                        // The route comes before the number, so route Main St with number 12 gives
                        // Main St 12. If both are missing, the line is a lone space.
                        address.setAddressLine(0, streetAddress + " " + streetNumber);

                        // A missing geometry, location, lat or lng key throws a JSONException,
                        // which ends the whole loop and keeps only the addresses already added.
                        address.setLatitude(addressResult.getJSONObject("geometry").getJSONObject("location").getDouble("lat"));
                        address.setLongitude(addressResult.getJSONObject("geometry").getJSONObject("location").getDouble("lng"));

                        addressList.add(address);
                    }
                }
            }
        }
        catch (IOException | JSONException ex) {

        }

        return addressList;
    }

}
