/*
 * Checks the onboarding steps, the privacy policy screen, the pro upgrade screen and the review
 * prompt under Robolectric by reading what each screen shows and which activity or intent it
 * starts. Onboarding is walked one screen at a time. nextStep clicks the current screen's button
 * and, when permissions are asked, plays out Dexter's screen with chosen answers. It then builds
 * the next PermissionConsentActivity from the intent that was started. Swapping Onboarding's
 * static messages list for a local one captures the recorded event names in order. Every test
 * starts with TestSupport.startProcess and reads started activities one at a time from the
 * application shadow's queue.
 */
package com.evlalor.mymoonphase.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.evlalor.mymoonphase.R;
import com.evlalor.mymoonphase.TestSupport;
import com.karumi.dexter.DexterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import app.core.Onboarding;

/** Onboarding, the privacy policy and pro upgrade screens, and the rating prompt. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingAndScreensTest {

    /**
     * Both the welcome text's link and the privacy screen's first load must equal this address.
     */
    private static final String PRIVACY_URL = "https://www.exampleapps.example/privacy?t=an-pa-9";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void onboardingWalksWelcomeLocationNotificationsAndFinish() throws Exception {
        TestSupport.startProcess();
        ArrayList<String> recorded = new ArrayList<>();
        // Replacing the static field lets the test read back, in order, the event names Onboarding
        // records during the walk.
        TestSupport.setStatic(Onboarding.class, "messages", recorded);

        PermissionConsentActivity welcome = Robolectric.buildActivity(PermissionConsentActivity.class).setup().get();
        assertStep(welcome, R.string.onboarding_welcome_title, "Next",
                "See the moon for your place and any day. Read our privacy policy to learn how your data is used.");
        // Back on the first step is consumed: the screen stays open.
        welcome.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(welcome.isFinishing());

        // The link in the text opens the app's own privacy screen.
        TextView body = welcome.findViewById(R.id.bodyText);
        Spanned text = (Spanned) body.getText();
        // Takes the first URLSpan in the body; indexing throws if the text carries none.
        URLSpan link = text.getSpans(0, text.length(), URLSpan.class)[0];
        assertEquals(PRIVACY_URL, link.getURL());
        // Robolectric's plain text layout maps no touch point to a character: the body's link
        // handler gets the link as a tap on it would hand it over.
        ((PermissionConsentActivity.UrlClickMovement) body.getMovementMethod()).onUrlClicked(link.getURL());
        assertEquals(PrivacyPolicyActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Passing null for asked means this button moves on without any permission request.
        PermissionConsentActivity location = nextStep(welcome, null);
        assertStep(location, R.string.onboarding_perm_title, "Step 1 of 3", getString(R.string.onboarding_perm_description));
        location.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(location.isFinishing());

        // Both location permissions asked through Dexter's screen; the user allows them.
        String[] both = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // Both location permissions are asked and both granted, which is recorded as
        // permission_location_new_yes.
        PermissionConsentActivity notifications = nextStep(location, both, both);
        assertStep(notifications, R.string.onboarding_notif_title, "Step 2 of 3", getString(R.string.onboarding_notif_description));

        // The user declines notifications: onboarding still moves on.
        PermissionConsentActivity finish = nextStep(notifications, new String[]{Manifest.permission.POST_NOTIFICATIONS});
        assertStep(finish, R.string.onboarding_finish_title, "Next", getString(R.string.onboarding_finish_description));
        assertEquals("Finish", ((TextView) finish.findViewById(R.id.actionButton)).getText().toString());
        // Reaching the last step does not store completion; only pressing Finish does.
        assertFalse(Onboarding.isComplete(app));

        finish.findViewById(R.id.actionButton).performClick();
        assertTrue(Onboarding.isComplete(app));
        assertTrue(Onboarding.isCompletedThisRun());
        assertTrue(finish.isFinishing());
        // Finishing starts no further screen.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(Arrays.asList("permission_location_new_yes", "permission_notifications_new_no", "onboarding_complete"), recorded);
    }

    @Test
    public void privacyPolicyLoadsPolicyOpensOtherLinksOutsideAndStartsConsent() throws Exception {
        TestSupport.startProcess();
        PrivacyPolicyActivity activity = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.webView);
        assertEquals(PRIVACY_URL, shadowOf(web).getLastLoadedUrl());
        // The WebView uses the app's own user agent string.
        assertEquals("My Moon Phase Android", web.getSettings().getUserAgentString());

        WebViewClient client = shadowOf(web).getWebViewClient();
        // Returning true keeps the WebView where it is, and a link to another site is handed to an
        // ACTION_VIEW intent instead.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.org/terms")));
        Intent outside = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://example.org/terms", outside.getDataString());

        // The consent link goes to AdManager (a no-op stand-in): the loader shows, nothing opens.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://www.exampleapps.example/jrapps-changeuserconsent")));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loader).getVisibility());
        // The WebView still shows the policy after the consent link was handled.
        assertEquals(PRIVACY_URL, shadowOf(web).getLastLoadedUrl());

        // Home (up) finishes the screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void proUpgradeOpensStoreListingAndDeclineIsRecordedOnce() throws Exception {
        TestSupport.startProcess();
        // Store and web forms of the same listing. The market form opens when a store can take it,
        // and the web form is the fallback.
        String market = "market://details?id=com.exampleapps.mymoonphasepro";
        String web = "https://play.google.com/store/apps/details?id=com.exampleapps.mymoonphasepro";

        ProUpgradeActivity upgrade = Robolectric.buildActivity(ProUpgradeActivity.class).setup().get();
        upgrade.findViewById(R.id.actionButton).performClick();
        assertEquals(market, shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(upgrade.isFinishing());

        // Up, then back: each closes the screen; once a choice is recorded the button does nothing.
        ProUpgradeActivity up = Robolectric.buildActivity(ProUpgradeActivity.class).setup().get();
        shadowOf(up).clickMenuItem(android.R.id.home);
        assertTrue(up.isFinishing());
        ProUpgradeActivity back = Robolectric.buildActivity(ProUpgradeActivity.class).setup().get();
        back.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(back.isFinishing());
        up.findViewById(R.id.actionButton).performClick();
        back.findViewById(R.id.actionButton).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());

        // No store app: the web listing opens instead.
        shadowOf(app).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        ProUpgradeActivity noStore = Robolectric.buildActivity(ProUpgradeActivity.class).setup().get();
        noStore.findViewById(R.id.actionButton).performClick();
        assertEquals(web, shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(noStore.isFinishing());
    }

    @Test
    public void reviewIsRequestedOnceFromTheFifthLaunchAndFourDays() throws Exception {
        TestSupport.startProcess();
        SharedPreferences prefs = app.getSharedPreferences("apprater", 0);
        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
        long day = 86400000L;

        // Ten launches, the first three days ago: too early.
        prefs.edit().putLong("launch_count", 9).putLong("date_firstlaunch", System.currentTimeMillis() - 3 * day).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(10, prefs.getLong("launch_count", 0));
        assertEquals(0, reviewRequests());

        // Four launches, the first five days ago: the fifth launch asks, the sixth does not.
        prefs.edit().putLong("launch_count", 4).putLong("date_firstlaunch", System.currentTimeMillis() - 5 * day).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, reviewRequests());
        assertTrue(prefs.getBoolean("dontshowagain", false));
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(6, prefs.getLong("launch_count", 0));
        assertEquals(1, reviewRequests());
    }

    /** Review flow requests the Play review library logged (it reports to PlayCore's log). */
    private static long reviewRequests() {
        // Counts PlayCore log lines that mention requestInAppReview. The log accumulates within a
        // test, so each check compares against the running total.
        return ShadowLog.getLogsForTag("PlayCore").stream().filter(l -> l.msg.contains("requestInAppReview")).count();
    }

    private String getString(int id) {
        return app.getString(id);
    }

    /**
     * Compares title, step counter and body as plain strings, so spans such as the privacy link
     * are not part of the check.
     */
    private void assertStep(Activity step, int title, String count, String body) {
        assertEquals(getString(title), ((TextView) step.findViewById(R.id.titleText)).getText().toString());
        assertEquals(count, ((TextView) step.findViewById(R.id.stepText)).getText().toString());
        assertEquals(body, ((TextView) step.findViewById(R.id.bodyText)).getText().toString());
    }

    /**
     * Taps the step's button; when Dexter is to ask for permissions, checks it asks for these and
     * answers on its screen, allowing the given ones and refusing the rest. Returns the next step.
     */
    private PermissionConsentActivity nextStep(PermissionConsentActivity step, String[] asked, String... granted) {
        step.findViewById(R.id.actionButton).performClick();
        if (asked != null) {
            // The click must have started DexterActivity, which is then built from that same
            // intent so it runs the same request.
            Intent ask = shadowOf(app).getNextStartedActivity();
            assertEquals(DexterActivity.class.getName(), ask.getComponent().getClassName());
            DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, ask).setup().get();
            // Dexter's screen brings up the system prompt.
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());
            ShadowActivity.PermissionsRequest request = shadowOf(dexter).getLastRequestedPermission();
            // Compared as sets: the order Dexter asks in does not matter, but a missing or extra
            // permission fails.
            assertEquals(new HashSet<>(Arrays.asList(asked)), new HashSet<>(Arrays.asList(request.requestedPermissions)));
            List<String> allowed = Arrays.asList(granted);
            // Answers line up index by index with requestedPermissions. Each allowed permission is
            // also granted on the app shadow, so later permission checks see it.
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                boolean yes = allowed.contains(request.requestedPermissions[i]);
                results[i] = yes ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                if (yes) {
                    shadowOf(app).grantPermissions(request.requestedPermissions[i]);
                }
            }
            // Delivering the results must close Dexter's screen.
            dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            assertTrue(dexter.isFinishing());
        }
        // Advances the main looper by 100 ms of virtual time so that delayed work after the
        // answer, such as starting the next step, runs before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(step.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        // The next step is a new PermissionConsentActivity built from the intent the current step
        // started.
        return Robolectric.buildActivity(PermissionConsentActivity.class, next).setup().get();
    }

    /**
     * A main-frame GET with a gesture, no redirect and no headers, enough for
     * shouldOverrideUrlLoading to decide by URL alone.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
