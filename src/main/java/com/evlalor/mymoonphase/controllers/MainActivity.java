/*
 * Runs the main moon-phase screen. It keeps one MoonPhaseFragment in the content frame, and each
 * date or location change made here reaches that fragment as setDateRange followed by updateViews.
 * The menu lets the user go back to the device position or open a manual location screen, whose
 * result returns through locationLauncher. It can also pick a day with a material date picker,
 * share a rendered moon image, or open settings. The activity listens to LifecycleNotifier from
 * onCreate until onDestroy, and keeps LocationCache.isAppVisible true between onStart or onResume
 * and onPause.
 */
package com.evlalor.mymoonphase.controllers;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.evlalor.mymoonphase.models.CustomLocation;
import com.evlalor.mymoonphase.models.MoonPhase;

import app.core.AdManager;
import app.core.AppLifecycleHooks;
import app.core.AppRater;
import app.core.BillingManager;
import app.core.LocationCache;
import app.core.MoonWeatherUpdater;
import app.core.Onboarding;
import app.core.PreferencesBackup;
import app.core.PushRegistration;
import app.core.WeatherCache;
import app.core.WidgetRefresher;
import app.core.LifecycleNotifier;

import app.settings.MoonPhaseFragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import com.evlalor.mymoonphase.R;
import com.evlalor.mymoonphase.views.MoonCalendarDecorator;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Receives weather and location callbacks from LifecycleNotifier and purchase callbacks from the
 * BillingManager created in onCreate.
 */
public class MainActivity extends AppCompatActivity implements LifecycleNotifier.LifecycleListener, BillingManager.BillingListener {
    /**
     * Kept so that onPause can dismiss the location dialog if it is still showing.
     */
    private AlertDialog alertDialog;
    /**
     * Kept so that onPause can dismiss the date picker if it is still visible.
     */
    private MaterialDatePicker datePicker;
    /**
     * Snapshot of the custom location, taken in onCreate and again before the location, pro or
     * settings screens open; onResume compares it with the current location to decide whether to
     * show the location hint.
     */
    private CustomLocation lastLocation;
    /**
     * Assigned only when onCreate adds the fragment itself, so after the framework restores the
     * fragment this stays null until the share action looks it up.
     */
    private MoonPhaseFragment moonFragment;
    /**
     * Makes sure the delayed ad setup in onResume is posted at most once per activity instance.
     */
    private boolean adScheduled;
    /**
     * Registered in onCreate, because the Activity Result API requires registration before the
     * activity is started.
     */
    private ActivityResultLauncher<Intent> locationLauncher;
    private RelativeLayout adContainer;
    private boolean widgetUpdatesScheduled;
    @Override
    public void onWeatherUpdated() {
        // Looks the fragment up by container id rather than using moonFragment, which is null when
        // the fragment was restored.
        MoonPhaseFragment fragment = (MoonPhaseFragment) getSupportFragmentManager().findFragmentById(R.id.contentFrame);
        // Null until the add transaction from onCreate has run, since that commit is carried out
        // asynchronously.
        if (fragment != null) {
            fragment.updateViewingHint();
        }
    }

    /**
     * BillingManager reports to the activity that created it: a tip went through.
     */
    @Override
    public void onSkuOwned() {
        Toast.makeText(getApplicationContext(), R.string.thanks_for_tip, Toast.LENGTH_SHORT).show();
    }

    /**
     * A purchase that did not go through, cancelled ones included: nothing to show.
     */
    @Override
    public void onBillingError() {
    }

