/*
 * Shows one invoice and the ways to pay it. onCreateView either binds a PaymentMethodOptions
 * passed in the arguments or calls getPaymentMethods, which starts one of three background fetch
 * tasks; their shared onPostExecute passes the result to bind(Context, PaymentMethodOptions). That
 * method fills the invoice views through bind(Invoice) and, for an unpaid invoice, builds the
 * payment method rows. The discount button sends a code for the current invoiceId and rebinds the
 * screen with the options that come back. The wallet row runs CheckoutInvoiceFromWalletTask, and
 * each gateway row opens a dialog that is held in currentPaymentDialog and dismissed in onPause.
 */
package com.talnebex.manmamanam.content.android.module.wallet.payment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvotix.core.android.widget.Utils;
import com.belvotix.core.android.widget.loading.RotateLoading;
import com.crashlytics.android.answers.AddToCartEvent;
import com.crashlytics.android.answers.Answers;
import com.talnebex.manmamanam.content.android.ActionPerformer;
import com.talnebex.manmamanam.content.android.AndroidUtilities;
import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.CAsyncTask;
import com.talnebex.manmamanam.content.android.MediaController;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.StandardFragment;
import com.talnebex.manmamanam.content.android.module.content.ContentActivity;
import com.talnebex.manmamanam.content.android.widget.ConfirmAlertDialogBuilder;
import com.talnebex.manmamanam.content.android.widget.PairDotAutoFillTextView;
import com.talnebex.manmamanam.content.common.Util;
import com.talnebex.manmamanam.content.common.callback.CallbackCenter;
import com.talnebex.manmamanam.content.common.entity.CheckoutInvoiceFromWalletResponse;
import com.talnebex.manmamanam.content.common.entity.CreditCard;
import com.talnebex.manmamanam.content.common.entity.DiscountCodeResponse;
import com.talnebex.manmamanam.content.common.entity.Invoice;
import com.talnebex.manmamanam.content.common.entity.PayGateGroup;
import com.talnebex.manmamanam.content.common.entity.PaymentMethodOptions;
import com.talnebex.manmamanam.content.common.entity.PublicGroup;
import com.talnebex.manmamanam.content.common.logger.Log;
import com.talnebex.manmamanam.content.model.UserConfig;
import com.talnebex.manmamanam.content.service.WalletService;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

/**
 * The screen has two states, a loading spinner with an empty-state retry and the bound invoice.
 * Every bind clears its containers first, so rebinding the same views after a discount replaces
 * rows instead of adding to them.
 */
