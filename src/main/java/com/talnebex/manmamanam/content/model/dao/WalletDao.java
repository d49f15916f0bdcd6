package com.talnebex.manmamanam.content.model.dao;

import com.talnebex.manmamanam.content.common.PaymentAction;
import com.talnebex.manmamanam.content.common.entity.CheckoutInvoiceFromWalletResponse;
import com.talnebex.manmamanam.content.common.entity.CreditTransaction;
import com.talnebex.manmamanam.content.common.entity.DiscountCodeResponse;
import com.talnebex.manmamanam.content.common.entity.IncreaseCreditOptions;
import com.talnebex.manmamanam.content.common.entity.PaymentMethodOptions;
import com.talnebex.manmamanam.content.common.entity.VoucherResponse;
import com.talnebex.manmamanam.content.common.entity.Wallet;

import java.util.List;

/**
 * Wallets, invoices and their payment. Each method returns null when there is no reply.
 */
public interface WalletDao {
    List<Wallet> getMyWallets();

    IncreaseCreditOptions getIncreaseCreditOptions(long walletId);

    PaymentMethodOptions getChargeCardInvoice(long walletId, long chargeCardId);

    PaymentMethodOptions getCustomChargeInvoice(long walletId, long amount);

    PaymentMethodOptions getInvoiceById(long invoiceId);

    /**
     * How to pay the invoice through the gate payGateId.
     */
    PaymentAction checkout(long invoiceId, long payGateId);

    CheckoutInvoiceFromWalletResponse checkoutInvoiceFromWallet(long invoiceId);

    DiscountCodeResponse applyDiscountCode(long invoiceId, String discountCode);

    VoucherResponse applyCreditChargeCode(long walletId, String code);

    /**
     * The transactions after lastTransactionId (null for the newest).
     */
    List<CreditTransaction> getTransactionHistory(Long lastTransactionId);
}
