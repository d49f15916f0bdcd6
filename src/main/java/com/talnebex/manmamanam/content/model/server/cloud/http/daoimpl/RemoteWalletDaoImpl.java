/*
 * Reads wallets, top-up options, invoices and transaction history, and runs checkouts and code
 * redemptions. Most calls read the body into a SimpleResponse subclass, pass it through
 * processResponse and return its payload. Replies of other classes go through getProcessed, which
 * parses one body twice. applyDiscountCode and applyCreditChargeCode skip processResponse and
 * return the parsed reply as it is; they give null only when the reply could not be parsed.
 */
package com.talnebex.manmamanam.content.model.server.cloud.http.daoimpl;

import com.talnebex.manmamanam.content.common.PaymentAction;
import com.talnebex.manmamanam.content.common.entity.CheckoutInvoiceFromWalletResponse;
import com.talnebex.manmamanam.content.common.entity.CreditTransaction;
import com.talnebex.manmamanam.content.common.entity.DiscountCodeResponse;
import com.talnebex.manmamanam.content.common.entity.IncreaseCreditOptions;
import com.talnebex.manmamanam.content.common.entity.PaymentMethodOptions;
import com.talnebex.manmamanam.content.common.entity.VoucherResponse;
import com.talnebex.manmamanam.content.common.entity.Wallet;
import com.talnebex.manmamanam.content.model.dao.WalletDao;
import com.talnebex.manmamanam.content.model.server.cloud.http.HttpRequest;

import java.util.List;

/**
 * Invoice replies are the PaymentMethodOptions themselves. The replies to a discount code and a
 * charge code carry their own message, which the screens show, so they are not broadcast as
 * errors; a failed wallet checkout is broadcast as well (err 11 asks for a top-up).
 */
public class RemoteWalletDaoImpl extends RemoteBaseDaoImpl implements WalletDao
{
    @Override
    public List<Wallet> getMyWallets()
    {
        HttpRequest query = serverManager.getQueryBuilder().getMyWalletsQuery();
        GetWalletsResponse response = deserializeJson(serverManager.getResponse(query).body, GetWalletsResponse.class);
        processResponse(response);
        // Wallets come back even from a reply that reports failure; a null list means either no
        // parsed reply or no wallets field in it.
        return response == null ? null : response.wallets;
    }

    @Override
    public IncreaseCreditOptions getIncreaseCreditOptions(long walletId)
    {
        HttpRequest query = serverManager.getQueryBuilder().getIncreaseCreditOptionsQuery(walletId);
        GetIncreaseCreditOptionsResponse response = deserializeJson(serverManager.getResponse(query).body, GetIncreaseCreditOptionsResponse.class);
        processResponse(response);
        return response != null && response.isSuccessful ? response.options : null;
    }

    @Override
    public PaymentMethodOptions getChargeCardInvoice(long walletId, long chargeCardId)
    {
        // The builder takes the card id before the wallet id, the reverse of this method's
        // parameters; keeping the argument order as written is what sends each id in its place.
        return getInvoice(serverManager.getQueryBuilder().getChargeCardInvoiceQuery(chargeCardId, walletId));
    }

    @Override
    public PaymentMethodOptions getCustomChargeInvoice(long walletId, long amount)
    {
        // Like getChargeCardInvoice, this returns the options whether or not they report success,
        // so its callers must check isSuccessful themselves.
        return getInvoice(serverManager.getQueryBuilder().getCustomChargeInvoiceQuery(walletId, amount));
    }

    @Override
    public PaymentMethodOptions getInvoiceById(long invoiceId)
    {
        // Callers open what comes back as it is, so an invoice the server refuses is null.
        PaymentMethodOptions options = getInvoice(serverManager.getQueryBuilder().getInvoiceByIdQuery(invoiceId));
        // Example: a reply that parses with isSuccessful false gives null here, while
        // getCustomChargeInvoice would have returned it.
        return options != null && options.isSuccessful ? options : null;
    }

    @Override
    public PaymentAction checkout(long invoiceId, long payGateId)
    {
        // The builder takes the pay gate id first and the invoice id second, the opposite of this
        // method's order.
        HttpRequest query = serverManager.getQueryBuilder().getInvoiceCheckoutQuery(payGateId, invoiceId);
        CheckoutResponse response = deserializeJson(serverManager.getResponse(query).body, CheckoutResponse.class);
        processResponse(response);
        // A refused checkout gives null, the same as no reply, so the caller cannot tell them
        // apart.
        return response != null && response.isSuccessful ? response.action : null;
    }

    @Override
    public CheckoutInvoiceFromWalletResponse checkoutInvoiceFromWallet(long invoiceId)
    {
        // The reply is returned even when it reports failure, so the caller sees the server's own
        // answer and code.
        return getProcessed(serverManager.getQueryBuilder().checkoutInvoiceFromWalletQuery(invoiceId), CheckoutInvoiceFromWalletResponse.class);
    }

    @Override
    public DiscountCodeResponse applyDiscountCode(long invoiceId, String discountCode)
    {
        HttpRequest query = serverManager.getQueryBuilder().applyDiscountCodeQuery(invoiceId, discountCode);
        return deserializeJson(serverManager.getResponse(query).body, DiscountCodeResponse.class);
    }

    @Override
    public VoucherResponse applyCreditChargeCode(long walletId, String code)
    {
        HttpRequest query = serverManager.getQueryBuilder().applyCreditChargeCodeQuery(walletId, code);
        return deserializeJson(serverManager.getResponse(query).body, VoucherResponse.class);
    }

    @Override
    public List<CreditTransaction> getTransactionHistory(Long lastTransactionId)
    {
        // The first builder argument is always null here. lastTransactionId is passed on as it is
        // and, being a Long, may be null.
        HttpRequest query = serverManager.getQueryBuilder().getTransactionHistoryQuery(null, lastTransactionId);
        GetTransactionsResponse response = deserializeJson(serverManager.getResponse(query).body, GetTransactionsResponse.class);
        processResponse(response);
        return response == null ? null : response.transactions;
    }

    private PaymentMethodOptions getInvoice(HttpRequest query)
    {
        return getProcessed(query, PaymentMethodOptions.class);
    }

    /**
     * For replies whose class is no SimpleResponse: the reply is read once as one for
     * processResponse, then as the given class.
     */
    private <T> T getProcessed(HttpRequest query, Class<T> type)
    {
        // The body is read once and kept as a string, so both parses below work on the same reply
        // without sending the request twice.
        String body = serverManager.getResponse(query).body;
        // This SimpleResponse view only feeds processResponse and is then dropped; the caller gets
        // the second parse.
        processResponse(deserializeJson(body, SimpleResponse.class));
        return deserializeJson(body, type);
    }

    public static class GetWalletsResponse extends SimpleResponse
    {
        public List<Wallet> wallets;
    }

    public static class GetIncreaseCreditOptionsResponse extends SimpleResponse
    {
        public IncreaseCreditOptions options;
    }

    public static class CheckoutResponse extends SimpleResponse
    {
        public PaymentAction action;
    }

    public static class GetTransactionsResponse extends SimpleResponse
    {
        public List<CreditTransaction> transactions;
    }
}
