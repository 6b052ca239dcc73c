/*
 * Runs onboarding as a chain of screens of this same activity, each showing one step: welcome (the
 * empty step), location, notifications, then finish. The step name arrives in the "nextStep"
 * extra, is kept in the static pendingNextStep and copied into currentStep, which picks the texts
 * and what the action button does. Pressing the button requests that step's permissions through
 * Dexter and records the answer with Onboarding.addMessage. advanceStep then rechecks granted
 * permissions, and openStep starts a new instance for the next step and finishes this one. The
 * finish step marks onboarding complete and closes, and back presses are swallowed throughout.
 */
package com.evlalor.mymoonphase.controllers;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;

import app.core.Onboarding;

import androidx.core.graphics.Insets;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.evlalor.mymoonphase.R;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.ArrayList;
import java.util.List;

public class PermissionConsentActivity extends AppCompatActivity {

    private ImageView iconImage;
    /**
     * Both fields are static, so they outlive a single instance. If a launch carries no usable
     * nextStep extra, the previous step name is reused rather than reset to welcome. currentStep
     * is the value every later branch reads.
     */
    private static String pendingNextStep, currentStep;
    private TextView titleText, bodyText, stepText;
    private Button actionButton;
    /**
     * Set on the first button press so repeated taps while a permission dialog or screen change is
     * pending are ignored. It is cleared only in onConfigurationChanged, since each step normally
     * ends by finishing this instance.
     */
    private boolean actionInProgress;


    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        try {
            EdgeToEdge.enable(this);
        } catch (Exception e) { e.printStackTrace(); }

