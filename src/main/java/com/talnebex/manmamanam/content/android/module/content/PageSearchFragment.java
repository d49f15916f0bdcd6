/*
 * Receives search results through CallbackCenter from onCreate to onDestroy, longer than the view
 * lives, so callback checks listView to know whether a view exists. Without one it keeps the
 * arguments in pendingResult, and onCreateView replays them once the grid and adapter are set up.
 * The pages list is shared with the adapter and changed in place, so notifyDataSetChanged is
 * enough to redraw. getResultPages is the one hook a subclass can override to show another part of
 * the result.
 */
package com.talnebex.manmamanam.content.android.module.content;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.StandardFragment;
import com.talnebex.manmamanam.content.common.callback.CallbackCenter;
import com.talnebex.manmamanam.content.common.callback.delegate.CallbackObserver;
import com.talnebex.manmamanam.content.common.entity.Page;
import com.talnebex.manmamanam.content.common.entity.SearchResult;
import com.telerik.widget.list.RadListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages tab of the search screen: the result's Pages as cards (PageAdapter) in a grid. A
 * result replaces the cards; a null result (no answer) empties them; the clear button's result
 * (cleared) empties them without the empty-list message. A result that arrives before the tab's
 * view exists is shown once the view is made.
 */
public class PageSearchFragment extends StandardFragment implements CallbackObserver {
    View rootView;
    RadListView listView;
    View emptyContentList;
    /**
     * Owned by the fragment and handed to each new PageAdapter, so a recreated view shows the last
     * results again.
     */
    List<Page> pages = new ArrayList<>();
    PageAdapter adapter;
    /**
     * Only the latest unshown result is kept; a second one arriving before the view exists
     * replaces the first.
     */
    private Object[] pendingResult;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here rather than in onCreateView so results that arrive while the view is
        // gone are caught and deferred.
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
        rootView.findViewById(R.id.rotateloading).setVisibility(View.GONE);
        emptyContentList = rootView.findViewById(R.id.emptyContentList);
        listView = (RadListView) rootView.findViewById(R.id.contentList);
        listView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        adapter = new PageAdapter(pages);
        listView.setAdapter(adapter);
        // Cleared before the replay so the result is shown once; listView is set by now, so
        // callback displays it instead of storing it again.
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
        // A null listView is what makes callback defer results until the next onCreateView.
        listView = null;
    }

    /**
     * The part of the result this tab shows.
     */
    protected List<Page> getResultPages(SearchResult searchResult) {
        return searchResult.Pages;
    }

    @Override
    public void callback(int id, Object... args) {
        if (id != CallbackCenter.searchResultReceived)
            return;
        if (listView == null) {
            pendingResult = args;
            return;
        }
        // The arguments are the result (possibly null), then makeTop and cleared; unboxing the two
        // flags requires non-null Booleans.
        SearchResult searchResult = (SearchResult) args[0];
        boolean makeTop = (Boolean) args[1];
        boolean cleared = (Boolean) args[2];

        pages.clear();
        List<Page> resultPages = searchResult == null ? null : getResultPages(searchResult);
        if (resultPages != null)
            pages.addAll(resultPages);
        adapter.notifyDataSetChanged();
        // With cleared true the message stays hidden even with no pages; with cleared false and a
        // null result it shows.
        emptyContentList.setVisibility(!cleared && pages.isEmpty() ? View.VISIBLE : View.GONE);
        if (makeTop)
            listView.scrollToPosition(0);
    }
}
