/*
 * Tests ContentActivity, the tabbed main screen: the first-run tutorial, the home feed and its
 * paging, the switch to explore when the feed is empty, right-to-left tab order, a feed that fails
 * to arrive, the back key, and search. tab(n) reads the nth child of the tab strip's first child,
 * which matches page n of the pager. The helpers finishPageScroll and centreX let tests run a tab
 * change to its end and compare positions in window coordinates. One test starts its own
 * StubServer with the seeded posts cleared and logs in against it by hand.
 */
package com.talnebex.manmamanam.content.android.module.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.talnebex.manmamanam.content.android.AndroidUtilities;
import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.StandardActivity;
import com.talnebex.manmamanam.content.android.module.chat.AcademyFragment;
import com.talnebex.manmamanam.content.common.Constants;
import com.talnebex.manmamanam.content.common.entity.Content;
import com.talnebex.manmamanam.content.common.entity.LoginResponse;
import com.talnebex.manmamanam.content.model.server.cloud.http.HttpQueryBuilder;
import com.talnebex.manmamanam.content.service.LoginService;
import com.talnebex.manmamanam.content.testsupport.ServerTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.time.Duration;

import stubserver.Seed;
import stubserver.StubServer;

public class MainScreenTest extends ServerTest {

    private static ViewPager pager(ContentActivity activity) {
        return (ViewPager) activity.findViewById(R.id.pager);
    }

    /** Tab n is page n of the pager: 0 settings, 1 academy, 2 bookmarks, 3 explore, 4 home. */
    private static View tab(ContentActivity activity, int n) {
        return ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(n);
    }

    @Test
    public void firstRunTutorialWalksThroughTheTabs() {
        logInWithProfile(newPhoneNumber(), "مریم", "احمدی");
        // Here the activity is built directly with Robolectric instead of through openMainScreen.
        // The user is logged in with a profile name first.
        ContentActivity activity = Robolectric.buildActivity(ContentActivity.class).setup().get();
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        ShowcaseView showcase = null;
        // The showcase is added as a child of the content frame, so it is found by scanning that
        // frame's children.
        for (int i = 0; i < content.getChildCount(); i++)
            if (content.getChildAt(i) instanceof ShowcaseView)
                showcase = (ShowcaseView) content.getChildAt(i);
        assertNotNull(showcase);
        assertTrue(showcase.isShown());
        // The tutorial is not offered again.
        assertEquals("true", ApplicationContext.getInstance().getFromPreferences("PREF_SHOWCASE_PASSED_CONTENTA_CTIVITY", "false", false));

        ViewPager pager = pager(activity);
        FragmentPagerAdapter tabs = (FragmentPagerAdapter) pager.getAdapter();
        Button next = null;
        for (int i = 0; i < showcase.getChildCount(); i++)
            if (showcase.getChildAt(i) instanceof Button)
                next = (Button) showcase.getChildAt(i);
        assertEquals(activity.getString(R.string.tutorialNext), next.getText().toString());
        // Step by step: explore (waiting for its first page's follow button), home, bookmarks,
        // academy, settings, each with its tab pointed at.
        assertTrue(tabs.getItem(pager.getCurrentItem()) instanceof ContentPagesFragment);
        // The tutorial starts on the explore page, with the showcase centred on tab 3.
        assertEquals(centreX(tab(activity, 3)), showcase.getShowcaseX());
        View explore = tabs.getItem(3).getView();
        // The second step points at the explore page's follow button, so the test waits until that
        // button exists before pressing next.
        idleUntil(() -> explore.findViewById(R.id.followBtn) != null);
        next.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(tabs.getItem(pager.getCurrentItem()) instanceof ContentPagesFragment);
        assertEquals(centreX(explore.findViewById(R.id.followBtn)), showcase.getShowcaseX());
        // The remaining steps in order: home, bookmarks, academy, settings, each one expected on
        // the pager's current page.
        Class<?>[] steps = {ContentHomeFragment.class, ContentBookmarkedFragment.class, AcademyFragment.class, SettingFragment.class};
        for (int step = 0; step < steps.length; step++) {
            next.performClick();
            // The showcase moves to its new target after a short delay.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            assertTrue(steps[step].isInstance(tabs.getItem(pager.getCurrentItem())));
            // At each step the showcase must sit over the tab of the page that is now current.
            assertEquals(centreX(tab(activity, pager.getCurrentItem())), showcase.getShowcaseX());
        }
        next.performClick();
        // After the last step the button reads close, and one more press hides the showcase.
        assertEquals(activity.getString(R.string.tutorialClose), next.getText().toString());
        next.performClick();
        ShowcaseView shown = showcase;
        idleUntil(() -> !shown.isShown());
    }

    @Test
    public void homeFeedShowsTheNewestPostsAndLoadsMoreAtTheEnd() {
        logIn(newPhoneNumber());
        ContentActivity activity = openMainScreen().get();
        // Page 4, home, is the page the screen opens on.
        assertEquals(4, pager(activity).getCurrentItem());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.contentHomeList);
        idleUntil(() -> itemCount(list) == 20);
        assertTrue(list.isShown());
        View first = list.getLayoutManager().findViewByPosition(0);
        // The first row is the newest post, 24.
        assertEquals("ویتامین\u200cها در بارداری (24)", ((TextView) first.findViewById(R.id.contentTitle)).getText().toString());

