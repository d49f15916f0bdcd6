/*
 * Lists the instructor's finished sessions by overriding the selection step of
 * InstructorClassesFragment with a filter on the NTP-corrected current time.
 */
package com.talnebex.manmamanam.content.android.module.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.common.entity.HourTimeTable;

import java.util.ArrayList;
import java.util.List;

/**
 * The instructor's finished sessions, latest first.
 */
public class InstructorPreviousClassesFragment extends InstructorClassesFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_instructor_previous_classes, container, false);
        showClasses(rootView, R.string.academy_no_previous_classes);

        return rootView;
    }

    @Override
    protected List<HourTimeTable> select(List<HourTimeTable> hours)
    {
        long now = ApplicationContext.getInstance().getNTPTime();
        List<HourTimeTable> previous = new ArrayList<>();
        for (HourTimeTable hour : hours)
        {
            // A session counts as finished once its finishTime is at or before now, so one ending
            // exactly now is included.
            if (hour.finishTime <= now)
                previous.add(0, hour);
        }
        return previous;
    }
}