    /**
     * Only redraws; unlike the location screen result paths, this does not reset the date range.
     */
    @Override
    public void onLocationUpdated() {
        MoonPhaseFragment fragment = (MoonPhaseFragment)getSupportFragmentManager().findFragmentById(R.id.contentFrame);
        if(fragment != null){
            fragment.updateViews();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        try {
            // Wrapped so that an exception while the base class dispatches the result does not
            // stop the refresh below.
            super.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only this request code triggers a refresh; results from locationLauncher arrive through
        // its own callback instead.
        if (requestCode == 1216) {
            MoonPhaseFragment fragment = (MoonPhaseFragment) getSupportFragmentManager().findFragmentById(R.id.contentFrame);
            if (fragment != null) {
                // Resets the fragment to the present moment; if the location lookup throws, only
                // the time zone step is skipped and the refresh still happens.
                Calendar date = Calendar.getInstance();
                try {
                    if (LocationCache.getCustomLocation(getApplicationContext()) != null) {
                        date.setTimeZone(TimeZone.getTimeZone(LocationCache.getCustomLocation(getApplicationContext()).getTimeZoneId()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                fragment.setDateRange(date.getTime());
                fragment.updateViews();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // The boolean resource can resolve differently for the new configuration, so the
            // orientation lock is applied again here and not only in onCreate.
            if (getResources().getBoolean(R.bool.portrait_only)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Wiped preferences come back from the backup that onResume writes, before anything reads
        // them. Users who granted location already or came before the cutoff skip onboarding.
        PreferencesBackup.restoreIfInvalid(this);
        Onboarding.checkSkipConditions(this);

        try {
            // Lets content draw behind the system bars; the insets listener on the toolbar below
            // makes room for the status bar.
            EdgeToEdge.enable(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Passing false asks for light icons on both the status bar and the navigation bar.
            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false);
            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightNavigationBars(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (getResources().getBoolean(R.bool.portrait_only)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Must come before the findViewById calls below, which need the inflated layout.
        setContentView(R.layout.activity_main);
        try {
            // The callback runs for any result, cancelled ones included, and does the same reset
            // to the present moment as onActivityResult.
            locationLauncher = registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            try {
                                MoonPhaseFragment fragment = (MoonPhaseFragment) getSupportFragmentManager().findFragmentById(R.id.contentFrame);
                                if (fragment != null) {
                                    Calendar date = Calendar.getInstance();
                                    try {
                                        if (LocationCache.getCustomLocation(getApplicationContext()) != null) {
                                            date.setTimeZone(TimeZone.getTimeZone(LocationCache.getCustomLocation(getApplicationContext()).getTimeZoneId()));
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    fragment.setDateRange(date.getTime());
                                    fragment.updateViews();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        // Push the toolbar below the status bar
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            // Only the top inset is applied, as padding, so the toolbar's own content starts below
            // the status bar; the insets are returned unconsumed so other views still receive
            // them.
            int topInset = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
            v.setPadding(0, topInset, 0, 0);
            return insets;
        });

        MoonPhaseFragment fragment = (MoonPhaseFragment) getSupportFragmentManager()
                .findFragmentById(R.id.contentFrame);
        // When the activity is recreated, the fragment manager restores the fragment by itself, so
        // a new one is added only when none exists; otherwise two fragments would stack in the
        // frame.
        if (fragment == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            moonFragment = new MoonPhaseFragment();
            ft.add(R.id.contentFrame, moonFragment);
            // Commits even after the state has been saved, and runs asynchronously.
            ft.commitAllowingStateLoss();
        }
        // Called only for its side effects; the returned manager is not kept.
        BillingManager.getInstance(this,"mmp_donation_main");

        try {
            adContainer = findViewById(R.id.ad_container);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Baseline for the location-change check in onResume.
        lastLocation = LocationCache.getCustomLocation(this);
        // Paired with removeListener in onDestroy.
        LifecycleNotifier.addListener(this);

        try {
            AppRater.countLaunch(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // widgetUpdatesScheduled starts false for each new instance, so this initialization runs
        // once per created activity.
        if (!widgetUpdatesScheduled) {
            WidgetRefresher.initialize(this);
            widgetUpdatesScheduled = true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        final MenuItem pro = menu.findItem(R.id.menu_pro);
        // The pro entry is inflated but hidden; returning true shows the menu.
        pro.setVisible(false);
        return true;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Mirrors addListener in onCreate, so the notifier no longer calls back into a
            // destroyed activity.
            LifecycleNotifier.removeListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        // The dialog offers two paths: OK clears the custom location and goes back to the device
        // position, while Manual opens ChangeLocationActivity through locationLauncher.
        if (itemId == R.id.menu_set_location) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.pref_location_title);
            final Activity activity = this;
            builder.setMessage(R.string.pref_reset_location_summary)
                    .setCancelable(true)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        final DialogInterface dialog, final int id) {
                                    // Clearing the saved location and the cached weather together
                                    // keeps the old location's weather from being shown for the
                                    // device position.
                                    LocationCache.saveCustomLocation(activity, null);
                                    WeatherCache.setWeatherEntries(null);
                                    final MoonPhaseFragment fragment = (MoonPhaseFragment) getSupportFragmentManager()
                                            .findFragmentById(R.id.contentFrame);
                                    final Calendar date = Calendar.getInstance();
                                    if (fragment != null) {
                                        // With no custom location left, the fragment falls back to
                                        // the device's default time zone before the date range is
                                        // reset.
                                        fragment.applyTimeZone(TimeZone.getDefault());
                                        fragment.setDateRange(date.getTime());
                                        fragment.updateViews();
                                        fragment.showLocationHint();
                                    }
                                    dialog.dismiss();
                                    // These background updates start only after the dialog is
                                    // dismissed, and they cover notifications, weather and widgets
                                    // for the new position.
                                    MoonWeatherUpdater.scheduleNotificationUpdate(activity, false);
                                    MoonWeatherUpdater.fetchWeatherForLocation(activity);
                                    WidgetRefresher.refresh(activity);
                                }
                            })
                    .setNegativeButton(R.string.manual,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        final DialogInterface dialog, final int id) {
                                    dialog.dismiss();
                                    // Takes the snapshot before leaving, so onResume can tell
                                    // whether the manual screen changed the location.
                                    lastLocation = LocationCache.getCustomLocation(activity);
                                    final Intent settingsIntent = new Intent(activity,
                                            ChangeLocationActivity.class);
                                    try {
                                        locationLauncher.launch(settingsIntent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
            // Stored in the field so that onPause can dismiss it.
            alertDialog = builder.create();
            alertDialog.show();

        } else if (itemId == R.id.menu_pick_date) {

            final MoonPhaseFragment fragment = (MoonPhaseFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.contentFrame);
            if (fragment != null) {
                // The picker works in UTC milliseconds, so the shown day is built in two
                // calendars: date reads todayDate in the location's zone, and selected is a UTC
                // calendar that takes over that local year, month and day.
                final Calendar date = Calendar.getInstance();
                date.setTime(fragment.todayDate);
                final Calendar selected = Calendar.getInstance();
                selected.setTimeZone(TimeZone.getTimeZone("UTC"));
                selected.setTime(fragment.todayDate);
                try {
                    if (LocationCache.getCustomLocation(getApplicationContext()) != null) {
                        date.setTimeZone(TimeZone.getTimeZone(LocationCache.getCustomLocation(getApplicationContext()).getTimeZoneId()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Copying the fields makes the picker open on the location's local day; for
                // example, if that zone is already on the next day while UTC is still on the
                // previous one, selected moves forward to the local day.
                selected.set(Calendar.YEAR, date.get(Calendar.YEAR));
                selected.set(Calendar.MONTH, date.get(Calendar.MONTH));
                selected.set(Calendar.DAY_OF_MONTH, date.get(Calendar.DAY_OF_MONTH));

                MaterialDatePicker.Builder<Long> builder = MaterialDatePicker.Builder.datePicker();
                // The time of day is carried over from todayDate; only the year, month and day
                // were replaced.
                builder.setSelection(selected.getTime().getTime());
                MoonCalendarDecorator decorator = new MoonCalendarDecorator();
                builder.setDayViewDecorator(decorator);
                // Kept in the field so that onPause can dismiss it.
                datePicker = builder.build();
                datePicker.addOnPositiveButtonClickListener(new MaterialPickerOnPositiveButtonClickListener() {
                    @Override
                    public void onPositiveButtonClick(Object selection) {
                        try {
                            // Looked up again because the listener runs later, when the fragment
                            // may have been replaced.
                            MoonPhaseFragment fragment = (MoonPhaseFragment) getSupportFragmentManager()
                                    .findFragmentById(R.id.contentFrame);
                            if(fragment != null){
                                // today and date both start as the current moment; selected holds
                                // the picked day as the UTC value that the picker returns.
                                Calendar date = Calendar.getInstance();
                                Calendar today = (Calendar) date.clone();
                                Calendar selected = Calendar.getInstance();
                                selected.setTimeZone(TimeZone.getTimeZone("UTC"));
                                selected.setTimeInMillis((Long) selection);
                                try{
                                    if(LocationCache.getCustomLocation(getApplicationContext()) != null){
                                        // Both calendars switch to the location's zone so that the
                                        // today comparison below uses that zone's calendar day.
                                        date.setTimeZone(TimeZone.getTimeZone(LocationCache.getCustomLocation(getApplicationContext()).getTimeZoneId()));
                                        today.setTimeZone(TimeZone.getTimeZone(LocationCache.getCustomLocation(getApplicationContext()).getTimeZoneId()));
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                }

                                // The selection instant can fall on the previous local day in
                                // zones behind UTC, so its year, month and day are overwritten
                                // with the UTC fields; for example, UTC midnight of day D is 19:00
                                // on D-1 at UTC-5, and after the copy it reads 19:00 on D.
                                date.setTimeInMillis((Long) selection);
                                date.set(Calendar.YEAR,selected.get(Calendar.YEAR));
                                date.set(Calendar.MONTH,selected.get(Calendar.MONTH));
                                date.set(Calendar.DAY_OF_MONTH,selected.get(Calendar.DAY_OF_MONTH));

                                // Picking the location's current day keeps the live current
                                // moment; any other day is cut down to local midnight.
                                if(today.get(Calendar.YEAR) == date.get(Calendar.YEAR) &&
                                        today.get(Calendar.MONTH) == date.get(Calendar.MONTH) &&
                                        today.get(Calendar.DAY_OF_MONTH) == date.get(Calendar.DAY_OF_MONTH)){
                                    fragment.todayDate = today.getTime();
                                }else{
                                    date.set(Calendar.HOUR_OF_DAY,0);
                                    date.set(Calendar.MINUTE,0);
                                    date.set(Calendar.SECOND,0);
                                    date.set(Calendar.MILLISECOND,0);
                                    fragment.todayDate = date.getTime();
                                }
                                // The range is set from date in both branches; only todayDate
                                // differs between them.
                                fragment.setDateRange(date.getTime());
                                fragment.updateViews();
                            }

                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
                // Shown through the fragment manager under the tag DatePicker.
                datePicker.show(getSupportFragmentManager(), "DatePicker");
            }

        } else if (itemId == R.id.menu_pro) {
            // Snapshot for the change check in onResume.
            lastLocation = LocationCache.getCustomLocation(this);
            try {
                Intent subIntent = new Intent(this, ProUpgradeActivity.class);
                subIntent.putExtra("userInitiated", true);
                startActivity(subIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (itemId == R.id.menu_share) {
            // Falls back to the fragment in the container when this activity did not create it; if
            // there is none, the action is treated as handled and nothing is shared.
            if(moonFragment == null){
                try {
                    moonFragment = (MoonPhaseFragment) getSupportFragmentManager().findFragmentById(R.id.contentFrame);
                } catch (Exception e){
                    e.printStackTrace();
                }
                if(moonFragment == null){
                    return true;
                }
            }
            final Intent sendIntent = new Intent(Intent.ACTION_SEND);
            final String phase;
            // With no current moon, the whole block is skipped and no share sheet opens.
            final MoonPhase info = moonFragment.currentMoon;
            if (info != null) {
                // Each known phase maps to its string resource; any other value gives an empty
                // phase name.
                switch (info.getPhase()) {
                    case NEW:
                        phase = getString(R.string.new_moon);
                        break;
                    case FULL:
                        phase = getString(R.string.full_moon);
                        break;
                    case LAST_QUARTER:
                        phase = getString(R.string.last_quarter);
                        break;
                    case FIRST_QUARTER:
                        phase = getString(R.string.first_quarter);
                        break;
                    case WANING_GIBBOUS:
                        phase = getString(R.string.waning_gibbous);
                        break;
                    case WAXING_GIBBOUS:
                        phase = getString(R.string.waxing_gibbous);
                        break;
                    case WANING_CRESCENT:
                        phase = getString(R.string.waning_crescent);
                        break;
                    case WAXING_CRESCENT:
                        phase = getString(R.string.waxing_crescent);
                        break;
                    default:
                        phase = "";
                        break;
                }
                final DateFormat shareDayFormat = new SimpleDateFormat("MMM dd",
                        Locale.getDefault());
                // The format string takes the date first, as an abbreviated month and a two-digit
                // day in the device locale, and then the phase name.
                final String shareText = String.format(getString(R.string.moon_phase_html), shareDayFormat.format(moonFragment.selectedDate), phase);
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText + " https://lunar-share.example");
                final Bitmap bitmap = Bitmap.createBitmap(
                        moonFragment.starView.getWidth(),
                        moonFragment.starView.getHeight(),
                        Bitmap.Config.ARGB_8888);
                final Canvas canvas = new Canvas(bitmap);
                final Drawable bgDrawable = moonFragment.starView.getBackground();
                // Fills the bitmap first with the star view's background, or with black when it
                // has none, before the view draws on top.
                if (bgDrawable != null) {
                    bgDrawable.draw(canvas);
                } else {
                    canvas.drawColor(Color.BLACK);
                }
                moonFragment.starView.draw(canvas);

                try {
                    // Centers the moon over the star field using integer halves; for example, a
                    // 1080-pixel-wide field and a 400-pixel moon give an x of 540 minus 200, which
                    // is 340.
                    final float xPos = (bitmap.getWidth() / 2)
                            - (moonFragment.moonImage.getWidth() / 2);
                    final float yPos = (bitmap.getHeight() / 2)
                            - (moonFragment.moonImage.getHeight() / 2);
                    // A new drawable from the constant state lets setBounds move this copy without
                    // changing the bounds of the image on screen; if the constant state is null,
                    // the catch leaves the image without the moon.
                    final Drawable image = moonFragment.moonImage
                            .getDrawable()
                            .getConstantState()
                            .newDrawable();
                    image.setBounds((int) xPos, (int) yPos,
                            (int) (xPos + moonFragment.moonImage.getWidth()),
                            (int) (yPos + moonFragment.moonImage.getHeight()));
                    image.draw(canvas);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // Writes the PNG to the app's cache, under images; the quality value has no
                    // effect because PNG is lossless, and a failed write is only logged before the
                    // share goes on.
                    final File path = new File(getCacheDir(), "images");
                    path.mkdirs();
                    final FileOutputStream stream = new FileOutputStream(path
                            + "/image.png"); // overwrites this image every time
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    stream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final File imagePath = new File(getCacheDir(), "images");
                final Uri uri =
                        FileProvider.getUriForFile(this, "com.example.lunarapp.fileprovider", new File(imagePath, "image.png"));

                if(uri != null){
                    // The read grant lets the receiving app open the content URI.
                    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    sendIntent.setType("image/png");
                    sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                } else{
                    sendIntent.setType("text/plain"); // Set share content pattern
                }

                startActivity(Intent.createChooser(sendIntent,
                        getString(R.string.share_image)));
            }
        } else if (itemId == R.id.menu_settings) {
            // Snapshot for the change check in onResume.
            lastLocation = LocationCache.getCustomLocation(this);
            try {

                final Intent settingsIntent = new Intent(this, SettingsActivity.class);
                startActivity(settingsIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }
    @Override
    public void onPause() {
        super.onPause();
        // Cleared on pause and set again in onStart and onResume.
        LocationCache.isAppVisible = false;

        // Dismissing here keeps dialogs from outliving the activity's window.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        if (datePicker != null && datePicker.isVisible()) {
            datePicker.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LocationCache.isAppVisible = true;
        // The hint is shown when no earlier snapshot exists or the latitude or longitude differs
        // exactly; weather is then fetched for any saved custom location.
        if (LocationCache.getCustomLocation(this) != null) {
            final MoonPhaseFragment fragment = (MoonPhaseFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.contentFrame);
            if (fragment != null) {
                if (lastLocation == null) {
                    fragment.showLocationHint();
                } else {
                    final CustomLocation newLoc = LocationCache.getCustomLocation(this);
                    if ((newLoc.getLatitude() != lastLocation.getLatitude())
                            || (newLoc.getLongitude() != lastLocation.getLongitude())) {
                        fragment.showLocationHint();
                    }
                }
            }
            MoonWeatherUpdater.fetchWeatherForLocation(this);
        }
        // Runs on every resume, so the backup that onCreate restores from follows the latest valid
        // preferences.
        PreferencesBackup.backupValidPreferences(this);
        try {
            AppLifecycleHooks.onAppOpen(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // adChecked decides which of two paths runs on this resume: a one-time setup delayed by
        // 100 ms after onboarding finishes in this run, or an immediate setup.
        boolean adChecked = false;
        try {
            final MainActivity self = this;
            // Once adScheduled is set, later resumes take the immediate path below.
            if (Onboarding.isCompletedThisRun() && !adScheduled) {
                adChecked = true;
                adScheduled = true;
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Looked up again because this runs after the delay.
                            adContainer = findViewById(R.id.ad_container);
                            try {
                                AdManager.getInstance(self).hideBannerAd(adContainer,self,R.id.calendarView);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                AdManager.getInstance(self).onResumeAds(self);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 100);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Each setup step has its own catch, so a failing hide still lets onResumeAds run.
            if (!adChecked) {
                adContainer = findViewById(R.id.ad_container);
                try {
                    AdManager.getInstance(this).hideBannerAd(adContainer,this,R.id.calendarView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    AdManager.getInstance(this).onResumeAds(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Widgets are refreshed on every resume, whether or not a custom location is set.
        WidgetRefresher.refresh(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        LocationCache.isAppVisible = true;
        // fixCount restarts at zero each time the activity becomes visible.
        LocationCache.fixCount = 0;
        // A location request is made each time the activity starts, after fixCount has been reset.
        LocationCache.requestLocation(this);
        PushRegistration.register(this);
        // Ads get onStartAds here, and onResumeAds later in onResume.
        AdManager.getInstance(this).onStartAds(this);
    }
}
