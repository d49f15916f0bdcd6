package com.talnebex.manmamanam.content.model.dao;

import com.talnebex.manmamanam.content.common.entity.SearchResult;

/**
 * Searches posts, pages and topics.
 */
public interface SearchDao {
    SearchResult search(String query);
}
