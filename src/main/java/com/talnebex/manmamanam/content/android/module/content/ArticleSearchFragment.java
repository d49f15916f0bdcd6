package com.talnebex.manmamanam.content.android.module.content;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvotix.core.android.widget.loading.RotateLoading;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.common.callback.CallbackCenter;
import com.talnebex.manmamanam.content.common.callback.delegate.CallbackObserver;
import com.talnebex.manmamanam.content.common.entity.SearchResult;
import com.telerik.widget.list.RadListView;

/**
 * The posts tab of the search screen, a content list filled by searchResultReceived instead of a
 * page. A result replaces the list; a null result (no answer) empties it; the clear button's
 * result (cleared) empties it without the empty-list message. A result that arrives before the
 * tab's view exists is shown once the view is made.
 */
public class ArticleSearchFragment extends ContentListFragment implements CallbackObserver {
    private Object[] pendingResult;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CallbackCenter.getInstance().registerObserver(CallbackCenter.searchResultReceived, this);
    }

    @Override
    public void onDestroy() {
        CallbackCenter.getInstance().unregisterObserver(CallbackCenter.searchResultReceived, this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_content_list, container, false);
        rotateLoading = (RotateLoading) rootView.findViewById(R.id.rotateloading);
        rotateLoading.setVisibility(View.GONE);
        emptyContentList = rootView.findViewById(R.id.emptyContentList);
        listView = (RadListView) rootView.findViewById(R.id.contentList);
        initListView(listView);
        listView.setHasFixedSize(false);
        if (pendingResult != null) {
            Object[] result = pendingResult;
            pendingResult = null;
            callback(CallbackCenter.searchResultReceived, result);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        listView = null;
    }

    /**
     * A search answers in one batch, so there is nothing more to load.
     */
    @Override
    protected void startGetContentTask() {
    }

    /**
     * Pulling keeps the results: they are those of the last search.
     */
    @Override
    protected void refreshList() {
        swipeRefreshBehavior.endRefresh(true);
    }

    @Override
    public void callback(int id, Object... args) {
        if (id != CallbackCenter.searchResultReceived)
            return;
        if (listView == null) {
            pendingResult = args;
            return;
        }
        SearchResult searchResult = (SearchResult) args[0];
        boolean makeTop = (Boolean) args[1];
        boolean cleared = (Boolean) args[2];

        // Source 0: the pager opened from here does not page on.
        fillContents(listView, searchResult == null ? null : searchResult.Posts, false, 0);
        loadOnDemandBehavior.setEnabled(false);
        if (cleared)
            emptyContentList.setVisibility(View.GONE);
        if (makeTop)
            listView.scrollToPosition(0);
    }
}
