package com.talnebex.manmamanam.content.android.module.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belvotix.core.android.widget.Utils;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.common.entity.ContactInfo;
import com.talnebex.manmamanam.content.common.entity.UserProfile;

/**
 * Edits the email address and postal address of the user in the "USER_TO_SHOW" argument. The
 * phone number is the account's login and is only shown. Saving sends the whole profile through
 * UserService.updateProfileInfo and goes back to the profile page.
 */
public class ContactInfoEditFragment extends ProfileEditFragment
{
    private TextView txtPhoneNumber;
    private EditText txtEmail, txtAddress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_contact_info_edit, container, false);

        txtPhoneNumber = (TextView) rootView.findViewById(R.id.txtPhoneNumber);
        txtEmail = (EditText) rootView.findViewById(R.id.txtEmail);
        txtAddress = (EditText) rootView.findViewById(R.id.txtAddress);

        loadProfile(rootView);
        return rootView;
    }

    @Override
    protected void showProfile(UserProfile profile)
    {
        ContactInfo contactInfo = profile.ContactInfo;
        if (contactInfo == null)
            return;
        if (contactInfo.PhoneNumber != null)
            txtPhoneNumber.setText(getString(R.string.lbl_phone_number, Utils.persianNumbers(contactInfo.PhoneNumber)));
        txtEmail.setText(contactInfo.EmailAddress);
        txtAddress.setText(contactInfo.Address);
    }

    @Override
    protected void save()
    {
        // Nothing to save onto until the profile has loaded.
        if (userProfile == null)
            return;
        if (userProfile.ContactInfo == null)
            userProfile.ContactInfo = new ContactInfo();
        // An emptied field is sent as empty text, which clears it (no value would keep the old one).
        userProfile.ContactInfo.EmailAddress = txtEmail.getText().toString().trim();
        userProfile.ContactInfo.Address = txtAddress.getText().toString().trim();
        saveProfile();
    }
}
