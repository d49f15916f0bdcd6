package com.talnebex.manmamanam.content.common.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A fixed-amount charge card offered for increasing credit; Banner is its picture.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CreditCard extends StandardEntity {
    public long Id;
    public Media Banner;
}
