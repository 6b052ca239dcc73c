/*
 * Variant of MainWidget that makes the same width-tier layout choice and runs the same onUpdate,
 * but draws over a transparent background.
 */
package com.evlalor.mymoonphase.controllers.widgets;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import com.evlalor.mymoonphase.R;

public class TransparentMainWidget extends MainWidget {

    @Override
    protected RemoteViews createViews(Context context, int w, int h) {
        int heightTier = sizeTier(h);
        int widthTier = sizeTier(w);

        RemoteViews views;
        if (widthTier >= 4) {
            views = new RemoteViews(context.getPackageName(),
                    R.layout.widget_4);
        }
        else if (widthTier == 3) {
            views = new RemoteViews(context.getPackageName(),
                    R.layout.widget_3);
        }
        else if (widthTier == 2) {
            views = new RemoteViews(context.getPackageName(),
                    R.layout.widget_2);
        }
        else {
            views = new RemoteViews(context.getPackageName(),
                    R.layout.widget_1);
        }

        // After the layout is picked, clears widget_content's background and hides moon_phase.
        // INVISIBLE keeps the view's space, so the rest of the layout does not shift.
        views.setInt(R.id.widget_content, "setBackgroundColor", Color.TRANSPARENT);
        views.setViewVisibility(R.id.moon_phase, View.INVISIBLE);

        return views;
    }
}
