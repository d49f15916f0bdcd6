package com.talnebex.manmamanam.content.common.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * A named group of pages and topics, as the explore tab lists them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PageCategory extends StandardEntity {
    public long Id;
    public String Name;
    public List<Page> Pages;
}
