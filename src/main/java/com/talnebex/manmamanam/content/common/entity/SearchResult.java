package com.talnebex.manmamanam.content.common.entity;

import java.util.List;

/**
 * Pages and Topics both hold Page; each list is null when the response omits it.
 */
public class SearchResult extends StandardEntity {
    /// <summary>
    /// Specified Pages
    /// </summary>
    public List<Page> Pages;
    /// <summary>
    /// Specified Topics
    /// </summary>
    public List<Page> Topics;
    /// <summary>
    /// Specified Contents
    /// </summary>
    public List<Content> Posts;
}
