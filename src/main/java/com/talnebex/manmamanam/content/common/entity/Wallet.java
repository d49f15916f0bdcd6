package com.talnebex.manmamanam.content.common.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A user's credit account; Balance is in Toman.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Wallet extends StandardEntity {
    public long Id;
    public long Balance;
}
