/*
 * Binds a list of dates to RecyclerView rows, each showing an upper-cased short day name and a
 * month-day label formatted in a given time zone. The adapter keeps its own copy of the dates and
 * one selected position. updateData and updateSelectedItem replace that state and rebind every
 * row, and onBindViewHolder dims every row except the selected one. Row clicks go to the single
 * listener passed in.
 */
package com.evlalor.mymoonphase.models;

import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlalor.mymoonphase.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateAdapter extends RecyclerView.Adapter<DateAdapter.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mDateName;
        public TextView mDateValue;

        public ViewHolder(View v) {
            super(v);
            mDateName = v.findViewById(R.id.dateName);
            mDateValue = v.findViewById(R.id.dateValue);
        }
    }

    private ArrayList<Date> dates;
    private RecyclerView recyclerView;
    private View.OnClickListener clickListener;
    private SimpleDateFormat dayNameFormat;
    private SimpleDateFormat dateFormat;

    /**
     * Defaults to 0, so the first row is highlighted until updateSelectedItem is called.
     */
    private int selectedItem;

    public DateAdapter(ArrayList<Date> myDataset, RecyclerView recyclerView, View.OnClickListener clickListener, TimeZone timeZone) {
        // Copying means later changes to the caller's list reach the adapter only through
        // updateData.
        dates = new ArrayList<>(myDataset);
        this.recyclerView = recyclerView;
        this.clickListener = clickListener;
        // The English locale fixes the text, so a Tuesday in January formats as Tue and Jan 5. The
        // time zone set below decides which calendar day an instant falls on.
        dayNameFormat = new SimpleDateFormat("EE", Locale.ENGLISH);
        dateFormat = new SimpleDateFormat("MMM d", Locale.ENGLISH);
        dayNameFormat.setTimeZone(timeZone);
        dateFormat.setTimeZone(timeZone);
    }

    public void updateData(ArrayList<Date> newData, TimeZone timeZone) {
        dates = new ArrayList<>(newData);
        dayNameFormat.setTimeZone(timeZone);
        dateFormat.setTimeZone(timeZone);
        // Every row is rebound because a new time zone can change the label of any date.
        notifyDataSetChanged();
    }

    public void updateSelectedItem(int selectedItem) {
        this.selectedItem = selectedItem;
        notifyDataSetChanged();
    }

    @Override
    public DateAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_date, parent, false);
        DateAdapter.ViewHolder vh = new DateAdapter.ViewHolder(v);
        // The listener receives the clicked View, not a position, so it has to work out the
        // position itself.
        v.setOnClickListener(clickListener);
        return vh;
    }

    @Override
    public void onBindViewHolder(DateAdapter.ViewHolder holder, int position) {
        Date date = dates.get(position);

        holder.mDateName.setText(dayNameFormat.format(date.getTime()).toUpperCase());
        holder.mDateValue.setText(dateFormat.format(date.getTime()));

        // The selected row is drawn at full opacity and the others at half.
        if (position == selectedItem) {
            holder.mDateValue.setAlpha(1f);
            holder.mDateName.setAlpha(1f);
        }
        else {
            holder.mDateValue.setAlpha(0.5f);
            holder.mDateName.setAlpha(0.5f);
        }

    }

    @Override
    public int getItemCount() {
        return dates.size();
    }

}
