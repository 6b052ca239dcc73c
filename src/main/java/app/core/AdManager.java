/*
 * Provides one lazily created, process-wide AdManager. Its lifecycle, location, user-id and
 * interstitial methods all have empty bodies, so calling them in any order changes nothing.
 * isAdReady always answers false. showInterstitial never runs its onAdClosed callback, so no
 * caller flow can wait on that callback to continue. hideBannerAd is the only method with a
 * visible effect.
 */
package app.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.view.View;
import android.widget.RelativeLayout;

public class AdManager {

    private static AdManager instance;

    public static final String[] hashedIds = {
            "5ADDC9FC9D224B8503B7D72E893D56F7",
            "DAFC4F15EA0B1EA0C360D5C8EBEAA3C4",
            "B3EEABB8EE11C2BE770B684D95219ECB",
            "EF2CE0CE0D61FD3C086A28DFF7B116A4",
            "251AE7DD5082DF448A6D05127BBDE69A",
            "928E858F306E4AA81A3D91EE1916B39A",
            "894F72AD00E355D3F7FD0558F22091E6",
            "9AB85F626E16B6A4923F61196E7CF7B2",
            "52856CC73437ED243396191D537DC290",
            "7EDE42FD032CED14203FEDDA7CFCC0F3",
            "F5AB5FFE1455AE64218758D61E581772",
            "A59D0DF1E45FA592B29791E10C74415A"
    };

    private AdManager(Context context) {
        // no-op
    }

    /**
     * Synchronized so that concurrent first calls still create a single instance. The context
     * given on later calls is ignored, and the constructor does nothing with the first one either.
     */
    public static synchronized AdManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdManager(context);
        }
        return instance;
    }

    public void initAds(Application application) {
        // no-op
    }

    public void updateLocation(Context context, Location location) {
        // no-op
    }

    public void setUserId(String userId) {
        // no-op
    }

    public void setLocation(Context context, Location location) {
        // no-op
    }

     public void initialize(Application app) {
        // no-op
    }

    public void onResumeAds(Activity activity) {
        // no-op
    }

    public void onPauseAds(Activity activity) {
        // no-op
    }

    public void onStartAds(Context context) {
        // no-op
    }

    public void destroyAds() {
        // no-op
    }

    public void showInterstitial(Activity activity, Runnable onAdClosed) {
        // no-op
    }

    public boolean isAdReady() {
        return false;
    }

    /**
     * Hides the banner whatever viewId is. The activity argument is unused.
     */
    public void hideBannerAd(RelativeLayout bannerView, Activity activity, int viewId) {
        bannerView.setVisibility(View.GONE);
    }
}
