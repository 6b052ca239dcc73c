/*
 * Shows the privacy policy page in a WebView under a toolbar with an up button, and adds a query
 * flag to the URL when AdManager reports an ad ready. Inset listeners apply the status bar height
 * as toolbar padding and store the navigation bar height in bottomInset. After each page load, the
 * WebViewClient uses that value to pad the page bottom. A link containing
 * "jrapps-changeuserconsent" triggers AdManager.showInterstitial with two progress bars shown in
 * turn, and every other link goes to an external viewer.
 */
package com.evlalor.mymoonphase.controllers;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;

import app.core.AdManager;

import androidx.core.graphics.Insets;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.evlalor.mymoonphase.R;

public class PrivacyPolicyActivity extends AppCompatActivity {

    private WebView webView;
    private ProgressBar loadingBar;
    private ProgressBar consentBar;
    /**
     * The navigation bar height in density-independent units, written by applyBottomInset and read
     * in onPageFinished. It stays 0 until insets arrive, and then no padding is injected.
     */
    private int bottomInset;

    /**
     * Static because it touches only the given view. The view is padded at the top only, and the
     * insets pass through unchanged.
     */
    private static WindowInsetsCompat applyTopInset(View v, WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        v.setPadding(0, systemBars.top, 0, 0);
        return insets;
    }

    /**
     * Pads nothing itself; it only records the bottom bar height for the page script. Pixels are
     * divided by density, so 126 px at density 3.0 becomes 42, which is later used as CSS px.
     */
    private WindowInsetsCompat applyBottomInset(View v, WindowInsetsCompat insets) {
        try {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            DisplayMetrics metrics = this.getResources().getDisplayMetrics();
            this.bottomInset = Math.round(systemBars.bottom / metrics.density);
        } catch (Exception ex) { ex.printStackTrace(); }
        return insets;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up is handed to the back dispatcher, so it behaves like the system back button.
        getOnBackPressedDispatcher().onBackPressed();
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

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

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try { EdgeToEdge.enable(this); } catch (Exception ex) { ex.printStackTrace(); }
        // The status bar keeps light-colored icons, while the navigation bar is set to the dark
        // icons that suit the white page area.
        try { WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false); WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightNavigationBars(true); } catch (Exception ex) { ex.printStackTrace(); }

        setContentView(R.layout.activity_privacy_policy);


        // If tablet, then use portrait only
        try {
            if (getResources().getBoolean(R.bool.isTablet))
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Toolbar
        try {
            Toolbar toolbar = findViewById(R.id.my_toolbar);
            setSupportActionBar(toolbar);

            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setHomeButtonEnabled(true);
            // Called with the toolbar as v, so only the toolbar gains top padding.
            ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
                return applyTopInset(v, insets);
            });
        } catch (Exception ex) { ex.printStackTrace(); }


        // Find the web view
        webView = findViewById(R.id.webView);
        loadingBar = findViewById(R.id.loader);
        consentBar = findViewById(R.id.consentloader);
        webView = findViewById(R.id.webView);
        ViewCompat.setOnApplyWindowInsetsListener(webView, (v, insets) -> {
            return applyBottomInset(v, insets);
        });
        // The container behind the page is forced to white.
        findViewById(R.id.webViewContainer).setBackgroundColor(Color.parseColor("#FFFFFF"));

        final PrivacyPolicyActivity activity = this;

        String privacyURL = "https://www.exampleapps.example/privacy?t=an-pa-9";

        // The extra query parameter is added only when AdManager has an ad ready.
        if (AdManager.getInstance(this).isAdReady()) {
            privacyURL = privacyURL + "&chcon=1";
        }


        // Set custom agent string
        try {
            webView.getSettings().setUserAgentString("My Moon Phase Android");
            // JavaScript must be enabled for the javascript: padding script in onPageFinished to
            // run.
            webView.getSettings().setJavaScriptEnabled(true);
        } catch (Exception ex) { ex.printStackTrace(); }


        // Set Custom webview client so can show progress and catch consent button click
        try {
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {

                    try {
                        // Pads the page body by bottomInset px so its end is not drawn under the
                        // navigation bar. This is skipped while the inset is still 0.
                        if (bottomInset > 0) {
                            view.loadUrl("javascript:(function(){ document.body.style.paddingBottom = '" + bottomInset + "px" + "'})();");
                        }
                    } catch (Exception ex) { ex.printStackTrace(); }

                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon){
                    try {
                        super.onPageStarted(view, url, favicon);
                    } catch (Exception ex) { ex.printStackTrace(); }


                }

                // Always returns true, so the WebView never navigates away from the page it first
                // loaded; every link is handled here instead.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                    try {
                        String url = String.valueOf(request.getUrl());


                        // The consent link shows loadingBar until the interstitial callback runs.
                        // Then consentBar is shown for 1500 ms, after which both bars are hidden.
                        if (url.contains("jrapps-changeuserconsent")) {

                            try { loadingBar.setVisibility(View.VISIBLE); } catch (Exception ex) { ex.printStackTrace(); }
                            AdManager.getInstance(activity).showInterstitial(activity, new Runnable() {
                                public void run() {

                                    try { loadingBar.setVisibility(View.GONE); consentBar.setVisibility(View.VISIBLE); } catch (Exception ex) { ex.printStackTrace(); }

                                    // After a pause, hide
                                    try {
                                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                try { loadingBar.setVisibility(View.GONE); consentBar.setVisibility(View.GONE); } catch (Exception ex) { ex.printStackTrace(); }
                                            }
                                        }, 1500);
                                    } catch (Exception ex) { ex.printStackTrace(); }
                                }
                            });

                        } else {

                            // Load web page in browser for links
                            Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                            // Uses ACTION_VIEW with the request's URI. If no app can open it, the
                            // exception is logged and nothing happens.
                            view.getContext().startActivity(intent);

                        }

                    } catch (Exception ex) { ex.printStackTrace(); }

                    return true;

                }

            });
        } catch (Exception ex) { ex.printStackTrace(); }


        // Load url
        webView.loadUrl(privacyURL);

    }

}
