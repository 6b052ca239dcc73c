/*
 * Offers the pro version with a single upgrade button and reports the user's choice through
 * AdManager.setUserId. The label depends on whether the screen was opened by the user (the
 * userInitiated extra) and whether they accepted. purchaseHandled ensures this report happens at
 * most once, whichever of upgrade, toolbar close or back comes first. Upgrade opens the store page
 * through a market: link, falls back to the web store page, and then finishes. Opening the screen
 * also calls AppRater.setReviewFlowStarted.
 */
package com.evlalor.mymoonphase.controllers;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;

import app.core.AdManager;
import app.core.AppRater;

import androidx.core.graphics.Insets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.evlalor.mymoonphase.R;

public class ProUpgradeActivity extends AppCompatActivity {

    /**
     * purchaseHandled guards the single choice report, and userInitiated selects which pair of
     * labels is used.
     */
    private boolean purchaseHandled, userInitiated;
    private Button upgradeButton;


    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        try {
            EdgeToEdge.enable(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false);
            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightNavigationBars(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // API 29 is Q, the first version with setNavigationBarContrastEnforced.
            if (Build.VERSION.SDK_INT >= 29) {
                getWindow().setNavigationBarContrastEnforced(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            // With no extras, getExtras returns null and the call throws. The exception is logged
            // and userInitiated stays false, which reports as the not-user-initiated variant.
            if (getIntent() != null)
                userInitiated = (boolean)getIntent().getExtras().getBoolean("userInitiated", false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            AppRater.setReviewFlowStarted();
        } catch (Exception e) {
            e.printStackTrace();
        }


        // If tablet, then use portrait only
        try {
            if (getResources().getBoolean(R.bool.isTablet))
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Set view
        setContentView(R.layout.activity_pro_upgrade);


        // Toolbar
        try {
            Toolbar toolbar = (Toolbar)findViewById(R.id.my_toolbar);

            // The toolbar takes the status bar height as top padding, and the container below
            // takes the navigation bar height as bottom padding.
            ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
                Insets insets2 = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(0, insets2.top, 0, 0);
                return insets;
            });

            setSupportActionBar(toolbar);

            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setHomeButtonEnabled(true);
            // The up button shows the close drawable instead of the default arrow.
            this.getSupportActionBar().setHomeAsUpIndicator(R.drawable.close);

        } catch (Exception ex) { ex.printStackTrace(); }


        ViewCompat.setOnApplyWindowInsetsListener((ConstraintLayout) findViewById(R.id.consentContainer), (v, insets) -> {
            Insets insets2 = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, 0, 0, insets2.bottom);
            return insets;
        });


        upgradeButton = (Button)findViewById(R.id.actionButton);
        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUpgradeClicked();
            }
        });


        final AppCompatActivity activity = this;

        // Handle back press
        OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
            // Temporarily disables itself so the dispatcher falls through to the default back
            // handling, which closes the activity, then re-enables. It then reports a decline, but
            // only if no choice was reported yet.
            @Override
            public void handleOnBackPressed() {

                try {
                    setEnabled(false);
                    ProUpgradeActivity.this.getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);

                    if (!purchaseHandled) {
                        purchaseHandled = true;
                        try {

                            if (!userInitiated)
                                AdManager.getInstance((Activity)activity).setUserId("pro_upgrade_new_no");
                            else
                                AdManager.getInstance((Activity)activity).setUserId("pro_upgrade_user_init_no");

                        } catch (Exception ex) { ex.printStackTrace(); }
                    }

                } catch (Exception ex) { ex.printStackTrace(); }

            }
        };
        this.getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The toolbar close button reports the same decline labels as back, at most once, and
            // then finishes.
            case android.R.id.home:

                if (!purchaseHandled) {
                    purchaseHandled = true;
                    try {

                        if (!userInitiated)
                            AdManager.getInstance(this).setUserId("pro_upgrade_new_no");
                        else
                            AdManager.getInstance(this).setUserId("pro_upgrade_user_init_no");

                    } catch (Exception ex) { ex.printStackTrace(); }
                }

                finish();
                return true;

        }

        // Items other than home go to the default handling.
        return super.onOptionsItemSelected(item);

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


    /**
     * Reports acceptance once, then leaves the screen whether or not a store page could be opened.
     */
    private void onUpgradeClicked() {

        if (purchaseHandled) {
            return;
        }

        purchaseHandled = true;

        try {

            if (!userInitiated)
                AdManager.getInstance(this).setUserId("pro_upgrade_new_yes");
            else
                AdManager.getInstance(this).setUserId("pro_upgrade_user_init_yes");

        } catch (Exception ex) { ex.printStackTrace(); }


        // Open play store link, then finish
        try {
            // The market: scheme opens the store app. If no app handles it, startActivity throws
            // and the web store page is tried instead.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.exampleapps.mymoonphasepro"));
            this.startActivity(intent);
        } catch (Exception e) {
            // Couldn't launch play store
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.exampleapps.mymoonphasepro"));
                this.startActivity(intent);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

        // Called even when both launches failed, so the screen always closes after an upgrade tap.
        finish();

    }

}
