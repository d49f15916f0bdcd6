package com.talnebex.manmamanam.content.android.module.wallet.payment;

import android.app.Dialog;
import android.content.Context;

import com.talnebex.manmamanam.content.common.entity.Invoice;

/**
 * Base of the dialogs that tell how to pay an invoice through one group of pay gates. Each
 * subclass keeps the invoice it shows and lays out its own content.
 */
public abstract class PaymentInfoDialog extends Dialog
{
    public PaymentInfoDialog(Context context, Invoice invoice)
    {
        super(context);
    }
}
