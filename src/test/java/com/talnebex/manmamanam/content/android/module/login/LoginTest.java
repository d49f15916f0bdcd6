/*
 * Tests walk LoginActivity's screens in order. LoginFragment takes the phone number, and
 * LoginVerificationFragment takes the code, typed or read from an incoming SMS. EnterInfoFragment
 * takes the names, and SelectTopicsFragment takes the topics before ContentActivity opens.
 * StartTest.shown gives the fragment on screen, and started tells whether an activity was
 * launched. The saved login response read by getFromPreferences decides where a freshly built
 * LoginActivity starts. That is why later tests set filledProfile or passedIntro and save the
 * response before building the activity. The package-level static helpers are reused by other
 * tests in this package.
 */
package com.talnebex.manmamanam.content.android.module.login;

import static com.talnebex.manmamanam.content.android.module.login.StartTest.shown;
import static com.talnebex.manmamanam.content.android.module.login.StartTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talnebex.manmamanam.content.android.AndroidUtilities;
import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.StandardActivity;
import com.talnebex.manmamanam.content.android.module.content.ContentActivity;
import com.talnebex.manmamanam.content.android.module.content.SelectTopicsFragment;
import com.talnebex.manmamanam.content.common.Constants;
import com.talnebex.manmamanam.content.common.entity.LoginResponse;
import com.talnebex.manmamanam.content.common.entity.User;
import com.talnebex.manmamanam.content.model.UserConfig;
import com.talnebex.manmamanam.content.model.server.cloud.http.HttpQueryBuilder;
import com.talnebex.manmamanam.content.service.PageService;
import com.talnebex.manmamanam.content.service.UserService;
import com.talnebex.manmamanam.content.testsupport.ServerTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import stubserver.StubServer;

/**
 * Log in, verify, enter the name, pick topics: the login screens as a new user meets them, against
 * the stand-in server.
 */
public class LoginTest extends ServerTest {

    static LoginActivity openLoginScreen() {
        final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The first fragment is added after setup, so tests must not touch the phone field before
        // this wait.
        idleUntil(() -> shown(activity) instanceof LoginFragment);
        return activity;
    }

    /**
     * Format errors come back at once, as a dialog; an accepted number goes to the server
     * asynchronously.
     */
    static void submitNumber(LoginActivity activity, String number) {
        ((EditText) activity.findViewById(R.id.loginPhoneNumber)).setText(number);
        activity.findViewById(R.id.submitButton).performClick();
    }

    static View view(LoginActivity activity, int id) {
        // The lookup is scoped to the shown fragment's view, so ids used on several screens, such
        // as submitButton, find the current screen's view.
        return shown(activity).getView().findViewById(id);
    }

    @Test
    public void aWrongNumberGetsADialogAndARightOneOpensTheCodeScreen() {
        String phone = newPhoneNumber();
        final LoginActivity activity = openLoginScreen();

        // With a phone such as 09121234567, this sends 8121234567, ten digits not starting with 9.
        // It is rejected by an "incorrect mobile number" dialog.
        submitNumber(activity, "8" + phone.substring(2));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("شماره تلفن همراه وارد شده صحیح نیست.", shadowOf(dialog).getMessage().toString());
        dialog.dismiss();
        // 19121234567 is rejected too: a new dialog appears and no code is issued to the number.
        submitNumber(activity, "1" + phone.substring(1));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != dialog);
        assertNull(lastLoginCode(phone));

