package com.talnebex.manmamanam.content.common.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * An invoice together with the gateway groups that can pay it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PaymentMethodOptions extends StandardEntity {
    public int err;
    public String msg;
    public boolean isSuccessful;
    public Invoice invoice;
    public List<PayGateGroup> payGateGroups;
}
