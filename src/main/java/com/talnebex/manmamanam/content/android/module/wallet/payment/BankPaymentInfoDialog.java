/*
 * Offers a dialog that pays one invoice through a chosen gateway from a gateway group. It shows
 * the group name and icon, the invoice's fixed price, and a grid of gateways with single
 * selection, and it preselects the first gateway. Pressing Pay runs walletService.checkout in the
 * background with the invoice Id and the selected gateway Id. The returned PaymentAction either
 * opens a URL in a viewer activity or is shown as a hint toast. The constructor prepares the
 * window and then calls init, which builds all of this from the fields it has just set.
 */
package com.talnebex.manmamanam.content.android.module.wallet.payment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.CAsyncTask;
import com.talnebex.manmamanam.content.android.MediaController;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.module.content.ImageAdapter;
import com.talnebex.manmamanam.content.common.PaymentAction;
import com.talnebex.manmamanam.content.common.Util;
import com.talnebex.manmamanam.content.common.entity.Invoice;
import com.talnebex.manmamanam.content.common.entity.PayGateGroup;
import com.talnebex.manmamanam.content.service.WalletService;

import java.util.ArrayList;
import java.util.List;

public class BankPaymentInfoDialog extends PaymentInfoDialog
{
    private Context context;
    private PayGateGroup payGateGroup;
    private WalletService walletService;
    private MediaController mediaController;
    /**
     * Stays null until a grid cell is clicked. init clicks the first cell itself, so it is
     * normally set before Pay can be pressed.
     */
    private PayGateGroup.PayGate selectedPayGate;
    private Invoice invoice;

    public BankPaymentInfoDialog(Context context, Invoice invoice, PayGateGroup payGateGroup)
    {
        super(context,invoice);
        mediaController = MediaController.getInstance();
        walletService = ApplicationContext.getInstance().getService(WalletService.class);
        this.invoice = invoice;
        selectedPayGate = null;

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Window features must be requested before content is added, which is why this runs before
        // init calls setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.context = context;
        this.payGateGroup = payGateGroup;

        // Must come last, because init reads context, payGateGroup and invoice.
        init();
    }

    private void init()
    {
        setContentView(R.layout.dialog_bank_payment_info);

        TextView title = (TextView) findViewById(R.id.dialog_title);
        ImageView methodIconView = (ImageView) findViewById(R.id.methodIcon);
        // Tapping the header closes the dialog without paying.
        View optionHeader=findViewById(R.id.optionHeader);
        optionHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        TextView paymentValueTxt = (TextView) findViewById(R.id.paymentValue);
        // The amount is shown with digits converted by Util.persianNumbers and followed by the
        // currency word.
        final long paymentValue = invoice.FixedPrice;
        View btnPay = findViewById(R.id.btnPay);

        //set title
        title.setText(payGateGroup.Name);

        //set payment value
        paymentValueTxt.setText(String.format("%s‌%s", Util.persianNumbers(String.valueOf(paymentValue)),"تومان"));

        //set pay button
        btnPay.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (selectedPayGate != null)
                {
                    // Checkout runs off the main thread, and its result is handled in
                    // onPostExecute on the main thread. A null result is treated as a failed
                    // connection.
                    new CAsyncTask<Void,Void,PaymentAction>()
                    {
                        @Override
                        protected PaymentAction doInBackground(Void... params)
                        {
                            return walletService.checkout(invoice.Id,selectedPayGate.Id);
                        }

                        @Override
                        protected void onPostExecute(PaymentAction paymentAction)
                        {
                            if (paymentAction==null)
                                Toast.makeText(context, "خطا در اتصال به سرور!", Toast.LENGTH_SHORT).show();
                            else {
                                // Type 1 carries a URI in Parameter that is opened with
                                // ACTION_VIEW. Any other type shows Hint as a long toast.
                                switch (paymentAction.Type) {
                                    case 1:
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(paymentAction.Parameter));
                                        context.startActivity(intent);
                                        break;
                                    default:
                                        Toast.makeText(context,paymentAction.Hint,Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }.execute();
                }
                else
                    Toast.makeText(context, context.getString(R.string.select_pay_gate), Toast.LENGTH_SHORT).show();
            }
        });

        //load pay gateGroup icon
        mediaController.loadImage(methodIconView,payGateGroup.Icon);

        //load pay gateGroup banks
        final List<ImageAdapter.PayGateWrapper> payGateWrappers = new ArrayList<>();
        // Each gateway starts unselected. The wrappers list is shared with the adapter, so flag
        // changes show after notifyDataSetChanged.
        for (PayGateGroup.PayGate payGate : payGateGroup.PayGates)
            payGateWrappers.add(new ImageAdapter.PayGateWrapper(false, payGate));
        final ImageAdapter adapter = new ImageAdapter(getContext(), payGateWrappers);
        GridView payGatesLayout = (GridView) findViewById(R.id.payGatesLayout);
        payGatesLayout.setAdapter(adapter);
        payGatesLayout.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Keeps exactly one selection. For example, with 3 gateways and a click on
                // position 2, the flags become false, false, true and selectedPayGate becomes the
                // third gateway.
                for(int i=0;i<payGateWrappers.size();i++)
                {
                    ImageAdapter.PayGateWrapper payGate = payGateWrappers.get(i);
                    if(i == position)
                    {
                        selectedPayGate = payGate.payGate;
                        payGate.selected = true;
                    }
                    else
                        payGate.selected = false;
                }
                adapter.notifyDataSetChanged();
            }
        });
        // Runs the item-click listener for position 0 to preselect the first gateway. get(0)
        // throws if the group has no gateways.
        payGatesLayout.performItemClick(null,0,payGateGroup.PayGates.get(0).Id);
    }


}
