/*
 * Checks that DateAdapter shows each date's weekday and short date in the time zone it is given,
 * with the selected row at full alpha and the others at half. The RecyclerView is measured and
 * laid out by hand, since it creates no child rows before layout.
 */
package com.evlalor.mymoonphase.models;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evlalor.mymoonphase.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DateAdapterTest {

    @Test
    public void bindsDayNameAndDateAndDimsUnselectedRows() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        activity.setTheme(R.style.AppTheme);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
        ArrayList<Date> dates = new ArrayList<>();
        dates.add(new Date(1718236800000L)); // 2024-06-13 00:00 UTC, a Thursday
        // Exactly 86,400,000 ms later: 14 June, the row selected below.
        dates.add(new Date(1718323200000L));
        // With UTC, midnight stays on 13 June; a zone west of UTC would show 12 June and WED.
        DateAdapter adapter = new DateAdapter(dates, list, v -> { }, TimeZone.getTimeZone("UTC"));
        list.setAdapter(adapter);
        adapter.updateSelectedItem(1);
        activity.setContentView(list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 200);

        View first = list.getChildAt(0);
        TextView name = first.findViewById(R.id.dateName);
        TextView value = first.findViewById(R.id.dateValue);
        assertEquals("THU", name.getText().toString());
        assertEquals("Jun 13", value.getText().toString());
        // Row 0 is unselected, so its alpha is exactly 0.5; the selected row 1 gives 1.
        assertEquals(0.5f, name.getAlpha(), 0f);
        assertEquals(1f, ((TextView) list.getChildAt(1).findViewById(R.id.dateValue)).getAlpha(), 0f);
    }
}