        // Passing false to both calls keeps the status bar and navigation bar icons in their
        // light-colored form.
        try { WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false); WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightNavigationBars(false); } catch (Exception e) { e.printStackTrace(); }
        // setNavigationBarContrastEnforced exists only from API 29 (Q), hence the version check.
        try { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { getWindow().setNavigationBarContrastEnforced(false); } } catch (Exception e) { e.printStackTrace(); }


        // Collect the next step from the before step
        try { if (getIntent() != null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                String nextStep = extras.getString("nextStep");
                // A missing or empty value leaves the earlier static value untouched rather than
                // clearing it.
                if (nextStep != null && nextStep.length() > 0) {
                    pendingNextStep = nextStep;
                }
            }
        } } catch (Exception ex) { ex.printStackTrace(); }


        // If tablet, then use portrait only
        try {
            // Tablets are pinned to portrait and other devices use the unspecified orientation.
            // Any exception here is only logged and the screen still loads.
            if (getResources().getBoolean(R.bool.isTablet))
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Set view
        setContentView(R.layout.activity_permission_consent);

        // Find Views
        iconImage = findViewById(R.id.iconImage);
        titleText = findViewById(R.id.titleText);
        stepText = findViewById(R.id.stepText);
        bodyText = findViewById(R.id.bodyText);
        actionButton = findViewById(R.id.actionButton);


        // With edge-to-edge drawing, content would otherwise sit under the system bars. The
        // container is padded by the status bar height on top and the navigation bar height at the
        // bottom, with left and right left at zero.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.consentContainer), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, systemBars.top, 0, systemBars.bottom);
            return insets;
        });


        // A first launch with no extra becomes the empty string, which every check below treats as
        // the welcome step.
        if (pendingNextStep == null)
            pendingNextStep = "";

        // Copy value
        currentStep = new String(pendingNextStep);


        actionButton.setText(R.string.onboarding_btn_continue);


        // Get total number of steps
        int totalSteps = 2;
        // The step counter gives location 1 and notifications 2. On API 33 (TIRAMISU) and later
        // the total is 3, so the notifications screen shows 2 of a total of 3; earlier versions
        // use a total of 2.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            totalSteps = 3;


        // Set header, sub header and body text
        if (currentStep.equals("location")) {
            titleText.setText(R.string.onboarding_perm_title);
            stepText.setText(String.format(getString(R.string.onboarding_step), 1, totalSteps));
            bodyText.setText(R.string.onboarding_perm_description);

        } else if (currentStep.equals("notifications")) {
            titleText.setText((R.string.onboarding_notif_title));
            stepText.setText(String.format(getString(R.string.onboarding_step), 2, totalSteps));
            bodyText.setText(R.string.onboarding_notif_description);

        } else if (currentStep.equals("finish")) {
            titleText.setText(R.string.onboarding_finish_title);
            // The finish and welcome screens reuse the next-button string in the step line instead
            // of a counter.
            stepText.setText(R.string.onboarding_btn_next);
            bodyText.setText(R.string.onboarding_finish_description);

            // Button text should be Finish
            actionButton.setText(R.string.onboarding_btn_finish);

        } else {
            // Any unrecognized step value, including the empty welcome step, falls through to the
            // welcome texts.
            titleText.setText(R.string.onboarding_welcome_title);
            stepText.setText(R.string.onboarding_btn_next);
            bodyText.setText(R.string.onboarding_welcome_description);

        }


        // Replace privacy policy url & set actionable
        try {
            // The {PRIVACYURL} token in the body resource is replaced before HTML parsing. The
            // cast succeeds only when the text is a plain String; otherwise the exception is
            // logged and the text stays as set.
            String bodyHtml = (String) bodyText.getText();
            bodyHtml = bodyHtml.replace("{PRIVACYURL}", "https://www.exampleapps.example/privacy?t=an-pa-9");
            bodyText.setText(bodyHtml);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The two-argument Html.fromHtml exists from API 24 (N), and older versions use the
        // single-argument form. Either way the anchors become URLSpans that the movement method
        // below can find.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            bodyText.setText(Html.fromHtml(String.valueOf(bodyText.getText()), Html.FROM_HTML_MODE_COMPACT));
        } else {
            bodyText.setText(Html.fromHtml(String.valueOf(bodyText.getText())));
        }
        // Link taps are routed to PrivacyPolicyLinkMovement, which opens PrivacyPolicyActivity
        // inside the app instead of following the span's URL.
        bodyText.setMovementMethod(new PrivacyPolicyLinkMovement(this, this));


        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onActionClicked();
            }
        });


        // An enabled callback with an empty body consumes every back press, so the action button
        // is the only way out of these screens.
        OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {

                // Do nothing, back is disabled during onboarding

            }
        };
        this.getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);

    }


    // Link movement that hands a clicked url to onUrlClicked
    public abstract class UrlClickMovement extends LinkMovementMethod {

        /**
         * Overrides touch handling so that a released link tap hands its URL to onUrlClicked
         * instead of running the default link action.
         */
        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event)
        {
            try {

                // Only ACTION_UP is resolved here; down and move events keep the default
                // LinkMovementMethod behavior.
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    return super.onTouchEvent(widget, buffer, event);
                }

                int x = (int)(event.getX());
                int y = (int)(event.getY());

                // Converts the touch point to text-layout coordinates. For example, a tap at x=120
                // with 16 px left padding and no scroll maps to x=104. The layout then turns that
                // point into a line and a character offset.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();
                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                // Looks up spans that cover exactly the tapped offset. When several overlap, only
                // the first one's URL is used, and taps off any link do nothing.
                URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);
                if (link.length != 0) {
                    String url = link[0].getURL();
                    onUrlClicked(url);
                }
            } catch (Exception ex) { ex.printStackTrace(); }

            // Return true disables default action
            return true;
        }

        /**
         * Receives the URL string of the tapped span; PrivacyPolicyLinkMovement implements this
         * method.
         */
        public abstract void onUrlClicked(String url);
    }


    /**
     * Dispatches on currentStep. The two permission steps request access through Dexter and
     * advance from its callback, finish completes onboarding, and any other step (welcome)
     * advances at once.
     */
    private void onActionClicked() {

        // Only the first tap gets through; the flag is never reset on this path because every
        // branch ends by leaving this instance.
        if (actionInProgress)
            return;
        else
            actionInProgress = true;


        if (currentStep.equals("location")) {

            // Request location permissions and on completion use advanceStep()
            ArrayList<String> perms = new ArrayList<String>();
            // Fine and coarse location are requested together, and either one being granted counts
            // as a yes below.
            perms.add(Manifest.permission.ACCESS_FINE_LOCATION);
            perms.add(Manifest.permission.ACCESS_COARSE_LOCATION);

            Dexter.withContext(getApplicationContext()).withPermissions(perms).withListener(new MultiplePermissionsListener() {

                // The rationale callback continues the request straight away, so no explanation is
                // shown before the system dialog.
                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) { token.continuePermissionRequest(); }

                public void onPermissionsChecked(MultiplePermissionsReport report) {

                    // Check if either location permission was granted
                    boolean hasLocationPermission = false;

                    // Only granted responses are scanned, so a denial of both permissions leaves
                    // the flag false and records the "no" message.
                    if (report.getGrantedPermissionResponses().size() > 0) { // At least one has been granted

                        for (PermissionGrantedResponse permission : report.getGrantedPermissionResponses()) {

                            if (permission.getPermissionName().equals(Manifest.permission.ACCESS_FINE_LOCATION))
                                hasLocationPermission = true;
                            else if (permission.getPermissionName().equals(Manifest.permission.ACCESS_COARSE_LOCATION))
                                hasLocationPermission = true;

                        }
                    }

                    if (hasLocationPermission) {
                        Onboarding.addMessage("permission_location_new_yes");
                    } else {
                        Onboarding.addMessage("permission_location_new_no");
                    }


                    // Posts advanceStep to the main looper 100 ms after the result instead of
                    // calling it directly from the listener.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            advanceStep();
                        }
                    }, 100);

                }

            }).check();


        } else if (currentStep.equals("notifications")) {

            // Request notification permission and on completion use advanceStep()
            ArrayList<String> perms = new ArrayList<String>();
            // POST_NOTIFICATIONS exists from API 33. advanceStep opens this step only when that
            // version reports the permission missing.
            perms.add(Manifest.permission.POST_NOTIFICATIONS);

            Dexter.withContext(getApplicationContext()).withPermissions(perms).withListener(new MultiplePermissionsListener() {

                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) { token.continuePermissionRequest(); }

                public void onPermissionsChecked(MultiplePermissionsReport report) {

                    // Check if the notification permission was granted
                    boolean hasNotificationPermission = false;

                    if (report.getGrantedPermissionResponses().size() > 0) { // At least one has been granted
                        for (PermissionGrantedResponse permission : report.getGrantedPermissionResponses()) {

                            if (permission.getPermissionName().equals(Manifest.permission.POST_NOTIFICATIONS))
                                hasNotificationPermission = true;

                        }
                    }

                    if (hasNotificationPermission) {
                        Onboarding.addMessage("permission_notifications_new_yes");
                    } else {
                        Onboarding.addMessage("permission_notifications_new_no");
                    }

                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            advanceStep();
                        }
                    }, 100);

                }

            }).check();


        } else if (currentStep.equals("finish")) {

            // Records completion, persists it through markComplete and flags the current run
            // before closing. actionInProgress stays true, so the button remains locked until the
            // activity is gone.
            Onboarding.addMessage("onboarding_complete");

            // Mark onboarding completed
            Onboarding.markComplete(this);

            Onboarding.setCompletedThisRun();

            //Exit
            finish();

        } else {

            // Go to next
            advanceStep();

        }

    }


    // Open steps for Location, Notifications, etc
    private void openStep(String nextStep) {

        // Starts a fresh instance carrying the step in the nextStep extra, then finishes this one,
        // so only one onboarding screen remains.
        Intent i = new Intent(this, PermissionConsentActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("nextStep",nextStep);
        i.putExtras(bundle);
        this.startActivity(i);
        finish();


        // The lang string picks the transition. "ar" uses the left-in/right-out animation pair,
        // and every other value uses the mirror pair.
        if (getString(R.string.lang).equals("ar")) {
            overridePendingTransition(R.anim.push_in_left_act, R.anim.push_out_right_act);
        } else {
            overridePendingTransition(R.anim.push_in_right_act, R.anim.push_out_left_act);
        }

    }


    /**
     * Reads granted permissions fresh rather than relying on the Dexter report, then picks the
     * next step from currentStep. Welcome goes to the first missing permission, location goes to
     * notifications only if that permission is missing, and anything else goes to finish.
     */
    private void advanceStep() {

        // Both flags start as granted. Location counts as missing only when neither coarse nor
        // fine is granted, and notifications can count as missing only on API 33 and later, so
        // older devices never see that step.
        boolean hasLocationPermission = true;
        boolean hasNotificationsPermission = true;


        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            hasLocationPermission = false;
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                hasNotificationsPermission = false;
            }
        }


        // Determine next based on previous step
        if (currentStep.equals("")) {

            // For example, on API 33 with location granted and notifications denied, the welcome
            // screen leads straight to notifications and skips location.
            if (hasLocationPermission == false)
                openStep("location");
            else if (hasNotificationsPermission == false)
                openStep("notifications");
            else
                openStep("finish");

        } else if (currentStep.equals("location")) {

            if (hasNotificationsPermission == false)
                openStep("notifications");
            else
                openStep("finish");

        } else {

            // The notifications step, and any other value, always ends at finish.
            openStep("finish");

        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    /**
     * Android calls this only for configuration changes the activity declares it handles itself.
     * It clears actionInProgress so the button responds again, and reapplies the tablet
     * orientation rule.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        actionInProgress = false;

        // If tablet, then use portrait only
        try {
            if (getResources().getBoolean(R.bool.isTablet))
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


}
