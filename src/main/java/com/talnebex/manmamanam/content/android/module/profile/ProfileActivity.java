/*
 * Displays a user's profile and lets editable sections be changed through edit fragments pushed
 * onto this activity. onCreate picks the user from the "USER" extra or the current session, hides
 * the detail sections, and starts LoadUserProfileTask. That task first shows the basic User
 * fields, then fetches the full UserProfile in the background and reveals only the sections it
 * returns. The fragmentLoaded counter and edited flag, kept by the loadFragment overrides and
 * onBackPressed, decide whether a back press reloads the profile, pops a fragment, or finishes
 * with an "EDITED" result.
 */
package com.talnebex.manmamanam.content.android.module.profile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvotix.core.android.widget.Utils;
import com.talnebex.manmamanam.content.android.AndroidUtilities;
import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.CAsyncTask;
import com.talnebex.manmamanam.content.android.MediaController;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.StandardActivity;
import com.talnebex.manmamanam.content.android.module.photo.ImageViewDialog;
import com.talnebex.manmamanam.content.android.showcase.CustomShowcaseView;
import com.talnebex.manmamanam.content.common.entity.Child;
import com.talnebex.manmamanam.content.common.entity.ChildrenInfo;
import com.talnebex.manmamanam.content.common.entity.ConnectivityInfo;
import com.talnebex.manmamanam.content.common.entity.ContactInfo;
import com.talnebex.manmamanam.content.common.entity.ProfileSettings;
import com.talnebex.manmamanam.content.common.entity.User;
import com.talnebex.manmamanam.content.common.entity.UserProfile;
import com.talnebex.manmamanam.content.model.UserConfig;
import com.talnebex.manmamanam.content.service.UserService;

import java.util.Date;
import java.util.List;

