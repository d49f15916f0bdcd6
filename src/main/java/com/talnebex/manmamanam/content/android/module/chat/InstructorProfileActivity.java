/*
 * Sets up the instructor page in onCreate. Views are looked up, the intent extras fill the name,
 * bio and picture, three tab fragments go into a pager, and the call and chat buttons are wired.
 * If the Instructor_Data extra parses as a number, LoadInstructorTask fetches the instructor
 * through AcademyService. Its result is stored in instructor, and bindInstructor pushes it into
 * the header, the button visibility and each tab through setInstructor. instructorName and
 * instructorId are shared with openConsultations, which hands them to ActionPerformer as the
 * dialog title and action data.
 */
package com.talnebex.manmamanam.content.android.module.chat;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvotix.core.android.widget.CPagerAdapter;
import com.belvotix.core.android.widget.CPagerSlidingTabStrip;
import com.belvotix.core.android.widget.loading.RotateLoading;
import com.talnebex.manmamanam.content.android.ActionPerformer;
import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.CAsyncTask;
import com.talnebex.manmamanam.content.android.MediaController;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.StandardActivity;
import com.talnebex.manmamanam.content.common.entity.Instructor;
import com.talnebex.manmamanam.content.common.entity.Media;
import com.talnebex.manmamanam.content.common.widget.ClickAction;
import com.talnebex.manmamanam.content.service.AcademyService;

import java.util.ArrayList;
import java.util.List;

/**
 * An instructor's page. The name, short bio and picture of the intent extras show at once; when
 * "Instructor_Data" holds the instructor's id the full instructor is loaded from the server and
 * fills the header, the About, Future and Previous tabs and the consultation buttons.
 */
public class InstructorProfileActivity extends StandardActivity
{
    private AcademyService academyService;
    /**
     * Null until LoadInstructorTask succeeds. Tab fragments created before then read it back
     * through getInstructor.
     */
    private Instructor instructor;
    /**
     * -1 stands for no usable id; in that case no load is started.
     */
    private long instructorId;
    /**
     * Starts from the Instructor_Name extra and is replaced by the loaded profile's name, so
     * consultation dialogs opened later use the newer title.
     */
    private String instructorName;

    private TextView titleTxt;
    private TextView nameTxt;
    private TextView shortBioTxt;
    private ImageView profilePic;
    private ImageView banner;
    private View callBtn;
    private View chatBtn;
    private RotateLoading rotateLoading;

