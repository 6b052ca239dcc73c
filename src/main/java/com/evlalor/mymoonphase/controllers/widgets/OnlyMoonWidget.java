/*
 * Variant of MainWidget that keeps all of its update logic but always inflates widget_only_moon,
 * whatever the stored size. It then makes the background transparent and hides moon_phase with
 * INVISIBLE, which keeps its space in the layout.
 */
package com.evlalor.mymoonphase.controllers.widgets;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import com.evlalor.mymoonphase.R;

public class OnlyMoonWidget extends MainWidget {

    @Override
    protected RemoteViews createViews(Context context, int w, int h) {
        int heightTier = sizeTier(h);
        int widthTier = sizeTier(w);

        RemoteViews views;

        views = new RemoteViews(context.getPackageName(),
                R.layout.widget_only_moon);

        views.setInt(R.id.widget_content, "setBackgroundColor", Color.TRANSPARENT);
        views.setViewVisibility(R.id.moon_phase, View.INVISIBLE);

        return views;
    }
}
