package com.talnebex.manmamanam.content.common.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A comment that carries a rating from 1 to 5.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Review extends Comment {
    public int Rate;
}
