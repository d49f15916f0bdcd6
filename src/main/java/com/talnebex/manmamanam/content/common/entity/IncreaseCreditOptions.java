package com.talnebex.manmamanam.content.common.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * The ways the user may increase credit: charge cards, a custom amount between the two limits,
 * and a voucher code.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IncreaseCreditOptions extends StandardEntity {
    public List<CreditCard> chargeCards;
    public boolean isCustomChargeAvailable;
    public boolean isRedeemCodeAvailable;
    public long minimumCustomCharge;
    public long maximumCustomCharge;
}
