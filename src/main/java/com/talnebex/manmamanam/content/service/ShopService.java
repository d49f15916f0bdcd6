/*
 * Passes product listing, single-product lookup and invoice creation straight to the remote shop
 * DAO and returns its results as they come. Each method is a single delegation, with no caching or
 * local storage.
 */
package com.talnebex.manmamanam.content.service;

import com.talnebex.manmamanam.content.common.entity.PaymentMethodOptions;
import com.talnebex.manmamanam.content.common.entity.Product;
import com.talnebex.manmamanam.content.model.ServerType;
import com.talnebex.manmamanam.content.model.dao.ShopDao;
import com.talnebex.manmamanam.content.model.server.cloud.http.daoimpl.RemoteShopDaoImpl;

import java.util.List;

public class ShopService extends AbsService
{
    private ShopDao remoteDao = daoManager.getDao(RemoteShopDaoImpl.class,ServerType.REMOTE);

    public List<Product> getProductList(long lastProductId)
    {
        return remoteDao.getProductFeedForUser(lastProductId);
    }

    public Product getProduct(long productId)
    {
        return remoteDao.getProduct(productId);
    }
    public PaymentMethodOptions createProductInvoice(long productId)
    {
        return remoteDao.createProductInvoice(productId);
    }
}
