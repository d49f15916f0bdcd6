package com.talnebex.manmamanam.content.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.common.entity.PaymentMethodOptions;
import com.talnebex.manmamanam.content.common.entity.Product;
import com.talnebex.manmamanam.content.testsupport.ServerTest;

import org.junit.Test;

import java.util.List;

/**
 * The shop service's calls against the server (no screen starts them).
 */
public class ShopServiceTest extends ServerTest {

    @Test
    public void productsAreListedFetchedAndInvoiced() {
        logIn(newPhoneNumber());
        ShopService shop = ApplicationContext.getInstance().getService(ShopService.class);

        List<Product> products = shop.getProductList(-1);
        assertEquals(2, products.size());

        Product product = shop.getProduct(901);
        assertEquals(901, product.ProductId);
        assertEquals(50000, product.Price.Price);
        assertTrue(product.IsAvailable);

        // Invoicing 901 gives an unpaid invoice at its 50000 price, with the whole 50000 payable
        // from the wallet and at least one payment gateway group.
        PaymentMethodOptions options = shop.createProductInvoice(901);
        assertEquals(50000, options.invoice.FixedPrice);
        assertFalse(options.invoice.IsPaid);
        assertEquals(Long.valueOf(50000), options.invoice.WalletFixPrice);
        assertFalse(options.payGateGroups.isEmpty());
    }

    @Test
    public void anUnavailableProductGetsNoInvoice() {
        logIn(newPhoneNumber());
        ShopService shop = ApplicationContext.getInstance().getService(ShopService.class);
        // Product 902 gets null back, not an invoice and not an exception.
        assertNull(shop.createProductInvoice(902));
    }
}
