/*
 * Edits the pregnancy and children fields of a profile that the base class loads, keeping its own
 * working list of children that the page adds to and removes from. showProfile fills the
 * checkboxes, the last period date and the list from the loaded ChildrenInfo. The add button
 * checks the name and birth date entry fields and turns them into a new Child. save copies the
 * checkboxes, the date and a copy of the list into the profile's ChildrenInfo, creating it if
 * there is none, and hands the profile to saveProfile. The dates and the list live only in this
 * fragment until save.
 */
package com.talnebex.manmamanam.content.android.module.profile;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvotix.core.android.widget.Utils;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.common.entity.Child;
import com.talnebex.manmamanam.content.common.entity.ChildrenInfo;
import com.talnebex.manmamanam.content.common.entity.UserProfile;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Edits the pregnancy and children information of the user in the "USER_TO_SHOW" argument:
 * children are added and removed here. Saving sends the whole profile, with the complete list of
 * children, through UserService.updateProfileInfo and goes back to the profile page.
 */
public class ChildInfoEditFragment extends ProfileEditFragment
{
    /**
     * Working copy of the children: filled from the loaded profile, changed by add and remove, and
     * copied into the profile by save.
     */
    private List<Child> children = new ArrayList<>();
    private Date lastPeriodDate;
    /**
     * Birth date chosen for the child being entered; it is reset to null after each add.
     */
    private Date childBirthDate;
    private CheckBox chkWantsToHaveKids, chkIsPregnant, chkHasKids;
    private TextView txtLastPeriodDate, txtChildBirthDate;
    private EditText txtChildName;
    private LinearLayout childContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_child_info_edit, container, false);

        chkWantsToHaveKids = (CheckBox) rootView.findViewById(R.id.chkWantsToHaveKids);
        chkIsPregnant = (CheckBox) rootView.findViewById(R.id.chkIsPregnant);
        chkHasKids = (CheckBox) rootView.findViewById(R.id.chkHasKids);
        txtLastPeriodDate = (TextView) rootView.findViewById(R.id.txtLastPeriodDate);
        txtChildBirthDate = (TextView) rootView.findViewById(R.id.txtChildBirthDate);
        txtChildName = (EditText) rootView.findViewById(R.id.txtChildName);
        childContainer = (LinearLayout) rootView.findViewById(R.id.childContainer);

        // Uses the same name filter as the first and last name fields of the personal info page.
        txtChildName.setFilters(new InputFilter[]{Utils.nameAndFamilyFilter});
        // The last period date belongs to a pregnancy only.
        txtLastPeriodDate.setVisibility(View.GONE);
        chkIsPregnant.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Hiding the field does not clear lastPeriodDate; save drops the date when the box
                // is unchecked.
                txtLastPeriodDate.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        txtLastPeriodDate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The picker opens on the current value, or on today when none is set yet.
                pickDate(lastPeriodDate, new DateListener()
                {
                    @Override
                    public void onDate(Date date)
                    {
                        lastPeriodDate = date;
                        txtLastPeriodDate.setText(formatDate(date));
                    }
                });
            }
        });
        txtChildBirthDate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                pickDate(childBirthDate, new DateListener()
                {
                    @Override
                    public void onDate(Date date)
                    {
                        childBirthDate = date;
                        txtChildBirthDate.setText(formatDate(date));
                    }
                });
            }
        });
        rootView.findViewById(R.id.addChildBtn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                addChild();
            }
        });

        // Called last, after every view field has been found, because the loaded profile is later
        // shown in these fields.
        loadProfile(rootView);
        return rootView;
    }

    @Override
    protected void showProfile(UserProfile profile)
    {
        ChildrenInfo childrenInfo = profile.ChildrenInfo;
        // With no ChildrenInfo the checkboxes stay unchecked and the list stays empty; save then
        // creates a new ChildrenInfo.
        if (childrenInfo == null)
            return;
        chkWantsToHaveKids.setChecked(childrenInfo.WantsToHaveKids);
        chkIsPregnant.setChecked(childrenInfo.IsPregnant);
        chkHasKids.setChecked(childrenInfo.HasKids);
        lastPeriodDate = childrenInfo.LastPeriodDate;
        txtLastPeriodDate.setText(formatDate(lastPeriodDate));
        if (childrenInfo.Children != null)
            children.addAll(childrenInfo.Children);
        showChildren();
    }

    /**
     * One row per child, in the row layout of the profile page, with its remove control.
     */
    private void showChildren()
    {
        // The container is rebuilt from the list on every change, so the rows always match
        // children, in the same order.
        childContainer.removeAllViews();
        for (final Child child : children)
        {
            View childView = LayoutInflater.from(getActivity()).inflate(R.layout.show_child_row, childContainer, false);
            ((TextView) childView.findViewById(R.id.childName)).setText(child.getName());
            ((TextView) childView.findViewById(R.id.childrenbirthdate)).setText("تاریخ تولد: " + Utils.getShortSimpleDate(child.getBirthDate()));
            childView.findViewById(R.id.removeRow).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // List.remove(Object) takes out the first element equal to the child captured
                    // for this row.
                    children.remove(child);
                    showChildren();
                }
            });
            childContainer.addView(childView);
        }
    }

    private void addChild()
    {
        String name = txtChildName.getText().toString();
        // A non-blank name and a chosen birth date are both required; for example, a name of only
        // spaces shows the message and adds nothing.
        if (name.trim().isEmpty() || childBirthDate == null)
        {
            Toast.makeText(getActivity(), R.string.msg_child_required, Toast.LENGTH_SHORT).show();
            return;
        }
        // A new child has no Id yet; the server gives it one when the profile is saved.
        Child child = new Child();
        child.UserId = userId;
        // The name is stored as typed; only the emptiness check trims it.
        child.Name = name;
        child.BirthDate = childBirthDate;
        children.add(child);
        // Adding a child ticks the has-kids box so the saved flag agrees with the list.
        chkHasKids.setChecked(true);
        // Clearing the name, the date and its text lets the next child start from empty fields.
        txtChildName.setText("");
        childBirthDate = null;
        txtChildBirthDate.setText("");
        showChildren();
    }

    @Override
    protected void save()
    {
        // Nothing to save onto until the profile has loaded.
        if (userProfile == null)
            return;
        // The loaded ChildrenInfo is edited in place, so any of its fields this page does not set
        // keep their loaded values.
        ChildrenInfo childrenInfo = userProfile.ChildrenInfo;
        if (childrenInfo == null)
        {
            childrenInfo = new ChildrenInfo();
            childrenInfo.UserId = userId;
            userProfile.ChildrenInfo = childrenInfo;
        }
        childrenInfo.WantsToHaveKids = chkWantsToHaveKids.isChecked();
        childrenInfo.IsPregnant = chkIsPregnant.isChecked();
        // For example, if a date was picked and the pregnant box then unchecked, LastPeriodDate is
        // saved as null.
        childrenInfo.LastPeriodDate = chkIsPregnant.isChecked() ? lastPeriodDate : null;
        childrenInfo.HasKids = chkHasKids.isChecked();
        // A copy, so later changes to the page's list do not alter the list being sent.
        childrenInfo.Children = new ArrayList<>(children);
        saveProfile();
    }
}
