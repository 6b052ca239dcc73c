/*
 * Lets the user choose a custom location, either by picking a city from the autocomplete field or
 * by long-pressing the map, and shows that choice as the single marker on the map. An autocomplete
 * pick goes to PlaceSelectionListener, which starts a PlaceLookupTask on a worker thread; its
 * PlaceResultRunnable then replaces customLocation and the marker on the UI thread. A long press
 * reverse-geocodes the point on a worker thread to build a display name. Save sends an OkHttp
 * request with the coordinates, and the reply reaches LocationRequestCallback.
 * TimeZoneResponseRunnable then either calls finishIfReady, which stores the location and closes,
 * or calls showErrorDialog. customLocation, marker, optionsMenu, mapView and timeZoneReady are
 * package-visible because those helper classes read and write them directly.
 */
package com.evlalor.mymoonphase.controllers;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;

import app.core.AdManager;
import app.core.LifecycleNotifier;
import app.core.LocationCache;
import app.core.WeatherCache;

import com.evlalor.mymoonphase.models.CustomLocation;
import com.evlalor.mymoonphase.models.CustomGeocoder;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Address;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.evlalor.mymoonphase.R;
import com.seatgeek.placesautocomplete.PlacesAutocompleteTextView;
import com.seatgeek.placesautocomplete.model.AutocompleteResultType;

import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import androidx.core.graphics.Insets;

public class ChangeLocationActivity extends AppCompatActivity implements LifecycleNotifier.LifecycleListener {

    /**
     * The map's own lifecycle methods must be forwarded from each matching activity callback below
     * (create, start, resume, pause, stop, destroy, low memory, save state).
     */
    MapView mapView;
    /**
     * Set only in onCreateOptionsMenu, so it is null until the menu exists; every access to the
     * save item is wrapped in try for that reason.
     */
    Menu optionsMenu;
    /**
     * The current pick. Each new pick gets a fresh object rather than an edit of the old one, so
     * the long-press reply can compare identities to detect a stale result. Helper classes read it
     * to place the marker and to set the time zone.
     */
    CustomLocation customLocation;
    /**
     * At most one marker is kept: each path removes this one before adding a new one and storing
     * it back here.
     */
    Marker marker;
    private RelativeLayout adContainer;
    private PlacesAutocompleteTextView placesInput;
    private ProgressBar progressBar;
    private AlertDialog.Builder errorDialogBuilder;
    /**
     * Set to true only when a save request is sent. Together with timeZoneReady it gates
     * finishIfReady.
     */
    private boolean requestPending;
    /**
     * Reset to false on each save and set to true by TimeZoneResponseRunnable once a non-empty
     * time zone has been stored on customLocation.
     */
    boolean timeZoneReady;

