/*
 * Shows the page categories in a RadListView through PageCategoryAdapter, which is given the
 * categories list the fragment fills. onCreateView binds the views, attaches a swipe-to-refresh
 * behaviour and starts the first LoadCategoriesTask; a pull starts another one. Each task fetches
 * from PageService, then swaps the list contents in place and ends the pull gesture. After that it
 * shows the empty view only when no category is listed.
 */
package com.talnebex.manmamanam.content.android.module.content;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvotix.core.android.widget.loading.RotateLoading;
import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.CAsyncTask;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.StandardFragment;
import com.talnebex.manmamanam.content.common.entity.PageCategory;
import com.talnebex.manmamanam.content.service.PageService;
import com.telerik.widget.list.RadListView;
import com.telerik.widget.list.SwipeRefreshBehavior;

import java.util.ArrayList;
import java.util.List;

/**
 * The explore tab: the page categories from the server, each with its pages and topics. Pull to
 * refresh loads them again; a failed load keeps what is shown.
 */
public class ContentPagesFragment extends StandardFragment {
    View rootView;
    RadListView listView;
    RotateLoading rotateLoading;
    View emptyContentList;
    SwipeRefreshBehavior swipeRefreshBehavior;

    /**
     * Only cleared and refilled, never reassigned, so the adapter is given and notified about one
     * list object throughout.
     */
    List<PageCategory> categories = new ArrayList<>();
    PageCategoryAdapter adapter;
    PageService pageService = ApplicationContext.getInstance().getService(PageService.class);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_content_list, container, false);
        rotateLoading = (RotateLoading) rootView.findViewById(R.id.rotateloading);
        emptyContentList = rootView.findViewById(R.id.emptyContentList);
        listView = (RadListView) rootView.findViewById(R.id.contentList);

        adapter = new PageCategoryAdapter(categories);
        listView.setAdapter(adapter);
        swipeRefreshBehavior = new SwipeRefreshBehavior();
        swipeRefreshBehavior.addListener(new SwipeRefreshBehavior.SwipeRefreshListener() {
            @Override
            public void onRefreshRequested() {
                new LoadCategoriesTask().execute();
            }
        });
        listView.addBehavior(swipeRefreshBehavior);

        new LoadCategoriesTask().execute();
        return rootView;
    }

    @Override
    public void refresh() {
        super.refresh();
        // adapter is set in the same onCreateView as listView, so a non-null listView means
        // adapter exists. With zero rows position 0 does not exist, so scrolling is skipped.
        if (listView != null && adapter.getItemCount() != 0)
            listView.scrollToPosition(0);
    }

    class LoadCategoriesTask extends CAsyncTask<Void, Void, List<PageCategory>> {
        @Override
        protected void onPreExecute() {
            emptyContentList.setVisibility(View.GONE);
            // A pull over a list already shown has its own indicator, so the centre spinner
            // appears only when nothing is listed yet.
            if (categories.isEmpty()) {
                rotateLoading.setVisibility(View.VISIBLE);
                rotateLoading.start();
            }
        }

        @Override
        protected List<PageCategory> doInBackground(Void... params) {
            return pageService.getPageCategories();
        }

        @Override
        protected void onPostExecute(List<PageCategory> result) {
            // The result can arrive after the fragment has been detached; returning then keeps the
            // task away from views no longer shown.
            if (!isAdded())
                return;
            rotateLoading.stop();
            rotateLoading.setVisibility(View.GONE);
            // Ended on every result, success or not, so a pull whose load failed does not leave
            // its indicator running.
            swipeRefreshBehavior.endRefresh(true);
            // A null result means the load failed and the old categories stay. An empty non-null
            // list does clear them: 0 categories from the server leaves the list empty and shows
            // the empty view.
            if (result != null) {
                categories.clear();
                categories.addAll(result);
                adapter.notifyDataSetChanged();
            }
            emptyContentList.setVisibility(categories.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }
}
