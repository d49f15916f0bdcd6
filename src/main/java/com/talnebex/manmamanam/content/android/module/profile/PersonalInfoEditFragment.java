/*
 * Edits the personal fields of a profile that the base class loads, and uploads a new profile
 * picture separately from saving. showProfile fills the names, birth place, birth date and gender
 * from the loaded profile; save checks the names and writes the fields back before calling
 * saveProfile. Picking a picture opens the system content chooser, and its result runs
 * UploadProfilePicTask, which shrinks, uploads and sets the picture on a background thread, then
 * shows it and puts it into userProfile so a later save carries it. The picture goes through
 * setProfilePic as soon as the upload ends, without the save button.
 */
package com.talnebex.manmamanam.content.android.module.profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.belvotix.core.android.widget.Utils;
import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.CAsyncTask;
import com.talnebex.manmamanam.content.android.MediaController;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.common.entity.Media;
import com.talnebex.manmamanam.content.common.entity.UserProfile;
import com.talnebex.manmamanam.content.service.MediaService;

import java.io.InputStream;
import java.util.Date;

/**
 * Edits the name, birth date, birth place and gender of the user in the "USER_TO_SHOW" argument,
 * and changes the profile picture. Saving sends the whole profile through
 * UserService.updateProfileInfo and goes back to the profile page.
 */
public class PersonalInfoEditFragment extends ProfileEditFragment
{
    /**
     * Request code that onActivityResult matches to recognise the picture chooser's result.
     */
    private static final int PICK_IMAGE_REQUEST = 31;
    /**
     * The longer side of an uploaded profile picture, in pixels.
     */
    private static final int MAX_PICTURE_SIZE = 1024;

    /**
     * Package-private fields, resolved when the fragment is constructed.
     */
    MediaService mediaService = ApplicationContext.getInstance().getService(MediaService.class);
    MediaController mediaController = MediaController.getInstance();

