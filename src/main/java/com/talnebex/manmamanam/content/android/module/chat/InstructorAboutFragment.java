/*
 * Fills four views from an Instructor: joined expertise labels, the bio, the rating chart and a
 * reviews button. The instructor may arrive before or after the view exists. onCreateView takes it
 * from the host activity if none was set, and setInstructor binds at once only when the view is
 * present. bind therefore runs only after the views have been found.
 */
package com.talnebex.manmamanam.content.android.module.chat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvotix.core.android.widget.Utils;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.module.chat.widgets.RatingView;
import com.talnebex.manmamanam.content.android.module.content.CommentActivity;
import com.talnebex.manmamanam.content.common.entity.Instructor;

import java.util.ArrayList;
import java.util.List;

/**
 * The instructor's expertise, full bio and rating chart, and the way to the reviews. The data
 * comes from InstructorProfileActivity once it has loaded the instructor.
 */
public class InstructorAboutFragment extends Fragment {
    /**
     * May be set by setInstructor before the view exists; kept so onCreateView can bind it.
     */
    private Instructor instructor;
    private TextView professionsTxt;
    private TextView bioTxt;
    private RatingView ratingView;
    private TextView reviewsBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_instructor_about, container, false);
        professionsTxt = (TextView) rootView.findViewById(R.id.instructorProfessions);
        bioTxt = (TextView) rootView.findViewById(R.id.instructorBio);
        ratingView = (RatingView) rootView.findViewById(R.id.ratingView);
        reviewsBtn = (TextView) rootView.findViewById(R.id.reviewsBtn);

        // Only an InstructorProfileActivity host is asked; its answer may still be null, which the
        // next check handles.
        if (instructor == null && getActivity() instanceof InstructorProfileActivity)
            instructor = ((InstructorProfileActivity) getActivity()).getInstructor();
        if (instructor != null)
            bind();

        return rootView;
    }

    public void setInstructor(Instructor instructor) {
        this.instructor = instructor;
        if (getView() != null)
            bind();
    }

    private void bind() {
        // A null or empty list hides the line instead of showing blank text.
        if (instructor.Professions != null && !instructor.Professions.isEmpty()) {
            List<String> labels = new ArrayList<>();
            for (Instructor.ExpertiseTag tag : instructor.Professions)
                labels.add(tag.Label);
            // Joined with the Arabic comma, so labels A and B become "A، B".
            professionsTxt.setText(TextUtils.join("، ", labels));
            professionsTxt.setVisibility(View.VISIBLE);
        } else
            professionsTxt.setVisibility(View.GONE);
        bioTxt.setText(instructor.Bio);

        final Instructor.Reviews reviews = instructor.Reviews;
        if (reviews != null) {
            // The chart's bar widths come from the parent's width, known only after layout.
            View ratingParent = (View) ratingView.getParent();
            // A width above zero means the parent has already been laid out and the chart can bind
            // now.
            if (ratingParent.getWidth() > 0)
                ratingView.bind(reviews.Rates);
            else
                ratingParent.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        // Removed first so the chart binds once, not on every later layout change.
                        v.removeOnLayoutChangeListener(this);
                        // Posted so the bind runs after the current layout pass ends.
                        v.post(new Runnable() {
                            @Override
                            public void run() {
                                ratingView.bind(reviews.Rates);
                            }
                        });
                    }
                });
            // The review count is turned into Persian digits before going into the string.
            reviewsBtn.setText(getString(R.string.academy_reviews, Utils.persianNumbers(String.valueOf(reviews.Count))));
            reviewsBtn.setVisibility(View.VISIBLE);
            reviewsBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // TYPE_REVIEWS: the reviews of the source named by the CLID.
                    Intent intent = new Intent(getActivity(), CommentActivity.class);
                    intent.putExtra("CONTENT_TO_SHOW_COMMENTS", reviews.CLID);
                    intent.putExtra("COMMENT_TYPE", CommentActivity.TYPE_REVIEWS);
                    startActivity(intent);
                }
            });
        } else
            reviewsBtn.setVisibility(View.GONE);
    }
}
