/*
 * Shows a swipeable pager of content items, identified by post ids handed over from a list screen,
 * starting on the tapped item and growing the id list in batches as the user nears its end.
 * onCreate reads the intent extras: the id to show, a serialized base Content, the id list and a
 * source code. It then builds the adapter over the shared id list and registers a page listener.
 * On each selection the listener tells the previously shown fragment it became invisible and may
 * start a LoadContentTasks. That task fetches more content on a background thread and, back on the
 * main thread, appends post ids to the same list the adapter holds. The enabled and loading flags
 * are shared by the listener and the task, so only one load runs at a time and loading stops after
 * a short batch.
 */
package com.talnebex.manmamanam.content.android.module.content;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.belvotix.core.android.widget.CStaticViewPager;
import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.CAsyncTask;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.StandardActivity;
import com.talnebex.manmamanam.content.android.StandardFragment;
import com.talnebex.manmamanam.content.common.entity.Content;
import com.talnebex.manmamanam.content.common.entity.Media;
import com.talnebex.manmamanam.content.common.entity.Page;
import com.talnebex.manmamanam.content.service.ContentService;
import com.talnebex.manmamanam.content.service.PageService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ContentItemViewPagerActivity extends StandardActivity {


    /**
     * Id of the item to open first, read from CONTENT_TO_SHOW; its index in viewpagerIdList picks
     * the starting page.
     */
    long content_to_show;

    CStaticViewPager viewPager;
    ContentPagerAdapter contentPagerAdapter;

    protected ContentService contentService = ApplicationContext.getInstance().getService(ContentService.class);
    PageService pageService = ApplicationContext.getInstance().getService(PageService.class);
    /**
     * Post id sent as the second parameter of each batch request; it starts as the final id of the
     * passed list and moves to the last id of each appended batch.
     */
    long lastContentId;

    /**
     * Post ids backing the pages; the adapter receives this same list, so ids appended in
     * onPostExecute become new pages after notifyDataSetChanged.
     */
    List<Long> viewpagerIdList;
    List<Fragment> viewpagerFragmentList;

    String title;
    String briefDescription;
    Page page;
    Date publishDate;
    Media featuredMedia;
    /**
     * Source code of the list the item was opened from; only 2 and 3 let more pages load here.
     */
    int contentSource;

    /**
     * Passes through to the custom pager so a page can lock swiping.
     */
    public void setPagingEnabled(boolean enabled) {
        viewPager.setPagingEnabled(enabled);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_item_view_pager);
        viewPager = (CStaticViewPager) findViewById(R.id.contentItemViewPager);
        Content baseContent;
        // Without extras, an empty Content serves as the base and content_to_show stays 0.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            content_to_show = bundle.getLong("CONTENT_TO_SHOW");
            Content tempContent = (Content) bundle.getSerializable("BASE_CONTENT_TO_SHOW");
            viewpagerIdList = (List<Long>) bundle.getSerializable("ViewpagerList");
            contentSource = bundle.getInt("contentSource");
            if (tempContent != null) {
                baseContent = tempContent;
                title = tempContent.Title;
                briefDescription = tempContent.getBriefDescription();
                page = tempContent.Page;
                publishDate = tempContent.PublishDate;
                featuredMedia = tempContent.FeaturedMedia;
            } else {
                baseContent = new Content();
            }
        } else
            baseContent = new Content();
        // A missing or empty list becomes a one-item list holding content_to_show, so the pager
        // has a page and lastContentId can be read.
        if (viewpagerIdList == null) {
            viewpagerIdList = new ArrayList<Long>();

        }
        if (viewpagerIdList.isEmpty())
            viewpagerIdList.add(content_to_show);

        lastContentId = viewpagerIdList.get(viewpagerIdList.size() - 1);


        viewpagerFragmentList = new ArrayList<>();

        // Further loading starts on only when at least 20 ids were passed, the same size
        // onPostExecute uses to decide that more may follow; with 12 ids it stays off.
        enabled = viewpagerIdList.size() >= 20;
        contentPagerAdapter = new ContentPagerAdapter(getSupportFragmentManager(),viewpagerIdList,baseContent);
        viewPager.setAdapter(contentPagerAdapter);

        // Effectively final copy, so the listener can read the base content's page id when it
        // starts a load.
        final Content content = baseContent;
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            int lastSelected = -1;
            boolean first=true;
            StandardFragment standardFragment;

            public void onPageScrollStateChanged(int state) {
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageSelected(int position) {
                // Notifies the page that was showing before. On later selections that is
                // lastSelected; on the first callback the fragment at position - 1 is used
                // instead.
                if(contentPagerAdapter.fragments.get(position) != null )
                {
                    if(lastSelected != position && !first) {
                        standardFragment = contentPagerAdapter.fragments.get(lastSelected);
                        standardFragment.fragmentBecameInvisible();
                    }
                    else if(first){
                        standardFragment = contentPagerAdapter.fragments.get(position - 1);
                        standardFragment.fragmentBecameInvisible();
                    }

                }
                first=false;
                lastSelected=position;
                // Load the next batch when nearing the end of the list, except for sources 0 and 1
                if (enabled && position == viewpagerIdList.size() - 5) {
                    // The check is an equality, so only that exact page starts a load. With 20
                    // ids, selecting page 15 triggers it, unless its load is still running.
                    // LoadContentTasks only handles sources 2 and 3.
                    if (contentSource != 1 && contentSource != 0 && !loading) {
                        loading = true;
                        new LoadContentTasks(contentSource).execute(content.Page.Id, lastContentId);
                    }

                }


            }
        });

        // Opens on the tapped item's position in the id list.
        viewPager.setCurrentItem(viewpagerIdList.indexOf(content_to_show));

    }
    @Override
    public void onBackPressed(){
        // The current page's fragment handles the back press first; only a null return finishes
        // the activity through destroy.
        Fragment fragment = contentPagerAdapter.getItem(viewPager.getCurrentItem());
        FragmentActivity fragmentActivity = ((ContentItemFragment)fragment).onBackPressed();
        if(fragmentActivity == null){

            destroy();
        }
    }
    /**
     * Runs the default back handling directly, without the fragment check in onBackPressed.
     */
    public void destroy(){
        super.onBackPressed();
    }

    /**
     * Starts true, but onCreate overwrites it before any page can be selected.
     */
    private boolean enabled = true;
    /**
     * Set when a load starts and cleared in onPostExecute, so a second load cannot start while one
     * runs.
     */
    private boolean loading;

    /**
     * clickFrom is the content source; params[0] is the page id and params[1] is the last loaded
     * post id.
     */
    class LoadContentTasks extends CAsyncTask<Long, Void, List<Content>> {
        int clickFrom;

        LoadContentTasks(int clickFrom) {
            this.clickFrom = clickFrom;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected List<Content> doInBackground(Long... params) {
            // Any other source leaves the result null, which onPostExecute ignores.
            List<Content> result = null;
            // 2: general content list, 3: contents of a single page
            switch (clickFrom) {
                case 2:
                    result = contentService.getContentList(false, params[1]);
                    break;
                case 3:
                    Page page = pageService.load(params[0]);
                    // An unknown page id also yields null.
                    if (page != null) {
                        result = contentService.getContentList(page, params[1]);
                    }
                    break;
            }

            return result;
        }

        protected void onPostExecute(List<Content> newContents) {
            // Cleared before the checks, so an empty or null result still lets the next trigger
            // try again.
            loading = false;
            if (newContents != null && !newContents.isEmpty()) {

                // A batch under 20 is taken as the last one; for example, 7 new ids stop further
                // loads.
                if (newContents.size() < 20) {
                    enabled = false;
                }

                for (Content newContent : newContents) {
                    viewpagerIdList.add(newContent.getPostId());
                }

                lastContentId = newContents.get(newContents.size() - 1).PostId;
                // Rebuilds the pages from the now longer id list.
                contentPagerAdapter.notifyDataSetChanged();
            }
        }
    }
}
