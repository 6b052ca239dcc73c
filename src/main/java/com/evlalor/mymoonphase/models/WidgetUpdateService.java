/*
 * WorkManager worker that refreshes the widgets in the background by delegating to
 * WidgetRefresher. It reports success even when the refresh throws, so a failed run is not
 * retried.
 */
package com.evlalor.mymoonphase.models;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.core.WidgetRefresher;

public class WidgetUpdateService extends Worker {

    private Context context;

    public WidgetUpdateService(Context context, WorkerParameters workerParams) {
        super(context, workerParams);

        this.context = context;
    }

    @Override
    public Result doWork() {
        try {
            WidgetRefresher.refreshWidgetsInBackground(this.context);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return Result.success();
    }
}
