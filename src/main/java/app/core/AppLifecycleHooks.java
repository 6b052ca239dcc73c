package app.core;

import android.content.Context;

public class AppLifecycleHooks {

    /**
     * Both hooks are no-ops and can be called at any time.
     */
    public static void onAppOpen(Context context) {
        // Nothing to do
    }

    public static void onAppClose(Context context) {
        // Nothing to do
    }


}
