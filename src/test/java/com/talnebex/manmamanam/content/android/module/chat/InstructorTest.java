/*
 * Checks the instructor profile screen, both for instructor 500 reached from the academy and for
 * an id the server lacks. The first test taps the instructor row in the academy's section at index
 * 6, builds the profile from the intent that tap started, and compares its texts, rating summary
 * and reviews button with the instructor the AcademyService loads from the server. The second
 * starts the profile directly with an unknown id and expects an error toast while the name passed
 * in the intent still shows.
 */
package com.talnebex.manmamanam.content.android.module.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.module.content.CommentActivity;
import com.talnebex.manmamanam.content.android.module.chat.widgets.RatingView;
import com.talnebex.manmamanam.content.android.module.content.ContentActivity;
import com.talnebex.manmamanam.content.common.Util;
import com.talnebex.manmamanam.content.common.entity.Instructor;
import com.talnebex.manmamanam.content.service.AcademyService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

/**
 * The instructor profile, opened from the academy's instructor row.
 */
public class InstructorTest extends AcademyScreens {

    @Test
    public void theInstructorRowOpensTheServersInstructor() {
        logIn(newPhoneNumber());
        ContentActivity academy = openAcademy();
        RecyclerView list = academySections(academy);
        tap(section(list, 6), R.id.row_topic_item, "دکتر احمدی");
        Intent started = nextStarted(academy);
        assertEquals(InstructorProfileActivity.class.getName(), started.getComponent().getClassName());
        // The tap spends the row's "new" badge; its steady consultation button stays.
        String row = allText(section(list, 6));
        assertFalse(row, row.contains("جدید"));
        assertTrue(row, row.contains("مشاوره"));

        // The started intent is reused, so the profile gets exactly the extras the academy row put
        // in it.
        InstructorProfileActivity profile = Robolectric.buildActivity(InstructorProfileActivity.class, started).setup().get();
        // The wait ends once the server's bio is shown.
        idleUntil(() -> text(profile, R.id.instructorBio).startsWith("بیش از ده سال"));
        assertEquals("دکتر احمدی", text(profile, R.id.instructorName));
        assertEquals("متخصص زنان و زایمان", text(profile, R.id.instructorShortBio));
        assertEquals("متخصص زنان، مشاور شیردهی", text(profile, R.id.instructorProfessions));
        // The rating is the mean of the server's rates (other tests may add reviews).
        Instructor.Reviews rates = ApplicationContext.getInstance().getService(AcademyService.class).loadInstructor(500).Reviews;
        // Rates[k-1] holds the number of k-star rates; counts {0,0,1,1,2} give count 4 and sum
        // 3+4+10=17, a mean of 4.25 that %.1f shows as 4.3.
        int count = 0, sum = 0;
        for (int rate = 1; rate <= 5; rate++) {
            count += rates.Rates[rate - 1];
            sum += rate * rates.Rates[rate - 1];
        }
        String shown = allText(profile.findViewById(R.id.ratingView));
        // Locale.US keeps a decimal point with Latin digits, while the count label is converted to
        // Persian digits.
        assertTrue(shown, shown.contains(String.format(Locale.US, "%.1f", sum / (float) count))
                && shown.contains(Util.persianNumbers(count + " نظر")));
        // Rates shown again (a refresh) redraw the five bars in place of the old ones.
        RatingView ratingView = profile.findViewById(R.id.ratingView);
        // Binding the same rates again must replace the bars, not add to them, so the chart has
        // exactly five children afterwards.
        ratingView.bind(rates.Rates);
        assertEquals(5, ((ViewGroup) ratingView.findViewById(R.id.chartLayout)).getChildCount());
        // The reviews button label uses the Reviews' Count rather than the sum of Rates.
        assertEquals(Util.persianNumbers("نظرات (" + rates.Count + ")"), text(profile, R.id.reviewsBtn));

        profile.findViewById(R.id.reviewsBtn).performClick();
        Intent reviews = shadowOf(profile).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), reviews.getComponent().getClassName());
        // The reviews screen is started with 8500 as the content id and comment type 1.
        assertEquals(8500L, reviews.getLongExtra("CONTENT_TO_SHOW_COMMENTS", 0));
        assertEquals(1, reviews.getIntExtra("COMMENT_TYPE", 0));
    }

    @Test
    public void anInstructorTheServerLacksIsReported() {
        logIn(newPhoneNumber());
        Intent intent = new Intent(ApplicationContext.getInstance(), InstructorProfileActivity.class)
                .putExtra("Instructor_Name", "دکتر ناشناس").putExtra("Instructor_Data", "999");
        InstructorProfileActivity profile = Robolectric.buildActivity(InstructorProfileActivity.class, intent).setup().get();
        // The wait ends on any toast; the text check then shows it is the load failure.
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("اطلاعات مشاور دریافت نشد.", ShadowToast.getTextOfLatestToast());
        // The name from the intent extra stays on screen after the failure.
        assertEquals("دکتر ناشناس", text(profile, R.id.instructorName));
    }
}
