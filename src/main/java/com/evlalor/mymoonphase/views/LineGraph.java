package com.evlalor.mymoonphase.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlalor.mymoonphase.R;

import java.util.ArrayList;

/**
 * Custom drawing class for rendering line graphs (with optional filled areas)
 */

public class LineGraph extends RelativeLayout {
    Context context;

    TextView firstLabel;
    TextView secondLabel;
    TextView thirdLabel;
    TextView fourthLabel;

    View tickOne;
    View tickTwo;
    View tickThree;
    View tickFour;
    View tickFive;

    LineGraphInner graph;

    RelativeLayout container;

    public LineGraph(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        this.context = context;

        initViews();
    }

    /**
     * Round the number to two decimal places
     * @param num Number to format
     * @return String representation of number
     */
    public static String formatValue(double num) {
        double d = Math.pow(10,2);
        // Scaling by 100 rounds to two places: 3.14159 becomes 314.159, rounds to 314, then 3.14.
        // Concatenating a double gives text such as "5.0".
        String value = "" + Math.round(num * d) / d;

        //Remove trailing zeroes
        if (value.indexOf(".") >= 0){
            // Trailing zeros go first, then a bare dot, so "5.0" becomes "5" while "2.5" is kept.
            value = value.replaceAll("0*$", "");
            value = value.replaceAll("\\.$", "");

        }
        return value;

    }

    /**
     * Initialize the graph view
     */
    private void initViews() {
        LayoutInflater.from(context).inflate(R.layout.line_graph_content,this,true);

        graph = findViewById(R.id.grid);
        firstLabel = findViewById(R.id.firstLabel);
        secondLabel = findViewById(R.id.secondLabel);
        thirdLabel = findViewById(R.id.thirdLabel);
        fourthLabel = findViewById(R.id.fourthLabel);

        tickOne = findViewById(R.id.markerOne);
        tickTwo = findViewById(R.id.markerTwo);
        tickThree = findViewById(R.id.markerThree);
        tickFour = findViewById(R.id.markerFour);
        tickFive = findViewById(R.id.markerFive);

        container = findViewById(R.id.graphContainer);
    }

    /**
     * Checks if a number is a whole number
     * @param d The number to check
     * @return Is this a whole number (true) or not (false)?
     */
    public boolean isWholeNumber(double d) {
        // The int cast truncates, so 3.0 is whole and 3.5 is not. Values beyond int range saturate
        // on the cast and compare unequal.
        return d == (int) d;
    }

    public void setData(String units, ArrayList<Series> series) {
        graph.setUnits(units);
        // Only the first series is checked for points. The series list must not be empty, because
        // get(0) throws on an empty list.
        if(series.get(0).getPoints().size() > 0) {
            double maxVal = -999999;
            double minVal = 999999;
            for (int i = 0; i < series.size(); i++) {
                for (int j = 0; j < series.get(i).getPoints().size(); j++) {
                    maxVal = Math.max(maxVal, series.get(i).getPoints().get(j).getValue());
                    minVal = Math.min(minVal, series.get(i).getPoints().get(j).getValue());

                }
            }
            // Flat data is given a range of 5 so that normalize never divides by zero.
            if (minVal == maxVal) {
                maxVal += 5;
            }

            double max = maxVal;
            double min = minVal;

            // Only when both bounds are whole is max raised, so that the range splits into four
            // whole steps. For example, min 0 and max 10 become max 12, giving labels 0, 3, 6, 9
            // and 12.
            if (isWholeNumber(max) && isWholeNumber(min)) {
                max = adjustMax((int) min, (int) max);
            }

            double range = max - min;
            // The inner graph gets the adjusted max, so line heights match the axis labels.
            graph.setData(series, max, min);

            invalidate();

            // Five y labels sit at quarters of the range, each with the units appended.
            ArrayList<String> labels = new ArrayList<>();
            labels.add(formatValue(min) + units);
            labels.add(formatValue(min + (range / 4.0)) + units);
            labels.add(formatValue(min + (range / 2.0)) + units);
            labels.add(formatValue(min + ((3 * range) / 4.0)) + units);
            labels.add(formatValue(max) + units);

            ArrayList<View> ticks = new ArrayList<>();
            ticks.add(tickOne);
            ticks.add(tickTwo);
            ticks.add(tickThree);
            ticks.add(tickFour);
            ticks.add(tickFive);

            // Compute which label is the longest
            int longest = 0;
            for (int i = 0; i < 5; i++) {
                if (labels.get(i).length() >= labels.get(longest).length()) {
                    longest = i;
                }
            }

            // Label the x axis with the first four points' labels
            firstLabel.setText(series.get(0).getPoints().get(0).getLabel());
            // The first series needs at least four points here. Fewer points throw
            // IndexOutOfBoundsException.
            secondLabel.setText(series.get(0).getPoints().get(1).getLabel());
            thirdLabel.setText(series.get(0).getPoints().get(2).getLabel());
            fourthLabel.setText(series.get(0).getPoints().get(3).getLabel());
            // Labels hidden by an earlier empty call show again.
            firstLabel.setVisibility(View.VISIBLE);
            secondLabel.setVisibility(View.VISIBLE);
            thirdLabel.setVisibility(View.VISIBLE);
            fourthLabel.setVisibility(View.VISIBLE);
        } else {
            // With no points, the x labels are hidden and the inner graph keeps its previous data.
            firstLabel.setVisibility(View.GONE);
            secondLabel.setVisibility(View.GONE);
            thirdLabel.setVisibility(View.GONE);
            fourthLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Round the numbers so the tick marks on the
     * y axis come out to whole numbers
     * @param min Min y value
     * @param max Max y value
     * @return Max y value, for use in evenly placing the tick marks on the y axis
     */
    public int adjustMax(int min, int max) {
        // One of four consecutive ranges is divisible by 4. For example, min 2 and max 9 give
        // range 7. Adding 1 gives 8, which is 2 per step, so 10 is returned.
        for (int i = 0; i < 4; i++) {
            if (isWholeNumber((max - min + i) / 4f)) {
                return max + i;
            }
        }
        return max;
    }

    /**
     * One plotted line with its color and fill flag. The constructor keeps the caller's list
     * reference, replacing the empty default.
     */
    public static class Series {
        int color;
        ArrayList<DataPoint> points = new ArrayList<>();
        boolean filled;

        public Series(int color, ArrayList<DataPoint> points, boolean filled) {
            this.color = color;
            this.filled = filled;
            this.points = points;
        }

        public int getColor() {
            return color;
        }

        public ArrayList<DataPoint> getPoints() {
            return points;
        }

        public boolean isFilled() {
            return filled;
        }

        public static class DataPoint {
            String label;
            double value;

            public DataPoint(double value, String label) {
                this.value = value;
                this.label = label;
            }

            public String getLabel() {
                return label;
            }

            public double getValue() {
                return value;
            }
        }
    }

    public void setListener(LineGraphInner.Listener listener) {
        graph.setListener(listener);
    }
}
