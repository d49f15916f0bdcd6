/*
 * Lists the instructor's unfinished sessions by plugging InstructorTimeTableDialog.upcoming in as
 * the selection step of InstructorClassesFragment. It uses its own layout and empty-state message.
 */
package com.talnebex.manmamanam.content.android.module.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.common.entity.HourTimeTable;

import java.util.List;

/**
 * The instructor's sessions that have not finished yet, earliest first.
 */
public class InstructorFutureClassesFragment extends InstructorClassesFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_instructor_future_classes, container, false);
        // The base class fills the view from select; the string is shown when it returns nothing.
        showClasses(rootView, R.string.academy_no_future_classes);

        return rootView;
    }

    @Override
    protected List<HourTimeTable> select(List<HourTimeTable> hours)
    {
        return InstructorTimeTableDialog.upcoming(hours);
    }
}
