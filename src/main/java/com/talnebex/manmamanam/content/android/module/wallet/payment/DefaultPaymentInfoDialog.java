/*
 * Shows a payment dialog for a gateway group using only its first gateway. It fills in the group
 * name, the invoice's fixed price and that gateway's hint, and loads the group icon. All of this
 * runs once, from the constructor, so the dialog is ready before show is called. Tapping the
 * header dismisses it.
 */
package com.talnebex.manmamanam.content.android.module.wallet.payment;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnebex.manmamanam.content.android.MediaController;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.common.Util;
import com.talnebex.manmamanam.content.common.entity.Invoice;
import com.talnebex.manmamanam.content.common.entity.PayGateGroup;

public class DefaultPaymentInfoDialog extends PaymentInfoDialog
{
    private MediaController mediaController = MediaController.getInstance();
    private Invoice invoice;
    private PayGateGroup payGateGroup;

	public DefaultPaymentInfoDialog(Context context, Invoice invoice, PayGateGroup payGateGroup)
	{
		super(context, invoice);
		this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		// Window features must be requested before setContentView, which is why init runs only
		// after this call.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.invoice = invoice;
        this.payGateGroup = payGateGroup;
        init();
	}
	
	private void init()
	{
        setContentView(R.layout.dialog_default_payment_info);
        TextView title = (TextView)findViewById(R.id.dialog_title);
        ImageView methodIconView = (ImageView)findViewById(R.id.methodIcon);
        findViewById(R.id.optionHeader).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DefaultPaymentInfoDialog.this.dismiss();
            }
        });
        TextView paymentValueTxt = (TextView)findViewById(R.id.paymentValue);
        TextView description = (TextView)findViewById(R.id.description);

        title.setText(payGateGroup.Name);
        // Only the first gateway is used, so PayGates must not be empty or get(0) throws.
        PayGateGroup.PayGate payGate = (payGateGroup.PayGates.get(0));
        // Util.persianNumbers converts the digits, and a zero-width non-joiner joins them to the
        // currency suffix.
        paymentValueTxt.setText(String.format("%s\u200c%s", Util.persianNumbers(String.valueOf(invoice.FixedPrice)), "\u062a\u0648\u0645\u0627\u0646"));
        description.setText(payGate.HintMessage);
        mediaController.loadImage(methodIconView,  payGateGroup.Icon);
	}
}
