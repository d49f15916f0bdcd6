/*
 * Shows payment details for an SMS gateway group and lets the user pick one of its gateways from a
 * grid. Each gateway is wrapped for ImageAdapter with a selected flag. A tap marks only that
 * wrapper as selected, stores the gateway, and shows its action parameter as the phone number and
 * its hint as the description. The pay button and its layout are hidden, so the dialog only shows
 * information. init ends by simulating a tap on the first cell, so a gateway is already selected
 * when the dialog opens.
 */
package com.talnebex.manmamanam.content.android.module.wallet.payment;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnebex.manmamanam.content.android.MediaController;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.module.content.ImageAdapter;
import com.talnebex.manmamanam.content.common.Util;
import com.talnebex.manmamanam.content.common.entity.Invoice;
import com.talnebex.manmamanam.content.common.entity.PayGateGroup;

import java.util.ArrayList;
import java.util.List;

public class SMSPaymentInfoDialog extends PaymentInfoDialog
{
    private MediaController mediaController = MediaController.getInstance();
    private PayGateGroup.PayGate selectedPayGate = null;
    private Invoice invoice;
    private PayGateGroup payGateGroup;

	public SMSPaymentInfoDialog(Context context, Invoice invoice, PayGateGroup payGateGroup)
	{
		super(context, invoice);
		this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.invoice = invoice;
        this.payGateGroup = payGateGroup;
        init();
	}
	
	private void init()
	{
		setContentView(R.layout.dialog_sms_payment_info);
		TextView title = (TextView)findViewById(R.id.dialog_title);
        TextView phoneNumber = (TextView)findViewById(R.id.phoneNumber);
        ImageView methodIconView = (ImageView)findViewById(R.id.methodIcon);
        findViewById(R.id.optionHeader).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SMSPaymentInfoDialog.this.dismiss();
            }
        });
        TextView paymentValueTxt = (TextView)findViewById(R.id.paymentValue);
        TextView description = (TextView)findViewById(R.id.description);
        View btnPay = findViewById(R.id.btnPay);
        // Both the button and its container are removed from layout with GONE, leaving no blank
        // space.
        findViewById(R.id.payBtnLayout).setVisibility(View.GONE);
		btnPay.setVisibility(View.GONE);

        title.setText(payGateGroup.Name);
        paymentValueTxt.setText(String.format("%s\u200c%s", Util.persianNumbers(String.valueOf(invoice.FixedPrice)), "\u062a\u0648\u0645\u0627\u0646"));
        // Without an icon the image view is removed instead of showing an empty frame.
        if(payGateGroup.Icon == null){
            methodIconView.setVisibility(View.GONE);
        }
        else {
            methodIconView.setVisibility(View.VISIBLE);
            mediaController.loadImage(methodIconView,  payGateGroup.Icon);
        }

        // Wrappers start unselected, and the click listener below is the only place that sets
        // their flags.
        final List<ImageAdapter.PayGateWrapper> payGateWrappers = new ArrayList<>();
        for (PayGateGroup.PayGate payGate : payGateGroup.PayGates)
        {
            payGateWrappers.add(new ImageAdapter.PayGateWrapper(false, payGate));
        }
        final ImageAdapter adapter = new ImageAdapter(getContext(), payGateWrappers);
        GridView payGatesLayout = (GridView) findViewById(R.id.payGatesLayout);
        payGatesLayout.setAdapter(adapter);
        payGatesLayout.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Walks every wrapper so the tapped one becomes the only selected entry; for
                // example, tapping position 2 of 3 leaves the flags false, false, true.
                for (int i = 0; i < payGateWrappers.size(); i ++)
                {
                    ImageAdapter.PayGateWrapper payGate = payGateWrappers.get(i);
                    if (i == position)
                    {
                        selectedPayGate = payGate.payGate;
                        phoneNumber.setText(payGate.payGate.Action.Parameter);
                        description.setText(payGate.payGate.HintMessage);
                        payGate.selected = true;
                    }
                    else
                        payGate.selected = false;
                }

                // Redraws the grid so the adapter shows the changed flags.
                adapter.notifyDataSetChanged();
            }
        });
        // Selects the first gateway on open, so PayGates must be non-empty; the id passed is the
        // gateway's Id, while the listener only uses position 0.
        payGatesLayout.performItemClick(null, 0, payGateGroup.PayGates.get(0).Id);
	}
}
