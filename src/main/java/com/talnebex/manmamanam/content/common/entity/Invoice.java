package com.talnebex.manmamanam.content.common.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * An invoice to pay. GenerationDate is in seconds since the epoch. WalletFixPrice is the amount
 * payable from the wallet, or null when the wallet cannot pay it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Invoice extends StandardEntity {
    public long Id;
    public String InvoiceKey;
    public long GenerationDate;
    public long FixedPrice;
    public String PriceUnit;
    public boolean IsPaid;
    public Long WalletFixPrice;
    public List<Item> Items;
    public List<InfoPair> MoreInfo;

    /**
     * One line of an invoice. ItemType 3 is a charge card, whose id is ItemRefId.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Item extends StandardEntity {
        public int ItemType;
        public long ItemRefId;
        public String Title;
        public Media Icon;
        public Price Pricing;
        public long Discount;
        public long Tax;
        public long FinalPrice;
        public List<InfoPair> MoreInfo;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class InfoPair extends StandardEntity {
        public String Key;
        public String Value;
    }
}
