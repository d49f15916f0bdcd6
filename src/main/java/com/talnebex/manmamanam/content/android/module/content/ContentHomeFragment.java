package com.talnebex.manmamanam.content.android.module.content;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvotix.core.android.widget.loading.RotateLoading;
import com.talnebex.manmamanam.content.android.CAsyncTask;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.common.callback.CallbackCenter;
import com.talnebex.manmamanam.content.common.entity.Content;
import com.telerik.widget.list.RadListView;

import java.util.List;

/**
 * Home tab: the user's feed, newest first, with load-more and swipe-to-refresh from
 * ContentListFragment. An empty feed raises emptyContentList so the main screen can switch to the
 * explore tab.
 */
public class ContentHomeFragment extends ContentListFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_content_home, container, false);
        rotateLoading = (RotateLoading) rootView.findViewById(R.id.rotateloading);
        listView = (RadListView) rootView.findViewById(R.id.contentHomeList);
        emptyContentList = rootView.findViewById(R.id.emptyHomeContentList);
        initListView(listView);
        startGetContentTask();
        return rootView;
    }

    @Override
    protected void startGetContentTask() {
        // Requests the page after lastId.
        new LoadContentTask().execute(lastId);
    }

    class LoadContentTask extends CAsyncTask<Long, Void, List<Content>>
    {
        final int version = listVersion;

        @Override
        protected void onPreExecute() {
            listView.getEmptyContent().setVisibility(View.GONE);
            rotateLoading.start();
        }

        @Override
        protected List<Content> doInBackground(Long... params) {
            return contentService.getContentList(false, params[0]);
        }

        @Override
        protected void onPostExecute(List<Content> newContents)
        {
            if (version != listVersion)
                return;
            // Source 2 marks the feed; the pager uses it to continue loading the same list.
            fillContents(listView, newContents, true, 2);
            // Only a feed with nothing at all raises emptyContentList; a null result (no answer)
            // does not.
            if (newContents != null && contents.isEmpty())
            {
                CallbackCenter.getInstance().notifyObservers(CallbackCenter.emptyContentList, false);
            }
        }
    }
}
