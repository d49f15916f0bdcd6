/*
 * A post that also carries a product id, a price and availability, and reports type 1.
 */
package com.talnebex.manmamanam.content.common.entity;

public class Product extends Content {

    public long ProductId;
    public Price Price;
    public boolean IsAvailable;

    @Override
    public int getType() {
        return 1;
    }
}
