/*
 * Robolectric tests, run against the test server, cover the explore tab's category rows of page
 * and topic cards, opening a card into PagesContentActivity, and following from the follow
 * buttons. explore() starts the main activity, selects pager item 3, finds the
 * ContentPagesFragment and waits until the first row's first card is laid out. card() walks the
 * nested lists and returns null while a position is not bound, so callers poll it with idleUntil.
 * open() clicks a card and builds the activity from the intent the click recorded. Subscription
 * results are checked against PageService's stored state. One test points the app at an
 * unreachable address and then restores it.
 */
package com.talnebex.manmamanam.content.android.module.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.model.server.cloud.http.HttpQueryBuilder;
import com.talnebex.manmamanam.content.service.PageService;
import com.talnebex.manmamanam.content.testsupport.ServerTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class PagesTest extends ServerTest {

    /** The explore tab's list of categories, once its first row shows its cards. */
    private static RecyclerView explore() {
        // setup() takes the activity through its start-up before pager item 3, treated here as the
        // explore tab, is selected.
        ContentActivity main = Robolectric.buildActivity(ContentActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(3);
        for (Fragment fragment : main.getSupportFragmentManager().getFragments())
            if (fragment instanceof ContentPagesFragment) {
                final RecyclerView categories = (RecyclerView) fragment.getView().findViewById(R.id.contentList);
                idleUntil(() -> card(categories, 0, 0) != null);
                return categories;
            }
        // Reached when no ContentPagesFragment is attached after the switch.
        throw new AssertionError("No explore tab");
    }

    /** The card at position of the category row's pages, or null while not shown. */
    private static View card(RecyclerView categories, int category, int position) {
        // Positions not yet laid out give null at either level, which callers treat as not shown
        // yet.
        RecyclerView.ViewHolder row = categories.findViewHolderForAdapterPosition(category);
        if (row == null)
            return null;
        RecyclerView.ViewHolder card = ((RecyclerView) row.itemView.findViewById(R.id.pageList)).findViewHolderForAdapterPosition(position);
        return card == null ? null : card.itemView;
    }

    private static PagesContentActivity open(View card) {
        card.performClick();
        // The click only records the intent in the shadow application; building the activity from
        // it runs the screen with the extras the card set.
        return Robolectric.buildActivity(PagesContentActivity.class, shadowOf(ApplicationContext.getInstance()).getNextStartedActivity()).setup().get();
    }

    /** The titles the page's content list shows, once it shows some. */
    private static List<String> titles(PagesContentActivity page) {
        final RecyclerView list = (RecyclerView) page.findViewById(R.id.contentList);
        // Waits for the asynchronous load; only rows currently laid out are read, so the result is
        // the visible titles in order.
        idleUntil(() -> list.getChildCount() > 0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.contentTitle)).getText().toString());
        return titles;
    }

    private static boolean subscribed(long pageId) {
        // Checks the stored subscription through PageService rather than the button's label.
        return ApplicationContext.getInstance().getService(PageService.class).load(pageId).isSubscribed;
    }

    @Test
    public void exploreOpensAPageWhoseFollowButtonSubscribes() {
        logIn(newPhoneNumber());
        View card = card(explore(), 0, 0);
        assertEquals("مجله سلامت مادر", ((TextView) card.findViewById(R.id.pageName)).getText().toString());
        PagesContentActivity page = open(card);
        // The card passes the page id in PAGE_TO_SHOW; -1 would mean the extra is missing.
        assertEquals(1, page.getIntent().getLongExtra("PAGE_TO_SHOW", -1));
        assertEquals("مجله سلامت مادر", ((TextView) page.findViewById(R.id.pageTitle)).getText().toString());
        assertEquals(0xFFE91E63, ((ColorDrawable) page.findViewById(R.id.pageHeader).getBackground()).getColor());
        assertEquals("ویتامین‌ها در بارداری (24)", titles(page).get(0));

        final TextView followBtn = (TextView) page.findViewById(R.id.followBtn);
        idleUntil(() -> followBtn.getVisibility() == View.VISIBLE);
        assertEquals(page.getString(R.string.lbl_follow), followBtn.getText().toString());
        followBtn.performClick();
        // The button is disabled while the subscribe request runs; re-enabled means the answer
        // arrived.
        idleUntil(() -> followBtn.isEnabled());
        assertEquals(page.getString(R.string.lbl_following), followBtn.getText().toString());
        assertTrue(subscribed(1));
    }

    /**
     * A card's follow button follows and unfollows, and keeps its state when the server does not
     * answer; a topic's card opens the topic's contents.
     */
    @Test
    public void exploreCardsFollowUnfollowAndOpenTopics() {
        logIn(newPhoneNumber());
        final RecyclerView categories = explore();
        String follow = categories.getContext().getString(R.string.lbl_follow), following = categories.getContext().getString(R.string.lbl_following);
        // Page 2 starts unfollowed, so the first tap must give following and the second follow,
        // with the stored subscription tracking the label each time.
        for (String expected : new String[]{following, follow}) {
            card(categories, 1, 0).findViewById(R.id.followBtn).performClick();
            idleUntil(() -> card(categories, 1, 0).findViewById(R.id.followBtn).isEnabled());
            assertEquals(expected, ((TextView) card(categories, 1, 0).findViewById(R.id.followBtn)).getText().toString());
            assertEquals(expected.equals(following), subscribed(2));
        }
        // With the server unreachable the tap fails, shows the connection toast, and leaves the
        // label at follow, the state left by the loop.
        HttpQueryBuilder.setServerAddress(unreachableAddress());
        card(categories, 1, 0).findViewById(R.id.followBtn).performClick();
        idleUntil(() -> card(categories, 1, 0).findViewById(R.id.followBtn).isEnabled());
        assertEquals(categories.getContext().getString(R.string.serverConnectionFailed), ShadowToast.getTextOfLatestToast());
        assertEquals(follow, ((TextView) card(categories, 1, 0).findViewById(R.id.followBtn)).getText().toString());
        // Restores the real server address for the topic check below.
        pointAppAtServer();

        // Position 1 of the first row is a topic card, which passes TOPIC_TO_SHOW instead of
        // PAGE_TO_SHOW.
        PagesContentActivity topic = open(card(categories, 0, 1));
        assertEquals(11, topic.getIntent().getLongExtra("TOPIC_TO_SHOW", -1));
        assertEquals("بارداری", ((TextView) topic.findViewById(R.id.pageTitle)).getText().toString());
        assertEquals("ویتامین‌ها در بارداری (24)", titles(topic).get(0));
    }
}
