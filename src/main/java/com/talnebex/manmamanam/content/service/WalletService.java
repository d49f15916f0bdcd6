package com.talnebex.manmamanam.content.service;

import com.talnebex.manmamanam.content.common.PaymentAction;
import com.talnebex.manmamanam.content.common.entity.CheckoutInvoiceFromWalletResponse;
import com.talnebex.manmamanam.content.common.entity.CreditTransaction;
import com.talnebex.manmamanam.content.common.entity.DiscountCodeResponse;
import com.talnebex.manmamanam.content.common.entity.IncreaseCreditOptions;
import com.talnebex.manmamanam.content.common.entity.PaymentMethodOptions;
import com.talnebex.manmamanam.content.common.entity.VoucherResponse;
import com.talnebex.manmamanam.content.common.entity.Wallet;
import com.talnebex.manmamanam.content.model.ServerType;
import com.talnebex.manmamanam.content.model.dao.WalletDao;
import com.talnebex.manmamanam.content.model.server.cloud.http.daoimpl.RemoteWalletDaoImpl;

import java.util.List;

/**
 * The user's wallet, its charge and the payment of invoices. Every call goes to the server and
 * returns null when it did not answer.
 */
public class WalletService extends AbsService
{
    private WalletDao remoteDao = daoManager.getDao(RemoteWalletDaoImpl.class, ServerType.REMOTE);

    public List<Wallet> getMyWallets()
    {
        return remoteDao.getMyWallets();
    }

    public IncreaseCreditOptions getIncreaseCreditOptions(long walletId)
    {
        return remoteDao.getIncreaseCreditOptions(walletId);
    }

    /**
     * Redeems a charge code (voucher) into the wallet.
     */
    public VoucherResponse applyCreditChargeCode(long walletId, String code)
    {
        return remoteDao.applyCreditChargeCode(walletId, code);
    }

    /**
     * The wallet's transactions after the one with lastId, newest first; lastId -1 asks for the
     * newest. The server answers for the user's own wallet.
     */
    public List<CreditTransaction> getTransactionHistory(long walletId, long lastId)
    {
        return remoteDao.getTransactionHistory(lastId < 0 ? null : lastId);
    }

    /**
     * An invoice for charging the wallet with amount, with the ways to pay it.
     */
    public PaymentMethodOptions getPaymentMethods(long walletId, long amount)
    {
        return remoteDao.getCustomChargeInvoice(walletId, amount);
    }

    /**
     * An invoice for buying the charge card creditCardId, with the ways to pay it.
     */
    public PaymentMethodOptions getChargeCardPaymentMethods(long walletId, long creditCardId)
    {
        return remoteDao.getChargeCardInvoice(walletId, creditCardId);
    }

    public PaymentMethodOptions getInvoiceById(long invoiceId)
    {
        return remoteDao.getInvoiceById(invoiceId);
    }

    /**
     * How to pay the invoice through the gate payGateId.
     */
    public PaymentAction checkout(long invoiceId, long payGateId)
    {
        return remoteDao.checkout(invoiceId, payGateId);
    }

    /**
     * Pays the invoice from the wallet; err 11 tells the balance is not enough.
     */
    public CheckoutInvoiceFromWalletResponse checkoutInvoiceFromWallet(long invoiceId)
    {
        return remoteDao.checkoutInvoiceFromWallet(invoiceId);
    }

    public DiscountCodeResponse applyDiscountCode(long invoiceId, String discountCode)
    {
        return remoteDao.applyDiscountCode(invoiceId, discountCode);
    }
}
