/*
 * Holds a charge-code redemption reply read by Jackson; JSON properties that have no matching
 * field are skipped.
 */
package com.talnebex.manmamanam.content.common.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The result of redeeming a charge code.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VoucherResponse extends StandardEntity {
    public int err;
    public String msg;
    public boolean isSuccessful;
    public long chargeAmount;
    public long newBalance;
}
