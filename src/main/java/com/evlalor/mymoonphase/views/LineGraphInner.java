package com.evlalor.mymoonphase.views;

import app.settings.MoonPhaseFragment;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Draws each series as a path, optionally filled beneath. Each point's height can wobble by the
 * offset of its matching Dot.
 */
public class LineGraphInner extends View {
    int width = 0;
    int height = 0;
    double maxValue;
    double minValue = 0;

    ArrayList<LineGraph.Series> series = new ArrayList<>();

    ArrayList<Dot> dots = new ArrayList<>();

    /**
     * Dot values reverse direction once they reach plus or minus 6 px.
     */
    final double threshold = 6.0;
    /**
     * Target frame interval in milliseconds; the time spent drawing is subtracted from it.
     */
    final int frameDelay = 60;
    Paint linePaint = new Paint();
    Paint fillPaint = new Paint();
    Paint pointPaint = new Paint();
    Paint textPaint;
    Paint gridPaint;
    Path linePath;
    Path fillPath;

    boolean animating = false;

    // Runnable to invoke to refresh the drawing
    Runnable refresher;

    boolean initialized = false;

    boolean touching = false;

    float touchX = 0;
    float touchY = 0;

    String units = "";
    /**
     * Field initializers run after the super constructor, so getContext() is already set here.
     */
    float textSize = (float) MoonPhaseFragment.dpToPx(getContext(), 15);

    public interface Listener {

    }

    public Listener getListener() {
        return null;
    }

    public void setListener(Listener listener) {

    }

    Handler handler = new Handler();

    /**
     * Preset value for if the graph should be smoothed before display.
     */
    boolean smoothing = true;

    public LineGraphInner(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaints();
    }