    /**
     * Kept apart from the text field because the field shows formatted text; save writes this
     * value.
     */
    private Date birthDate;
    private ImageView profileImage;
    private EditText txtFirstName, txtLastName, txtBirthPlace;
    private TextView txtBirthDate;
    private RadioGroup genderGroup;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_personal_info_edit, container, false);

        profileImage = (ImageView) rootView.findViewById(R.id.profile_image);
        txtFirstName = (EditText) rootView.findViewById(R.id.txtFirstName);
        txtLastName = (EditText) rootView.findViewById(R.id.txtLastName);
        txtBirthPlace = (EditText) rootView.findViewById(R.id.txtBirthPlace);
        txtBirthDate = (TextView) rootView.findViewById(R.id.txtBirthDate);
        genderGroup = (RadioGroup) rootView.findViewById(R.id.genderGroup);

        txtFirstName.setFilters(new InputFilter[]{Utils.nameAndFamilyFilter});
        txtLastName.setFilters(new InputFilter[]{Utils.nameAndFamilyFilter});

        txtBirthDate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                pickDate(birthDate, new DateListener()
                {
                    @Override
                    public void onDate(Date date)
                    {
                        setBirthDate(date);
                    }
                });
            }
        });
        // One listener serves both the picture and the change button; the chooser accepts any
        // image type.
        View.OnClickListener pickPhotoListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, PICK_IMAGE_REQUEST);
            }
        };
        profileImage.setOnClickListener(pickPhotoListener);
        rootView.findViewById(R.id.changePhotoBtn).setOnClickListener(pickPhotoListener);

        loadProfile(rootView);
        return rootView;
    }

    @Override
    protected void showProfile(UserProfile profile)
    {
        if (profile.User != null)
        {
            txtFirstName.setText(profile.User.FirstName);
            txtLastName.setText(profile.User.LastName);
            // With no picture set, the view keeps whatever the layout gives it.
            if (profile.User.ProfilePic != null)
                mediaController.loadImage(profileImage, profile.User.ProfilePic, R.drawable.samplepic_2);
        }
        txtBirthPlace.setText(profile.BirthPlace);
        setBirthDate(profile.BirthDate);
        // Gender codes: 1 is male and 2 is female; any other value leaves the group as the layout
        // set it.
        if (profile.Gender == 1)
            genderGroup.check(R.id.radioMale);
        else if (profile.Gender == 2)
            genderGroup.check(R.id.radioFemale);
    }

    /**
     * Keeps the stored date and the shown text in step; a null date shows empty text.
     */
    private void setBirthDate(Date date)
    {
        birthDate = date;
        txtBirthDate.setText(formatDate(date));
    }

    @Override
    protected void save()
    {
        // Nothing to save onto until the profile has loaded.
        if (userProfile == null || userProfile.User == null)
            return;
        String firstName = txtFirstName.getText().toString();
        String lastName = txtLastName.getText().toString();
        // Names are checked after trimming but saved as typed; for example, a last name of "  "
        // stops the save with a message.
        if (firstName.trim().isEmpty() || lastName.trim().isEmpty())
        {
            Toast.makeText(getActivity(), R.string.msg_name_required, Toast.LENGTH_LONG).show();
            return;
        }
        userProfile.User.FirstName = firstName;
        userProfile.User.LastName = lastName;
        userProfile.BirthPlace = txtBirthPlace.getText().toString();
        userProfile.BirthDate = birthDate;
        // With no button checked, the loaded Gender stays as it was.
        if (genderGroup.getCheckedRadioButtonId() == R.id.radioMale)
            userProfile.Gender = 1;
        else if (genderGroup.getCheckedRadioButtonId() == R.id.radioFemale)
            userProfile.Gender = 2;
        saveProfile();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from this page's chooser that carries a content URI starts the upload;
        // a cancelled chooser does nothing.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == Activity.RESULT_OK && data != null && data.getData() != null)
            new UploadProfilePicTask().execute(data.getData());
    }

    /**
     * Reads the picked picture, uploads it (RemoteMediaDaoImpl.uploadProfilePic) and makes it the
     * profile picture (UserService.setProfilePic).
     */
    private class UploadProfilePicTask extends CAsyncTask<Uri, Void, Bitmap>
    {
        private ProgressDialog dialog;
        /**
         * The picture as read back from the local user after setProfilePic; onPostExecute moves it
         * into userProfile on the UI thread.
         */
        private Media profilePic;

        @Override
        protected void onPreExecute()
        {
            // The dialog is not cancelable, so the user waits until the upload ends.
            dialog = ProgressDialog.show(getActivity(), "", getString(R.string.msg_please_wait), true, false);
        }

        @Override
        protected Bitmap doInBackground(Uri... params)
        {
            try
            {
                InputStream inputStream = ApplicationContext.getInstance().getContentResolver().openInputStream(params[0]);
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                // decodeStream gives null for data it cannot decode; null is the failure result
                // that onPostExecute reports.
                if (bitmap == null)
                    return null;
                // Both sides are scaled by the same factor, so the aspect ratio is kept and the
                // longer side becomes 1024; for example, 3000 by 2000 becomes 1024 by 682, since
                // integer division drops the fraction.
                int longerSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
                if (longerSide > MAX_PICTURE_SIZE)
                    bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * MAX_PICTURE_SIZE / longerSide,
                            bitmap.getHeight() * MAX_PICTURE_SIZE / longerSide, true);

                // The upload, the set and the local read run in order on the background thread,
                // and any exception from them lands in the catch below.
                Media media = mediaService.uploadProfilePic(userId, bitmap);
                userService.setProfilePic(userId, media);
                profilePic = userService.loadBasicUserFromLocal(userId).ProfilePic;
                return bitmap;
            } catch (Exception e)
            {
                // An unreadable picture or a failed upload leaves the old picture.
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            // Dismissed before the isAdded check, so the dialog closes even when the fragment is
            // no longer attached.
            dialog.dismiss();
            if (!isAdded())
                return;
            if (bitmap == null)
                Toast.makeText(getActivity(), R.string.msg_photo_failed, Toast.LENGTH_SHORT).show();
            else
            {
                profileImage.setImageBitmap(bitmap);
                // A later save sends the new picture, not the one loaded with the profile.
                if (userProfile != null && userProfile.User != null)
                    userProfile.User.ProfilePic = profilePic;
            }
        }
    }
}
