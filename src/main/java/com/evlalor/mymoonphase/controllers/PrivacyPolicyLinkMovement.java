package com.evlalor.mymoonphase.controllers;

import android.app.Activity;
import android.content.Intent;

// Opens the privacy policy screen when a link in the consent text is clicked
class PrivacyPolicyLinkMovement extends PermissionConsentActivity.UrlClickMovement {

    /**
     * This activity is used to start the privacy policy screen.
     */
    final Activity activity;

    @Override
    public void onUrlClicked(String url) {
        try {
            // The clicked address is ignored; every link opens the same in-app screen.
            Intent intent = new Intent(this.activity, PrivacyPolicyActivity.class);
            this.activity.startActivity(intent);

        } catch (Exception ex) { ex.printStackTrace(); }
    }

    PrivacyPolicyLinkMovement(PermissionConsentActivity permActivity, Activity activity) {
        // Qualified call needed because the superclass is a non-static inner class.
        permActivity.super();
        this.activity = activity;
    }

};
