/*
 * Keeps home-screen widgets current in two ways. initialize registers a periodic WorkManager job
 * that runs WidgetUpdateService every 30 minutes. refreshWidgets re-renders at once: it asks
 * AppWidgetManager for each provider's placed widget ids and calls that provider's onUpdate
 * directly. refresh and refreshWidgetsInBackground only delegate to refreshWidgets, so all three
 * do the same synchronous work on the caller's thread.
 */
package app.core;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.evlalor.mymoonphase.controllers.widgets.MainWidget;
import com.evlalor.mymoonphase.controllers.widgets.OnlyMoonWidget;
import com.evlalor.mymoonphase.controllers.widgets.TransparentMainWidget;
import com.evlalor.mymoonphase.models.WidgetUpdateService;

import java.util.concurrent.TimeUnit;

/**
 * Keeps the placed home screen widgets current.
 */
public class WidgetRefresher {

    /**
     * Schedules the periodic background refresh; WorkManager keeps one such job across starts.
     */
    public static void initialize(Activity activity) {
        // The 30-minute period is above WorkManager's 15-minute minimum for periodic work, so it
        // is used as given.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(WidgetUpdateService.class, 30, TimeUnit.MINUTES).build();
        // KEEP under the fixed unique name lets initialize run on every activity start: an already
        // scheduled job and its timing stay in place rather than being replaced.
        WorkManager.getInstance(activity).enqueueUniquePeriodicWork("widget_update", ExistingPeriodicWorkPolicy.KEEP, request);
    }

    public static void refresh(Context context) {
        refreshWidgets(context);
    }

    public static void refreshWidgetsInBackground(Context context) {
        refreshWidgets(context);
    }

    /**
     * Re-renders every placed widget of the three providers.
     */
    public static void refreshWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Fresh provider instances are built only to call onUpdate; the widget ids come from the
        // manager, keyed by each provider's class.
        AppWidgetProvider[] providers = {new MainWidget(), new OnlyMoonWidget(), new TransparentMainWidget()};
        for (AppWidgetProvider provider : providers) {
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, provider.getClass()));
            // Providers with no placed widgets are skipped, so onUpdate is never called with an
            // empty array.
            if (ids != null && ids.length > 0) {
                provider.onUpdate(context, manager, ids);
            }
        }
    }
}
