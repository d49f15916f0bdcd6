package com.talnebex.manmamanam.content.android.module.profile;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvotix.core.android.widget.Utils;
import com.belvotix.core.android.widget.loading.RotateLoading;
import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.CAsyncTask;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.StandardFragment;
import com.talnebex.manmamanam.content.common.entity.Child;
import com.talnebex.manmamanam.content.common.entity.ChildrenInfo;
import com.talnebex.manmamanam.content.common.entity.UserProfile;
import com.talnebex.manmamanam.content.service.UserService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Edits the pregnancy and children information of the user in the "USER_TO_SHOW" argument:
 * children are added and removed here. Saving sends the whole profile, with the complete list of
 * children, through UserService.updateProfileInfo and goes back to the profile page.
 */
public class ChildInfoEditFragment extends StandardFragment
{
    UserService userService = ApplicationContext.getInstance().getService(UserService.class);

    private long userId;
    private UserProfile userProfile;
    private List<Child> children = new ArrayList<>();
    private Date lastPeriodDate;
    private Date childBirthDate;
    private CheckBox chkWantsToHaveKids, chkIsPregnant, chkHasKids;
    private TextView txtLastPeriodDate, txtChildBirthDate;
    private EditText txtChildName;
    private LinearLayout childContainer;
    private RotateLoading rotateLoading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_child_info_edit, container, false);
        userId = getArguments().getLong("USER_TO_SHOW");

        chkWantsToHaveKids = (CheckBox) rootView.findViewById(R.id.chkWantsToHaveKids);
        chkIsPregnant = (CheckBox) rootView.findViewById(R.id.chkIsPregnant);
        chkHasKids = (CheckBox) rootView.findViewById(R.id.chkHasKids);
        txtLastPeriodDate = (TextView) rootView.findViewById(R.id.txtLastPeriodDate);
        txtChildBirthDate = (TextView) rootView.findViewById(R.id.txtChildBirthDate);
        txtChildName = (EditText) rootView.findViewById(R.id.txtChildName);
        childContainer = (LinearLayout) rootView.findViewById(R.id.childContainer);
        rotateLoading = (RotateLoading) rootView.findViewById(R.id.rotateloading);

        txtChildName.setFilters(new InputFilter[]{Utils.nameAndFamilyFilter});
        // The last period date belongs to a pregnancy only.
        txtLastPeriodDate.setVisibility(View.GONE);
        chkIsPregnant.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                txtLastPeriodDate.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        rootView.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getActivity().onBackPressed();
            }
        });
        rootView.findViewById(R.id.saveBtn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                save();
            }
        });
        txtLastPeriodDate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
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

        new LoadProfileTask().execute(userId);
        return rootView;
    }

    private interface DateListener
    {
        void onDate(Date date);
    }

    private static String formatDate(Date date)
    {
        return date == null ? "" : Utils.getSimpleDate(ApplicationContext.getInstance().getLocale(), date);
    }

    private void pickDate(Date current, final DateListener listener)
    {
        Calendar calendar = Calendar.getInstance();
        if (current != null)
            calendar.setTime(current);
        new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener()
        {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth)
            {
                Calendar picked = Calendar.getInstance();
                picked.clear();
                picked.set(year, month, dayOfMonth);
                listener.onDate(picked.getTime());
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void showChildrenInfo(ChildrenInfo childrenInfo)
    {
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
        if (name.trim().isEmpty() || childBirthDate == null)
        {
            Toast.makeText(getActivity(), R.string.msg_child_required, Toast.LENGTH_SHORT).show();
            return;
        }
        // A new child has no Id yet; the server gives it one when the profile is saved.
        Child child = new Child();
        child.UserId = userId;
        child.Name = name;
        child.BirthDate = childBirthDate;
        children.add(child);
        chkHasKids.setChecked(true);
        txtChildName.setText("");
        childBirthDate = null;
        txtChildBirthDate.setText("");
        showChildren();
    }

    private void save()
    {
        // Nothing to save onto until the profile has loaded.
        if (userProfile == null)
            return;
        ChildrenInfo childrenInfo = userProfile.ChildrenInfo;
        if (childrenInfo == null)
        {
            childrenInfo = new ChildrenInfo();
            childrenInfo.UserId = userId;
            userProfile.ChildrenInfo = childrenInfo;
        }
        childrenInfo.WantsToHaveKids = chkWantsToHaveKids.isChecked();
        childrenInfo.IsPregnant = chkIsPregnant.isChecked();
        childrenInfo.LastPeriodDate = chkIsPregnant.isChecked() ? lastPeriodDate : null;
        childrenInfo.HasKids = chkHasKids.isChecked();
        childrenInfo.Children = new ArrayList<>(children);
        new SaveProfileTask().execute(userProfile);
    }

    private class LoadProfileTask extends CAsyncTask<Long, Void, UserProfile>
    {
        @Override
        protected void onPreExecute()
        {
            rotateLoading.start();
        }

        @Override
        protected UserProfile doInBackground(Long... params)
        {
            return userService.loadProfile(params[0]);
        }

        @Override
        protected void onPostExecute(UserProfile profile)
        {
            rotateLoading.stop();
            rotateLoading.setVisibility(View.GONE);
            if (!isAdded())
                return;
            if (profile == null)
            {
                Toast.makeText(getActivity(), R.string.serverConnectionFailed, Toast.LENGTH_SHORT).show();
                return;
            }
            userProfile = profile;
            showChildrenInfo(profile.ChildrenInfo);
        }
    }

    private class SaveProfileTask extends CAsyncTask<UserProfile, Void, UserProfile>
    {
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute()
        {
            dialog = ProgressDialog.show(getActivity(), "", getString(R.string.msg_please_wait), true, false);
        }

        @Override
        protected UserProfile doInBackground(UserProfile... params)
        {
            return userService.updateProfileInfo(params[0]);
        }

        @Override
        protected void onPostExecute(UserProfile result)
        {
            dialog.dismiss();
            Activity activity = getActivity();
            if (activity == null || !isAdded())
                return;
            if (result == null)
            {
                Toast.makeText(activity, R.string.msg_save_failed, Toast.LENGTH_SHORT).show();
            }
            else
            {
                Toast.makeText(activity, R.string.msg_saved, Toast.LENGTH_SHORT).show();
                // Back on the profile page, which reloads the saved profile.
                activity.onBackPressed();
            }
        }
    }
}
