/*
 * Feeds a RecyclerView a fixed list of four rows, in the order moonrise, moonset, sunrise and
 * sunset, each showing an icon plus a formatted time, or "-" when no time is available. The
 * constructor builds both formatters once. updateData swaps in new rise/set data, points the
 * formatters at a new time zone and asks the list to rebind every row. onCreateViewHolder inflates
 * a row layout whose two views ViewHolder caches, and onBindViewHolder picks the icon and text
 * from the position alone.
 */
package com.evlalor.mymoonphase.models;

import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlalor.mymoonphase.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class SunMoonAdapter extends RecyclerView.Adapter<SunMoonAdapter.ViewHolder> {
    /**
     * Short, locale-dependent time of day. Both formatters use the time zone given to the
     * constructor or to updateData, so displayed times follow that zone rather than the device's.
     */
    private DateFormat timeFormat;
    private DateFormat dateFormat;
    private RiseSetTimes sunTimes;
    private RiseSetTimes moonTimes;
    private TimeZone timeZone;

    public SunMoonAdapter(RiseSetTimes sunTimes, RiseSetTimes moonTimes, TimeZone timeZone) {
        this.sunTimes = sunTimes;
        this.moonTimes = moonTimes;
        this.timeZone = timeZone;
        timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
        timeFormat.setTimeZone(this.timeZone);
        // Abbreviated month and day, e.g. "Mar 5", fixed to English whatever the device locale;
        // only the moonset row uses it.
        dateFormat = new SimpleDateFormat("MMM d", Locale.ENGLISH);
        dateFormat.setTimeZone(this.timeZone);
    }

    public void updateData(RiseSetTimes sunTimes, RiseSetTimes moonTimes, TimeZone timeZone) {
        this.sunTimes = sunTimes;
        this.moonTimes = moonTimes;
        timeFormat.setTimeZone(timeZone);
        dateFormat.setTimeZone(timeZone);
        // Every row is rebound, since new data or a new zone can change any of the four.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_sunmoon, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Positions are fixed: 0 and 1 read moonTimes, 2 and 3 read sunTimes. A null times object
        // and a null individual time both show "-".
        switch (position) {
            case 0:
                holder.mSunMoonImage.setImageResource(R.drawable.moonrise);
                if (moonTimes != null) {
                    if (moonTimes.getRiseTime() != null) {
                        holder.mTimeValue.setText(timeFormat.format(moonTimes.getRiseTime()));
                    } else {
                        holder.mTimeValue.setText("-");
                    }
                } else {
                    holder.mTimeValue.setText("-");
                }
                break;
            case 1:
                holder.mSunMoonImage.setImageResource(R.drawable.moonset);
                if (moonTimes != null) {
                    if (moonTimes.getSetTime() != null) {
                        // When the moon data reports it was adjusted, the set time is shown on two
                        // lines with its date first, e.g. "Mar 6", a newline, then the time.
                        if (moonTimes.getHasAdjusted()) {
                            holder.mTimeValue.setText(String.format("%s\n%s", dateFormat.format(moonTimes.getSetTime()), timeFormat.format(moonTimes.getSetTime())));
                        } else {
                            holder.mTimeValue.setText(timeFormat.format(moonTimes.getSetTime()));
                        }
                    } else {
                        holder.mTimeValue.setText("-");
                    }
                } else {
                    holder.mTimeValue.setText("-");
                }
                break;
            case 2:
                holder.mSunMoonImage.setImageResource(R.drawable.sunrise);
                if (sunTimes != null) {
                    if (sunTimes.getRiseTime() != null) {
                        holder.mTimeValue.setText(timeFormat.format(sunTimes.getRiseTime()));
                    } else {
                        holder.mTimeValue.setText("-");
                    }
                } else {
                    holder.mTimeValue.setText("-");
                }
                break;
            case 3:
                holder.mSunMoonImage.setImageResource(R.drawable.sunset);
                if (sunTimes != null) {
                    if (sunTimes.getSetTime() != null) {
                        holder.mTimeValue.setText(timeFormat.format(sunTimes.getSetTime()));
                    } else {
                        holder.mTimeValue.setText("-");
                    }
                } else {
                    holder.mTimeValue.setText("-");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        // Always four rows, matching the four cases bound above; any other position would reach
        // the default branch and leave the row as it was.
        return 4;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView mSunMoonImage;
        public TextView mTimeValue;

        public ViewHolder(View v) {
            super(v);
            mSunMoonImage = v.findViewById(R.id.sunMoonImage);
            mTimeValue = v.findViewById(R.id.timeValue);
        }
    }
}
