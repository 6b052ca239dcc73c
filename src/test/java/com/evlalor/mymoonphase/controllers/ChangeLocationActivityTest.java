/*
 * Tests the location picker with a shadowed platform Geocoder whose answer each test sets; an
 * empty answer leaves a web fallback to resolve names. Picks come from typing into the places
 * field and tapping the first suggestion, or from long-pressing the map. Either way, the marker,
 * the field text and Save's visibility must agree. Save looks up the zone before storing a
 * CustomLocation. Each test starts from a reset process, and windows are marked visible for the
 * whole class so suggestion popups can appear.
 */
package com.evlalor.mymoonphase.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.location.Address;
import android.location.Geocoder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.evlalor.mymoonphase.R;
import com.evlalor.mymoonphase.TestSupport;
import com.evlalor.mymoonphase.models.CustomLocation;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.seatgeek.placesautocomplete.PlacesAutocompleteTextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowLooper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.core.LocationCache;
import app.core.WeatherCache;
import standin.api.ApiStandIn;

/**
 * FedGeocoder is installed for every test in the class, so all Geocoder calls in the app return
 * FedGeocoder.answer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChangeLocationActivityTest.FedGeocoder.class)
public class ChangeLocationActivityTest {

    /** The platform geocoder answering what a test feeds it; empty, so the web fallback answers, unless fed. */
    @Implements(Geocoder.class)
    public static class FedGeocoder {
        /**
         * Static and shared by both lookups, so addresses a test adds answer name searches and
         * reverse lookups alike. start replaces it so no earlier test's addresses carry over.
         */
        static List<Address> answer = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // maxResults is ignored, so every fed address is returned.
            return answer;
        }

        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) {
            return answer;
        }
    }

    /** The host marks shown windows visible, as a device does (a suggestion list shows only in one). */
    @BeforeClass
    public static void markWindowsVisible() {
        // Set before any test builds an activity, and cleared after the class so other test
        // classes keep the default.
        System.setProperty("robolectric.areWindowsMarkedVisible", "true");
    }

    @AfterClass
    public static void clearWindowsVisible() {
        System.clearProperty("robolectric.areWindowsMarkedVisible");
    }

    /** A fresh process and the screen in front, with window focus (a suggestion list needs it too). */
    private static ActivityController<ChangeLocationActivity> start() throws Exception {
        TestSupport.startProcess();
        FedGeocoder.answer = new ArrayList<>();
        // Window focus is given after setup because suggestion popups need it.
        return Robolectric.buildActivity(ChangeLocationActivity.class).setup().windowFocusChanged(true);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        // After about 10 s it checks once more, so a condition that turned true during the last
        // sleep still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Types the text and taps the one suggestion it offers. */
    private static void choose(ChangeLocationActivity activity, String text) throws InterruptedException {
        PlacesAutocompleteTextView input = activity.findViewById(R.id.places_input);
        // Focus comes before the text, and the popup is awaited before its first row is tapped, so
        // the typed text must yield at least one suggestion.
        input.requestFocus();
        input.setText(text);
        waitFor(input::isPopupShowing);
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0);
    }

    private static GoogleMap map(ChangeLocationActivity activity) {
        // The one-element array lets the callback lambda store the map. The looper is idled so the
        // callback runs before map[0] is read; if it never runs, null is returned.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(R.id.map)).getMapAsync(m -> map[0] = m);
        ShadowLooper.idleMainLooper();
        return map[0];
    }

    /** Long-presses the map view at the pixel that shows lat/lon around the camera target. */
    private static void longPress(ChangeLocationActivity activity, double lat, double lon) {
        MapView view = activity.findViewById(R.id.map);
        CameraPosition camera = map(activity).getCameraPosition();
        // Web-Mercator scale: 256 dp per tile times 2^zoom tiles span 360°. Example: density 2 and
        // zoom 8 give 360 / (256·2·256) ≈ 0.00275° per pixel.
        double degreesPerPixel = 360.0 / (256.0 * view.getResources().getDisplayMetrics().density * Math.pow(2, camera.zoom));
        int bottom = ViewCompat.getRootWindowInsets(view).getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
        float x = (float) (view.getWidth() / 2.0 + (lon - camera.target.longitude) / degreesPerPixel);
        // Screen y grows downward, so a higher latitude is subtracted. The bottom system-bar inset
        // is taken off the height to centre on the area where the camera target is drawn. Latitude
        // uses the longitude scale, which is exact only near the target; the assertions allow 1e-3
        // degrees.
        float y = (float) ((view.getHeight() - bottom) / 2.0 - (lat - camera.target.latitude) / degreesPerPixel);
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the looper past the long-press timeout fires the pending long-press while the
        // finger is still down; the UP event then ends the gesture.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    private static boolean saveShown(ChangeLocationActivity activity) {
        // Save's visibility in the toolbar menu is how these tests detect that a pick exists.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_save).isVisible();
    }

    private static String text(ChangeLocationActivity activity) {
        return ((TextView) activity.findViewById(R.id.places_input)).getText().toString();
    }

    private static Address address(String city, String state, String country, double lat, double lon) {
        Address address = new Address(Locale.US);
        address.setLocality(city);
        address.setAdminArea(state);
        address.setCountryName(country);
        address.setLatitude(lat);
        address.setLongitude(lon);
        return address;
    }

    /** Waits for a new error dialog after the given one and closes it. */
    private static void assertErrorDialog(ChangeLocationActivity activity, Dialog previous) throws InterruptedException {
        // Compares dialog identity, so each call needs the dialog from the previous check, or null
        // for the first one.
        waitFor(() -> ShadowDialog.getLatestDialog() != previous);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.change_location_error_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.dismiss();
        // The progress bar must be hidden again once the error has been shown.
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void choosingASearchedCityMarksItOnTheMap() throws Exception {
        ChangeLocationActivity activity = start().get();

        // The fed geocoder is empty, so Tokyo resolves through the fallback; the camera must then
        // centre on the result at zoom 8.
        choose(activity, "Tokyo");
        waitFor(() -> activity.marker != null && "Tokyo".equals(activity.marker.getTitle()));
        assertTrue(saveShown(activity));

        assertEquals("Tokyo", activity.marker.getTitle());
        assertEquals(35.6762, activity.marker.getPosition().latitude, 1e-6);
        assertEquals(139.6503, activity.marker.getPosition().longitude, 1e-6);
        CameraPosition camera = map(activity).getCameraPosition();
        assertEquals(35.6762, camera.target.latitude, 1e-6);
        assertEquals(139.6503, camera.target.longitude, 1e-6);
        assertEquals(8f, camera.zoom, 0f);
        assertEquals("Tokyo", text(activity));
    }

    @Test
    public void longPressDropsANamedMarker() throws Exception {
        ChangeLocationActivity activity = start().get();
        // Names are built from what the address holds: the locality with its admin area, else the
        // country alone. With no fed address and no fallback answer, the unnamed-location string
        // is used.
        String[][] cases = {
                // fed city, state, country; point; expected name
                {"London", "England", "United Kingdom", "51.5074", "-0.1278", "London, England"},
                {null, null, "Ireland", "53.3498", "-6.2603", "Ireland"},
                {null, null, null, "10", "-30", activity.getString(R.string.unnamed_location)}, // nothing, web has none
        };
        for (String[] c : cases) {
            double lat = Double.parseDouble(c[3]), lon = Double.parseDouble(c[4]);
            FedGeocoder.answer = new ArrayList<>();
            // A null country means no address is fed, so the list stays empty.
            if (c[2] != null) FedGeocoder.answer.add(address(c[0], c[1], c[2], lat, lon));
            Object before = activity.marker;
            longPress(activity, lat, lon);
            // A long press first places a marker with the dropped-location title, which is renamed
            // when the lookup returns. Waiting for a new marker with a different title skips that
            // interim state.
            waitFor(() -> activity.marker != before && !activity.getString(R.string.dropped_location_title).equals(activity.marker.getTitle()));

            assertEquals(c[5], activity.marker.getTitle());
            assertEquals(lat, activity.marker.getPosition().latitude, 1e-3);
            assertEquals(lon, activity.marker.getPosition().longitude, 1e-3);
            assertEquals(c[5], text(activity));
            assertTrue(saveShown(activity));
        }
    }

    @Test
    public void saveLooksUpTheZoneStoresThePickAndTheMainScreenUsesIt() throws Exception {
        ChangeLocationActivity activity = start().get();
        // An empty list is set so the check after saving can show that Save cleared the cache to
        // null.
        WeatherCache.setWeatherEntries(new ArrayList<>());
        choose(activity, "Tokyo");
        waitFor(() -> saveShown(activity));

        shadowOf(activity).clickMenuItem(R.id.action_save);
        waitFor(activity::isFinishing);

        // Save must query the time-zone host; this is the path ApiStandIn records.
        assertTrue(ApiStandIn.requests().contains(ApiStandIn.TIME_ZONE + " /app-apis/data/t.php"));
        CustomLocation saved = LocationCache.getCustomLocation(activity);
        assertEquals("Tokyo", saved.getName());
        assertEquals(35.6762, saved.getLatitude(), 1e-4);
        assertEquals(139.6503, saved.getLongitude(), 1e-4);
        assertEquals("Asia/Tokyo", saved.getTimeZoneId());
        assertNull(WeatherCache.getWeatherEntries());

        // The main screen's viewing hint names the place and tells the clearest hour in its zone.
        TimeZone tokyo = TimeZone.getTimeZone("Asia/Tokyo");
        Calendar night = Calendar.getInstance(tokyo);
        night.set(Calendar.HOUR_OF_DAY, 21);
        night.set(Calendar.MINUTE, 0);
        night.set(Calendar.SECOND, 0);
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        iso.setTimeZone(tokyo);
        for (int day = 0; day < 2; day++) { // yesterday too: before 3 AM the app reads the previous day
            // Subtracting whole days of 86400 s keeps 21:00 in Tokyo, which has no daylight saving
            // time. The ISO date is formatted in Tokyo's zone, so each set of samples lands on its
            // local date.
            long at = night.getTimeInMillis() / 1000 - day * 86400L;
            ApiStandIn.putWeather(35.6762, 139.6503, iso.format(at * 1000),
                    new ApiStandIn.Sample(at, 0), new ApiStandIn.Sample(at + 3600, 4));
        }
        DateFormat time = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
        time.setTimeZone(tokyo);
        // Cover 0 at 21:00 and 4 at 22:00 put the lowest at 21:00, so the expected text is the
        // time1 variant naming Tokyo.
        String expected = activity.getString(R.string.moon_viewing_hint_time1, "Tokyo", time.format(night.getTime()));

        // Onboarding is marked done before the main screen is built, so the main screen shows the
        // hint directly.
        TestSupport.skipOnboarding(activity);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView hint = main.findViewById(R.id.hint_text);
        waitFor(() -> expected.equals(hint.getText().toString()));
    }

    @Test
    public void errorsShowTheDialogAndSaveNothing() throws Exception {
        ChangeLocationActivity activity = start().get();

        choose(activity, "Atlantis"); // no match on either geocoder
        assertErrorDialog(activity, null);
        Dialog last = ShadowDialog.getLatestDialog();

        // This fed address has no locality, admin area or country. The lookup returns something,
        // but the pick must still fail, leaving no marker and no Save.
        FedGeocoder.answer.add(address("Null Island", null, null, 0, 0));
        choose(activity, "Null Island");
        assertErrorDialog(activity, last);
        last = ShadowDialog.getLatestDialog();
        assertNull(activity.marker);
        assertFalse(saveShown(activity));

        // Clearing the feed lets Paris resolve through the fallback. Only then is the time-zone
        // host taken down, so only Save fails.
        FedGeocoder.answer.clear();
        choose(activity, "Paris");
        waitFor(() -> saveShown(activity));
        ApiStandIn.setHostDown(ApiStandIn.TIME_ZONE, true);
        shadowOf(activity).clickMenuItem(R.id.action_save);
        assertErrorDialog(activity, last);
        // A failed zone lookup keeps the screen open and stores nothing.
        assertFalse(activity.isFinishing());
        assertNull(LocationCache.getCustomLocation(activity));

        // Up leaves without saving the pick.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
        assertNull(LocationCache.getCustomLocation(activity));

        // Save with no pick closes, asking for no zone.
        ApiStandIn.reset();
        // A second picker is built in the same process, without startProcess.
        ChangeLocationActivity empty = Robolectric.buildActivity(ChangeLocationActivity.class).setup().get();
        shadowOf(empty).clickMenuItem(R.id.action_save);
        assertTrue(empty.isFinishing());
        assertFalse(ApiStandIn.requests().contains(ApiStandIn.TIME_ZONE + " /app-apis/data/t.php"));
        assertNull(LocationCache.getCustomLocation(empty));
    }

    @Test
    public void aPickSurvivesRecreation() throws Exception {
        ActivityController<ChangeLocationActivity> controller = start();
        choose(controller.get(), "Sydney");
        waitFor(() -> controller.get().marker != null && "Sydney".equals(controller.get().marker.getTitle()));

        // recreate destroys and rebuilds the activity through its saved state. The new instance
        // must restore the text, marker, camera and Save visibility.
        controller.recreate();
        ChangeLocationActivity activity = controller.get();
        // Idling lets the new instance's map callbacks run before the checks.
        ShadowLooper.idleMainLooper();

        assertEquals("Sydney", text(activity));
        assertNotNull(activity.marker);
        assertEquals("Sydney", activity.marker.getTitle());
        assertEquals(-33.8688, map(activity).getCameraPosition().target.latitude, 1e-6);
        assertTrue(saveShown(activity));
        shadowOf(activity).clickMenuItem(R.id.action_save);
        waitFor(activity::isFinishing);
        // Saving after recreation still resolves Sydney's zone, which shows that the restored pick
        // kept its coordinates.
        assertEquals("Australia/Sydney", LocationCache.getCustomLocation(activity).getTimeZoneId());
        assertEquals("Sydney", LocationCache.getCustomLocation(activity).getName());
    }
}
