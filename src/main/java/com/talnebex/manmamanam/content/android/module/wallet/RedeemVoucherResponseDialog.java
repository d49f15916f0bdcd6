/*
 * Shows the result of a voucher redemption in a dialog with no title bar and a transparent window
 * background. The constructor sets these window options, and init then fills the layout from a
 * VoucherResponse. On success it shows the response message, or a fixed fallback text when the
 * message is null or empty, plus the charge amount and the new balance. On failure it shows only
 * the message and hides the four amount and balance views.
 */
package com.talnebex.manmamanam.content.android.module.wallet;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.common.entity.VoucherResponse;

public class RedeemVoucherResponseDialog extends Dialog {

    public RedeemVoucherResponseDialog(Context context, VoucherResponse voucherResponse) {
        super(context);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // requestWindowFeature has to come before setContentView, which is why init is called only
        // after it.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        init(voucherResponse);
    }

    private void init(VoucherResponse voucherResponse) {
        this.setContentView(R.layout.dialog_redeem_voucher_info);
        TextView title = (TextView) this.findViewById(R.id.dialog_title);
        TextView valueTxt = (TextView) this.findViewById(R.id.valueTxt);
        TextView info = (TextView) this.findViewById(R.id.info);
        TextView value = (TextView) this.findViewById(R.id.value);
        TextView newBalance = (TextView) this.findViewById(R.id.newBalance);
        TextView newBalanceTxt = (TextView) this.findViewById(R.id.newBalanceTxt);
        ImageView icon = (ImageView) this.findViewById(R.id.icon);
        // Hidden in both branches, so the icon view in the layout never shows.
        icon.setVisibility(View.GONE);
        if (voucherResponse.isSuccessful) {
            title.setText("عملیات موفق");
            info.setText(voucherResponse.msg != null && !voucherResponse.msg.isEmpty() ? voucherResponse.msg : "شارژ حساب شما با موفقیت انجام شد.");

            valueTxt.setText("مبلغ شارژ:");
            // String.valueOf gives the raw number, with no grouping separators.
            value.setText(String.valueOf(voucherResponse.chargeAmount));
            newBalanceTxt.setText("موجودی جدید:");

            newBalance.setText(String.valueOf(voucherResponse.newBalance));
        } else {
            title.setText("عملیات ناموفق");
            info.setText(voucherResponse.msg);
            valueTxt.setVisibility(View.GONE);
            value.setVisibility(View.GONE);
            newBalanceTxt.setVisibility(View.GONE);
            newBalance.setVisibility(View.GONE);
        }
    }
}
