/*
 * Fetches products and starts purchases over HTTP. Single products and the product feed are plain
 * lookups. createProductInvoice asks for an invoice for a product and packs it, with the payment
 * gateway groups, into a PaymentMethodOptions. All three follow the same order: build the query,
 * take the response body, bind the JSON, run processResponse, and return null when the bind fails.
 */
package com.talnebex.manmamanam.content.model.server.cloud.http.daoimpl;

import com.talnebex.manmamanam.content.common.entity.Invoice;
import com.talnebex.manmamanam.content.common.entity.PayGateGroup;
import com.talnebex.manmamanam.content.common.entity.PaymentMethodOptions;
import com.talnebex.manmamanam.content.common.entity.Product;
import com.talnebex.manmamanam.content.model.dao.ShopDao;
import com.talnebex.manmamanam.content.model.server.cloud.http.HttpRequest;

import java.util.List;

public class RemoteShopDaoImpl extends RemoteBaseDaoImpl implements ShopDao
{
    @Override
    public Product getProduct(long id)
    {
        //Get Query
        HttpRequest query = serverManager.getQueryBuilder().singleContentById(id);
        //Get response
        String responseStr = serverManager.getResponse(query).body;

        SingleProductResponse singleProductResponse = deserializeJson(responseStr, SingleProductResponse.class);
        processResponse(singleProductResponse);

        //Return
        return singleProductResponse != null ? singleProductResponse.product : null;
    }

    @Override
    public List<Product> getProductFeedForUser(long lastId)
    {
        // Get Query
        HttpRequest query = serverManager.getQueryBuilder().productFeedForUserQuery(lastId);

        //get Response
        String responseStr = serverManager.getResponse(query).body;

        GetProductResponse getProductResponse = deserializeJson(responseStr, GetProductResponse.class);
        processResponse(getProductResponse);
        return getProductResponse != null ? getProductResponse.Posts : null;
    }

    @Override
    public PaymentMethodOptions createProductInvoice(long productId)
    {
        // Get Query
        HttpRequest query = serverManager.getQueryBuilder().createProductInvoiceQuery(productId);

        //get Response
        String responseStr = serverManager.getResponse(query).body;

        CreateProductInvoiceResponse createProductInvoiceResponse = deserializeJson(responseStr, CreateProductInvoiceResponse.class);
        processResponse(createProductInvoiceResponse);

        PaymentMethodOptions options = null;
        // Unlike the lookups, a reply that parses but has isSuccessful false also returns null.
        // Callers get options only on a reported success.
        if (createProductInvoiceResponse != null && createProductInvoiceResponse.isSuccessful)
        {
            options = new PaymentMethodOptions();
            options.invoice = createProductInvoiceResponse.invoice;
            options.payGateGroups = createProductInvoiceResponse.payGateGroups;
        }
        return options;
    }



    public static class GetProductResponse extends SimpleResponse
    {
        /**
         * The capitalised name is kept so the field matches the key bound from the JSON.
         */
        public List<Product> Posts;
    }

    public static class SingleProductResponse extends SimpleResponse
    {
        public Product product;
    }

    public static class CreateProductInvoiceResponse extends SimpleResponse
    {
        public Invoice invoice;
        /**
         * This list is assigned by reference into PaymentMethodOptions, so both hold the same
         * list.
         */
        public List<PayGateGroup> payGateGroups;
    }
}
