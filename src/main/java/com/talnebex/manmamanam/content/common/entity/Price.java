package com.talnebex.manmamanam.content.common.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A price in UnitName; PriceNoDiscount is given only when a discount applies.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Price extends StandardEntity {
    public long Price;
    public Long PriceNoDiscount;
    public String UnitName;
}
