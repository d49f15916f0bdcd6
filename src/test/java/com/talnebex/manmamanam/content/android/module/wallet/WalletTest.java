/*
 * Robolectric tests of the wallet against the test server. Settings is opened on the main screen's
 * tab 0, and its txtCredit is waited on until the server's balance appears. Increase credit is
 * opened two ways: from that screen, or directly as IncreaseCreditFragment inside a
 * FragmentHolderActivity without a wallet id. server().creditOptions() is shared server state. The
 * first test switches the voucher off and switches it back on in finally. paymentFragment reports
 * the invoice fragment once a charge has opened one.
 */
package com.talnebex.manmamanam.content.android.module.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.module.content.ContentActivity;
import com.talnebex.manmamanam.content.android.module.wallet.payment.CreditPaymentFragment;
import com.talnebex.manmamanam.content.android.widget.FragmentHolderActivity;
import com.talnebex.manmamanam.content.common.entity.IncreaseCreditOptions;
import com.talnebex.manmamanam.content.common.entity.LoginResponse;
import com.talnebex.manmamanam.content.testsupport.ServerTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Balance in Settings, increase credit: custom amount, voucher and the charge options the
 * server offers.
 */
public class WalletTest extends ServerTest {

    /** The main screen on its Settings tab (page 0). */
    static ContentActivity openSettings() {
        // PaymentTest and TransactionHistoryTest reuse this as well. get() gives the activity that
        // openMainScreenOnTab has already set up.
        return openMainScreenOnTab(0).get();
    }

    @Test
    public void settingsShowTheServersBalanceAndACustomAmountOpensItsInvoice() {
        LoginResponse me = logInWithProfile(newPhoneNumber(), "مریم", "کاظمی");
        // 25000 is deposited so that Settings has a known balance to show, ۲۵,۰۰۰.
        addBalance(me.UserId, 25000);
        IncreaseCreditOptions offered = server().creditOptions();
        // The test changes the server's shared options object itself, so the screen offers only
        // the custom amount.
        offered.isRedeemCodeAvailable = false;
        try {
            final ContentActivity activity = openSettings();
            idleUntil(() -> allText(activity.findViewById(R.id.txtCredit), false).contains("۲۵,۰۰۰"));

            activity.findViewById(R.id.txtIncreaseCredit).performClick();
            idleUntil(() -> activity.findViewById(R.id.directChargeInput) != null);
            // Only the custom amount is offered now: the voucher box stays hidden.
            assertEquals(View.VISIBLE, activity.findViewById(R.id.directChargeLayout).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.codeChargeLayout).getVisibility());

            EditText amount = activity.findViewById(R.id.directChargeInput);
            View send = activity.findViewById(R.id.directChargeSendBtn);
            // A non-numeric amount is refused with a toast before anything is sent.
            amount.setText("مبلغ");
            send.performClick();
            assertEquals("لطفا مقدار عددی وارد نمایید!", ShadowToast.getTextOfLatestToast());
            // 999 is below the allowed range, so the toast names both limits, 1000 and 1000000,
            // and no invoice fragment opens.
            amount.setText("999");
            send.performClick();
            assertTrue(ShadowToast.getTextOfLatestToast().contains("1000"));
            assertTrue(ShadowToast.getTextOfLatestToast().contains("1000000"));
            assertNull(paymentFragment(activity));

            // 20000 is within the range. The wait ends when the invoice fragment has a view and
            // its key text shows the label "شناسه".
            amount.setText("20000");
            send.performClick();
            idleUntil(() -> paymentFragment(activity) != null && paymentFragment(activity).getView() != null
                    && allText(paymentFragment(activity).getView().findViewById(R.id.invoiceKeyTxt), false).contains("شناسه"));
            View invoice = paymentFragment(activity).getView();
            assertEquals(View.VISIBLE, invoice.findViewById(R.id.paymentLayout).getVisibility());
            assertTrue(allText(invoice.findViewById(R.id.invoiceDetails), false).contains("۲۰,۰۰۰"));
        } finally {
            // Restoring the flag in finally means a failed assertion cannot leave later tests
            // without vouchers.
            offered.isRedeemCodeAvailable = true;
        }
    }

    private static Fragment paymentFragment(FragmentActivity activity) {
        // The container first holds the options. It returns null until a CreditPaymentFragment has
        // replaced them.
        Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.creditOptionsContainer);
        return f instanceof CreditPaymentFragment ? f : null;
    }

    /**
     * The consultation list's "charge" opens the screen with no wallet id: the options come for
     * the first wallet, a voucher sent from there is refused by the server, and a charge card
     * opens its invoice, which the wallet itself may not pay.
     */
    @Test
    public void withoutAWalletIdTheFirstWalletServesVouchersAndCards() {
        logInWithProfile(newPhoneNumber(), "زهرا", "رضایی");
        // The fragment is named with an empty bundle, so no wallet id is passed.
        Intent intent = new Intent(ApplicationContext.getInstance(), FragmentHolderActivity.class)
                .putExtra("FragmentName", IncreaseCreditFragment.class.getName())
                .putExtra("FragmentBundle", new Bundle());
        final FragmentHolderActivity activity = Robolectric.buildActivity(FragmentHolderActivity.class, intent).setup().get();
        idleUntil(() -> activity.findViewById(R.id.codeChargeInput) != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.codeChargeLayout).getVisibility());

        ((EditText) activity.findViewById(R.id.codeChargeInput)).setText("GIFT-2024");
        // The server refuses this voucher. The failure dialog carries its message, and the test
        // dismisses it before going on.
        activity.findViewById(R.id.codeChargeBtn).performClick();
        idleUntil(() -> latestDialogText(false).contains("عملیات ناموفق"));
        assertTrue(latestDialogText(false).contains("کد شارژ معتبر نیست."));
        ShadowDialog.getLatestDialog().dismiss();

        // The first card's row (the banner's frame).
        ((View) activity.findViewById(R.id.coverView).getParent()).performClick();
        // The first card's invoice is 10,000. Its method list offers the bank but not the wallet
        // itself.
        idleUntil(() -> paymentFragment(activity) != null && paymentFragment(activity).getView() != null
                && allText(paymentFragment(activity).getView().findViewById(R.id.invoiceDetails), false).contains("۱۰,۰۰۰"));
        String methods = allText(paymentFragment(activity).getView().findViewById(R.id.methodList), false);
        assertTrue(methods.contains("پرداخت بانکی"));
        assertFalse(methods.contains("پرداخت از اعتبار"));
    }
}