public class ProfileActivity extends StandardActivity {
    Context context;
    MediaController mediaController = MediaController.getInstance();
    /**
     * Profile being shown; taken from the "USER" extra when present, otherwise from the current
     * session in onCreate, so it is non-null once onCreate has run.
     */
    User user = null;
    User currentUser = null;
    private View rootView;
    private TextView followCountTxt;
    /**
     * Number of edit fragments pushed and not yet popped. The loadFragment overrides raise it and
     * onBackPressed lowers it, so it drops below zero only when back is pressed with no fragment
     * open.
     */
    int fragmentLoaded = 0;
    private CustomShowcaseView customShowcaseView;
    private UserService userService;
    private View personalInfoEditBtn;
    private View contactInfoEditBtn;
    private View childInfoEditBtn;
    LinearLayout childContainer;
    AlertDialog alertDialog;
    boolean isCurrentUser;
    /**
     * Set by any edit button click; on leaving the activity it decides whether an "EDITED" result
     * is returned to the caller.
     */
    private boolean edited = false;
    @SuppressLint("PrivateResource")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extras bundle, or one without "USER", leaves user null and falls through to
        // the session user below.
        Bundle extras = getIntent().getExtras();
        userService = ApplicationContext.getInstance().getService(UserService.class);
        if(extras != null) {
            user = (User) extras.getSerializable("USER");
            currentUser = user;
        }
        if(user == null)
            user = UserConfig.currentUserSession.getUser();
        rootView =  getLayoutInflater().inflate(R.layout.activity_profile,null);
        rootView.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // Contact, child and edit-button views start hidden; onPostExecute shows each one only
        // when the loaded profile has that section or allows editing.
        rootView.findViewById(R.id.contactInfoLayout).setVisibility(View.GONE);
        rootView.findViewById(R.id.personalInfoEditBtn).setVisibility(View.GONE);
        rootView.findViewById(R.id.contactInfoEditBtn).setVisibility(View.GONE);
        rootView.findViewById(R.id.childInfoLayout).setVisibility(View.GONE);
        childContainer=(LinearLayout) rootView.findViewById(R.id.childContainer);
        personalInfoEditBtn = rootView.findViewById(R.id.personalInfoEditBtn);
        contactInfoEditBtn = rootView.findViewById(R.id.contactInfoEditBtn);
        childInfoEditBtn = rootView.findViewById(R.id.childInfoEditBtn);
        context = rootView.getContext();
        setContentView(rootView);
        // The click listeners below are registered after this call, but onPostExecute runs later
        // on the main thread, so they are in place before any button can be shown.
        new LoadUserProfileTask().execute(user.UserId);
        personalInfoEditBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every edit button follows the same pattern: mark the profile as edited, pass the
                // user id as "USER_TO_SHOW", and push the fragment onto the back stack through the
                // counting loadFragment override.
                edited = true;
                PersonalInfoEditFragment personalInfoEditFragment = new PersonalInfoEditFragment();
                Bundle args = new Bundle();
                args.putLong("USER_TO_SHOW", user.UserId);
                personalInfoEditFragment.setArguments(args);
                loadFragment(ProfileActivity.this, personalInfoEditFragment, R.id.profileContainer, true, R
                        .anim.fragment_out, R.anim.fragment_in, R.anim.fragment_pop_out, R.anim.fragment_pop_in);
            }
        });
        contactInfoEditBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                edited = true;
                ContactInfoEditFragment contactInfoEditFragment = new ContactInfoEditFragment();
                Bundle args = new Bundle();
                args.putLong("USER_TO_SHOW", user.UserId);
                contactInfoEditFragment.setArguments(args);
                loadFragment(ProfileActivity.this, contactInfoEditFragment, R.id.profileContainer, true, R
                        .anim.fragment_out, R.anim.fragment_in, R.anim.fragment_pop_out, R.anim.fragment_pop_in);
            }
        });
        childInfoEditBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                edited = true;
                ChildInfoEditFragment childInfoEditFragment = new ChildInfoEditFragment();
                Bundle args = new Bundle();
                args.putLong("USER_TO_SHOW", user.UserId);
                childInfoEditFragment.setArguments(args);
                loadFragment(ProfileActivity.this, childInfoEditFragment, R.id.profileContainer, true, R
                        .anim.fragment_out, R.anim.fragment_in, R.anim.fragment_pop_out, R.anim.fragment_pop_in);
            }
        });
    }
    /**
     * Builds a one-time tutorial overlay that highlights the personal-info edit button and blocks
     * all other touches until its close button is used.
     */
    private void setShowCase() {
        final Button customButton = (Button) this.getLayoutInflater().inflate(R.layout.showcase_custom_button, null);
        customShowcaseView = new CustomShowcaseView(getResources());
        float width = getResources().getDimension(R.dimen.custom_showcase_width_small);
        float height = getResources().getDimension(R.dimen.custom_showcase_height_small);
        customShowcaseView.customShowcaseSize(width, height);
        com.github.amlcurran.showcaseview.ShowcaseView showcaseView = new com.github.amlcurran.showcaseview.ShowcaseView.Builder(this)
                .setTarget(new com.github.amlcurran.showcaseview.targets.ViewTarget(R.id.personalInfoEditBtn, this))
                .setShowcaseDrawer(customShowcaseView)
                .blockAllTouches()
                .replaceEndButton(customButton)
                .build();
        // The flag is saved as soon as the overlay is built, so the tutorial is not shown again
        // even if the user leaves without pressing close.
        ApplicationContext.getInstance().saveInPreferences("PREF_SHOWCASE_PASSED_PROFILE_ACTIVITY", String.valueOf(true), false);
        showcaseView.setButtonText(getString(R.string.tutorialClose));
        showcaseView.setContentText(getString(R.string.tutorialProfileText));
        showcaseView.setContentTitle(getString(R.string.turorialProfileTitle));
        showcaseView.forceTextPosition(3);
        // Places the close button at the bottom centre, lifted 16dp from the bottom edge.
        RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lps.addRule(RelativeLayout.CENTER_IN_PARENT);
        int margin = AndroidUtilities.dp(16);
        lps.setMargins(0, 0, 0, margin);
        showcaseView.setButtonPosition(lps);
    }
    /**
     * Loads the full profile for the id passed to execute. The basic User data is shown first so
     * the screen is not empty during the network call.
     */
    private class LoadUserProfileTask extends CAsyncTask<Long, Void, UserProfile> {
        @Override
        protected void onPreExecute() {
            // Fills nickname, name and picture from the User object already held, before the
            // background load starts.
            showUserProfile(user);
        }
        @Override
        protected UserProfile doInBackground(Long... params) {
            // Runs off the main thread; a null result leaves the screen with only the basic fields
            // and the detail sections hidden.
            return userService.loadProfile(params[0]);
        }
        @Override
        protected void onPostExecute(UserProfile user) {
            if (user != null) {
                ConnectivityInfo connectivityInfo = user.getConnectivityInfo();
                ContactInfo contactInfo;
                ChildrenInfo childrenInfo;
                contactInfo = user.getContactInfo();
                childrenInfo = user.getChildrenInfo();
                ((TextView) rootView.findViewById(R.id.nickname)).setText(user.User.getNickname());
                // Shows the user name when it is non-empty; otherwise falls back to the contact
                // phone number, and if there is no contact info the text view is left unchanged.
                if (user.User.getUserName() != null && !user.User.getUserName().isEmpty())
                    ((TextView) rootView.findViewById(R.id.username)).setText(user.User.getUserName());
                else if (contactInfo != null)
                    ((TextView) rootView.findViewById(R.id.username)).setText(contactInfo.getPhoneNumber());
                ((TextView) rootView.findViewById(R.id.name)).setText(user.User.getFirstName() + " " + user.User.getLastName());
                Date birthDate = user.getBirthDate();
                if (birthDate != null) {
                    ((TextView) rootView.findViewById(R.id.birthdate)).setText(Utils.getSimpleDate(ApplicationContext.getInstance().getLocale(), birthDate));
                } else {
                    ((TextView) rootView.findViewById(R.id.birthdate)).setText(R.string.unknown);
                }
                if (user.getBirthPlace() != null && !user.getBirthPlace().trim().isEmpty()) {
                    ((TextView) rootView.findViewById(R.id.birthPlace)).setText(user.getBirthPlace());
                } else {
                    ((TextView) rootView.findViewById(R.id.birthPlace)).setText(R.string.unknown);
                }
                // A gender of 0 shows the shared "unknown" resource; 1 and 2 each map to a fixed
                // label, and any other nonzero value keeps the default label set first.
                if (user.getGender() != 0) {
                    String gender = "نامشخص";
                    if(user.getGender()==1)
                        gender = "مرد";
                    else if(user.getGender()==2)
                        gender = "زن";
                    ((TextView) rootView.findViewById(R.id.gender)).setText(gender);
                } else {
                    ((TextView) rootView.findViewById(R.id.gender)).setText(R.string.unknown);
                }
                if (contactInfo != null) {
                    rootView.findViewById(R.id.contactInfoLayout).setVisibility(View.VISIBLE);
                    if (contactInfo.getPhoneNumber() != null)
                        ((TextView) rootView.findViewById(R.id.pnText)).setText(contactInfo.getPhoneNumber());
                    else
                        ((TextView) rootView.findViewById(R.id.pnText)).setText(R.string.unknown);
                    if (contactInfo.getEmailAddress() != null)
                        ((TextView) rootView.findViewById(R.id.emText)).setText(contactInfo.getEmailAddress());
                    else
                        ((TextView) rootView.findViewById(R.id.emText)).setText(R.string.unknown);
                    if (contactInfo.getAddress() != null)
                        ((TextView) rootView.findViewById(R.id.adText)).setText(contactInfo.getAddress());
                    else
                        ((TextView) rootView.findViewById(R.id.adText)).setText(R.string.unknown);
                    // The contact edit button appears only when the contact settings are present
                    // and marked editable; it is never hidden again here, only in onCreate.
                    if (contactInfo.getSettings()!=null && contactInfo.getSettings().isEditable)
                        rootView.findViewById(R.id.contactInfoEditBtn).setVisibility(View.VISIBLE);

                }

                if (childrenInfo != null) {
                    rootView.findViewById(R.id.childInfoLayout).setVisibility(View.VISIBLE);
                    if (childrenInfo.wantsToHaveKids())
                        ((TextView) rootView.findViewById(R.id.isDecideToPregnantTxt)).setText("دارم");
                    else
                        ((TextView) rootView.findViewById(R.id.isDecideToPregnantTxt)).setText("ندارم");
                    // A pregnant user gets the pregnancy layout with the last period date, and the
                    // wish-for-children row is hidden instead.
                    if (childrenInfo.isPregnant()) {
                        rootView.findViewById(R.id.isPregnantLayout).setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.isDecideToPregnantLayout).setVisibility(View.GONE);
                        TextView isPregnantDate = (TextView) rootView.findViewById(R.id.isPregnantDate);
                        Date pregnantDate = childrenInfo.getLastPeriodDate();
                        isPregnantDate.setText(Utils.getShortSimpleDate(pregnantDate));
                    }
                    // The child section is revealed when hasKids is true or the Children list is
                    // non-empty, but rows are added only if getChildren returns a non-empty list.
                    if (childrenInfo.hasKids() || (childrenInfo.Children != null && !childrenInfo.Children.isEmpty())) {
                        rootView.findViewById(R.id.hasChildLayout).setVisibility(View.VISIBLE);
                        List<Child> myChildList = childrenInfo.getChildren();
                        if (myChildList != null && !myChildList.isEmpty()) {
                            childContainer.setVisibility(View.VISIBLE);
                            // Clears earlier rows first, because this task runs again each time
                            // the user backs out of the last edit fragment; without it the child
                            // rows would be duplicated.
                            childContainer.removeAllViews();
                            for (Child child : myChildList) {
                                addChildView(child, context);
                            }
                        }
                    }

                }
                ProfileSettings settings = user.getSettings();
                // Personal info is editable only when the profile settings allow it, which also
                // makes the showcase target button visible.
                if(settings!=null && settings.isEditable)
                    rootView.findViewById(R.id.personalInfoEditBtn).setVisibility(View.VISIBLE);

                ImageView image = (ImageView) rootView.findViewById(R.id.profile_image);

                // A bitmap already held in memory is passed to loadImage; otherwise the bundled
                // sample drawable is passed instead.
                if (user.User.ProfilePic != null) {
                    Bitmap bitmap = mediaController.loadFromRam(user.User.ProfilePic);
                    if (bitmap != null) {
                        mediaController.loadImage(image, user.User.getProfilePic(), null, bitmap, false);
                    } else
                        mediaController.loadImage(image, user.User.getProfilePic(), null, R.drawable.samplepic_2, false);
                    // Only pictures marked expandable open the full-size dialog on tap.
                    if(user.User.getProfilePic().isExpandable)
                        image.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                loadPhoto(image,-1,-1);
                            }
                        });
                 }
                    // The tutorial runs only when its preference flag is still false and the shown
                    // profile belongs to the signed-in user, so someone viewing another profile
                    // never sees it.
                    boolean showcasePassed = Boolean.parseBoolean(ApplicationContext.getInstance().getFromPreferences("PREF_SHOWCASE_PASSED_PROFILE_ACTIVITY", "false", false));
                if (!showcasePassed && ProfileActivity.this.user.getUserId() == UserConfig.currentUserSession.getUser().getUserId()) {
                    setShowCase();
                }
            }
        }
        /**
         * Inflates one read-only child row with the name and a birth-date label and appends it to
         * childContainer. The remove icon is hidden because this screen does not edit children.
         */
        private void addChildView(Child child,Context context){
            View childView=LayoutInflater.from(context).inflate(R.layout.show_child_row,null);
            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            // Right gravity aligns each row to the right edge of the container.
            params.gravity=Gravity.RIGHT;
            childView.setLayoutParams(params);
            TextView childrenBirthdate=(TextView)childView.findViewById(R.id.childrenbirthdate);
            TextView childName=(TextView)childView.findViewById(R.id.childName);
            ImageView removeRow = (ImageView) childView.findViewById(R.id.removeRow);
            String childrenBirthdateTxt="تاریخ تولد: "+ Utils.getShortSimpleDate(child.getBirthDate());
            childrenBirthdate.setText(childrenBirthdateTxt);
            childName.setText(child.getName());
            childContainer.addView(childView);
            removeRow.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the given image view's picture in a dialog; width and height are passed by callers as
     * -1.
     */
    private void loadPhoto(ImageView imageView,int width,int height)
    {
        ImageViewDialog imageViewDialog = new ImageViewDialog(this,imageView);
        imageViewDialog.show();
    }


    private void updateFollowState(UserProfile user) {
        ConnectivityInfo info = user.getConnectivityInfo();
        if (info != null) {
            followCountTxt.setText(String.valueOf(info.getFollowers()));
        }
    }

    /**
     * Shows only what the User object carries, so the screen has content before the full profile
     * arrives.
     */
    private void showUserProfile(final User user) {
        ((TextView) rootView.findViewById(R.id.nickname)).setText(user.getNickname());
        // Joins the name parts, leaving out null ones: with FirstName set and LastName null the
        // result is just the first name, with both null it is an empty string.
        String name = "";
        if (user.FirstName != null) {
            name = user.FirstName;
            if (user.LastName != null) {
                name = name + " " + user.LastName;
            }
        } else if (user.LastName != null)
            name = user.LastName;
        ((TextView) rootView.findViewById(R.id.name)).setText(name);

        final ImageView image = (ImageView) rootView.findViewById(R.id.profile_image);

        // Uses the same picture and tap handling as onPostExecute, so the image behaves the same
        // before and after the full load.
        if (user.ProfilePic != null) {
            Bitmap bitmap = mediaController.loadFromRam(user.ProfilePic);
            if (bitmap != null) {
                mediaController.loadImage(image, user.getProfilePic(), null, bitmap, false);
            } else
                mediaController.loadImage(image, user.getProfilePic(), null, R.drawable.samplepic_2, false);

            if(user.getProfilePic().isExpandable)
                image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadPhoto(image,-1,-1);
                }
            });
        }
    }

    /**
     * Both loadFragment overloads raise fragmentLoaded before delegating, so onBackPressed can
     * tell whether an edit fragment is open.
     */
    @Override
    public void loadFragment(FragmentActivity callingActivity, Fragment fragment, int container,
                             boolean isAddToBackStack, int enterAnimation, int exitAnimation) {
        fragmentLoaded++;
        super.loadFragment(callingActivity, fragment, container, isAddToBackStack, enterAnimation, exitAnimation);

    }
    @Override
    public void loadFragment(FragmentActivity callingActivity, Fragment fragment, int container,
                             boolean isAddToBackStack, int enterAnimation, int exitAnimation, int popEnterAnimation, int popExitAnimation) {
        fragmentLoaded++;
        super.loadFragment(callingActivity, fragment, container, isAddToBackStack,
                enterAnimation, exitAnimation, popEnterAnimation, popExitAnimation);

    }

    /**
     * Handles both the hardware back key and the toolbar back button.
     */
    @Override
    public void onBackPressed() {
        // Example: after opening one edit fragment the counter is 1. The first back press takes it
        // to 0, reloads the profile and pops the fragment. A second press takes it to -1, and with
        // edited set the activity returns RESULT_OK with "EDITED" and finishes.
        fragmentLoaded--;
        if(fragmentLoaded == 0){
            // Reaching zero means the last edit fragment is being closed, so the profile is
            // fetched again to show any saved changes.
            new LoadUserProfileTask().execute(user.UserId);
        } else if (fragmentLoaded < 0 && edited) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("EDITED", true);
            setResult(RESULT_OK, returnIntent);
            finish();
            // Returns here so super.onBackPressed does not run on an activity that is already
            // finishing.
            return;
        }
        try {
            super.onBackPressed();
        } catch (Exception ex) {
            finish();
            ex.printStackTrace();
        }

    }

    /**
     * Holds a report type and detail and shows a confirmation toast once doInBackground returns
     * true.
     */
    private class SendReportTask extends CAsyncTask<Void, Void, Boolean> {
        private int reportType;
        private String reportDetail;
        public SendReportTask(int reportType, String reportDetail) {
            this.reportType = reportType;
            this.reportDetail = reportDetail;
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            return true;
        }
        @Override
        protected void onPostExecute(Boolean result) {
            if (result)
                Toast.makeText(ProfileActivity.this, "گزارش تخلف به سرور ارسال شد.", Toast.LENGTH_SHORT).show();
        }
    }
}