    private InstructorAboutFragment aboutFragment;
    private InstructorFutureClassesFragment futureClassesFragment;
    private InstructorPreviousClassesFragment previousClassesFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instructor_profile);
        academyService = ApplicationContext.getInstance().getService(AcademyService.class);

        findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });
        titleTxt = (TextView) findViewById(R.id.instructorTitle);
        nameTxt = (TextView) findViewById(R.id.instructorName);
        shortBioTxt = (TextView) findViewById(R.id.instructorShortBio);
        profilePic = (ImageView) findViewById(R.id.instructorProfilePic);
        banner = (ImageView) findViewById(R.id.instructorBanner);
        callBtn = findViewById(R.id.instructorCallBtn);
        chatBtn = findViewById(R.id.instructorChatBtn);
        rotateLoading = (RotateLoading) findViewById(R.id.rotateloading);

        // The extras may be missing entirely. Then the name stays null and the bio and picture
        // keep what the layout shows.
        Bundle extras = getIntent().getExtras();
        String instructorData = null;
        if (extras != null)
        {
            instructorName = extras.getString("Instructor_Name");
            shortBioTxt.setText(extras.getString("Instructor_ShortBio"));
            // The picture extra is read as a serialized Media; samplepic_2 is the fallback image
            // passed to MediaController.
            MediaController.getInstance().loadImage(profilePic, (Media) extras.getSerializable("Instructor_ProfilePic"), R.drawable.samplepic_2);
            instructorData = extras.getString("Instructor_Data");
        }
        titleTxt.setText(instructorName);
        nameTxt.setText(instructorName);

        // The fragments are kept in fields so bindInstructor can reach them directly after the
        // load.
        aboutFragment = new InstructorAboutFragment();
        futureClassesFragment = new InstructorFutureClassesFragment();
        previousClassesFragment = new InstructorPreviousClassesFragment();
        int tabColor = ContextCompat.getColor(this, R.color.white);
        List<CPagerAdapter.TabPage> tabPages = new ArrayList<>();
        tabPages.add(new CPagerAdapter.TabPage(aboutFragment, getString(R.string.academy_about), 0, tabColor));
        tabPages.add(new CPagerAdapter.TabPage(futureClassesFragment, getString(R.string.academy_future_classes), 0, tabColor));
        tabPages.add(new CPagerAdapter.TabPage(previousClassesFragment, getString(R.string.academy_previous_classes), 0, tabColor));
        ViewPager pager = (ViewPager) findViewById(R.id.instructorPager);
        // An offscreen limit equal to the tab count keeps every page once it is created, instead
        // of destroying pages far from the current one.
        pager.setOffscreenPageLimit(tabPages.size());
        pager.setAdapter(new CPagerAdapter(this, tabPages));
        ((CPagerSlidingTabStrip) findViewById(R.id.instructorTabs)).setViewPager(pager);

        callBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openConsultations(ClickAction.TYPE_OPEN_INSTRUCTOR_CALL);
            }
        });
        chatBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openConsultations(ClickAction.TYPE_OPEN_INSTRUCTOR_CHAT);
            }
        });

        // The extra is the id as text; without one only the extras are shown.
        instructorId = -1;
        try
        {
            if (instructorData != null)
                instructorId = Long.parseLong(instructorData);
        }
        catch (NumberFormatException e)
        {
            instructorId = -1;
        }
        if (instructorId != -1)
        {
            // The spinner runs until onPostExecute stops it; without an id it is hidden at once.
            rotateLoading.start();
            new LoadInstructorTask().execute(instructorId);
        }
        else
            rotateLoading.setVisibility(View.GONE);
    }

    /**
     * The loaded instructor, or null until it has arrived.
     */
    public Instructor getInstructor()
    {
        return instructor;
    }

    /**
     * The instructor's phone (12) or chat (13) consultations, through the same path as a list
     * item's action.
     */
    private void openConsultations(int actionType)
    {
        ClickAction action = new ClickAction();
        action.Type = actionType;
        // The id goes as decimal text and the current instructorName as the "title" bundle entry;
        // ActionPerformer decides what opens.
        action.Data = String.valueOf(instructorId);
        Bundle bundle = new Bundle();
        bundle.putString("title", instructorName);
        ActionPerformer.dispatchAction(this, action, bundle);
    }

    private void bindInstructor()
    {
        if (instructor.Profile != null)
        {
            // The same name fallback as ActionPerformer: nickname, else first and last name.
            String name = instructor.Profile.Nickname;
            // Example: an empty nickname with first name "A" and last name "B" gives "A B".
            if ((name == null || name.isEmpty()) && instructor.Profile.FirstName != null && !instructor.Profile.FirstName.isEmpty())
                name = instructor.Profile.FirstName + " " + instructor.Profile.LastName;
            // If neither source gives a name, the name from the extras stays on screen and in
            // instructorName.
            if (name != null && !name.isEmpty())
            {
                instructorName = name;
                titleTxt.setText(name);
                nameTxt.setText(name);
            }
            if (instructor.Profile.ProfilePic != null)
                MediaController.getInstance().loadImage(profilePic, instructor.Profile.ProfilePic, R.drawable.samplepic_2);
        }
        // Like the name and picture, each header field is overwritten only when the loaded value
        // is non-null, so absent fields keep what the extras showed.
        if (instructor.ShortBio != null)
            shortBioTxt.setText(instructor.ShortBio);
        if (instructor.Banner != null)
            MediaController.getInstance().loadImage(banner, instructor.Banner);
        // A button is shown only when its consultation list is non-null and non-empty.
        callBtn.setVisibility(instructor.Consultations != null && !instructor.Consultations.isEmpty() ? View.VISIBLE : View.GONE);
        chatBtn.setVisibility(instructor.ChatConsultations != null && !instructor.ChatConsultations.isEmpty() ? View.VISIBLE : View.GONE);

        // Each tab receives the instructor directly. A classes tab whose view is not built yet
        // picks it up later through getInstructor in showClasses.
        aboutFragment.setInstructor(instructor);
        futureClassesFragment.setInstructor(instructor);
        previousClassesFragment.setInstructor(instructor);
    }

    private class LoadInstructorTask extends CAsyncTask<Long, Void, Instructor>
    {
        @Override
        protected Instructor doInBackground(Long... params)
        {
            return academyService.loadInstructor(params[0]);
        }

        @Override
        protected void onPostExecute(Instructor result)
        {
            // The spinner is stopped before the finishing check, so it is stopped even when the
            // page is closing.
            rotateLoading.stop();
            rotateLoading.setVisibility(View.GONE);
            // A finishing activity gets neither binding nor toast.
            if (isFinishing())
                return;
            // A null result from loadInstructor counts as failure. A toast is shown and the page
            // stays as the extras left it.
            if (result != null)
            {
                instructor = result;
                bindInstructor();
            }
            else
                Toast.makeText(InstructorProfileActivity.this, R.string.academy_instructor_not_loaded, Toast.LENGTH_SHORT).show();
        }
    }
}
