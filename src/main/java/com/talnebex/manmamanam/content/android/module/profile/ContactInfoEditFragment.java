package com.talnebex.manmamanam.content.android.module.profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belvotix.core.android.widget.Utils;
import com.belvotix.core.android.widget.loading.RotateLoading;
import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.CAsyncTask;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.StandardFragment;
import com.talnebex.manmamanam.content.common.entity.ContactInfo;
import com.talnebex.manmamanam.content.common.entity.UserProfile;
import com.talnebex.manmamanam.content.service.UserService;

/**
 * Edits the email address and postal address of the user in the "USER_TO_SHOW" argument. The
 * phone number is the account's login and is only shown. Saving sends the whole profile through
 * UserService.updateProfileInfo and goes back to the profile page.
 */
public class ContactInfoEditFragment extends StandardFragment
{
    UserService userService = ApplicationContext.getInstance().getService(UserService.class);

    private UserProfile userProfile;
    private TextView txtPhoneNumber;
    private EditText txtEmail, txtAddress;
    private RotateLoading rotateLoading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_contact_info_edit, container, false);
        long userId = getArguments().getLong("USER_TO_SHOW");

        txtPhoneNumber = (TextView) rootView.findViewById(R.id.txtPhoneNumber);
        txtEmail = (EditText) rootView.findViewById(R.id.txtEmail);
        txtAddress = (EditText) rootView.findViewById(R.id.txtAddress);
        rotateLoading = (RotateLoading) rootView.findViewById(R.id.rotateloading);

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

        new LoadProfileTask().execute(userId);
        return rootView;
    }

    private void showContactInfo(ContactInfo contactInfo)
    {
        if (contactInfo == null)
            return;
        if (contactInfo.PhoneNumber != null)
            txtPhoneNumber.setText(getString(R.string.lbl_phone_number, Utils.persianNumbers(contactInfo.PhoneNumber)));
        txtEmail.setText(contactInfo.EmailAddress);
        txtAddress.setText(contactInfo.Address);
    }

    private void save()
    {
        // Nothing to save onto until the profile has loaded.
        if (userProfile == null)
            return;
        if (userProfile.ContactInfo == null)
            userProfile.ContactInfo = new ContactInfo();
        // An emptied field is sent as empty text, which clears it (no value would keep the old one).
        userProfile.ContactInfo.EmailAddress = txtEmail.getText().toString().trim();
        userProfile.ContactInfo.Address = txtAddress.getText().toString().trim();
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
            showContactInfo(profile.ContactInfo);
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