    /**
     * Does nothing unless a save was requested and its time zone arrived. It then persists
     * customLocation through LocationCache, clears the cached weather entries, hides the spinner
     * and closes the screen.
     */
    final void finishIfReady() {
        if (timeZoneReady && requestPending) {
            LocationCache.saveCustomLocation(ChangeLocationActivity.this, customLocation);
            WeatherCache.setWeatherEntries(null);
            try {
                progressBar.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            ChangeLocationActivity.this.finish();
        }
    }

    /**
     * Called from the UI thread and from the PlaceLookupTask worker thread. The dialog itself is
     * always built inside runOnUiThread on the given activity, and each step swallows its own
     * exceptions so that a failure to report an error never propagates.
     */
    final void showErrorDialog(final Activity activity) {
        try {
            progressBar.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        errorDialogBuilder = new AlertDialog.Builder(activity)
                                .setTitle(getString(R.string.error_details_title))
                                .setCancelable(true)
                                .setMessage(getString(R.string.change_location_error_message))
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                        errorDialogBuilder.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Required by LifecycleListener; this screen takes no action on weather or location updates.
     */
    @Override
    public void onWeatherUpdated() {

    }

    @Override
    public void onLocationUpdated() {

    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            // The is_phone resource picks the rule: phones are locked to portrait, and other
            // devices may rotate freely.
            if (getResources().getBoolean(R.bool.is_phone)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            EdgeToEdge.enable(this);
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        try {
            // Passing false requests light status-bar icons, which suit a dark bar drawn behind
            // edge-to-edge content.
            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false);
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        try {
            if (getResources().getBoolean(R.bool.is_phone)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        setContentView(R.layout.activity_change_location);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // With edge-to-edge enabled, the toolbar would sit under the status bar. Its top padding
        // is set to the system-bar top inset, and any other padding is reset to 0.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            int top = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
            v.setPadding(0, top, 0, 0);
            return insets;
        });

        mapView = findViewById(R.id.map);
        placesInput = findViewById(R.id.places_input);
        progressBar = findViewById(R.id.progress_bar);

        try {
            adContainer = findViewById(R.id.adContainerRL);
            // This screen shows no banner: the banner is hidden here, and again in onResume, and
            // the ad objects are destroyed.
            AdManager.getInstance(ChangeLocationActivity.this).hideBannerAd(adContainer, ChangeLocationActivity.this, R.id.adViewBA);
            AdManager.getInstance(ChangeLocationActivity.this).destroyAds();
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        // Final reference captured by the lambdas and anonymous callbacks below.
        final ChangeLocationActivity activity = this;

        // Keep the map's bottom padding clear of the system bars
        ViewCompat.setOnApplyWindowInsetsListener(mapView, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Each inset dispatch queues a new MapInsetsCallback holding that snapshot of the
            // insets, so the most recent dispatch sets the map padding last.
            mapView.getMapAsync(new MapInsetsCallback(activity, systemBars));
            return insets;
        });

        try {
            placesInput.setBackgroundColor(Color.BLACK);
        } catch (Exception e) {
            e.printStackTrace();
        }

        placesInput.setLanguageCode(getString(R.string.places_langauge_code));
        // Suggestions start after a single typed character.
        placesInput.setThreshold(1);

        // The cached location is loaded first; a restored bundle then overrides it, so an unsaved
        // pick survives recreation. The restored value is null if nothing was picked before the
        // state was saved.
        customLocation = LocationCache.getCustomLocation(this);

        if (savedInstanceState != null) {
            try {
                customLocation = (CustomLocation)savedInstanceState.getSerializable("customLocation");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (customLocation != null) {
            // Shows the current name without focusing the field, so the suggestion popup is not
            // opened on entry.
            placesInput.setText(customLocation.getName());
            placesInput.clearFocus();
        }
        placesInput.setHint(R.string.places_hint);
        placesInput.setResultType(AutocompleteResultType.CITIES_ONLY);
        // The same activity is passed as both owner and host.
        placesInput.setOnPlaceSelectedListener(
                new PlaceSelectionListener(this, this)
        );

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        if (mapView != null) {
            // MapView requires onCreate with the saved bundle before getMapAsync or any other
            // lifecycle call.
            mapView.onCreate(savedInstanceState);
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    try {
                        googleMap.setMapColorScheme(2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Drops any marker left from an earlier map-ready pass before the current
                    // location is drawn again.
                    if (marker != null) {
                        marker.remove();
                    }

                    if (customLocation != null) {
                        LatLng latLng = new LatLng(customLocation.getLatitude(), customLocation.getLongitude());
                        marker = googleMap.addMarker(new MarkerOptions().title(customLocation.getName()).position(latLng));
                        // Centers on the current location at zoom level 8.
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 8));
                    }

                    // A long press replaces the pick with the pressed coordinates; the name is
                    // resolved afterwards by reverse geocoding.
                    googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                        @Override
                        public void onMapLongClick(final LatLng latLng) {
                            if (marker != null) {
                                marker.remove();
                            }

                            // The map is fetched again because the outer googleMap parameter is
                            // not available in this scope.
                            mapView.getMapAsync(new OnMapReadyCallback() {
                                @Override
                                public void onMapReady(GoogleMap googleMap) {
                                    marker = googleMap.addMarker(new MarkerOptions().title(getString(R.string.dropped_location_title)).position(latLng));

                                    // A brand-new object, so that pick identifies this press.
                                    // Until the reply arrives it has coordinates but no name.
                                    customLocation = new CustomLocation();
                                    customLocation.setLatitude(latLng.latitude);
                                    customLocation.setLongitude(latLng.longitude);
                                    // Snapshot used on the UI thread to tell whether a newer press
                                    // or autocomplete pick has replaced this one.
                                    final CustomLocation pick = customLocation;

                                    CustomGeocoder geocoder = new CustomGeocoder(activity);

                                    Thread thread = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // A blocking call, so it runs on this worker thread
                                                // and asks for at most one address. Any exception is
                                                // only logged, and then the name stays unset.
                                                final List<Address> addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);

                                                ChangeLocationActivity.this.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            // A reply for an earlier pick is dropped.
                                                            if (pick != customLocation) {
                                                                return;
                                                            }
                                                            // Kept as the name when the geocoder returns an
                                                            // empty list.
                                                            String name = getString(R.string.unnamed_location);

                                                            if (addresses.size() > 0) {
                                                                String city = addresses.get(0).getLocality();
                                                                String state = addresses.get(0).getAdminArea();
                                                                String country = addresses.get(0).getCountryName();

                                                                if (city == null) {
                                                                    city = "";
                                                                }
                                                                if (state == null) {
                                                                    state = "";
                                                                }
                                                                if (country == null) {
                                                                    country = "";
                                                                }

                                                                // Builds "city, state", and adds the country only
                                                                // when there is no state. City "Springfield", state
                                                                // "Illinois" gives "Springfield, Illinois". City
                                                                // "Lyon", no state, country "France" gives "Lyon,
                                                                // France". With no city, the state "Illinois" first
                                                                // gives ", Illinois", which the leading-separator
                                                                // strip turns into "Illinois". If all three are
                                                                // empty, the unnamed label is used.
                                                                name = "";

                                                                if (city.length() > 0) {
                                                                    name = String.format("%s", city);
                                                                }

                                                                if (state.length() > 0) {
                                                                    name = String.format("%s, %s", name, state);
                                                                }

                                                                if (country.length() > 0 && state.length() == 0) {
                                                                    name = String.format("%s, %s", name, country);
                                                                }

                                                                if (name.startsWith(", ")) {
                                                                    name = name.substring(2);
                                                                }

                                                                if (name.length() == 0) {
                                                                    name = getString(R.string.unnamed_location);
                                                                }
                                                            }

                                                            // Marker, model and text field all receive the same
                                                            // resolved name.
                                                            marker.setTitle(name);
                                                            customLocation.setName(name);

                                                            placesInput.setText(name);
                                                            placesInput.clearFocus();

                                                            try {
                                                                // The save action is shown only after the name is
                                                                // resolved.
                                                                optionsMenu.findItem(R.id.action_save).setVisible(true);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        } catch(Exception ex) {
                                                            ex.printStackTrace();
                                                        }
                                                    }
                                                });

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                    thread.start();
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_change_location, menu);
        // Kept so that the listener and runnables can show or hide the save item later.
        optionsMenu = menu;
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // Unregisters on every destroy, whichever way the screen was left.
            LifecycleNotifier.removeListener(this);
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        try {
            if (mapView != null) {
                mapView.onDestroy();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        try {
            if (mapView != null) {
                mapView.onLowMemory();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The back arrow closes the screen without saving.
        if (id == android.R.id.home) {
            LifecycleNotifier.removeListener(this);
            finish();
        } else if (id == R.id.action_save) {
            // With a pick, saving waits for a time-zone lookup. Without one, the screen simply
            // closes.
            if (customLocation != null) {
                OkHttpClient client = new OkHttpClient();

                // Latitude and longitude are appended using Java's default double-to-string form.
                String reqUrl = "https://www.api.example/app-apis/data/t.php?la=" + customLocation.getLatitude() + "&lo=" + customLocation.getLongitude() + "&a=4";

                Request request = new Request.Builder()
                        .url(reqUrl)
                        .build();

                // display progress bar
                try {
                    progressBar.setVisibility(View.VISIBLE);
                } catch(Exception ex) {
                    ex.printStackTrace();
                }

                // Cleared before sending, so a flag left from an earlier request cannot trigger
                // finishIfReady; requestPending marks that a save is now in flight.
                timeZoneReady = false;
                requestPending = true;

                // OkHttp invokes the callback on its own thread, and the callback posts all UI
                // work back to the main thread.
                client.newCall(request).enqueue(new LocationRequestCallback(this, this));
            }
            else {
                LifecycleNotifier.removeListener(this);
                finish();
            }
        }
        // Falls through to the superclass for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            if (mapView != null) {
                mapView.onPause();
            }
        } catch (Exception e) {
        }

        try {
            AdManager.getInstance(ChangeLocationActivity.this).onPauseAds(this);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // Looked up again because the ad manager is asked to hide the banner on every resume.
            adContainer = findViewById(R.id.adContainerRL);
            try {
                AdManager.getInstance(ChangeLocationActivity.this).hideBannerAd(adContainer, ChangeLocationActivity.this, R.id.adViewBA);
            } catch(Exception ex) {
                ex.printStackTrace();
            }

            if (mapView != null) {
                mapView.onResume();
            }
        } catch (Exception e) {
        }

        try {
            AdManager.getInstance(ChangeLocationActivity.this).onResumeAds(this);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        try {
            mapView.onSaveInstanceState(savedInstanceState);
        } catch (Exception e) {
        }

        try {
            // Written under the same key that onCreate reads back; a null pick is stored as null.
            savedInstanceState.putSerializable("customLocation", customLocation);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Called after the map and pick are written into the bundle.
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            if (mapView != null) {
                mapView.onStart();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        try {
            mapView.onStop();
        } catch (Exception e) {
        }
    }
}
