/*
 * View holder for one hour entry of an instructor timetable. create inflates the row layout, the
 * constructor caches its views, and bind fills in the start and finish times, the consultation
 * name and a side bar color.
 */
package com.talnebex.manmamanam.content.android.module.chat;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvotix.core.android.widget.Utils;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.common.entity.HourTimeTable;
import com.telerik.widget.list.ListViewHolder;

import java.util.Random;

public class TimeTableHourViewHolder extends ListViewHolder {

    private TextView startTimeTxt;
    private TextView finishTimeTxt;
    private TextView sessionsTitle;
    private View sideBar;

    public TimeTableHourViewHolder(View itemView, int viewType) {
        super(itemView);
        sessionsTitle = (TextView) itemView.findViewById(R.id.sessionsTitle);
        startTimeTxt = (TextView) itemView.findViewById(R.id.startTime);
        finishTimeTxt = (TextView) itemView.findViewById(R.id.finishTime);
        sideBar = itemView.findViewById(R.id.sideBar);
    }

    public static TimeTableHourViewHolder create(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.instructor_hour_time_table_item, parent, false);
        return new TimeTableHourViewHolder(view, viewType);
    }

    public void bind(HourTimeTable hourTimeTable) {
        // The start time is formatted with Utils.getTime and the finish time with
        // Utils.getDayTime, both given null as the first argument.
        startTimeTxt.setText(Utils.getTime(null, hourTimeTable.startTime));
        finishTimeTxt.setText(Utils.getDayTime(null, hourTimeTable.finishTime));
        sessionsTitle.setText(hourTimeTable.consultationName);
        // Seeding with startTime makes the color repeat for the same start time on every bind:
        // fully opaque, red 0 to 249, green and blue 0 to 254.
        Random random = new Random(hourTimeTable.startTime);
        int randomColor = Color.argb(255, random.nextInt(250), random.nextInt(255), random.nextInt(255));
        sideBar.setBackgroundColor(randomColor);
    }
}
