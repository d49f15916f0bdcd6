/*
 * Tests on the main screen's reactions. The server's version metadata decides the update dialogs,
 * a connectivity broadcast drives the offline banner, and a session the server rejects forces a
 * logout. Error codes posted to CallbackCenter open dialogs, at most one per code. nextDialog
 * waits for a dialog newer than a given one, and click presses a button and runs the main looper.
 * The version tests change the server's shared VersionControl and put the old values back in
 * finally, so later tests still see the original versions.
 */
package com.talnebex.manmamanam.content.android.module.login;

import static com.talnebex.manmamanam.content.android.module.login.StartTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.StandardActivity;
import com.talnebex.manmamanam.content.android.module.content.ContentActivity;
import com.talnebex.manmamanam.content.android.module.wallet.IncreaseCreditFragment;
import com.talnebex.manmamanam.content.android.widget.FragmentHolderActivity;
import com.talnebex.manmamanam.content.common.Constants;
import com.talnebex.manmamanam.content.common.ServerMetaData;
import com.talnebex.manmamanam.content.common.callback.CallbackCenter;
import com.talnebex.manmamanam.content.common.entity.LoginResponse;
import com.talnebex.manmamanam.content.model.UserConfig;
import com.talnebex.manmamanam.content.model.server.cloud.http.HttpQueryBuilder;
import com.talnebex.manmamanam.content.testsupport.ServerTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;


/**
 * On the main screen: the app version check, the connection banner and the forced logout on
 * err 1.
 */
public class ModuleActivityTest extends ServerTest {