        // Scrolling to the last of the twenty rows fetches the remaining four posts.
        list.scrollToPosition(19);
        idleUntil(() -> itemCount(list) == 24);

        // Settings is far enough away for home to drop its view; built again, the feed starts
        // from the newest post.
        tab(activity, 0).performClick();
        finishPageScroll(pager(activity));
        tab(activity, 4).performClick();
        finishPageScroll(pager(activity));
        RecyclerView again = (RecyclerView) activity.findViewById(R.id.contentHomeList);
        idleUntil(() -> itemCount(again) >= 20);
        // The check reads the rebuilt adapter's data and not a row view, so the title comes from
        // the feed itself.
        assertEquals("ویتامین\u200cها در بارداری (24)", ((Content) ((ContentListAdapter) again.getAdapter()).getItem(0)).Title);
    }

    @Test
    public void anEmptyFeedTurnsToExploreAlsoAfterTheScreenWasPaused() throws IOException {
        // A server that has no posts yet gives every user an empty feed.
        Seed seed = Seed.load();
        // With every seeded post removed, this server gives each user an empty feed.
        seed.posts.clear();
        StubServer noPosts = new StubServer(0, seed).start();
        try {
            // The login goes through this server by hand. The phone number is verified with the
            // code the stub server last recorded for "98" followed by the number without its first
            // digit, and the session is saved.
            HttpQueryBuilder.setServerAddress(noPosts.address());
            ApplicationContext app = ApplicationContext.getInstance();
            LoginService loginService = app.getService(LoginService.class);
            String phone = newPhoneNumber();
            LoginResponse session = loginService.login("98", phone, "sms", "en");
            session = loginService.verify(session, "98", phone, noPosts.lastLoginCode("98" + phone.substring(1)),
                    AndroidUtilities.getCMC(), app.getRegistrationID(), String.valueOf(app.getVersionCode()));
            StandardActivity.saveInPreferences(session, Constants.ENCRYPT_SHARED_PREFERENCES);

            ActivityController<ContentActivity> controller = openMainScreen();
            ContentActivity activity = controller.get();
            ViewPager pager = pager(activity);
            // An empty feed moves the pager to page 3, explore.
            idleUntil(() -> pager.getCurrentItem() == 3);

            // Settings is far enough away for the home page to drop its view; back on home after
            // a pause, the feed is read again and is still empty.
            tab(activity, 0).performClick();
            finishPageScroll(pager);
            // The pause and resume come before home is selected again, so the feed is read after
            // the screen has been paused.
            controller.pause().resume();
            tab(activity, 4).performClick();
            finishPageScroll(pager);
            idleUntil(() -> pager.getCurrentItem() == 3);
        } finally {
            // The stub server is stopped even when an assertion fails.
            noPosts.stop();
        }
    }

    @Test
    @Config(qualifiers = "fa-rIR-ldrtl")
    public void onAPersianDeviceTheTabsReadFromHomeOnTheRight() {
        logIn(newPhoneNumber());
        ContentActivity activity = openMainScreen().get();
        assertEquals("خانه", ((TextView) tab(activity, 4)).getText().toString());
        for (int n = 0; n < 5; n++) {
            // On a right-to-left Persian device the centres must grow with n, so settings is
            // leftmost and home, tab 4, rightmost. Each tap must select page n.
            assertTrue(n == 0 || centreX(tab(activity, n)) > centreX(tab(activity, n - 1)));
            tab(activity, n).performClick();
            assertEquals(n, pager(activity).getCurrentItem());
        }
    }

    @Test
    public void aFeedThatDoesNotArriveKeepsTheHomeTab() {
        logIn(newPhoneNumber());
        // The address is made unreachable only after logIn, so the login succeeds but the feed
        // fetch cannot.
        HttpQueryBuilder.setServerAddress(unreachableAddress());
        ContentActivity activity = openMainScreen().get();
        View empty = activity.findViewById(R.id.emptyHomeContentList);
        idleUntil(empty::isShown);
        shadowOf(Looper.getMainLooper()).idle();
        // Unlike an empty feed, a feed that fails to arrive leaves the pager on home.
        assertEquals(4, pager(activity).getCurrentItem());
    }

    @Test
    public void backReturnsToHomeBeforeItLeaves() {
        logIn(newPhoneNumber());
        ContentActivity activity = openMainScreen().get();
        tab(activity, 2).performClick();
        // The first back press, from bookmarks, returns to home without finishing. Only the second
        // press finishes the screen.
        activity.onBackPressed();
        assertEquals(4, pager(activity).getCurrentItem());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void searchIconOpensSearch() {
        logIn(newPhoneNumber());
        ContentActivity activity = openMainScreen().get();
        activity.findViewById(R.id.searchActionBtn).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), started.getComponent().getClassName());
    }

    /** Runs the pager's page change animation to its end, as the frames after a tab tap would. */
    private static void finishPageScroll(ViewPager pager) {
        // The second of idling lets the frames after the tap run before the scroll is completed by
        // hand.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The first call reaches the end of the scroll, the second settles the pages.
        pager.computeScroll();
        pager.computeScroll();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static int centreX(View view) {
        // Window coordinates allow comparison between the tabs, the follow button and the
        // showcase's x.
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return location[0] + view.getWidth() / 2;
    }
}
