/*
 * Collects HourTimeTable entries from a group's time table or from consultation lists and fills
 * unnamed hours with their owner's name. It keeps only the hours not yet finished and shows them
 * in a dialog. Both public show methods build the hour list and route through a private show,
 * which creates the dialog and does not show it for a finishing activity. collectHours and
 * HoursAdapter are also used by the instructor's class tabs, which apply their own selection
 * instead of upcoming.
 */
package com.talnebex.manmamanam.content.android.module.chat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.common.entity.CallInfo;
import com.talnebex.manmamanam.content.common.entity.Consultation;
import com.talnebex.manmamanam.content.common.entity.HourTimeTable;
import com.talnebex.manmamanam.content.common.entity.PublicGroup;
import com.talnebex.manmamanam.content.common.entity.TimeTable;
import com.telerik.widget.list.ListViewAdapter;
import com.telerik.widget.list.ListViewHolder;
import com.telerik.widget.list.RadListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Shows the sessions still ahead in a group's or in a list of consultations' time tables, earliest
 * first, one TimeTableHourViewHolder row each.
 */
public class InstructorTimeTableDialog extends Dialog
{
    /**
     * Private, so dialogs are made only through the static show methods, which prepare the hour
     * list first.
     */
    private InstructorTimeTableDialog(Context context, String subtitle, List<HourTimeTable> hours)
    {
        super(context);
        // Must run before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_instructor_time_table);

        TextView subtitleView = (TextView) findViewById(R.id.timeTableSubtitle);
        // A null or empty subtitle hides its view; only the group form passes one.
        if (subtitle != null && !subtitle.isEmpty())
            subtitleView.setText(subtitle);
        else
            subtitleView.setVisibility(View.GONE);

        RadListView timeTableList = (RadListView) findViewById(R.id.timeTableList);
        timeTableList.setAdapter(new HoursAdapter(hours));
        // The empty view is shown instead when no hour remains, for example when every session has
        // finished.
        findViewById(R.id.timeTableEmpty).setVisibility(hours.isEmpty() ? View.VISIBLE : View.GONE);

        findViewById(R.id.closeBtn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });
    }

    /**
     * The group's own time table; its hours are named after the group when they carry no name.
     */
    public static void show(Context context, PublicGroup group)
    {
        List<HourTimeTable> hours = new ArrayList<>();
        addHours(hours, group.TimeTable, group.Name);
        // The group's hours do not go through collectHours, so they are not sorted here. upcoming
        // keeps them in the time table's own order.
        show(context, group.Name, upcoming(hours));
    }

    /**
     * The time tables of every consultation in the list (phone or chat ones).
     */
    public static void show(Context context, List<? extends CallInfo> callInfoList)
    {
        // The single list is passed as the one vararg of collectHours.
        show(context, null, upcoming(collectHours(callInfoList)));
    }

    private static void show(Context context, String subtitle, List<HourTimeTable> hours)
    {
        InstructorTimeTableDialog dialog = new InstructorTimeTableDialog(context, subtitle, hours);
        // A context that is not an Activity is shown without the check; a finishing Activity gets
        // no dialog.
        if (!(context instanceof Activity) || !((Activity) context).isFinishing())
            dialog.show();
    }

    /**
     * Every hour of the consultations' time tables, sorted by start time. An hour without a name
     * takes the name of its consultation.
     */
    @SafeVarargs
    public static List<HourTimeTable> collectHours(List<? extends Consultation>... consultationLists)
    {
        List<HourTimeTable> hours = new ArrayList<>();
        for (List<? extends Consultation> consultations : consultationLists)
        {
            // Null lists are skipped, so a caller can pass a missing phone or chat list.
            if (consultations == null)
                continue;
            for (Consultation consultation : consultations)
                addHours(hours, consultation.TimeTable, consultation.Name);
        }
        Collections.sort(hours, new Comparator<HourTimeTable>()
        {
            @Override
            public int compare(HourTimeTable h1, HourTimeTable h2)
            {
                // Compares the longs directly rather than subtracting. Collections.sort is stable,
                // so hours with the same start keep the order in which they were added.
                return h1.startTime < h2.startTime ? -1 : (h1.startTime == h2.startTime ? 0 : 1);
            }
        });
        return hours;
    }

    private static void addHours(List<HourTimeTable> hours, TimeTable timeTable, String name)
    {
        if (timeTable == null || timeTable.Hours == null)
            return;
        for (HourTimeTable hour : timeTable.Hours)
        {
            // The name is written into the HourTimeTable object itself, so it stays for later
            // calls, and an hour that already has a name keeps it. Example: an unnamed hour in
            // consultation "X" is listed as "X".
            if (hour.consultationName == null)
                hour.consultationName = name;
            hours.add(hour);
        }
    }

    /**
     * The hours that have not finished yet, by the server-synchronised clock.
     */
    static List<HourTimeTable> upcoming(List<HourTimeTable> hours)
    {
        long now = ApplicationContext.getInstance().getNTPTime();
        List<HourTimeTable> result = new ArrayList<>();
        for (HourTimeTable hour : hours)
        {
            // Strictly greater: an hour finishing exactly at now is dropped, while one that has
            // started but not finished stays. Input order is kept.
            if (hour.finishTime > now)
                result.add(hour);
        }
        return result;
    }

    /**
     * One TimeTableHourViewHolder row per hour.
     */
    public static class HoursAdapter extends ListViewAdapter
    {
        public HoursAdapter(List<HourTimeTable> hours)
        {
            super(hours);
        }

        @Override
        public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return TimeTableHourViewHolder.create(parent, viewType);
        }

        @Override
        public void onBindViewHolder(ListViewHolder holder, int position)
        {
            ((TimeTableHourViewHolder) holder).bind((HourTimeTable) getItem(position));
        }
    }
}
