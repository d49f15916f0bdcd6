package com.talnebex.manmamanam.content.android.module.content;

import com.talnebex.manmamanam.content.common.entity.Page;
import com.talnebex.manmamanam.content.common.entity.SearchResult;

import java.util.List;

/**
 * The topics tab of the search screen: as the pages tab, over the result's Topics.
 */
public class TopicSearchFragment extends PageSearchFragment {
    @Override
    protected List<Page> getResultPages(SearchResult searchResult) {
        return searchResult.Topics;
    }
}
