/*
 * Tests ContentItemViewPagerActivity, the paged post screen: opening it from the home feed, its
 * related posts, fetching more of the feed while swiping, a post the server lacks, like, bookmark,
 * and share. openPost and shownPage are package-visible helpers that build the screen for a post
 * id and return the page on screen. shownPage waits until the page's contentActionsOverlay is
 * GONE, which these tests take as the post having arrived. tap sends a down and up touch pair at a
 * row's centre to the list, not a performClick.
 */
package com.talnebex.manmamanam.content.android.module.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.MediaController;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.common.entity.Content;
import com.talnebex.manmamanam.content.service.ContentService;
import com.talnebex.manmamanam.content.testsupport.ServerTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

public class ContentItemTest extends ServerTest {

    private static ContentItemViewPagerActivity open(Intent intent) {
        // The controller is not kept, so these screens are never taken through pause, stop or
        // destroy by the test.
        return Robolectric.buildActivity(ContentItemViewPagerActivity.class, intent).setup().get();
    }

    static ContentItemViewPagerActivity openPost(long postId) {
        return open(new Intent(ApplicationContext.getInstance(), ContentItemViewPagerActivity.class).putExtra("CONTENT_TO_SHOW", postId));
    }

    /** The page on screen, once its post has come from the server. */
    static View shownPage(ContentItemViewPagerActivity activity) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.contentItemViewPager);
        // The adapter's getItem gives the fragment for the current position, and the view of that
        // fragment is the page.
        View page = ((ContentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
        idleUntil(() -> page.findViewById(R.id.contentActionsOverlay).getVisibility() == View.GONE);
        return page;
    }

    /** A finger tap on the row at position. */
    private static void tap(RecyclerView list, int position) {
        View row = list.getLayoutManager().findViewByPosition(position);
        // The row's centre in the list's coordinates, the same point for both events.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down at the same point, which makes a tap and not a
        // drag.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void aPostOpensFromTheFeedWithItsRelatedPostsAndSwipingLoadsMore() throws Exception {
        logIn(newPhoneNumber());
        ContentActivity main = openMainScreen().get();
        RecyclerView feed = (RecyclerView) main.findViewById(R.id.contentHomeList);
        idleUntil(() -> itemCount(feed) == 20);
        // The feed is newest first, so position 1 holds post 23. The pager opens at item 1, the
        // position that was tapped.
        tap(feed, 1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ContentItemViewPagerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(23L, intent.getLongExtra("CONTENT_TO_SHOW", 0));

        ContentItemViewPagerActivity activity = open(intent);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.contentItemViewPager);
        assertEquals(1, pager.getCurrentItem());
        View page = shownPage(activity);
        assertEquals("دندان درآوردن (23)", text(page, R.id.contentTitle));
        assertEquals("روانشناسی کودک", text(page, R.id.supplierName));
        WebView body = (WebView) page.findViewById(R.id.contentFullDescription);
        // The body is loaded with loadDataWithBaseURL, so its HTML is read from the WebView's
        // shadow.
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("شماره مطلب: 23"));
        RecyclerView related = (RecyclerView) page.findViewById(R.id.relatedList);
        idleUntil(() -> itemCount(related) > 0);
        assertTrue(related.isShown());

        // Five pages before the end of the feed's twenty, the rest of the feed is fetched.
        pager.setCurrentItem(15);
        // Left and taken again while the fetch runs, that page does not fetch the rest twice.
        pager.setCurrentItem(14);
        pager.setCurrentItem(15);
        // Twenty feed items plus the four fetched next make 24.
        idleUntil(() -> pager.getAdapter().getCount() >= 24);
        // The sleep and the idle give a second fetch time to land. The count still being 24 shows
        // the page taken again did not append another batch.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(24, pager.getAdapter().getCount());

        // A related post replaces this screen.
        tap(related, 0);
        Intent relatedIntent = shadowOf(activity).getNextStartedActivity();
        // The started intent carries the list of related ids under ViewpagerList, and
        // CONTENT_TO_SHOW is its first id, the related post at position 0.
        List<?> ids = (List<?>) relatedIntent.getSerializableExtra("ViewpagerList");
        assertEquals(ids.get(0), relatedIntent.getLongExtra("CONTENT_TO_SHOW", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPostTheServerDoesNotHaveShowsAnError() {
        logIn(newPhoneNumber());
        // No post with id 99999 exists on the server, so the error toast is expected.
        ContentItemViewPagerActivity activity = openPost(99999);
        idleUntil(() -> ShadowToast.showedToast("خطا هنگام دریافت مطلب از سرور!"));
    }

    private static int imageRes(View page, int id) {
        // The shadow records the resource a drawable was built from, which tells the like and
        // bookmark icons apart.
        return shadowOf(((ImageView) page.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void likeAndUnlikeReachTheServer() {
        logIn(newPhoneNumber());
        ContentService contentService = ApplicationContext.getInstance().getService(ContentService.class);
        // The count read before any click is the baseline: liking adds one, and unliking returns
        // to it.
        int likes = contentService.getContent(5).PeopleParam.LikeCount;
        View page = shownPage(openPost(5));
        assertEquals(R.drawable.ic_like_30dp, imageRes(page, R.id.likeBtn));

        page.findViewById(R.id.likeBtn).performClick();
        idleUntil(() -> imageRes(page, R.id.likeBtn) == R.drawable.ic_liked_30dp);
        Content onServer = contentService.getContent(5);
        assertTrue(onServer.isLiked);
        assertEquals(likes + 1, onServer.PeopleParam.LikeCount);

        page.findViewById(R.id.likeBtn).performClick();
        idleUntil(() -> imageRes(page, R.id.likeBtn) == R.drawable.ic_like_30dp);
        onServer = contentService.getContent(5);
        assertFalse(onServer.isLiked);
        assertEquals(likes, onServer.PeopleParam.LikeCount);
    }

    @Test
    public void aBookmarkShowsOnTheBookmarksTabUntilItIsRemoved() {
        logIn(newPhoneNumber());
        ContentActivity main = openMainScreen().get();
        ViewPager tabs = (ViewPager) main.findViewById(R.id.pager);
        ((ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(2).performClick();
        // Index 2 of the tab pager is the bookmarks fragment. The tab click just above selects it,
        // so its view exists.
        View bookmarksTab = ((ContentBookmarkedFragment) ((FragmentPagerAdapter) tabs.getAdapter()).getItem(2)).getView();
        RecyclerView bookmarks = (RecyclerView) bookmarksTab.findViewById(R.id.contentList);
        idleUntil(() -> bookmarks.getAdapter() != null);
        assertEquals(0, itemCount(bookmarks));
        assertTrue(bookmarksTab.findViewById(R.id.emptyContentList).isShown());

        View page = shownPage(openPost(7));
        assertEquals(R.drawable.ic_bookmark_white_30dp, imageRes(page, R.id.bookmarkBtn));
        page.findViewById(R.id.bookmarkBtn).performClick();
        idleUntil(() -> imageRes(page, R.id.bookmarkBtn) == R.drawable.ic_bookmarked_white_30dp);
        // The bookmarks list updates while the post screen is on top, without the tab being
        // selected again.
        idleUntil(() -> itemCount(bookmarks) == 1);
        assertEquals("دندان درآوردن (7)", text(bookmarks.getLayoutManager().findViewByPosition(0), R.id.contentTitle));

        page.findViewById(R.id.bookmarkBtn).performClick();
        idleUntil(() -> imageRes(page, R.id.bookmarkBtn) == R.drawable.ic_bookmark_white_30dp);
        idleUntil(() -> itemCount(bookmarks) == 0);
    }

    @Test
    public void shareSendsTheDownloadedFeaturedImage() {
        logIn(newPhoneNumber());
        // A fresh start: no image is held in memory yet.
        MediaController.getInstance().releaseAll();
        ContentItemViewPagerActivity activity = openPost(3);
        View page = shownPage(activity);
        ImageView image = (ImageView) page.findViewById(R.id.image);
        // The featured image is taken as downloaded once the ImageView holds a TransitionDrawable.
        idleUntil(() -> image.getDrawable() instanceof TransitionDrawable);

        page.findViewById(R.id.shareBtn).performClick();
        // Share starts a chooser that wraps an ACTION_SEND intent. The intent's text holds the
        // post title, and its stream points to a non-empty image file.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("بازی‌های خانگی (3)"));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(new File(stream.getPath()).length() > 0);
    }
}
