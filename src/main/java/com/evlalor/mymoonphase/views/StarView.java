/*
 * Paints a star field. On each draw, a Random seeded with a constant yields the same sequence,
 * scaled to the view's current width and height. The pattern therefore stretches with the view
 * instead of changing from frame to frame.
 */
package com.evlalor.mymoonphase.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * The star background behind the moon: white dots scattered over the view.
 */
public class StarView extends View {
    /**
     * Set on large screens, which get twice the stars.
     */
    public boolean largeScreen = false;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public StarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A fixed seed draws the same sky on every pass.
        Random random = new Random(7);
        // largeScreen is read only here, at draw time; setting it has no visible effect until the
        // view draws again.
        int count = largeScreen ? 160 : 80;
        for (int i = 0; i < count; i++) {
            // Each star takes three draws in a fixed order: x, y, then radius. Positions are
            // fractions of the view's size and radii fall in [1, 3) pixels; reordering the draws
            // would change the whole sky.
            canvas.drawCircle(random.nextFloat() * getWidth(), random.nextFloat() * getHeight(),
                    1 + random.nextFloat() * 2, paint);
        }
    }
}
