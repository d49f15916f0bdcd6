/*
 * Base of the profile edit pages: it loads the profile of the user given by the "USER_TO_SHOW"
 * argument on a background task, passes it to the subclass's showProfile, and on save sends the
 * userProfile the subclass has updated through a second task. A subclass calls loadProfile at the
 * end of onCreateView with its root view, which must contain the loading spinner, the back button
 * and the save button. userProfile stays null until a load succeeds, so each subclass's save must
 * check it first. The base also gives the pages date formatting and a date picker.
 */
package com.talnebex.manmamanam.content.android.module.profile;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.Toast;

import com.belvotix.core.android.widget.Utils;
import com.belvotix.core.android.widget.loading.RotateLoading;
import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.CAsyncTask;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.StandardFragment;
import com.talnebex.manmamanam.content.common.entity.UserProfile;
import com.talnebex.manmamanam.content.service.UserService;

import java.util.Calendar;
import java.util.Date;

/**
 * What the profile edit pages share: they load the profile of the user in the "USER_TO_SHOW"
 * argument, and saving sends the whole profile through UserService.updateProfileInfo and goes
 * back to the profile page.
 */
public abstract class ProfileEditFragment extends StandardFragment
{
    /**
     * Package-private; the personal page's upload task also calls it.
     */
    UserService userService = ApplicationContext.getInstance().getService(UserService.class);

    /**
     * Read from the arguments in loadProfile; a missing key gives 0.
     */
    protected long userId;
    /**
     * Set only by a successful load; subclasses edit it in place before saveProfile sends it.
     */
    protected UserProfile userProfile;
    private RotateLoading rotateLoading;

    /**
     * Shows the loaded profile in the page's fields.
     */
    protected abstract void showProfile(UserProfile profile);

    /**
     * Copies the page's fields into userProfile and saves it with saveProfile().
     */
    protected abstract void save();

    /**
     * Wires the back and save buttons of rootView and loads the profile; called at the end of
     * onCreateView.
     */
    protected void loadProfile(View rootView)
    {
        // Precondition: the fragment must have been created with an arguments bundle, since
        // getArguments() is used without a null check.
        userId = getArguments().getLong("USER_TO_SHOW");
        rotateLoading = (RotateLoading) rootView.findViewById(R.id.rotateloading);
        rootView.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The back button acts the same as the system back key.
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
        new LoadProfileTask().execute(userId);
    }

    /**
     * Sends the same userProfile object the subclass has just edited, so call it only after the
     * profile has loaded.
     */
    protected void saveProfile()
    {
        new SaveProfileTask().execute(userProfile);
    }

    protected interface DateListener
    {
        void onDate(Date date);
    }

    protected static String formatDate(Date date)
    {
        return date == null ? "" : Utils.getSimpleDate(ApplicationContext.getInstance().getLocale(), date);
    }

    /**
     * Opens a date picker set to current, or to today when current is null, and reports the chosen
     * day to listener.
     */
    protected void pickDate(Date current, final DateListener listener)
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
                // clear() drops the time of day, so the reported date is midnight of the chosen
                // day; the month is zero-based in both the picker and Calendar, so it needs no
                // adjustment.
                picked.clear();
                picked.set(year, month, dayOfMonth);
                listener.onDate(picked.getTime());
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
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
            // The spinner stops and hides even when the fragment has been detached.
            rotateLoading.stop();
            rotateLoading.setVisibility(View.GONE);
            if (!isAdded())
                return;
            // A null result is treated as a connection failure; userProfile stays null, so save on
            // the page does nothing.
            if (profile == null)
            {
                Toast.makeText(getActivity(), R.string.serverConnectionFailed, Toast.LENGTH_SHORT).show();
                return;
            }
            userProfile = profile;
            showProfile(profile);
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
            // getActivity() may already be null when the save finishes after the page has been
            // left.
            if (activity == null || !isAdded())
                return;
            // A null result from updateProfileInfo means the save failed; the page stays open with
            // its edits.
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
