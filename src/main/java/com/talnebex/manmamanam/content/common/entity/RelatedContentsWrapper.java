package com.talnebex.manmamanam.content.common.entity;

import java.util.List;

/**
 * The posts related to one post.
 */
public class RelatedContentsWrapper extends StandardEntity {
    public List<Content> relatedContents;
}
