/*
 * Loads the bookmarked contents into the list machinery inherited from ContentListFragment and
 * keeps that list in step with bookmark changes. onCreateView binds the views the parent works
 * with, registers for BookmarkDidUpdated and starts the first load. callback answers that event
 * through refreshList, and onDestroyView unregisters the fragment. Each LoadContentTask fetches
 * the full list in doInBackground and hands it to fillContents in onPostExecute.
 */
package com.talnebex.manmamanam.content.android.module.content;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvotix.core.android.widget.loading.RotateLoading;
import com.talnebex.manmamanam.content.android.CAsyncTask;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.common.callback.CallbackCenter;
import com.talnebex.manmamanam.content.common.callback.delegate.CallbackObserver;
import com.talnebex.manmamanam.content.common.entity.Content;
import com.telerik.widget.list.RadListView;

import java.util.List;

/**
 * Bookmarks tab. The server returns every bookmark at once, so each load replaces the list and
 * load-more stays off. A bookmark added or removed on a content page reloads the list.
 */
public class ContentBookmarkedFragment extends ContentListFragment implements CallbackObserver
{
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Pairs with the registration in onCreateView, so bookmark events stop once this view and
        // its list are gone.
        CallbackCenter.getInstance().unregisterAll(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_content_list, container, false);
        rotateLoading = (RotateLoading) rootView.findViewById(R.id.rotateloading);
        listView = (RadListView) rootView.findViewById(R.id.contentList);
        emptyContentList = rootView.findViewById(R.id.emptyContentList);
        initListView(listView);
        CallbackCenter.getInstance().registerObserver(CallbackCenter.BookmarkDidUpdated, this);
        startGetContentTask();
        return rootView;
    }

    /**
     * Passes no position, unlike the feed, because the bookmark request takes none; every call
     * fetches the whole list again.
     */
    @Override
    protected void startGetContentTask() {
        new LoadContentTask().execute();
    }

    @Override
    public void callback(int key, Object... objects)
    {
        // Only BookmarkDidUpdated is registered, so other keys are not expected and are ignored.
        if (key == CallbackCenter.BookmarkDidUpdated)
            refreshList();
    }

    class LoadContentTask extends CAsyncTask<Void, Void, List<Content>>
    {
        @Override
        protected void onPreExecute() {
            // Hides the list's empty view while loading, so a previous empty state does not show
            // under the spinner.
            listView.getEmptyContent().setVisibility(View.GONE);
            rotateLoading.start();
        }

        @Override
        protected List<Content> doInBackground(Void... params) {
            return contentService.getBookmarkedContents();
        }

        @Override
        protected void onPostExecute(List<Content> bookmarks)
        {
            // Source 1 marks the bookmarks; the pager loads no more ids for it.
            fillContents(listView, bookmarks, false, 1);
            // Switched off after every fill, so the list never asks for another page of a list
            // that is already complete.
            loadOnDemandBehavior.setEnabled(false);
        }
    }
}
