package com.talnebex.manmamanam.content.android.module.chat;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.common.entity.HourTimeTable;
import com.talnebex.manmamanam.content.common.entity.Instructor;
import com.telerik.widget.list.RadListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The instructor's finished sessions, latest first. The data comes from InstructorProfileActivity
 * once it has loaded the instructor.
 */
public class InstructorPreviousClassesFragment extends Fragment
{
    private Instructor instructor;
    private RadListView classList;
    private TextView emptyText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_instructor_previous_classes, container, false);
        classList = (RadListView) rootView.findViewById(R.id.classList);
        emptyText = (TextView) rootView.findViewById(R.id.emptyText);
        emptyText.setText(R.string.academy_no_previous_classes);

        if (instructor == null && getActivity() instanceof InstructorProfileActivity)
            instructor = ((InstructorProfileActivity) getActivity()).getInstructor();
        if (instructor != null)
            bind();

        return rootView;
    }

    public void setInstructor(Instructor instructor)
    {
        this.instructor = instructor;
        if (getView() != null)
            bind();
    }

    private void bind()
    {
        long now = ApplicationContext.getInstance().getNTPTime();
        List<HourTimeTable> hours = new ArrayList<>();
        for (HourTimeTable hour : InstructorTimeTableDialog.collectHours(instructor.Consultations, instructor.ChatConsultations))
        {
            if (hour.finishTime <= now)
                hours.add(0, hour);
        }
        classList.setAdapter(new InstructorTimeTableDialog.HoursAdapter(hours));
        emptyText.setVisibility(hours.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
