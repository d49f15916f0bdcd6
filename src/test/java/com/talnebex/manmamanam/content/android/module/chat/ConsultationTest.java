/*
 * Exercises the consultation list dialog that the profile of instructor 500 opens: asking for a
 * phone call, the refusals for an empty number or a short balance, its time-table and charge
 * buttons, and entering the chat consultation. openInstructor starts the profile with the
 * instructor's name and id as extras and waits until it holds the instructor. openList then taps
 * one of the profile's buttons and waits for a new ConsultationListDialog. Balances are set with
 * addBalance and read back with balance, which asks the server's wallet service rather than the
 * screen.
 */
package com.talnebex.manmamanam.content.android.module.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.module.wallet.IncreaseCreditFragment;
import com.talnebex.manmamanam.content.android.module.wallet.payment.CreditPaymentFragment;
import com.talnebex.manmamanam.content.android.widget.FragmentHolderActivity;
import com.talnebex.manmamanam.content.common.entity.LoginResponse;
import com.talnebex.manmamanam.content.common.entity.PaymentMethodOptions;
import com.talnebex.manmamanam.content.common.entity.PublicGroup;
import com.talnebex.manmamanam.content.service.WalletService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Consultations: the instructor's list, a call request, and entering a chat consultation.
 */
public class ConsultationTest extends AcademyScreens {

    /**
     * The instructor id travels as the string "500" in Instructor_Data; the wait ends once the
     * profile has its instructor.
     */
    static InstructorProfileActivity openInstructor() {
        Intent intent = new Intent(ApplicationContext.getInstance(), InstructorProfileActivity.class)
                .putExtra("Instructor_Name", "دکتر احمدی").putExtra("Instructor_Data", "500");
        InstructorProfileActivity profile = Robolectric.buildActivity(InstructorProfileActivity.class, intent).setup().get();
        idleUntil(() -> profile.getInstructor() != null);
        return profile;
    }

    static Dialog openList(InstructorProfileActivity profile, int button) {
        // The dialog showing before the tap is remembered so that a list left from an earlier
        // openList in the same test does not end the wait.
        Dialog before = ShadowDialog.getLatestDialog();
        profile.findViewById(button).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ConsultationListDialog && ShadowDialog.getLatestDialog() != before);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void aCallRequestReachesTheServer() {
        LoginResponse me = logIn(newPhoneNumber());
        // 20000 is the whole price of the call: after the request the balance reads 0, as the last
        // assertion checks.
        addBalance(me.UserId, 20000);
        InstructorProfileActivity profile = openInstructor();
        Dialog list = openList(profile, R.id.instructorCallBtn);
        String texts = allText(list.getWindow().getDecorView());
        // The message argument prints all the dialog's text if the check fails.
        assertTrue(texts, texts.contains("مشاوره تلفنی") && texts.contains("در حال پاسخگویی"));
        ((EditText) list.findViewById(R.id.phoneNumberInput)).setText("09121234567");
        tap(list.getWindow().getDecorView(), R.id.consultationActionBtn, "درخواست تماس");
        idleUntil(() -> allText(list.getWindow().getDecorView()).contains("درخواست ثبت شد"));
        // The confirmation toast repeats the number that was entered.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("09121234567"));
        assertEquals(0L, balance());
    }

    /** The balance the server holds for the logged-in user. */
    static long balance() {
        // Only the first of the user's wallets is read.
        return ApplicationContext.getInstance().getService(WalletService.class).getMyWallets().get(0).Balance;
    }

