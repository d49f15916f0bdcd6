/*
 * Shows payment details for a USSD gateway group and lets the user pick a gateway from a grid.
 * When the device can dial, it offers a button that opens the dialer with the chosen code.
 * Gateways are wrapped for ImageAdapter with a selected flag. Each tap updates the flags, the
 * shown USSD code and the hint, and rebuilds the pay button's intent for that gateway. The
 * button's visibility is worked out again on every tap, so switching gateways can both show and
 * hide it. init finishes by simulating a tap on position 0.
 */
package com.talnebex.manmamanam.content.android.module.wallet.payment;

import android.content.Context;
import android.content.Intent;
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

public class USSDPaymentInfoDialog extends PaymentInfoDialog
{
    private MediaController mediaController = MediaController.getInstance();
    private PayGateGroup.PayGate selectedPayGate = null;
    /**
     * Kept so the click handlers can check for a dialer and start the dial activity.
     */
    private Context context;
    private Invoice invoice;
    private PayGateGroup payGateGroup;

	public USSDPaymentInfoDialog(Context context, Invoice invoice, PayGateGroup payGateGroup)
	{
		super(context, invoice);
		this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.invoice = invoice;
        this.payGateGroup = payGateGroup;
        this.context = context;
        init();
	}
	
	private void init()
	{
		setContentView(R.layout.dialog_ussd_payment_info);
		TextView title = (TextView)findViewById(R.id.dialog_title);
        TextView hintMessage = (TextView)findViewById(R.id.hintMessage);
        ImageView methodIconView = (ImageView)findViewById(R.id.methodIcon);
        findViewById(R.id.optionHeader).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                USSDPaymentInfoDialog.this.dismiss();
            }
        });
        TextView paymentValueTxt = (TextView)findViewById(R.id.paymentValue);
        TextView ussdCodeView = (TextView) findViewById(R.id.ussdCode);
        View btnPay = findViewById(R.id.btnPay);
        View btnPayLayout = findViewById(R.id.payBtnLayout);

        title.setText(payGateGroup.Name);
        paymentValueTxt.setText(String.format("%s\u200c%s", Util.persianNumbers(String.valueOf(invoice.FixedPrice)), "\u062a\u0648\u0645\u0627\u0646"));
        mediaController.loadImage(methodIconView,  payGateGroup.Icon);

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
                // Sets every wrapper's flag so that only the tapped position is selected.
                for (int i = 0; i < payGateWrappers.size(); i ++)
                {
                    ImageAdapter.PayGateWrapper payGate = payGateWrappers.get(i);
                    if (i == position)
                    {
                        selectedPayGate = payGate.payGate;
                        ussdCodeView.setText(payGate.payGate.Action.Parameter);
                        hintMessage.setText(payGate.payGate.HintMessage);
                        payGate.selected = true;
                        // A gateway without an action parameter has no code to dial, so the pay
                        // button is hidden.
                        if (payGate.payGate.Action.Parameter != null) {

                            final Intent intent = new Intent(Intent.ACTION_DIAL);
                            // Util.ussdToCallableUri turns the code into the URI used as
                            // ACTION_DIAL data.
                            intent.setData(Util.ussdToCallableUri(payGate.payGate.Action.Parameter));
                            // resolveActivity returns null when no installed app handles
                            // ACTION_DIAL, for example on a device with no phone app, and then the
                            // button stays hidden.
                            if (intent.resolveActivity(context.getPackageManager()) != null) {
                                // Shown again after an earlier gate hid it.
                                btnPay.setVisibility(View.VISIBLE);
                                btnPayLayout.setVisibility(View.VISIBLE);
                                // Replaces the listener from an earlier selection, so a press
                                // dials the gateway selected most recently.
                                btnPay.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        context.startActivity(intent);
                                        USSDPaymentInfoDialog.this.dismiss();
                                    }
                                });
                            } else {
                                btnPay.setVisibility(View.GONE);
                                // The container becomes INVISIBLE rather than GONE, so it keeps
                                // its space and the dialog keeps its size when the button
                                // disappears.
                                btnPayLayout.setVisibility(View.INVISIBLE);
                            }
                        }
                        else{
                            btnPay.setVisibility(View.GONE);
                            btnPayLayout.setVisibility(View.INVISIBLE);
                        }
                    }
                    else
                        payGate.selected = false;
                }

                // Redraws the grid so the selected cell is shown.
                adapter.notifyDataSetChanged();
            }
        });
        // Preselects the first gateway, which also sets up the pay button; PayGates must be
        // non-empty.
        payGatesLayout.performItemClick(null, 0, payGateGroup.PayGates.get(0).Id);
	}
}
