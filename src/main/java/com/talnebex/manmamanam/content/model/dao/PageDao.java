package com.talnebex.manmamanam.content.model.dao;

import com.talnebex.manmamanam.content.common.entity.IntroData;
import com.talnebex.manmamanam.content.common.entity.IntroTopic;
import com.talnebex.manmamanam.content.common.entity.Page;
import com.talnebex.manmamanam.content.common.entity.PageCategory;

import java.util.List;

/**
 * Pages and topics, subscriptions to them and the user's first-run interests.
 */
public interface PageDao {
    Page load(long pageId);

    /**
     * The categories of the explore tab with their pages; null when there is no reply.
     */
    List<PageCategory> getPageCategories();

    /**
     * Returns whether the server accepted it, or null when there is no reply.
     */
    Boolean subscribe(Page page);

    Boolean unsubscribe(Page page);

    IntroData getIntroData();

    Boolean setIntroData(List<IntroTopic> topics);
}
