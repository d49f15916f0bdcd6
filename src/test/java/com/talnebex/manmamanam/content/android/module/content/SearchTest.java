/*
 * Robolectric tests, run against the test server, cover SearchActivity, whose query fills three
 * tabs of posts, pages and topics. The test reads those tabs back through the fragments of the
 * sections pager adapter. search() types the query, taps search, waits for the progress dialog to
 * close, then idles briefly so the rows are laid out. shown() collects one text view from each
 * laid-out row of a tab. The tests cover matching by a word of a name, an empty query, a failed
 * search clearing all tabs, the clear button, and when the results scroll back to the top.
 */
package com.talnebex.manmamanam.content.android.module.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.model.server.cloud.http.HttpQueryBuilder;
import com.talnebex.manmamanam.content.testsupport.ServerTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SearchTest extends ServerTest {
    /**
     * Tab indices in the sections pager adapter; the loops below run from POSTS to TOPICS, so the
     * order matters.
     */
    private static final int POSTS = 0, PAGES = 1, TOPICS = 2;

    private SearchActivity openSearch() {
        logIn(newPhoneNumber());
        return Robolectric.buildActivity(SearchActivity.class).setup().get();
    }

    private static void search(SearchActivity activity, String query) {
        ((EditText) activity.findViewById(R.id.txtSearch)).setText(query);
        activity.findViewById(R.id.searchBtn).performClick();
        // The dialog is captured right after the tap; once it hides, the answer or failure has
        // been applied to the tabs.
        final Dialog progress = ShadowDialog.getLatestDialog();
        idleUntil(() -> !progress.isShowing());
        // A frame or two to lay the results out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static View tab(SearchActivity activity, int index) {
        // Goes through the fragment the adapter returns for the index and takes its root view.
        return activity.mSectionsPagerAdapter.getItem(index).getView();
    }

    private static RecyclerView list(SearchActivity activity, int index) {
        return (RecyclerView) tab(activity, index).findViewById(R.id.contentList);
    }

    /** The texts of the view id in the rows the tab's list shows. */
    private static List<String> shown(SearchActivity activity, int index, int id) {
        List<String> texts = new ArrayList<>();
        RecyclerView list = list(activity, index);
        // Only laid-out children are read, so rows scrolled out of view are not included.
        for (int i = 0; i < list.getChildCount(); i++)
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        return texts;
    }

    @Test
    public void searchFindsPostsPagesAndTopicsByAWordOfTheirNames() {
        SearchActivity activity = openSearch();
        search(activity, "سلامت");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tabs).getVisibility());
        // The word matches exactly one page and one topic by name.
        assertEquals(Arrays.asList("مجله سلامت مادر"), shown(activity, PAGES, R.id.pageName));
        assertEquals(Arrays.asList("سلامت روان"), shown(activity, TOPICS, R.id.pageName));

        search(activity, "شیردهی");
        // contains is used because several posts may match this word.
        assertTrue(shown(activity, POSTS, R.id.contentTitle).contains("نخستین ماه شیردهی (17)"));
        assertEquals(Arrays.asList("شیردهی"), shown(activity, TOPICS, R.id.pageName));
        // No page matches, so the pages list is empty and its empty-state view shows.
        assertEquals(Collections.<String>emptyList(), shown(activity, PAGES, R.id.pageName));
        assertEquals(View.VISIBLE, tab(activity, PAGES).findViewById(R.id.emptyContentList).getVisibility());
    }

    @Test
    public void anEmptyQuerySendsNothingAndClearEmptiesTheTabs() {
        SearchActivity activity = openSearch();
        // An empty box sends nothing: no progress dialog appears and the tabs stay hidden.
        activity.findViewById(R.id.searchBtn).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.GONE, activity.findViewById(R.id.tabs).getVisibility());

        // Without an answer the tabs drop the last results and say they found nothing.
        search(activity, "سلامت");
        // After a successful search, a failing one must clear every tab rather than keep the
        // earlier results.
        HttpQueryBuilder.setServerAddress(unreachableAddress());
        search(activity, "سلامت");
        for (int i = POSTS; i <= TOPICS; i++) {
            assertEquals(0, list(activity, i).getAdapter().getItemCount());
            assertEquals(View.VISIBLE, tab(activity, i).findViewById(R.id.emptyContentList).getVisibility());
        }

        pointAppAtServer();
        search(activity, "سلامت");
        // Clear empties the box, hides the tabs, brings back the logo and empties each list
        // without showing the empty-state message.
        activity.findViewById(R.id.clearbtn).performClick();
        assertEquals("", ((EditText) activity.findViewById(R.id.txtSearch)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.tabs).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_logo).getVisibility());
        for (int i = POSTS; i <= TOPICS; i++) {
            assertEquals(0, list(activity, i).getAdapter().getItemCount());
            assertEquals(View.GONE, tab(activity, i).findViewById(R.id.emptyContentList).getVisibility());
        }
    }

    /**
     * Results go back to the top only for the first query and for the last one again (ignoring
     * case); another query keeps the list where it was.
     */
    @Test
    public void onlyTheSameQueryAgainScrollsTheResultsToTheTop() {
        SearchActivity activity = openSearch();
        search(activity, "درباره");
        RecyclerView posts = list(activity, POSTS);
        final LinearLayoutManager layout = (LinearLayoutManager) posts.getLayoutManager();
        // Scrolls away from the top so a later reset to position 0 can be detected.
        posts.scrollToPosition(15);
        idleUntil(() -> layout.findFirstVisibleItemPosition() > 0);

        // A different query keeps the scroll position; running it a second time moves the list
        // back to the top.
        search(activity, "نکته");
        assertTrue(layout.findFirstVisibleItemPosition() > 0);
        search(activity, "نکته");
        assertEquals(0, layout.findFirstVisibleItemPosition());
    }
}