    /**
     * Create a more transparent color from the given one
     * @param color A color to use as the basis
     * @param alpha Percentage of transparency to apply
     * @return New color with the correct alpha value
     */
    public static int withAlpha(int color, double alpha) {
        // The alpha argument is the percentage removed. For example, 65 on an opaque color gives
        // 255 * 0.35 = 89.25, which rounds to 89.
        return Color.argb((int) Math.round(Color.alpha(color) * ((100 - alpha) / 100)),
                Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Used to scale a value to correct location on y axis.
     * Inverts the normalized value (so higher values are higher up on graph)
     * @param height Total height of graph
     * @param num Number to scale
     * @param min Minimum value for graph
     * @param max Max value for graph
     * @return Scaled value
     */
    public static double scaleValue(int height, double num, double min, double max) {
        // Canvas y grows downward, so larger values must give smaller y. For example, height 200
        // with a normalized value of 0.98 gives y 4.
        return height - (normalize(num, min, max) * height);
    }

    /**
     * Loads the value into a range of [0.02, 0.98] by using the
     * max and min values.
     * @param num Number to normalize
     * @param min Minimum value for dataset
     * @param max Max value for dataset
     * @return Normalized value
     */
    public static double normalize(double num, double min, double max) {
        // Callers must pass max greater than min, otherwise the result is NaN or infinite. The
        // clamp keeps every point at least 2% of the height away from both edges.
        return Math.max(0.02, Math.min(0.98,(num - min) / (max - min)));
    }

    /**
     * Clear the touch state to unselect view element
     */
    public void clearTouch() {
        touching = false;
        invalidate();
    }

    /**
     * Set the location of the current touch
     * @param x X coordinate
     * @param y Y coordinate
     */
    public void setTouch(float x, float y) {
        touchX = x;
        touchY = y;
        touching = true;
        invalidate();
    }

    /**
     * Initialize the Paint objects used to draw to the canvas
     */
    public void initPaints() {
        linePaint.setColor(0xff90caf9);
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth((int) MoonPhaseFragment.dpToPx(getContext(), 4));
        linePaint.setStyle(Paint.Style.STROKE);
        if(smoothing) {
            linePaint.setStrokeJoin(Paint.Join.ROUND);
            linePaint.setStrokeCap(Paint.Cap.ROUND);
            linePaint.setPathEffect(new CornerPathEffect(100));
        }

        fillPaint.setColor(0xff90caf9);
        fillPaint.setAntiAlias(true);
        fillPaint.setStrokeWidth((int) MoonPhaseFragment.dpToPx(getContext(), 4));
        fillPaint.setStyle(Paint.Style.FILL);
        if(smoothing) {
            fillPaint.setStrokeJoin(Paint.Join.ROUND);
            fillPaint.setStrokeCap(Paint.Cap.ROUND);
            fillPaint.setPathEffect(new CornerPathEffect(100));
        }

        textPaint = new Paint();
        textPaint.setTextSize(textSize);
        textPaint.setFakeBoldText(true);
        textPaint.setAntiAlias(true);

        gridPaint = new Paint();
        gridPaint.setColor(0xffcccccc);
        gridPaint.setAntiAlias(true);
        gridPaint.setStrokeWidth((int) MoonPhaseFragment.dpToPx(getContext(), 2));
        gridPaint.setStyle(Paint.Style.STROKE);

        linePath = new Path();
        fillPath = new Path();

        refresher = new Runnable() {
            public void run() {
                invalidate();
            }
        };
    }


    /**
     * Adjust the location of a dot on the y axis for animations
     * @param y Base y value
     * @param offset Offset to add to base y value
     * @return Adjusted y value
     */
    public float computeY(double y, double offset) {
        // Points within 4 px of the bottom are pinned to it and ignore the offset. For example, at
        // height 150 the lowest clamped y is 147, which is pinned to 150.
        if (y >= height - 4) {
            return height;
        }
        return (float) (y + offset);
    }

    /**
     * @param series The data to draw in the graph
     * @param maxValue The maximum y axis value for the dataset
     * @param minValue The minimum value for the data
     */
    public void setData(ArrayList<LineGraph.Series> series, double maxValue, double minValue) {
        this.series = series;
        this.maxValue = maxValue;
        this.minValue = minValue;

        // Dot indexes match point indexes in onDraw, with one extra at the end. Every series is
        // indexed into these dots, so no series may have more points than the first. Each call
        // appends dots without removing earlier ones.
        for (int i = 0; i < series.get(0).getPoints().size() + 1; i++) {
            dots.add(new Dot(0, i));
        }

        invalidate();
    }

    public String getUnits() {
        return units;
    }

    /**
     * Each step subtracts the dot's offset. Passing either threshold flips the direction.
     */
    public void advanceDots() {
        for (int i = 0; i < dots.size(); i++) {
            if (dots.get(i).getValue() >= threshold) {
                dots.get(i).flip();
            }
            if (dots.get(i).getValue() <= -threshold) {
                dots.get(i).flip();
            }
            dots.get(i).setValue(dots.get(i).getValue() - dots.get(i).getOffset());
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        long start = System.currentTimeMillis();

        width = getWidth();
        height = getHeight();

        for (int i = 0; i < series.size(); i++) {
            linePath.reset();
            fillPath.reset();

            // Points are spread evenly across the width. A single point divides by zero and gives
            // Infinity.
            double pointWidth = width * 1.0 / (series.get(i).getPoints().size() - 1);

            //Filled series get a closed path beneath the line, drawn
            //in a semi-transparent version of the series color
            if (series.get(i).isFilled()) {
                // The fill starts 100 px left of the view. This keeps the rounded corners from
                // CornerPathEffect(100) outside the visible area.
                fillPath.moveTo(-100.0f, height);
                fillPath.lineTo(-100.0f, computeY(scaleValue(height, series.get(i).getPoints().get(0).getValue(), minValue, maxValue), dots.get(0).getValue()));

                fillPath.lineTo(0, computeY(scaleValue(height, series.get(i).getPoints().get(0).getValue(), minValue, maxValue), dots.get(0).getValue()));
            }

            // The first point's offset is never sign-flipped per series, unlike the later points.
            linePath.moveTo(0, computeY(scaleValue(height, series.get(i).getPoints().get(0).getValue(), minValue, maxValue), dots.get(0).getValue()));

            for (int j = 1; j < series.get(i).getPoints().size(); j++) {
                // Math.pow(-1, i) makes odd-numbered series wobble opposite to even ones.
                linePath.lineTo((float) (pointWidth * j), computeY(scaleValue(height, series.get(i).getPoints().get(j).getValue(), minValue, maxValue), dots.get(j).getValue() * Math.pow(-1, i)));

                if (series.get(i).isFilled()) {
                    fillPath.lineTo((float) (pointWidth * j), computeY(scaleValue(height, series.get(i).getPoints().get(j).getValue(), minValue, maxValue), dots.get(j).getValue() * Math.pow(-1, i)));
                }
            }

            // The line runs 100 px past the right edge at the last point's height, so its rounded
            // end falls off-screen.
            linePath.lineTo(width + 100, computeY(scaleValue(height, series.get(i).getPoints().get(series.get(i).getPoints().size() - 1).getValue(), minValue, maxValue), dots.get(series.get(i).getPoints().size() - 1).getValue() * Math.pow(-1, i)));

            if (series.get(i).isFilled()) {
                fillPath.lineTo(width + 100, computeY(scaleValue(height, series.get(i).getPoints().get(series.get(i).getPoints().size() - 1).getValue(), minValue, maxValue), dots.get(series.get(i).getPoints().size() - 1).getValue() * Math.pow(-1, i)));

                fillPath.lineTo(width + 100, height);
                fillPath.close();

                // 65% more transparent than the series color, so an opaque color gets alpha 89.
                fillPaint.setColor(withAlpha(series.get(i).getColor(), 65));

                canvas.drawPath(fillPath, fillPaint);
            }

            linePaint.setColor(series.get(i).getColor());

            canvas.drawPath(linePath, linePaint);

        }
        if (animating) {
            advanceDots();
        }

        if (animating) {
            // Drawing time is subtracted to keep frames about 60 ms apart. A negative delay makes
            // the handler post as soon as possible.
            handler.postDelayed(refresher, frameDelay - (System.currentTimeMillis() - start));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // DOWN and MOVE are consumed and update the touch point. Any other action, such as UP or
        // CANCEL, clears the touch.
        if (motionEvent.getAction() == MotionEvent.ACTION_MOVE || motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            setTouch(motionEvent.getX(), motionEvent.getY());
            return true;
        }
        clearTouch();
        return super.onTouchEvent(motionEvent);
    }

    /**
     * Animated vertical offset for a point on the graph
     */
    class Dot {
        float offset;
        double value;

        public Dot(double value, int i) {
            // Offsets repeat every 10 points: i=0 gives -1.25, i=7 gives 0.5, and i=5 gives 0, so
            // that dot never moves.
            offset = (i % 10 - 5) / 4.0f;
            this.value = value;
        }

        public void flip() {
            offset *= -1;
        }

        public double getValue() {
            return value;
        }

        public float getOffset() {
            return offset;
        }

        public void setValue(double value) {
            this.value = value;
        }
    }

    public void setUnits(String units) {
        this.units = units;
    }
}
