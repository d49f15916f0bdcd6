package com.talnebex.manmamanam.content.android.module.chat;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.talnebex.manmamanam.content.android.R;

import com.talnebex.manmamanam.content.common.entity.HourTimeTable;
import com.talnebex.manmamanam.content.common.entity.Instructor;
import com.telerik.widget.list.RadListView;

import java.util.List;

/**
 * Base of the instructor's class tabs: a list of the hours of the instructor's consultations, or a
 * text when there are none. The data comes from InstructorProfileActivity once it has loaded the
 * instructor.
 */
public abstract class InstructorClassesFragment extends Fragment
{
    private Instructor instructor;
    private RadListView classList;
    private TextView emptyText;

    /**
     * Finds the list and the empty text in the tab's rootView and shows the instructor if it has
     * already arrived.
     */
    protected void showClasses(View rootView, int emptyTextId)
    {
        classList = (RadListView) rootView.findViewById(R.id.classList);
        emptyText = (TextView) rootView.findViewById(R.id.emptyText);
        emptyText.setText(emptyTextId);

        if (instructor == null && getActivity() instanceof InstructorProfileActivity)
            instructor = ((InstructorProfileActivity) getActivity()).getInstructor();
        if (instructor != null)
            bind();
    }

    public void setInstructor(Instructor instructor)
    {
        this.instructor = instructor;
        if (getView() != null)
            bind();
    }

    /**
     * The hours this tab lists, out of all the instructor's hours sorted by start time.
     */
    protected abstract List<HourTimeTable> select(List<HourTimeTable> hours);

    private void bind()
    {
        List<HourTimeTable> hours = select(InstructorTimeTableDialog.collectHours(instructor.Consultations, instructor.ChatConsultations));
        classList.setAdapter(new InstructorTimeTableDialog.HoursAdapter(hours));
        emptyText.setVisibility(hours.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