        // Ten digits from 9: the number without its leading 0; first with no server to answer.
        HttpQueryBuilder.setServerAddress(unreachableAddress());
        submitNumber(activity, phone.substring(1));
        final String failed = activity.getString(R.string.serverConnectionFailed);
        // The unreachable server gives the serverConnectionFailed toast, and the screen stays on
        // the number entry.
        idleUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(activity) instanceof LoginFragment);
        HttpQueryBuilder.setServerAddress(server().address());
        submitNumber(activity, phone.substring(1));
        idleUntil(() -> shown(activity) instanceof LoginVerificationFragment);
        assertTrue(lastLoginCode(phone) != null);
        assertTrue(((TextView) view(activity, R.id.txtConfirmPhone)).getText().toString().contains(phone.substring(1)));
    }

    @Test
    public void theCodeIsCheckedAndTheRightOneSavesTheSession() {
        String phone = newPhoneNumber();
        final LoginActivity activity = openLoginScreen();
        submitNumber(activity, phone);
        idleUntil(() -> shown(activity) instanceof LoginVerificationFragment);
        EditText code = (EditText) view(activity, R.id.loginVerificationCode);
        View submit = view(activity, R.id.submitButton);

        // An empty code is refused at once with a "please enter the activation code" toast, before
        // any server call.
        submit.performClick();
        assertEquals("لطفا کد فعال سازی را وارد نمایید.", ShadowToast.getTextOfLatestToast());
        // The server's codes have five digits from 10000.
        code.setText("00000");
        submit.performClick();
        idleUntil(() -> "کد تایید درست نیست.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(activity.getFromPreferences());

        code.setText(lastLoginCode(phone));
        submit.performClick();
        // The right code saves a successful response with filledProfile false, so the flow moves
        // on to the name screen.
        idleUntil(() -> shown(activity) instanceof EnterInfoFragment);
        LoginResponse saved = activity.getFromPreferences();
        assertTrue(saved.isSuccessful);
        assertFalse(saved.filledProfile);
        assertTrue(server().isValidSession(saved.UserId, saved.sessionId, saved.sessionSecret));
    }

    @Test
    public void anIncomingSmsFillsInTheCodeAndVerifies() {
        String phone = newPhoneNumber();
        final LoginActivity activity = openLoginScreen();
        submitNumber(activity, phone);
        idleUntil(() -> shown(activity) instanceof LoginVerificationFragment);
        EditText code = (EditText) view(activity, R.id.loginVerificationCode);

        // A message not in the login format must leave the code field empty and the screen
        // unchanged.
        receiveSms("login code, coming soon");
        assertEquals("", code.getText().toString());
        assertTrue(shown(activity) instanceof LoginVerificationFragment);

        // StubServer.loginMessage gives the text in the form the app reads. The code is typed in
        // for the user and verification proceeds without a click.
        receiveSms(StubServer.loginMessage(lastLoginCode(phone)));
        assertEquals(lastLoginCode(phone), code.getText().toString());
        idleUntil(() -> shown(activity) instanceof EnterInfoFragment);
        LoginResponse saved = activity.getFromPreferences();
        assertTrue(server().isValidSession(saved.UserId, saved.sessionId, saved.sessionSecret));
    }

    /** Broadcasts SMS_RECEIVED with one GSM SMS-DELIVER PDU whose UCS-2 body is the text. */
    static void receiveSms(String text) {
        // UCS-2 is 16 bits per character, high byte first, with no byte-order mark, which UTF_16BE
        // produces for characters of the basic plane.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // No service centre; SMS-DELIVER; sender "1234"; protocol 0; UCS-2; time stamp 26-12-17 12:00:00.
        pdu.write(new byte[]{0x00, 0x04, 0x04, (byte) 0x81, 0x21, 0x43, 0x00, 0x08, 0x62, 0x21, 0x71, 0x21, 0x00, 0x00, 0x00}, 0, 15);
        // For UCS-2 the user-data length counts bytes, so the 23-character "login code, coming
        // soon" gives 46. Only the low 8 bits are written, so body.length must fit in one byte.
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        // "pdus" and "format" are the extras from which SMS_RECEIVED receivers rebuild the
        // messages.
        sms.putExtra("pdus", new Object[]{pdu.toByteArray()});
        sms.putExtra("format", "3gpp");
        ApplicationContext.getInstance().sendBroadcast(sms);
        // Receivers run on the main looper; idling delivers the broadcast before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anInstallThatVerifiedBeforeLogsInWithoutACodeAndKeepsTheSession() {
        String phone = newPhoneNumber();
        LoginActivity activity = openLoginScreen();
        // The account is made, with a profile, after the login screen is open. Clearing the saved
        // response and the in-memory session then leaves the server's record of this installation
        // as the only link.
        LoginResponse first = logInWithProfile(phone, "نرگس", "امینی");
        // The session is lost, the installation stays.
        ApplicationContext.getInstance().removeFromPreferences("PREF_LOGIN_RESPONSE");
        UserConfig.currentUserSession = null;

        submitNumber(activity, phone);
        // No verification screen is expected. The same UserId returns with a session the server
        // accepts.
        idleUntil(() -> started(ContentActivity.class));
        LoginResponse saved = activity.getFromPreferences();
        assertEquals(first.UserId, saved.UserId);
        assertTrue(server().isValidSession(saved.UserId, saved.sessionId, saved.sessionSecret));
    }

    @Test
    public void bothNamesAreNeededAndGoToTheServer() {
        LoginResponse me = logIn(newPhoneNumber());
        // The response saved by logIn has no filled profile, so the activity opens straight on the
        // name screen.
        final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idleUntil(() -> shown(activity) instanceof EnterInfoFragment);
        EditText family = (EditText) view(activity, R.id.txtFamily);
        ((EditText) view(activity, R.id.txtName)).setText("زهرا");
        // A single space counts as empty and gives the "first and last name are required" toast,
        // with no server call.
        family.setText(" ");
        view(activity, R.id.submitButton).performClick();
        assertEquals("وارد کردن نام و نام خانوادگی الزامی است.", ShadowToast.getTextOfLatestToast());

        family.setText("کریمی");
        view(activity, R.id.submitButton).performClick();
        idleUntil(() -> shown(activity) instanceof SelectTopicsFragment);
        assertEquals("زهرا", server().user(me.UserId).FirstName);
        assertEquals("کریمی", server().user(me.UserId).LastName);
        assertTrue(activity.getFromPreferences().filledProfile);
    }

    /** The names' answer comes once the screen is gone (its server held): nothing opens from the old screen. */
    @Test
    public void namesAnsweredAfterTheScreenClosedOpenNothing() {
        LoginResponse me = logIn(newPhoneNumber());
        // With passedIntro set, a successful answer would go straight to ContentActivity, so a
        // reaction from the old screen would show up as that start.
        me.passedIntro = true;
        StandardActivity.saveInPreferences(me, Constants.ENCRYPT_SHARED_PREFERENCES);
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        final LoginActivity activity = controller.get();
        idleUntil(() -> shown(activity) instanceof EnterInfoFragment);
        ((EditText) view(activity, R.id.txtName)).setText("زهرا");
        ((EditText) view(activity, R.id.txtFamily)).setText("کریمی");
        // The click and the destroy both happen while this thread holds the server object, so the
        // answer can come only after the screen is destroyed.
        synchronized (server()) {
            view(activity, R.id.submitButton).performClick();
            controller.pause().stop().destroy();
        }
        // The stored last name proves the request was handled. The following two seconds of idling
        // give any late callback time to run before the check.
        idleUntil(() -> "کریمی".equals(server().user(me.UserId).LastName));
        final long end = System.currentTimeMillis() + 2000;
        idleUntil(() -> System.currentTimeMillis() > end);
        assertFalse(started(ContentActivity.class));
    }

    @Test
    public void threeTopicsEnableConfirmWhichFollowsThemAndOpensTheMainScreen() {
        LoginResponse me = logIn(newPhoneNumber());
        User user = new User();
        user.UserId = me.UserId;
        user.FirstName = "مینا";
        user.LastName = "رستمی";
        // The names are set on the server directly and filledProfile is saved, so the activity
        // opens on topic selection.
        ApplicationContext.getInstance().getService(UserService.class).setEnterInfo(user, me, AndroidUtilities.getCMC());
        me.filledProfile = true;
        StandardActivity.saveInPreferences(me, Constants.ENCRYPT_SHARED_PREFERENCES);

        final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Position 2 must be bound before tapTopic can find its view holder.
        idleUntil(() -> shown(activity) instanceof SelectTopicsFragment
                && ((RecyclerView) view(activity, R.id.gridList)).findViewHolderForAdapterPosition(2) != null);
        View confirm = view(activity, R.id.confirmSelectBtn);
        tapTopic(activity, 0);
        tapTopic(activity, 1);
        // The confirm button is enabled only at three chosen topics. Two keeps it off, a third
        // turns it on, untapping the third drops back to two and off, and tapping it again
        // restores three.
        assertFalse(confirm.isEnabled());
        tapTopic(activity, 2);
        assertTrue(confirm.isEnabled());
        tapTopic(activity, 2);
        assertFalse(confirm.isEnabled());
        tapTopic(activity, 2);
        assertTrue(confirm.isEnabled());

        confirm.performClick();
        idleUntil(() -> started(ContentActivity.class));
        assertTrue(activity.getFromPreferences().passedIntro);
        PageService pages = ApplicationContext.getInstance().getService(PageService.class);
        // Confirming must follow the chosen topics on the server and mark the intro as passed.
        assertTrue(pages.load(11).isSubscribed);
        assertTrue(pages.load(13).isSubscribed);
        assertFalse(pages.load(14).isSubscribed);
    }

    /** Taps the topic's picture and lets its 150 ms animation end. */
    static void tapTopic(LoginActivity activity, int position) {
        RecyclerView grid = (RecyclerView) view(activity, R.id.gridList);
        grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.itemImage).performClick();
        // 200 ms covers the 150 ms animation, so the selection has settled before the next tap or
        // check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }
}
