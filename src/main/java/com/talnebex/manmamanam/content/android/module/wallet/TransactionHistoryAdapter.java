/*
 * Binds CreditTransaction items to rows of a list widget. onCreateViewHolder inflates a
 * transaction_cell layout into a holder that looks up its views once, and onBindViewHolder casts
 * the item at a position and passes it to the holder's bind. Every row reports view type 1, so all
 * holders are interchangeable and any holder may be rebound to any item. bind picks icons from bit
 * flags in Type and formats the amount, balance, description, date and time.
 */
package com.talnebex.manmamanam.content.android.module.wallet;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvotix.core.android.widget.Utils;
import com.belvotix.core.android.widget.textview.DotAutoFillTextView;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.common.Util;
import com.talnebex.manmamanam.content.common.entity.CreditTransaction;
import com.telerik.widget.list.ListViewAdapter;
import com.telerik.widget.list.ListViewHolder;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

/**
 * Adapter for the list of credit transactions.
 */
class TransactionHistoryAdapter extends ListViewAdapter{

    TransactionHistoryAdapter(List<CreditTransaction> items) {
        super(items);
    }

    @Override
    public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return TransactionViewHolder.from(parent, parent.getContext());
    }

    @Override
    public void onBindViewHolder(ListViewHolder viewHolder, int position) {
        // The cast assumes the list given to the constructor holds only CreditTransaction objects;
        // any other object throws ClassCastException here.
        CreditTransaction item = (CreditTransaction) getItem(position);
        ((TransactionViewHolder) viewHolder).bind(item);
    }

    @Override
    public int getItemViewType(int position) {
        // A single constant type means the list never keeps separate holder pools.
        return 1;
    }

    private static class TransactionViewHolder extends ListViewHolder {
        ImageView transactionFlagView;
        /**
         * Looked up once in the constructor and reused each time the holder is rebound.
         */
        TextView txtAmount, txtDetail, txtDate, txtTime, txtNewCredit;
        DotAutoFillTextView txtAmountTitle, txtNewCreditTitle;
        ImageView amountUnitTag, creditUnitTag;

        TransactionViewHolder(View itemView) {
            super(itemView);
            transactionFlagView = (ImageView) itemView.findViewById(R.id.transactionFlagView);
            txtAmount = (TextView) itemView.findViewById(R.id.txtAmount);
            txtAmountTitle = (DotAutoFillTextView) itemView.findViewById(R.id.txtAmountTitle);
            amountUnitTag = (ImageView) itemView.findViewById(R.id.amountUnitTag);
            txtDetail = (TextView) itemView.findViewById(R.id.txtDetail);
            txtDate = (TextView) itemView.findViewById(R.id.txtDate);
            txtTime = (TextView) itemView.findViewById(R.id.txtTime);
            txtNewCredit = (TextView) itemView.findViewById(R.id.txtNewCredit);
            txtNewCreditTitle = (DotAutoFillTextView) itemView.findViewById(R.id.txtNewCreditTitle);
            creditUnitTag = (ImageView) itemView.findViewById(R.id.creditUnitTag);
        }

        public static TransactionViewHolder from(ViewGroup parent, Context context) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Passing false leaves attaching the row to the list; parent is used only for layout
            // parameters.
            View transactionCellView = inflater.inflate(R.layout.transaction_cell, parent, false);
            return new TransactionViewHolder(transactionCellView);
        }

        public void bind(CreditTransaction item) {

            // Bit 1 selects the plus and green icons and takes precedence when bit 2 is also set.
            // If neither bit is set, the three images are cleared, so a recycled holder shows
            // none of its last row's icons.
            if ((item.Type & 1) != 0) {
                transactionFlagView.setImageResource(R.drawable.ic_plus_green_16dp);
                amountUnitTag.setImageResource(R.drawable.ic_tooman_tag_green_32dp);
                creditUnitTag.setImageResource(R.drawable.ic_tooman_tag_green_32dp);
            } else if ((item.Type & 2) != 0) {
                transactionFlagView.setImageResource(R.drawable.ic_minus_red_16dp);
                amountUnitTag.setImageResource(R.drawable.ic_tooman_tag_red_32dp);
                creditUnitTag.setImageResource(R.drawable.ic_tooman_tag_red_32dp);
            } else {
                transactionFlagView.setImageDrawable(null);
                amountUnitTag.setImageDrawable(null);
                creditUnitTag.setImageDrawable(null);
            }

            // The minus sign goes after the digits. For example, a NewBalance of -1500 is
            // formatted as "1,500" from its absolute value, converted, and then followed by "-".
            // Zero and positive balances get no sign.
            String newBalanceSign = "";
            if (item.NewBalance < 0) {
                newBalanceSign = "-";
            }

            txtAmountTitle.setTitle("مبلغ");
            // Locale.US fixes the grouping as commas with ASCII digits before the conversion. The
            // amount is shown without a sign, and its direction comes only from the icons chosen
            // above.
            txtAmount.setText(Util.persianNumbers(NumberFormat.getNumberInstance(Locale.US).format(item.Amount)));

            txtNewCreditTitle.setTitle("مانده");
            txtNewCredit.setText(String.format("%s%s",
                    Util.persianNumbers(NumberFormat.getNumberInstance(Locale.US).format(Math.abs(item.NewBalance))),
                    newBalanceSign
            ));

            txtDetail.setText(Utils.persianNumbers(item.Description));
            // PayDate must not be null, because getTime is called on it here and again on the next
            // line.
            txtDate.setText(Utils.persianNumbers(Utils.getDate(null, item.PayDate.getTime())));
            txtTime.setText(Utils.persianNumbers(Utils.getFullTime(null, item.PayDate.getTime())));
        }
    }
}
