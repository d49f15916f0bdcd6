/*
 * Robolectric tests that pay an invoice on the test server. Each test creates a product invoice
 * through ShopService and dispatches an invoice action from a plain screen. It then builds the
 * activity that the action started as a FragmentHolderActivity and taps the payment method rows by
 * their visible label. Dialogs are found through ShadowDialog. Server answers arrive
 * asynchronously, so the tests wait with idleUntil. The wallet test then uses
 * WalletTest.openSettings to check the balance and the transaction history the payment left.
 */
package com.talnebex.manmamanam.content.android.module.wallet;

import static com.talnebex.manmamanam.content.android.module.wallet.WalletTest.openSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.module.content.ContentActivity;
import com.talnebex.manmamanam.content.android.module.wallet.payment.DefaultPaymentInfoDialog;
import com.talnebex.manmamanam.content.android.widget.FragmentHolderActivity;
import com.talnebex.manmamanam.content.common.entity.LoginResponse;
import com.talnebex.manmamanam.content.common.entity.PaymentMethodOptions;
import com.talnebex.manmamanam.content.service.ShopService;
import com.talnebex.manmamanam.content.testsupport.ServerTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Paying an invoice: from the wallet (short, then funded), through the bank, USSD and
 * card-to-card rows, with a discount code. Invoices are opened as an invoice action (type 15) opens them.
 */
public class PaymentTest extends ServerTest {

    /** A new invoice for the available product 901 (50000). */
    private static PaymentMethodOptions productInvoice() {
        // The server creates the invoice. The returned options carry invoice.Id, used to open it,
        // and invoice.InvoiceKey, which the bank URL contains.
        return ApplicationContext.getInstance().getService(ShopService.class).createProductInvoice(901);
    }

    /** Dispatches an invoice action (type 15) from a plain screen, which it returns. */
    private static Activity dispatchInvoiceAction(long invoiceId) {
        // The invoice id is passed as the action's string argument, with an empty Bundle. The
        // plain screen is returned so callers can read what it started.
        return dispatchFromPlainScreen(clickAction(15, String.valueOf(invoiceId)), new Bundle());
    }

    /** Dispatches the invoice action and starts the screen it asks for. */
    private static FragmentHolderActivity openInvoice(long invoiceId) {
        // The screen is built from the exact intent the action started, so it gets the extras the
        // app passes. A non-null methodList means the invoice has loaded.
        Intent started = nextStarted(dispatchInvoiceAction(invoiceId));
        final FragmentHolderActivity activity = Robolectric.buildActivity(FragmentHolderActivity.class, started).setup().get();
        idleUntil(() -> activity.findViewById(R.id.methodList) != null);
        return activity;
    }

    /** Taps the pay method row with the given label. */
    private static void tapMethod(Activity activity, String label) {
        // Only the first row whose methodBtn label matches is clicked. If no row matches, the test
        // fails with all of the list's text in the message.
        ViewGroup methods = activity.findViewById(R.id.methodList);
        for (int i = 0; i < methods.getChildCount(); i++) {
            TextView button = methods.getChildAt(i).findViewById(R.id.methodBtn);
            if (label.equals(button.getText().toString())) {
                button.performClick();
                return;
            }
        }
        throw new AssertionError("No pay method " + label + " in " + allText(methods, false));
    }

