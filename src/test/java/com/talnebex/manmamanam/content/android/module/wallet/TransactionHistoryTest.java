package com.talnebex.manmamanam.content.android.module.wallet;

import static com.talnebex.manmamanam.content.android.module.wallet.WalletTest.openSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.module.content.ContentActivity;
import com.talnebex.manmamanam.content.common.entity.CreditTransaction;
import com.talnebex.manmamanam.content.common.entity.LoginResponse;
import com.talnebex.manmamanam.content.testsupport.ServerTest;

import org.junit.Test;

import java.time.Duration;

/**
 * Transaction history from Settings: an empty wallet, paging by the last id.
 */
public class TransactionHistoryTest extends ServerTest {

    /** Settings with the balance shown, then the history screen. */
    private static ContentActivity openHistory(String balance) {
        final ContentActivity activity = openSettings();
        idleUntil(() -> allText(activity.findViewById(R.id.txtCredit), false).contains(balance));
        activity.findViewById(R.id.txtTransactionHistory).performClick();
        idleUntil(() -> activity.findViewById(R.id.transactionHistoryList) != null
                && ((RecyclerView) activity.findViewById(R.id.transactionHistoryList)).getAdapter() != null);
        return activity;
    }

    @Test
    public void aWalletWithNoTransactionsShowsTheEmptyText() {
        logInWithProfile(newPhoneNumber(), "سارا", "نوری");
        ContentActivity activity = openHistory("۰");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyText).getVisibility());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.transactionHistoryList)).getAdapter().getItemCount());
    }

    @Test
    public void moreThanAPageLoadsTheNextPage() {
        LoginResponse me = logInWithProfile(newPhoneNumber(), "نرگس", "صالحی");
        for (int i = 1; i <= 12; i++)
            addBalance(me.UserId, 1000);
        ContentActivity activity = openHistory("۱۲,۰۰۰");
        final RecyclerView list = activity.findViewById(R.id.transactionHistoryList);
        idleUntil(() -> list.getAdapter().getItemCount() == 12);
        assertEquals(View.GONE, activity.findViewById(R.id.emptyText).getVisibility());

        // Newest first: the top row is the last deposit, with the balance it left.
        assertTrue(allText(list.getChildAt(0), false).contains("۱۲,۰۰۰"));
    }

    /**
     * A pull to refresh while the next page (from the old last id) is still on its way: the list
     * starts again from the newest, with no stale page in it.
     */
    @Test
    public void aRefreshDuringANextPageKeepsTheOrder() {
        LoginResponse me = logInWithProfile(newPhoneNumber(), "مهسا", "کریمی");
        for (int i = 1; i <= 22; i++)
            addBalance(me.UserId, 1000);
        ContentActivity activity = openHistory("۲۲,۰۰۰");
        final RecyclerView list = activity.findViewById(R.id.transactionHistoryList);
        idleUntil(() -> list.getAdapter().getItemCount() == 20);
        // Both requests wait for the server until the refresh has cleared the list.
        synchronized (server()) {
            list.scrollToPosition(19);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            ((TransactionHistoryFragment) activity.getSupportFragmentManager().findFragmentById(R.id.root_layout)).refreshList();
        }
        idleUntil(() -> list.getAdapter().getItemCount() >= 12);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            assertEquals(22000 - 1000 * i, ((CreditTransaction) ((TransactionHistoryAdapter) list.getAdapter()).getItem(i)).NewBalance);
    }
}
