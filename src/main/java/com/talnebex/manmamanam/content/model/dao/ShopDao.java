/*
 * Loads a single product or a user's product feed, and creates an invoice for a product, returning
 * its payment method options.
 */
package com.talnebex.manmamanam.content.model.dao;

import com.talnebex.manmamanam.content.common.entity.PaymentMethodOptions;
import com.talnebex.manmamanam.content.common.entity.Product;

import java.util.List;

public interface ShopDao {
    Product getProduct(long productId);

    List<Product> getProductFeedForUser(long userId);

    PaymentMethodOptions createProductInvoice(long productId);
}