    @Test
    public void aCallIsNotAskedWithoutANumberNorPaidForWhenShort() {
        LoginResponse me = logIn(newPhoneNumber());
        // 10000 is half of the 20000 the call costs in aCallRequestReachesTheServer, so the paid
        // request is refused and nothing is taken.
        addBalance(me.UserId, 10000);
        InstructorProfileActivity profile = openInstructor();
        Dialog list = openList(profile, R.id.instructorCallBtn);
        // With the number field empty, the request stops in the app with a toast and the button
        // stays enabled for another try.
        tap(list.getWindow().getDecorView(), R.id.consultationActionBtn, "درخواست تماس");
        assertEquals("لطفا شماره تلفن خود را وارد کنید.", ShadowToast.getTextOfLatestToast());
        assertTrue(list.findViewById(R.id.consultationActionBtn).isEnabled());

        ((EditText) list.findViewById(R.id.phoneNumberInput)).setText("09121234567");
        tap(list.getWindow().getDecorView(), R.id.consultationActionBtn, "درخواست تماس");
        // With a number but too little credit, the dialog closes and the toast reports the short
        // wallet; the balance stays at 10000.
        idleUntil(() -> !list.isShowing());
        assertEquals("موجودی کیف پول شما کافی نیست.", ShadowToast.getTextOfLatestToast());
        assertEquals(10000L, balance());
    }

    @Test
    public void theListsTimeTableAndChargeButtons() {
        logIn(newPhoneNumber());
        InstructorProfileActivity profile = openInstructor();
        Dialog list = openList(profile, R.id.instructorCallBtn);
        // The time-table button closes the list and opens the time-table dialog in its place.
        list.findViewById(R.id.timeTableBtn).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof InstructorTimeTableDialog);
        assertTrue(!list.isShowing());
        Dialog timeTable = ShadowDialog.getLatestDialog();
        RecyclerView hours = timeTable.findViewById(R.id.timeTableList);
        // The phone consultation's sessions of today and tomorrow that have not ended.
        assertTrue(itemCount(hours) > 0 && allText(hours).contains("مشاوره تلفنی"));

        // The list is opened again because the time-table button closed it; its charge button
        // starts FragmentHolderActivity, naming the increase-credit fragment in the FragmentName
        // extra.
        list = openList(profile, R.id.instructorCallBtn);
        list.findViewById(R.id.chargeBtn).performClick();
        Intent charge = shadowOf(profile).getNextStartedActivity();
        assertEquals(FragmentHolderActivity.class.getName(), charge.getComponent().getClassName());
        assertEquals(IncreaseCreditFragment.class.getName(), charge.getStringExtra("FragmentName"));
    }

    @Test
    public void enteringAChatConsultationAsksForItsInvoiceUntilBought() {
        LoginResponse me = logIn(newPhoneNumber());
        InstructorProfileActivity profile = openInstructor();
        // Before any purchase, entering starts the payment fragment with the invoice in its bundle
        // instead of the chat.
        Intent invoice = enter(profile);
        assertEquals(CreditPaymentFragment.class.getName(), invoice.getStringExtra("FragmentName"));
        PaymentMethodOptions options = (PaymentMethodOptions) invoice.getBundleExtra("FragmentBundle").getSerializable("paymentMethodOption");
        assertEquals(30000L, options.invoice.FixedPrice);

        // Paying the invoice's 30000 fixed price from a wallet topped up by exactly that sum makes
        // the next entry open the chat screen for group 302.
        addBalance(me.UserId, 30000);
        assertTrue(ApplicationContext.getInstance().getService(WalletService.class).checkoutInvoiceFromWallet(options.invoice.Id).isSuccessful);
        Intent chat = enter(profile);
        assertEquals(ConsultationChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(302L, ((PublicGroup) chat.getSerializableExtra("User_To_Chat")).Id);
    }

    /** Enters the instructor's chat consultation and returns the screen it opens. */
    private static Intent enter(InstructorProfileActivity profile) {
        Dialog list = openList(profile, R.id.instructorChatBtn);
        // The chat button's list hides the phone number field that the call list shows.
        assertEquals(android.view.View.GONE, list.findViewById(R.id.phoneNumberInput).getVisibility());
        tap(list.getWindow().getDecorView(), R.id.consultationActionBtn, "ورود");
        // nextStarted gives the activity the tap started; in both the paid and unpaid case the
        // list has closed by then.
        Intent started = nextStarted(profile);
        assertTrue(!list.isShowing());
        return started;
    }
}