    /**
     * Walks the tree depth first and clicks every TextView whose whole text matches. The return
     * ends only that leaf, so matching siblings are clicked too.
     */
    private static void tapText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            root.performClick();
            return;
        }
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                tapText(((ViewGroup) root).getChildAt(i), text);
    }

    /** Pays from the wallet, confirms, and waits for the result dialog with the given title. */
    private static void payFromWallet(Activity activity, String resultTitle) {
        tapMethod(activity, "پرداخت از اعتبار");
        // The wallet row opens a confirmation dialog. The test taps its button labelled "بله" in
        // the dialog's decor view.
        tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "بله");
        // The result dialog replaces the confirmation, and its title is the one asked for.
        idleUntil(() -> latestDialogText(false).contains(resultTitle));
    }

    @Test
    public void payFromWalletIsRefusedWhenShortAndListedOnceFunded() {
        LoginResponse me = logInWithProfile(newPhoneNumber(), "لیلا", "مرادی");
        FragmentHolderActivity invoice = openInvoice(productInvoice().invoice.Id);

        // The account starts with no balance, so paying the 50000 invoice from the wallet is
        // refused.
        payFromWallet(invoice, "پرداخت ناموفق");
        assertTrue(latestDialogText(false).contains("موجودی کیف پول شما کافی نیست."));
        // Beside it, the app's own prompt for the server's err 11.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog.isShowing()
                && allText(dialog.getWindow().getDecorView(), false).contains("موجودی ناکافی")));
        // The latest dialog is the app's own prompt. The test closes it with its positive button,
        // and the invoice screen must stay open.
        final Dialog refused = ShadowDialog.getLatestDialog();
        ((AlertDialog) refused).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> !refused.isShowing());
        assertFalse(invoice.isFinishing());

        // 60000 covers the 50000 invoice. After paying, 60000 − 50000 = 10000 remains, which
        // Settings shows as ۱۰,۰۰۰.
        addBalance(me.UserId, 60000);
        payFromWallet(invoice, "پرداخت موفق");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the success dialog finishes the invoice screen.
        idleUntil(invoice::isFinishing);

        final ContentActivity main = openSettings();
        idleUntil(() -> allText(main.findViewById(R.id.txtCredit), false).contains("۱۰,۰۰۰"));
        main.findViewById(R.id.txtTransactionHistory).performClick();
        idleUntil(() -> main.findViewById(R.id.transactionHistoryList) != null
                && allText(main.findViewById(R.id.transactionHistoryList), false).contains("کتاب راهنمای بارداری"));
        // The history lists the product and the 50,000 it cost.
        assertTrue(allText(main.findViewById(R.id.transactionHistoryList), false).contains("۵۰,۰۰۰"));
    }

    @Test
    public void theBankGatewayOpensTheServersPaymentPage() {
        logIn(newPhoneNumber());
        PaymentMethodOptions options = productInvoice();
        final FragmentHolderActivity invoice = openInvoice(options.invoice.Id);

        tapMethod(invoice, "پرداخت بانکی");
        Dialog bank = ShadowDialog.getLatestDialog();
        assertTrue(bank.isShowing());
        // The dialog's pay button starts an ACTION_VIEW whose URL is on the server and carries the
        // invoice key.
        bank.findViewById(R.id.btnPay).performClick();
        Intent started = nextStarted(invoice);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        String url = started.getDataString();
        assertTrue(url, url.startsWith(server().address()) && url.contains(options.invoice.InvoiceKey));
    }

    @Test
    public void theUssdGatewayDialsTheServersCode() {
        logIn(newPhoneNumber());
        long invoiceId = productInvoice().invoice.Id;
        final FragmentHolderActivity invoice = openInvoice(invoiceId);

        tapMethod(invoice, "کد دستوری");
        Dialog ussd = ShadowDialog.getLatestDialog();
        // The code is built as *780*1*<invoice id>#, so invoice 42 gives *780*1*42#.
        assertEquals("*780*1*" + invoiceId + "#", ((TextView) ussd.findViewById(R.id.ussdCode)).getText().toString());
        // With no dialer the pay button hides; picked again once one is installed, it shows.
        assertEquals(View.GONE, ussd.findViewById(R.id.btnPay).getVisibility());
        // This registers a dialer activity with an ACTION_DIAL filter for the tel scheme in the
        // shadow package manager, so a query for a dialer now finds one.
        ComponentName dialer = new ComponentName("com.example.dialer", "com.example.dialer.Dial");
        IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
        dial.addCategory(Intent.CATEGORY_DEFAULT);
        dial.addDataScheme("tel");
        shadowOf(ApplicationContext.getInstance().getPackageManager()).addActivityIfNotPresent(dialer);
        shadowOf(ApplicationContext.getInstance().getPackageManager()).addIntentFilterForActivity(dialer, dial);
        ((GridView) ussd.findViewById(R.id.payGatesLayout)).performItemClick(null, 0, 0);
        assertEquals(View.VISIBLE, ussd.findViewById(R.id.btnPay).getVisibility());
        assertEquals(View.VISIBLE, ussd.findViewById(R.id.payBtnLayout).getVisibility());
        ussd.findViewById(R.id.btnPay).performClick();
        Intent started = shadowOf(invoice).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, started.getAction());
        // The dial intent's data holds the same code, read without its tel: scheme.
        assertEquals("*780*1*" + invoiceId + "#", started.getData().getSchemeSpecificPart());
    }

    @Test
    public void theCardToCardRowShowsItsHint() {
        logIn(newPhoneNumber());
        long invoiceId = productInvoice().invoice.Id;
        FragmentHolderActivity invoice = openInvoice(invoiceId);

        tapMethod(invoice, "کارت به کارت");
        Dialog transfer = ShadowDialog.getLatestDialog();
        assertTrue(transfer instanceof DefaultPaymentInfoDialog && transfer.isShowing());
        // The hint gives the amount as plain digits (50000) and the invoice id.
        assertEquals("مبلغ 50000 را با شناسه " + invoiceId + " واریز کنید",
                ((TextView) transfer.findViewById(R.id.description)).getText().toString());
    }

    @Test
    public void aDiscountCodeIsCheckedByTheServerAndRebindsTheInvoice() {
        logIn(newPhoneNumber());
        FragmentHolderActivity invoice = openInvoice(productInvoice().invoice.Id);
        EditText code = invoice.findViewById(R.id.txtInputCode);

        // The server refuses this code. The field stays enabled so that another code can be tried.
        code.setText("NOPE");
        invoice.findViewById(R.id.sendCodeBtn).performClick();
        idleUntil(() -> latestDialogText(false).contains("عملیات ناموفق"));
        assertTrue(code.isEnabled());
        ShadowDialog.getLatestDialog().dismiss();

        // The server accepts this code. The field is then locked, and the invoice is rebound at
        // 50,000 less 5,000, which is ۴۵,۰۰۰.
        code.setText("WELCOME10");
        invoice.findViewById(R.id.sendCodeBtn).performClick();
        idleUntil(() -> latestDialogText(false).contains("عملیات موفق"));
        assertFalse(code.isEnabled());
        assertTrue(allText(invoice.findViewById(R.id.invoiceDetails), false).contains("۴۵,۰۰۰"));
    }

    @Test
    public void anInvoiceTheServerRefusesOpensNothing() {
        logIn(newPhoneNumber());
        // The server refuses invoice 1. After the dialog shown during dispatch closes, the host
        // must have started nothing.
        Activity host = dispatchInvoiceAction(1);
        final Dialog progress = ShadowDialog.getLatestDialog();
        idleUntil(() -> !progress.isShowing());
        assertNull(shadowOf(host).getNextStartedActivity());
    }
}