    /** The next dialog shown after the one given (null: any). */
    static AlertDialog nextDialog(final Dialog after) {
        // getLatestDialog keeps returning the last dialog shown, so comparing with the one given
        // separates a fresh dialog from the old one. The cast fails if the newest dialog is not a
        // support AlertDialog.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != after);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Clicks the button; the dialog hands the click on through the main looper. */
    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String message(Dialog dialog) {
        // Reads the standard android.R.id.message view of an AlertDialog.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void anOptionalUpdateIsOfferedAgainFromTheKeptVersionsWhenOffline() {
        logInWithProfile(newPhoneNumber(), "فاطمه", "نوری");
        ServerMetaData.VersionControl versions = server().metaData().VersionControl;
        long current = versions.CurrentAndroidVersion, least = versions.LeastSupportedAndroidVersion;
        int installed = ApplicationContext.getInstance().getVersionCode();
        // Installed version 7 would give current 8 and least supported 7. The app is still
        // supported, so the update is optional and the dialog cancelable; the negative button
        // saves "8" as the version to ignore.
        versions.CurrentAndroidVersion = installed + 1;
        versions.LeastSupportedAndroidVersion = installed;
        try {
            openMainScreen();
            AlertDialog offered = nextDialog(null);
            assertTrue(message(offered).contains("آماده و قابل دریافت"));

            // No server: the versions kept from the last answer decide, each under its own key.
            HttpQueryBuilder.setServerAddress(unreachableAddress());
            openMainScreen();
            AlertDialog again = nextDialog(offered);
            assertTrue(message(again).contains("آماده و قابل دریافت"));
            assertTrue(shadowOf(again).isCancelable());
            click(again, DialogInterface.BUTTON_NEGATIVE);
            assertEquals(String.valueOf(installed + 1),
                    ApplicationContext.getInstance().getFromPreferences("PREF_VERSION_CURRENT_IGNORE", null, false));
        } finally {
            versions.CurrentAndroidVersion = current;
            versions.LeastSupportedAndroidVersion = least;
        }
    }

    @Test
    public void anUnsupportedVersionMustBeReplacedOrTheAppCloses() {
        logInWithProfile(newPhoneNumber(), "شیرین", "صالحی");
        ServerMetaData.VersionControl versions = server().metaData().VersionControl;
        long current = versions.CurrentAndroidVersion, least = versions.LeastSupportedAndroidVersion;
        int installed = ApplicationContext.getInstance().getVersionCode();
        // Installed 7 would give current 9 and least supported 8. The installed version is below
        // the least supported, so the dialog cannot be cancelled and its negative button finishes
        // the activity.
        versions.CurrentAndroidVersion = installed + 2;
        versions.LeastSupportedAndroidVersion = installed + 1;
        try {
            ContentActivity main = openMainScreen().get();
            AlertDialog forced = nextDialog(null);
            assertTrue(message(forced).contains("دیگر پشتیبانی نمی گردد"));
            assertFalse(shadowOf(forced).isCancelable());
            click(forced, DialogInterface.BUTTON_NEGATIVE);
            assertTrue(main.isFinishing());
        } finally {
            versions.CurrentAndroidVersion = current;
            versions.LeastSupportedAndroidVersion = least;
        }
    }

    @Test
    public void losingTheNetworkShowsTheBannerAndRetryHidesItOnceBack() {
        logInWithProfile(newPhoneNumber(), "الهام", "یزدانی");
        ContentActivity main = openMainScreen().get();
        final View banner = main.findViewById(R.id.unableToConnectLayout);
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        assertEquals(View.GONE, banner.getVisibility());

        // The banner appears only once the broadcast tells the screen the network changed.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleUntil(() -> banner.getVisibility() == View.VISIBLE);

        // No broadcast follows: the retry button alone must find the restored network and hide the
        // banner.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        main.findViewById(R.id.unableToConnectBtn).performClick();
        idleUntil(() -> banner.getVisibility() == View.GONE);
    }

    @Test
    public void aSessionTheServerDoesNotKnowLogsOutToTheLoginScreen() {
        LoginResponse me = logInWithProfile(newPhoneNumber(), "رویا", "حسینی");
        // The changed secret no longer matches the server. The in-memory session is cleared as
        // well, so only the altered saved response is left.
        me.sessionSecret++;
        StandardActivity.saveInPreferences(me, Constants.ENCRYPT_SHARED_PREFERENCES);
        UserConfig.currentUserSession = null;

        ContentActivity main = openMainScreen().get();
        AlertDialog logout = nextDialog(null);
        assertFalse(shadowOf(logout).isCancelable());
        // The logout dialog cannot be cancelled; its positive button removes the saved response
        // and opens LoginActivity.
        click(logout, DialogInterface.BUTTON_POSITIVE);
        assertNull(main.getFromPreferences());
        assertTrue(started(LoginActivity.class));
    }

    @Test
    public void anInsufficientBalanceErrorAsksForATopUpOnceUntilAnswered() {
        logInWithProfile(newPhoneNumber(), "رویا", "حسینی");
        openMainScreen();
        // Code 11 with a null message shows the default "please increase your balance" text.
        CallbackCenter.getInstance().notifyObservers(CallbackCenter.errorResponseReceived, 11, null);
        AlertDialog balance = nextDialog(null);
        assertEquals("برای استفاده از این امکان، لطفا موجودی خود را افزایش دهید.", message(balance));
        // While the dialog for code 11 is still showing, a second error of that code opens no new
        // one.
        CallbackCenter.getInstance().notifyObservers(CallbackCenter.errorResponseReceived, 11, "دوباره");
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(balance, ShadowDialog.getLatestDialog());
        // Declining starts nothing, and once the dialog is answered the next code 11 opens one
        // with the server's text. The positive button opens IncreaseCreditFragment in
        // FragmentHolderActivity.
        click(balance, DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(ApplicationContext.getInstance()).getNextStartedActivity());
        CallbackCenter.getInstance().notifyObservers(CallbackCenter.errorResponseReceived, 11, "موجودی کافی نیست.");
        AlertDialog again = nextDialog(balance);
        assertEquals("موجودی کافی نیست.", message(again));
        click(again, DialogInterface.BUTTON_POSITIVE);
        Intent topUp = shadowOf(ApplicationContext.getInstance()).getNextStartedActivity();
        assertEquals(FragmentHolderActivity.class.getName(), topUp.getComponent().getClassName());
        assertEquals(IncreaseCreditFragment.class.getName(), topUp.getStringExtra("FragmentName"));
    }

    @Test
    public void anErrorDialogClosedWithBackLetsTheNextErrorOfItsCodeShow() {
        logInWithProfile(newPhoneNumber(), "نسرین", "رضایی");
        openMainScreen();
        AlertDialog shown = null;
        // For each code, cancelling with back must clear that code's showing state as answering
        // does: the second error, "دوم", must then open a new dialog. shown carries over between
        // the two codes, so each wait is for a newer dialog.
        for (int code : new int[]{11, 7}) {
            CallbackCenter.getInstance().notifyObservers(CallbackCenter.errorResponseReceived, code, "اول");
            shown = nextDialog(shown);
            shown.cancel();
            CallbackCenter.getInstance().notifyObservers(CallbackCenter.errorResponseReceived, code, "دوم");
            shown = nextDialog(shown);
            assertEquals("دوم", message(shown));
        }
    }
}