public class CreditPaymentFragment extends StandardFragment {
    /**
     * Holds the gateway dialog opened most recently. Each new click overwrites it, so onPause
     * dismisses only the last one opened.
     */
    public Dialog currentPaymentDialog = null;
    /**
     * Looked up once per fragment instance. The discount task and the three fetch tasks all call
     * through this field.
     */
    protected WalletService walletService = ApplicationContext.getInstance().getService(WalletService.class);
    RotateLoading rotateLoading;
    private LinearLayout invoiceItemListLayout;
    private TextView invoiceIdTxt;
    private TextView invoiceGenerationDateTxt;
    private TextView validUntilTxt;
    private LinearLayout invoicePaymentDetailsLayout;
    private LinearLayout methodListView;
    private TextView txtInputCode;
    private View sendCodeBtn;
    private View voucherLayout;
    private View mainListView;
    private View emptyDialog;
    private View paymentLayout;
    /**
     * Together with amount and invoiceId, copied from the arguments only when no
     * PaymentMethodOptions is passed. The retry button reuses them.
     */
    private CreditCard option;
    private long amount;
    /**
     * Starts as the argument value or 0, and bind(Invoice) overwrites it with the bound invoice's
     * Id. After any successful bind, the discount code and retry paths therefore work on the
     * invoice being shown.
     */
    private long invoiceId;
    private MediaController mediaController = MediaController.getInstance();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getArguments() is dereferenced directly, so the fragment must be created with arguments.
        // A missing wallet id falls back to 0.
        final long walletId = this.getArguments().getLong("wallet_id", 0);
        View rootView = inflater.inflate(R.layout.fragment_credit_payment, container, false);
        mainListView = rootView.findViewById(R.id.scrollView);
        voucherLayout = rootView.findViewById(R.id.voucher_layout);
        rotateLoading = rootView.findViewById(R.id.rotateloading);
        invoicePaymentDetailsLayout = rootView.findViewById(R.id.invoiceDetails);
        invoiceItemListLayout = rootView.findViewById(R.id.itemList);
        invoiceIdTxt = rootView.findViewById(R.id.invoiceKeyTxt);
        invoiceGenerationDateTxt = rootView.findViewById(R.id.generationDateTxt);
        validUntilTxt = rootView.findViewById(R.id.validUntilTxt);
        txtInputCode = rootView.findViewById(R.id.txtInputCode);
        sendCodeBtn = rootView.findViewById(R.id.sendCodeBtn);
        paymentLayout = rootView.findViewById(R.id.paymentLayout);
        sendCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once a code has been accepted the field is disabled, so later clicks do nothing
                // instead of sending a second code.
                if (txtInputCode.isEnabled()) {
                    String discountCode = txtInputCode.getText().toString();
                    // An empty code is rejected locally with a toast and no request is made.
                    if (discountCode.isEmpty()) {
                        Toast.makeText(getContext(), "لطفا کد تخفیف را وارد نمایید!", Toast.LENGTH_SHORT).show();
                    } else {
                        // The parameters are passed as (invoiceId, discountCode), and
                        // doInBackground casts them back in that order. invoiceId is autoboxed to
                        // Long.
                        new CAsyncTask<Object, Void, DiscountCodeResponse>() {
                            ProgressDialog progressDialog;

                            @Override
                            protected void onPreExecute() {
                                // The progress dialog is created once per task instance. It cannot
                                // be cancelled by the user, so it stays up until onPostExecute
                                // dismisses it.
                                if (progressDialog == null) {
                                    progressDialog = new ProgressDialog(getActivity());
                                    progressDialog.setMessage("لطفا شکیبا باشید ...");
                                    progressDialog.show();
                                    progressDialog.setCanceledOnTouchOutside(false);
                                    progressDialog.setCancelable(false);
                                }
                            }

                            @Override
                            protected DiscountCodeResponse doInBackground(Object... params) {
                                return walletService.applyDiscountCode((Long) params[0], (String) params[1]);
                            }

                            @Override
                            protected void onPostExecute(DiscountCodeResponse response) {
                                // The progress dialog is dismissed whether or not the fragment is
                                // still attached. Only the result UI needs a non-null context.
                                Context context = getContext();
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                if (context != null) {
                                    // A null response means the request itself produced nothing,
                                    // and only a short error toast is shown.
                                    if (response == null) {
                                        Toast.makeText(getContext(), "خطا!", Toast.LENGTH_SHORT).show();
                                    } else {
                                        String dialogTitle;
                                        Drawable dialogIcon;
                                        // On success, the whole screen is rebound from
                                        // response.options, which re-fetches nothing but replaces
                                        // the invoice rows and method list. The code field and
                                        // button are then locked.
                                        if (response.isSuccessful) {
                                            dialogTitle = "عملیات موفق";
                                            dialogIcon = ContextCompat.getDrawable(context, R.drawable.ic_success_24dp);
                                            bind(getContext(), response.options);
                                            txtInputCode.setEnabled(false);
                                            txtInputCode.setBackgroundColor(Color.LTGRAY);
                                            voucherLayout.setBackgroundResource(R.drawable.rounded_border_gray);
                                            sendCodeBtn.setEnabled(false);
                                        } else {
                                            dialogTitle = "عملیات ناموفق";
                                            dialogIcon = ContextCompat.getDrawable(context, R.drawable.ic_failed_24dp);
                                        }
                                        // The title and icon reflect the outcome, and the message
                                        // is the server's text. The single button only closes the
                                        // dialog.
                                        new AlertDialog.Builder(context).setTitle(dialogTitle)
                                                .setMessage(response.msg).setPositiveButton("خب", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).setIcon(dialogIcon).show();
                                    }
                                }
                            }
                        }.execute(invoiceId, discountCode);
                    }
                }
            }
        });
        methodListView = rootView.findViewById(R.id.methodList);
        emptyDialog = rootView.findViewById(R.id.emptyDialog);
        View emptyDialogBtn = rootView.findViewById(R.id.emptyDialogBtn);

        rootView.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
        // The two entry modes are ready-made options, which bind at once with no spinner, or
        // identifiers, which are fetched in the background.
        PaymentMethodOptions paymentMethodOptions =
                (PaymentMethodOptions)
                        getArguments().getSerializable("paymentMethodOption");
        if (paymentMethodOptions == null) {
            option = (CreditCard) getArguments().getSerializable("option_item");
            amount = getArguments().getLong("charge_amount", 0);
            invoiceId = getArguments().getLong("invoiceId", 0);
            // getPaymentMethods chooses the request from invoiceId, option and amount in that
            // priority order.
            getPaymentMethods(walletId, invoiceId, option, amount);
        } else {
            bind(getContext(), paymentMethodOptions);
        }
        // Retry re-runs the same request selection. If a bind has already happened, invoiceId is
        // non-zero and the lookup goes by invoice id.
        emptyDialogBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getPaymentMethods(walletId, invoiceId, option, amount);
            }
        });
        return rootView;
    }

    private void bind(Invoice invoice) {
        Context context = getContext();
        TextView t = new TextView(context);
        t.setTypeface(ApplicationContext.getInstance().iransansNormalTypeFace);
        t.setEllipsize(TextUtils.TruncateAt.END);
        // Both containers are cleared before items and detail rows are added, so a rebind after a
        // discount code shows only the new values.
        invoicePaymentDetailsLayout.removeAllViews();
        invoiceItemListLayout.removeAllViews();
        t.setMaxLines(3);
        t.setTextColor(Color.BLACK);
        t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        t.setTypeface(ApplicationContext.getInstance().iransansBoldTypeFace);
        // One inflated item view is added per invoice item, and Items is iterated without a null
        // check.
        for (Invoice.Item invoiceItem : invoice.Items) {
            invoiceItemListLayout.addView(generateInvoiceItemView(context, invoiceItem));
        }
        // The fragment's invoiceId is updated here, so every later discount or retry call targets
        // this invoice.
        invoiceId = invoice.Id;
        invoiceIdTxt.setText(String.format(Locale.US, "شناسه پرداخت:%s", Util.persianNumbers(invoice.InvoiceKey)));
        // GenerationDate is multiplied by 1000 to turn seconds into milliseconds before
        // formatting. For example, 1500000000 becomes 1500000000000, and the 1000L literal keeps
        // the product in long arithmetic.
        invoiceGenerationDateTxt.setText(String.format(Locale.US, "تاریخ:%s", Util.persianNumbers(Utils.getDate(null, invoice.GenerationDate * 1000L))));
        // No validity date is shown, so the field is explicitly blanked in case it held text from
        // an earlier bind.
        validUntilTxt.setText("");
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Extra key/value pairs are optional, and a null or empty MoreInfo adds no rows.
        if (invoice.MoreInfo != null && !invoice.MoreInfo.isEmpty()) {
            for (Invoice.InfoPair infoPair : invoice.MoreInfo) {
                View textView = generateDotAutoFillTextView(context, Util.persianNumbers(infoPair.Key), Util.persianNumbers(infoPair.Value));
                invoicePaymentDetailsLayout.addView(textView, lp);
            }
        }
        // The total is shown without its sign and with US digit grouping, so a FixedPrice of
        // -1500000 displays as 1,500,000 followed by the price unit.
        String finalPrice = NumberFormat.getNumberInstance(Locale.US).format(Math.abs(invoice.FixedPrice));
        View textView = generateDotAutoFillTextView(context,
                "قابل پرداخت", finalPrice + " " + invoice.PriceUnit);
        invoicePaymentDetailsLayout.addView(textView, lp);
    }

    /**
     * The invoice part is always bound. The payment section is shown and filled only while the
     * invoice is unpaid, and it is hidden otherwise.
     */
    private void bind(Context context, PaymentMethodOptions paymentMethodOptions) {
        Invoice invoice = paymentMethodOptions.invoice;
        bind(invoice);
        if (!paymentMethodOptions.invoice.IsPaid) {
            paymentLayout.setVisibility(View.VISIBLE);
            bindPaymentMethodsList(context, paymentMethodOptions);
        } else {
            paymentLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the method list in two parts. First comes one wallet row if the invoice carries a
     * WalletFixPrice, then one row per gateway group in list order.
     */
    private void bindPaymentMethodsList(final Context context, final PaymentMethodOptions options) {
        final List<PayGateGroup> payGateGroups = options.payGateGroups;
        final Long walletFixPrice = options.invoice.WalletFixPrice;

        // The list is cleared first because a successful discount code calls bind again on the
        // same views.
        methodListView.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(context);
        //Withdraw from wallet
        if (walletFixPrice != null) {
            final View row = inflater.inflate(R.layout.payment_method_list_item, methodListView, false);
            TextView methodBtn = row.findViewById(R.id.methodBtn);
            ImageView methodIcon = row.findViewById(R.id.methodIcon);

            methodBtn.setText("پرداخت از اعتبار");
            methodBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Activity activity = getActivity();
                    if (activity != null) {
                        // The confirm text uses String.valueOf on the Long, so the amount appears
                        // as raw digits without the grouping used in the invoice rows.
                        final ConfirmAlertDialogBuilder confirmAlertDialogBuilder = new ConfirmAlertDialogBuilder(activity, "پرداخت از اعتبار", "مبلغ " + String.valueOf(walletFixPrice) + options.invoice.PriceUnit + " از اعتبار شما پرداخت شود؟");
                        final AlertDialog confirmAlertDialog = confirmAlertDialogBuilder.create();
                        confirmAlertDialogBuilder.yesBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The task gets the Activity rather than the fragment. The confirm
                                // dialog is dismissed right after the checkout starts, and the
                                // task shows its own progress dialog.
                                new CheckoutInvoiceFromWalletTask(activity).execute(options.invoice.Id);
                                confirmAlertDialog.dismiss();
                            }
                        });
                        confirmAlertDialogBuilder.noBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                confirmAlertDialog.cancel();
                            }
                        });
                        confirmAlertDialog.show();
                    }
                }
            });

            methodIcon.setImageResource(R.drawable.ic_safebox_black_36dp);

            methodListView.addView(row);
        }

        //Other methods
        for (int i = 0; i < payGateGroups.size(); i++) {
            // Declared final so the click listener below captures this group's own instance.
            final PayGateGroup payGateGroup = payGateGroups.get(i);
            View row = inflater.inflate(R.layout.payment_method_list_item, methodListView, false);
            TextView methodBtn = row.findViewById(R.id.methodBtn);
            ImageView methodIcon = row.findViewById(R.id.methodIcon);

            // The divider under the last gateway row is hidden. For example, with three groups it
            // is hidden only when i is 2.
            if (i == payGateGroups.size() - 1) {
                row.findViewById(R.id.divider).setVisibility(View.GONE);
            }

            mediaController.loadImage(methodIcon, payGateGroup.Icon);
            methodBtn.setText(String.valueOf(payGateGroup.Name));
            methodBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Picks the dialog class from the group's Type: 1, 2 and 3 each map to a
                    // dedicated dialog, 4 opens nothing, and any other value uses the default
                    // dialog. Every dialog that opens is stored in currentPaymentDialog so onPause
                    // can close it.
                    switch (payGateGroup.Type) {
                        case 1:
                            BankPaymentInfoDialog bankPaymentInfoDialog = new BankPaymentInfoDialog(context, options.invoice, payGateGroup);
                            currentPaymentDialog = bankPaymentInfoDialog;
                            Window window = bankPaymentInfoDialog.getWindow();
                            if (window != null) {
                                // The window's current attributes are copied before only the width
                                // and height are changed, so its other attributes are kept. The
                                // dialog then spans the full width and wraps its content in
                                // height.
                                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                                lp.copyFrom(window.getAttributes());
                                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                                window.setAttributes(lp);
                            }
                            bankPaymentInfoDialog.show();
                            break;
                        case 2:
                            USSDPaymentInfoDialog ussdPaymentInfoDialog = new USSDPaymentInfoDialog(context, options.invoice, payGateGroup);
                            currentPaymentDialog = ussdPaymentInfoDialog;
                            Window ussdWindow = ussdPaymentInfoDialog.getWindow();
                            if (ussdWindow != null) {
                                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                                lp.copyFrom(ussdWindow.getAttributes());
                                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                                ussdWindow.setAttributes(lp);
                            }
                            ussdPaymentInfoDialog.show();
                            break;
                        case 3:
                            SMSPaymentInfoDialog smsPaymentInfoDialog = new SMSPaymentInfoDialog(context, options.invoice, payGateGroup);
                            currentPaymentDialog = smsPaymentInfoDialog;
                            Window smsWindow = smsPaymentInfoDialog.getWindow();
                            if (smsWindow != null) {
                                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                                lp.copyFrom(smsWindow.getAttributes());
                                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                                smsWindow.setAttributes(lp);
                            }
                            smsPaymentInfoDialog.show();
                            break;
                        case 4:
                            // Type 4 opens no dialog and leaves currentPaymentDialog unchanged.
                            // The keyboard is still hidden below.
                            break;
                        default:
                            DefaultPaymentInfoDialog defaultPaymentInfoDialog = new DefaultPaymentInfoDialog(context, options.invoice, payGateGroup);
                            currentPaymentDialog = defaultPaymentInfoDialog;
                            Window defaultWindow = defaultPaymentInfoDialog.getWindow();
                            if (defaultWindow != null) {
                                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                                lp.copyFrom(defaultWindow.getAttributes());
                                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                                defaultWindow.setAttributes(lp);
                            }
                            defaultPaymentInfoDialog.show();
                            break;
                    }
                    // After any gateway choice, the soft keyboard opened by the discount field is
                    // hidden, using the clicked row's window token.
                    if (context != null) {
                        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }
            });

            methodListView.addView(row);
        }
    }

    /**
     * Dismissing the tracked dialog here keeps a payment dialog from staying on screen once the
     * fragment is paused. It runs before the superclass call.
     */
    @Override
    public void onPause() {
        if (currentPaymentDialog != null) {
            currentPaymentDialog.dismiss();
        }
        super.onPause();
    }

    /**
     * Produces a span of "firstText:" in black at firstTextSize followed by secondText in the
     * given color and size. For example, ("A", "5 U") gives "A:" followed by "5 U".
     */
    private CharSequence generateText(String firstText, String secondText, int secondTextColor, int firstTextSize, int secondTextSize) {
        return AndroidUtilities.concatStringsWithSpan(
                String.format("%s:", firstText), Color.BLACK, firstTextSize,
                secondText, secondTextColor, secondTextSize);
    }

    /**
     * Converts the digits of the value with persianNumbers before building the span. The result is
     * a single line that is cut with an ellipsis at the end.
     */
    private TextView generateTextView(Context context, String firstText, String secondText, int secondTextColor,
                                      int firstTextSize, int secondTextSize) {
        CharSequence newText = generateText(firstText, Util.persianNumbers(secondText), secondTextColor, firstTextSize, secondTextSize);
        TextView textView = new TextView(context);
        textView.setTypeface(ApplicationContext.getInstance().iransansNormalTypeFace);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setMaxLines(1);
        textView.setText(newText);
        return textView;
    }

    /**
     * Builds one label and value row of the invoice totals. The value passes through
     * persianNumbers here as well.
     */
    private View generateDotAutoFillTextView(Context context, String firstText, String secondText) {
        PairDotAutoFillTextView textView = new PairDotAutoFillTextView(context);
        textView.bind(firstText, Util.persianNumbers(secondText));
        return textView;
    }

    /**
     * The item layout is inflated without a parent. bind(Invoice) adds the returned view to
     * invoiceItemListLayout.
     */
    private View generateInvoiceItemView(Context context, Invoice.Item invoiceItem) {
        final View v = LayoutInflater.from(context).inflate(R.layout.invoice_item_layout, null);
        TextView invoiceItemTitle = v.findViewById(R.id.invoiceItemTitle);
        ImageView itemIcon = v.findViewById(R.id.itemIcon);
        LinearLayout itemDetails = v.findViewById(R.id.itemDetails);

        // A null Title falls back to a fixed label.
        invoiceItemTitle.setText(invoiceItem.Title != null ? Utils.persianNumbers(invoiceItem.Title) : "کارت شارژ");
        MediaController.getInstance().loadImage(itemIcon, invoiceItem.Icon);

        String realPrice, discount, tax, priceUnit;
        // The amount row shows the price before discount when PriceNoDiscount is present,
        // otherwise Price, and the discount gets its own row. For example, PriceNoDiscount 120000
        // with Price 100000 shows 120,000.
        realPrice = NumberFormat.getNumberInstance(Locale.US).format(invoiceItem.Pricing.PriceNoDiscount != null ? invoiceItem.Pricing.PriceNoDiscount.longValue() : invoiceItem.Pricing.Price);
        discount = NumberFormat.getNumberInstance(Locale.US).format(invoiceItem.Discount);
        tax = NumberFormat.getNumberInstance(Locale.US).format(invoiceItem.Tax);
        priceUnit = " " + invoiceItem.Pricing.UnitName;

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The amount, tax and discount rows, plus any extra info rows, all use the same 14 size
        // for both label and value.
        int textSize = 14;
        TextView textView = generateTextView(context, "مبلغ", realPrice + priceUnit, Color.BLACK, textSize, textSize);
        itemDetails.addView(textView, lp);
        textView = generateTextView(context, "مالیات", tax + priceUnit, Color.BLACK, textSize, textSize);
        itemDetails.addView(textView, lp);
        textView = generateTextView(context, "تخفیف", discount + priceUnit, Color.BLACK, textSize, textSize);
        itemDetails.addView(textView, lp);
        // Per-item extra pairs are optional, and null or empty adds nothing.
        if (invoiceItem.MoreInfo != null && !invoiceItem.MoreInfo.isEmpty()) {
            for (Invoice.InfoPair infoPair : invoiceItem.MoreInfo) {
                textView = generateTextView(context, Util.persianNumbers(infoPair.Key), Util.persianNumbers(infoPair.Value),
                        Color.BLACK, textSize, textSize);
                itemDetails.addView(textView, lp);
            }
        }
        return v;
    }

    /**
     * Chooses the request in priority order. A non-zero invoiceId fetches by invoice; otherwise a
     * selected card fetches with (walletId, option.Id); otherwise it fetches with (walletId,
     * amount). For example, invoiceId 0, option null and amount 50000 run
     * GetAmountPaymentMethodsTask with (walletId, 50000).
     */
    private void getPaymentMethods(long walletId, long invoiceId, CreditCard option, long amount) {
        if (invoiceId != 0) {
            new GetPaymentMethodsByInvoiceIdTask().execute(invoiceId);
        } else {
            if (option != null) {
                new GetCreditCardPaymentMethodsTask().execute(walletId, option.Id);
            } else {
                new GetAmountPaymentMethodsTask().execute(walletId, amount);
            }
        }
    }

    /**
     * Declared static, so it holds the Activity it was given and not the fragment. Its result
     * dialogs can still be built from that activity after the fragment has gone.
     */
    private static class CheckoutInvoiceFromWalletTask extends CAsyncTask<Long, Void, CheckoutInvoiceFromWalletResponse> {
        protected WalletService walletService = ApplicationContext.getInstance().getService(WalletService.class);

        private Activity activity;

        ProgressDialog progressDialog;

        public CheckoutInvoiceFromWalletTask(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            // A non-cancelable progress dialog stays up until onPostExecute dismisses it.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage("لطفا شکیبا باشید ...");
                progressDialog.show();
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
            }
        }

        @Override
        protected CheckoutInvoiceFromWalletResponse doInBackground(Long... params) {
            return walletService.checkoutInvoiceFromWallet(params[0]);
        }

        /**
         * On success, observers of refreshAcademyTab are notified before the result dialog
         * appears. A null response shows no dialog and only closes the progress dialog.
         */
        @Override
        protected void onPostExecute(final CheckoutInvoiceFromWalletResponse response) {
            super.onPostExecute(response);
            if (activity != null) {
                if (response != null) {
                    String dialogTitle;
                    Drawable dialogIcon;
                    if (response.isSuccessful) {
                        dialogTitle = "پرداخت موفق";
                        dialogIcon = ContextCompat.getDrawable(activity, R.drawable.ic_success_24dp);
                        CallbackCenter.getInstance().notifyObservers(CallbackCenter.refreshAcademyTab);
                    } else {
                        dialogTitle = "پرداخت ناموفق";
                        dialogIcon = ContextCompat.getDrawable(activity, R.drawable.ic_failed_24dp);
                    }
                    new AlertDialog.Builder(activity)
                            .setTitle(dialogTitle)
                            .setMessage(response.msg)
                            .setPositiveButton("خب", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only a successful checkout leaves the screen and dispatches
                                    // response.action when the button is pressed. After a failure,
                                    // the button just closes the dialog.
                                    if (response.isSuccessful) {
                                        if (activity instanceof ContentActivity) {
                                            // onBackPressed can throw IllegalStateException when
                                            // the activity's fragment state has already been
                                            // saved. In that case the activity is finished
                                            // instead.
                                            try {
                                                activity.onBackPressed();
                                            } catch (IllegalStateException e) {
                                                activity.finish();
                                                Log.w("CreditPaymentFragment", "onBackPressed illegalState.");
                                            }
                                        } else {
                                            activity.finish();
                                        }
                                        // When the action's context is a PublicGroup, its icon and
                                        // name are passed along in the bundle for the action being
                                        // dispatched.
                                        Bundle bundle = new Bundle();
                                        if (response.action.Context instanceof PublicGroup) {
                                            PublicGroup publicGroup = (PublicGroup) response.action.Context;
                                            bundle.putSerializable("media", publicGroup.Icon);
                                            bundle.putString("title", publicGroup.Name);
                                        }
                                        ActionPerformer.dispatchAction(activity, response.action, bundle);
                                    }
                                    dialog.dismiss();
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    if (activity instanceof ContentActivity) {
                                        try {
                                            activity.onBackPressed();
                                        } catch (IllegalStateException e) {
                                            activity.finish();
                                            Log.w("CreditPaymentFragment", "onBackPressed illegalState.");
                                        }
                                    } else {
                                        activity.finish();
                                    }
                                    dialog.dismiss();
                                }
                            })
                            .setIcon(dialogIcon).show();
                }
                // Dismissed after the result dialog is shown, and also when the response is null.
                progressDialog.dismiss();
            }
        }
    }

    /**
     * An inner class, so it can reach the fragment's views and getActivity(). Subclasses replace
     * only doInBackground, and this base version returns null, which leads to the empty state.
     */
    class GetPaymentMethodsTask extends CAsyncTask<Long, Void, PaymentMethodOptions> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hides the empty state and the list before starting the spinner. INVISIBLE keeps the
            // list's layout space during loading.
            emptyDialog.setVisibility(View.GONE);
            mainListView.setVisibility(View.INVISIBLE);
            rotateLoading.start();
        }

        @Override
        protected PaymentMethodOptions doInBackground(Long... params) {
            return null;
        }

        @Override
        protected void onPostExecute(PaymentMethodOptions paymentMethodOptions) {
            // There are three outcomes. A null result shows the empty state with its retry button,
            // an unsuccessful result leaves the screen, and a successful result shows the list,
            // logs an event and binds.
            FragmentActivity activity = getActivity();
            if (paymentMethodOptions != null) {
                if (!paymentMethodOptions.isSuccessful) {
                    if (activity != null) {
                        try {
                            activity.onBackPressed();
                        } catch (IllegalStateException e) {
                            activity.finish();
                            Log.w("CreditPaymentFragment", "request failed and activity destroyed.");
                        }
                    }
                } else {
                    mainListView.setVisibility(View.VISIBLE);
                    if (activity != null) {
                        try {
                            // Uses the first invoice item for the analytics event. Any exception
                            // here, such as an empty item list, is caught and logged, so it cannot
                            // stop the bind that follows.
                            Invoice.Item item = paymentMethodOptions.invoice.Items.get(0);
                            String itemType;
                            String itemId;

                            // Item type 3 is logged with a fixed label and the id "cc-" plus
                            // ItemRefId. Any other type gets a label with the type appended and
                            // the id "fp-" plus FinalPrice. For example, type 5 with FinalPrice
                            // 20000 gives "fp-20000".
                            if (item.ItemType == 3) {
                                itemType = "کارت شارژ";
                            } else {
                                itemType = "مبلغ دلخواه-" + item.ItemType;
                            }

                            if (item.ItemType == 3) {
                                itemId = "cc-" + item.ItemRefId;
                            } else {
                                itemId = "fp-" + item.FinalPrice;
                            }

                            // The event price comes from the invoice's FixedPrice with a fixed
                            // currency code, not from the item's own pricing.
                            Answers.getInstance().logAddToCart((new AddToCartEvent())
                                    .putCurrency(Currency.getInstance("IRR"))
                                    .putItemPrice(BigDecimal.valueOf(paymentMethodOptions.invoice.FixedPrice))
                                    .putItemName(item.Title)
                                    .putItemType(itemType)
                                    .putItemId(itemId));
                        } catch (Exception e) {
                            if (UserConfig.DEBUG_MODE) {
                                e.printStackTrace();
                            }
                            Log.w("CreditPayment", "Unable to log add to cart event.");
                        }
                        // The bind happens only while an activity is attached. Otherwise the list
                        // is made visible but left unfilled.
                        bind(activity, paymentMethodOptions);
                    }
                }
            } else {
                emptyDialog.setVisibility(View.VISIBLE);
            }
            // The spinner stops in every branch, including the empty and failure paths.
            rotateLoading.stop();
        }
    }

    /**
     * Expects parameters as (walletId, card id), in the order getPaymentMethods passes them.
     */
    private class GetCreditCardPaymentMethodsTask extends GetPaymentMethodsTask {
        @Override
        protected PaymentMethodOptions doInBackground(Long... params) {
            return walletService.getChargeCardPaymentMethods(params[0], params[1]);
        }
    }

    /**
     * Expects parameters as (walletId, amount).
     */
    private class GetAmountPaymentMethodsTask extends GetPaymentMethodsTask {
        @Override
        protected PaymentMethodOptions doInBackground(Long... params) {
            return walletService.getPaymentMethods(params[0], params[1]);
        }
    }

    /**
     * Expects a single parameter, the invoice id. The result is handled by the same base
     * onPostExecute as the other two fetch tasks.
     */
    private class GetPaymentMethodsByInvoiceIdTask extends GetPaymentMethodsTask {
        @Override
        protected PaymentMethodOptions doInBackground(Long... params) {
            return walletService.getInvoiceById(params[0]);
        }
    }
}
