/*
 * Shows the content of one page as a list, loads it in batches from the content services and opens
 * a tapped item in ContentItemViewPagerActivity. onCreateView reads the page id, installs the
 * load-on-demand, item-click and swipe-refresh behaviours, and starts the first LoadContentTask.
 * Each task fetches a batch on a background thread using lastId; fillContents then appends the new
 * items, updates lastId, and turns load-on-demand off once a batch comes back short. refreshList
 * and clearList reset lastId and bump listVersion, so results from loads started before the reset
 * are dropped.
 */
package com.talnebex.manmamanam.content.android.module.content;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvotix.core.android.widget.CRecyclerItemClickListener;
import com.belvotix.core.android.widget.loading.RotateLoading;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.CAsyncTask;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.StandardFragment;
import com.talnebex.manmamanam.content.common.entity.Content;
import com.talnebex.manmamanam.content.common.entity.Page;
import com.talnebex.manmamanam.content.model.UserConfig;
import com.talnebex.manmamanam.content.service.ContentService;
import com.talnebex.manmamanam.content.service.PageService;
import com.telerik.widget.list.ListViewAdapter;
import com.telerik.widget.list.LoadOnDemandBehavior;
import com.telerik.widget.list.RadListView;
import com.telerik.widget.list.SwipeRefreshBehavior;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ContentListFragment extends StandardFragment {

    /**
     * Created together with contents on the first result in fillContents. contents is the
     * adapter's data list, so adding to it and then calling notifyItemRangeInserted shows the new
     * rows.
     */
    protected ListViewAdapter adapter;
    protected List<Content> contents;

    protected SwipeRefreshBehavior swipeRefreshBehavior;
    protected LoadOnDemandBehavior loadOnDemandBehavior;

    /**
     * Post id of the last loaded item, sent with each request; -1 while nothing is loaded.
     */
    protected long lastId = -1;
    /**
     * Counts the clearings of the list; a load started before the last one is dropped.
     */
    protected int listVersion;
    ContentService contentService = ApplicationContext.getInstance().getService(ContentService.class);
    PageService pageService = ApplicationContext.getInstance().getService(PageService.class);

    protected RotateLoading rotateLoading;

    View rootView;


    RadListView listView;

    /**
     * Page whose content is listed, from the PAGE_TO_SHOW argument.
     */
    private long pageToShow;
    View emptyContentList;
    /**
     * Source code handed to the pager activity; fillContents sets it, and LoadContentTask passes
     * 3.
     */
    int contentSource;


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments with a PAGE_TO_SHOW entry are required here.
        pageToShow = getArguments().getLong("PAGE_TO_SHOW");
        rootView = inflater.inflate(R.layout.fragment_content_list, container, false);
        rotateLoading = rootView.findViewById(R.id.rotateloading);
        emptyContentList = rootView.findViewById(R.id.emptyContentList);
        listView = rootView.findViewById(R.id.contentList);
        initListView(listView);
        listView.setHasFixedSize(false);

        startGetContentTask();


        return rootView;
    }

    /**
     * Sends the current lastId, so after a clear it asks for the first batch again.
     */
    protected void startGetContentTask() {
        new LoadContentTask().execute(pageToShow, lastId);
    }

    protected void initListView(final RadListView listView) {
        // A new list view has no rows yet, so its first load starts from the first batch.
        lastId = -1;

        loadOnDemandBehavior = new LoadOnDemandBehavior();
        loadOnDemandBehavior.setMode(LoadOnDemandBehavior.LoadOnDemandMode.AUTOMATIC);
        loadOnDemandBehavior.addListener(new LoadOnDemandBehavior.LoadOnDemandListener() {
            public void onLoadStarted() {
                startGetContentTask();
            }

            public void onLoadFinished() {
            }
        });

        loadOnDemandBehavior.setMaxRemainingItems(10);

        listView.addBehavior(loadOnDemandBehavior);

        listView.addOnItemTouchListener(new CRecyclerItemClickListener(getActivity(), listView,
                new CRecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // The click path casts to ContentListAdapter, so a getAdapter override
                        // must return that type or a subclass.
                        ContentListAdapter adapter = (ContentListAdapter) listView.getAdapter();
                        if (adapter != null) {
                            Content item = (Content) adapter.getItem(position);
                            if (item != null) {
                                // Post ids of all loaded rows, in list order, let the pager swipe
                                // through them.
                                List<Long> viewpagerList = getContentViewPagerItems();
                                itemClicked(item, viewpagerList);
                            }
                        }
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {

                    }
                }));
        swipeRefreshBehavior = new SwipeRefreshBehavior();
        swipeRefreshBehavior.addListener(new SwipeRefreshBehavior.SwipeRefreshListener() {
            @Override
            public void onRefreshRequested() {

                // Pull-to-refresh empties the list and reloads from the first batch.
                refreshList();
            }
        });
        listView.addBehavior(swipeRefreshBehavior);
    }

    /**
     * The tab chosen again: back to the top; an empty list is left as is.
     */
    @Override
    public void refresh() {
        super.refresh();
        if (listView != null && listView.getAdapter() != null && listView.getAdapter().getItemCount() != 0)
            listView.scrollToPosition(0);
    }

    protected void refreshList() {
        // Ignored once the fragment is no longer attached to an activity.
        if (getActivity() == null || !isAdded())
            return;

        // contents is null until the first result arrives, and clearList needs both it and the
        // adapter.
        if (contents != null) {

            clearList();
        }

        startGetContentTask();
    }

    protected List<Long> getContentViewPagerItems() {
        List<Long> viewpagerList = new ArrayList<>();
        for (int i = 0; i < contents.size(); i++) {
            viewpagerList.add(contents.get(i).getPostId());
        }
        return viewpagerList;
    }

    protected void itemClicked(Content item, List<Long> viewpagerList) {
        // Ads with action type 1 open their data as a URI in any activity that resolves it and log
        // an Answers content view. Ads never open the pager.
        if (item.IsAd && item.Action != null && item.Action.Type == 1) {

            final String data = item.Action.Data;
            if (data != null) {
                final Intent intentWeb = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
                if (intentWeb.resolveActivity(ApplicationContext.getInstance().getPackageManager()) != null) {
                    ApplicationContext.applicationHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            getActivity().startActivity(intentWeb);
                        }
                    });

                }
            }

            // Any exception while logging, for example when the item has no page, is swallowed and
            // printed only in debug mode.
            try {
                String strServerPrefix = "ad";
                String strContentType = "Advertise";

                Answers.getInstance().logContentView(new ContentViewEvent()
                        .putContentName(item.Title)
                        .putContentType(strContentType)
                        .putContentId(strServerPrefix + "-" + item.PostId)
                        .putCustomAttribute("PageId", item.Page.Id));

            } catch (Exception ex) {
                if (UserConfig.DEBUG_MODE)
                    ex.printStackTrace();
            }

            return;
        }
        // Other items open the pager with the tapped id, the item itself, the source code and the
        // id list, under the keys ContentItemViewPagerActivity.onCreate reads.
        Intent intent = new Intent(getActivity(), ContentItemViewPagerActivity.class);
        intent.putExtra("CONTENT_TO_SHOW", item.PostId);
        intent.putExtra("BASE_CONTENT_TO_SHOW", item);
        intent.putExtra("contentSource", contentSource);
        intent.putExtra("ViewpagerList", (Serializable) viewpagerList);
        startActivity(intent);

    }


    /**
     * Hook for subclasses to supply a different adapter.
     */
    protected ListViewAdapter getAdapter(List<Content> data) {
        return new ContentListAdapter(data);
    }

    class LoadContentTask extends CAsyncTask<Long, Void, List<Content>> {
        /**
         * Captures listVersion when the task is constructed, on the thread calling
         * startGetContentTask.
         */
        final int version = listVersion;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hides the list's empty view and starts the spinner while the batch loads.
            listView.getEmptyContent().setVisibility(View.GONE);
            rotateLoading.start();
        }


        @Override
        protected List<Content> doInBackground(Long... params) {
            List<Content> result = null;
            // An unknown page gives a null result, which fillContents treats as no new rows.
            Page page = pageService.load(params[0]);
            if (page != null) {
                result = contentService.getContentList(page, params[1]);
            }


            return result;
        }

        protected void onPostExecute(List<Content> contents) {
            // A result from before the last clear is discarded; for example, a task made at
            // version 0 that finishes after a refresh raised it to 1.
            if (version != listVersion)
                return;
            fillContents(listView, contents, true, 3);
        }
    }


    /**
     * Records the source, sets load-on-demand from the batch size, sets empty-view visibility, and
     * then appends only rows not already present. With append false, the list is cleared first.
     */
    protected void fillContents(RadListView listView, List<? extends Content> newContents, boolean append, int source) {
        contentSource = source;

        // Exactly 20 items keeps load-on-demand on and 19 turns it off; a null result takes the
        // else branch and leaves it on.
        if (newContents != null && newContents.size() < 20) {

            loadOnDemandBehavior.setEnabled(false);
        } else {
            loadOnDemandBehavior.setEnabled(true);
        }

        // The empty view appears for an empty or null batch, unless rows already exist and this
        // call appends.
        if (newContents == null || newContents.isEmpty()) {
            if (!(append && contents != null && !contents.isEmpty())) {
                emptyContentList.setVisibility(View.VISIBLE);
            } else {
                emptyContentList.setVisibility(View.GONE);
            }
        } else {
            emptyContentList.setVisibility(View.GONE);

        }
        if (rotateLoading != null) {
            rotateLoading.stop();
            rotateLoading.setVisibility(View.GONE);
        }
        swipeRefreshBehavior.endRefresh(true);
        // The first result creates the adapter over a fresh contents list; later results reuse
        // both.
        if (listView.getAdapter() == null) {
            contents = new ArrayList<>();
            adapter = getAdapter(contents);
            listView.setAdapter(adapter);
        }
        adapter.notifyLoadingFinished();
        // Clearing also bumps listVersion and resets lastId before this batch sets it again.
        if (!append)
            clearList();

        if (newContents != null) {
            if (!newContents.isEmpty()) {
                // lastId follows the batch's last item even when that item is skipped below as a
                // duplicate.
                lastId = newContents.get(newContents.size() - 1).PostId;
            } else {
                // An empty batch resets lastId only when no rows remain, and it always stops
                // load-on-demand.
                if (contents.isEmpty()) {
                    lastId = -1;
                }
                loadOnDemandBehavior.setEnabled(false);
            }

            if (contents != null && !newContents.isEmpty()) {
                boolean isInserted = false;
                int startInsertPos = contents.size();
                int numInsertedItems = 0;
                for (Content newContent : newContents) {
                    // Duplicates are found with Content.equals and skipped, so the inserted range
                    // is contiguous at the end. For example, with 30 rows and a batch of 20
                    // holding 2 known items, the range starts at 30 and counts 18.
                    if (!contents.contains(newContent)) {
                        contents.add(newContent);
                        numInsertedItems++;
                        isInserted = true;
                    }
                }
                if (isInserted) {
                    adapter.notifyItemRangeInserted(startInsertPos, numInsertedItems);
                }
            }
            listView.getEmptyContent().setVisibility(View.GONE);
            rotateLoading.stop();
            rotateLoading.setVisibility(View.GONE);


        }
    }

    /**
     * Requires contents and the adapter to exist. Resets lastId, invalidates running loads through
     * listVersion, and keeps load-on-demand off until the next fillContents re-enables it.
     */
    protected void clearList() {
        lastId = -1;
        listVersion++;
        contents.clear();
        loadOnDemandBehavior.setEnabled(false);
        adapter.notifyDataSetChanged();
    }
}
