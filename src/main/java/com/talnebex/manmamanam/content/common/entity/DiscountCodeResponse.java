package com.talnebex.manmamanam.content.common.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The result of applying a discount code; on success options holds the discounted invoice.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DiscountCodeResponse extends StandardEntity {
    public int err;
    public String msg;
    public boolean isSuccessful;
    public PaymentMethodOptions options;
}
