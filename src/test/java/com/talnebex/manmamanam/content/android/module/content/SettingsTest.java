/*
 * Robolectric tests drive the settings tab of ContentActivity against the test server that
 * ServerTest runs. Each test logs a fresh phone number in, opens the tab through openSettings,
 * clicks a row, then checks what follows: the views, the saved preferences, the started intents,
 * the dialogs and toasts, and the server's own state. Sub-screens open into the settings_container
 * fragment slot, which subScreen reads. idleUntil waits out the asynchronous server answers.
 * Pointing HttpQueryBuilder at unreachableAddress makes the server's reply fail, so the same click
 * can be checked both refused and accepted.
 */
package com.talnebex.manmamanam.content.android.module.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.LinearLayout;

import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.module.login.LoginActivity;
import com.talnebex.manmamanam.content.android.module.login.LoginFragment;
import com.talnebex.manmamanam.content.android.module.profile.ProfileActivity;
import com.talnebex.manmamanam.content.common.entity.LoginResponse;
import com.talnebex.manmamanam.content.common.entity.User;
import com.talnebex.manmamanam.content.model.UserConfig;
import com.talnebex.manmamanam.content.model.server.cloud.http.HttpQueryBuilder;
import com.talnebex.manmamanam.content.testsupport.ServerTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

public class SettingsTest extends ServerTest {

    /** The main screen on its settings tab (page 0), its first-run tutorial already seen. */
    private static ContentActivity openSettings() {
        // The settings list can appear only after the main looper has run. Without the wait, the
        // findViewById calls in the tests could return null.
        final ContentActivity activity = openMainScreenOnTab(0).get();
        idleUntil(() -> activity.findViewById(R.id.settingsScrollView) != null);
        return activity;
    }

    /**
     * Null while the settings list itself shows: the chat test waits for null after a back press
     * to know the sub-screen was popped.
     */
    private static Fragment subScreen(ContentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    /**
     * The default is null, so a key that was never saved or was removed reads as null. Values are
     * kept as strings, which is why the tests compare against "true" and "false".
     */
    private static String pref(String key) {
        return ApplicationContext.getInstance().getFromPreferences(key, null, false);
    }

    @Test
    public void settingsTabShowsProfileAndReloadedBalanceAndResetsTutorials() {
        String phone = newPhoneNumber();
        LoginResponse login = logInWithProfile(phone, "زهرا", "امینی");
        addBalance(login.UserId, 12500);
        final ContentActivity activity = openSettings();
        final View settings = activity.findViewById(R.id.settingsScrollView);
        // Credit and phone are filled by separate asynchronous loads, so the wait covers both
        // before any assertion. The credit shows in Persian digits with a thousands separator:
        // 12500 becomes ۱۲,۵۰۰.
        idleUntil(() -> text(settings, R.id.txtCredit).contains("۱۲,۵۰۰")
                && !text(settings, R.id.txtProfile_tel).isEmpty());
        assertEquals("موجودی فعلی: ۱۲,۵۰۰ تومان", text(settings, R.id.txtCredit));
        assertEquals("زهرا امینی", text(settings, R.id.txtProfile_name));
        // The phone shows with country code 98 in place of the leading 0, so 09121234567 would
        // display as 989121234567.
        assertEquals("98" + phone.substring(1), text(settings, R.id.txtProfile_tel));
        settings.findViewById(R.id.LayoutShowProfile).performClick();
        // The profile opens for a result and carries the logged-in User as the serializable extra
        // "USER".
        Intent profile = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(login.UserId, ((User) profile.getSerializableExtra("USER")).UserId);

        // The 1000 is added on the server only. The credit reaches 12,500 + 1,000 = 13,500
        // (۱۳,۵۰۰) only if clicking the balance row fetches it again.
        addBalance(login.UserId, 1000);
        settings.findViewById(R.id.showBalanceLayout).performClick();
        idleUntil(() -> text(settings, R.id.txtCredit).contains("۱۳,۵۰۰"));

        // Set to "true" first so the tutorial row's reset to "false" is observable. The content
        // activity flag is read under its key exactly as spelled.
        ApplicationContext.getInstance().saveInPreferences("PREF_SHOWCASE_PASSED_PROFILE_ACTIVITY", "true", false);
        settings.findViewById(R.id.txtTutorial).performClick();
        assertEquals("false", pref("PREF_SHOWCASE_PASSED_PROFILE_ACTIVITY"));
        assertEquals("false", pref("PREF_SHOWCASE_PASSED_CONTENTA_CTIVITY"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.txtCloseAppTutorial), text(dialog.getWindow().getDecorView(), R.id.alertDescription));
    }

    @Test
    public void notificationSwitchChangesTheServerAndARefusalTurnsItBack() {
        LoginResponse login = logInWithProfile(newPhoneNumber(), "الهام", "جعفری");
        final ContentActivity activity = openSettings();
        // The sub-screen builds its three switch rows asynchronously, so the wait covers both the
        // fragment and the row count.
        activity.findViewById(R.id.txtNotification).performClick();
        idleUntil(() -> subScreen(activity) instanceof NotificationSettingFragment
                && ((LinearLayout) activity.findViewById(R.id.notificationSettingsContainer)).getChildCount() == 3);
        LinearLayout rows = (LinearLayout) activity.findViewById(R.id.notificationSettingsContainer);
        SwitchCompat comments = (SwitchCompat) rows.getChildAt(0);
        assertEquals("نظرها و پاسخ‌ها", comments.getText().toString());
        assertTrue(comments.isChecked());

        comments.setChecked(false);
        // Row 0 is checked against notification type 1 and row 1 against type 2 on the server.
        idleUntil(() -> !server().notificationEnabled(login.UserId, 1));

        // With no server to answer, the news switch's change must fail. The wait for it to be
        // checked again proves the refusal turns it back, and type 2 stays enabled on the server.
        // The comments switch keeps its earlier off state, so the revert touches only the failed
        // row.
        HttpQueryBuilder.setServerAddress(unreachableAddress());
        final SwitchCompat news = (SwitchCompat) rows.getChildAt(1);
        news.setChecked(false);
        idleUntil(() -> news.isChecked());
        assertEquals(activity.getString(R.string.msg_update_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(server().notificationEnabled(login.UserId, 2));
        assertFalse(comments.isChecked());
    }

    @Test
    public void clearCacheEmptiesTheCacheFolderAndContentCacheSwitchIsSaved() throws Exception {
        logInWithProfile(newPhoneNumber(), "مهسا", "نوری");
        // A 3000-byte file makes the cache non-empty, so the size label cannot read zero bytes.
        File cached = new File(ApplicationContext.getInstance().getCacheDir(), "media-42.tmb");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[3000]);
        }
        final ContentActivity activity = openSettings();
        activity.findViewById(R.id.txtCacheManagement).performClick();
        idleUntil(() -> subScreen(activity) instanceof ClearCacheFragment);
        View screen = subScreen(activity).getView();
        assertNotEquals(activity.getString(R.string.lbl_cache_size, "۰ B"), text(screen, R.id.txtCacheSize));

        // Pictures of the other tabs may be cached meanwhile: all that was there before must go.
        File[] before = ApplicationContext.getInstance().getCacheDir().listFiles();
        screen.findViewById(R.id.clearCacheBtn).performClick();
        // The toast ending "…freed from memory." marks the end of clearing; only after it can the
        // files be checked as gone.
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().endsWith("از حافظه آزاد شد."));
        for (File file : before)
            assertFalse(file.getName(), file.exists());

        ((SwitchCompat) screen.findViewById(R.id.contentCacheSwitch)).setChecked(false);
        assertEquals("false", pref("PREF_CACHE_CONTENTS"));
        assertFalse(UserConfig.cacheSettings.contentCacheEnabled);
    }

    @Test
    public void chatSwitchesAreSavedAndContactUsOpensMail() {
        logInWithProfile(newPhoneNumber(), "پریسا", "قاسمی");
        final ContentActivity activity = openSettings();
        activity.findViewById(R.id.txtChatManagement).performClick();
        idleUntil(() -> subScreen(activity) instanceof ChatSettingsFragment);
        View screen = subScreen(activity).getView();
        SwitchCompat autoScroll = (SwitchCompat) screen.findViewById(R.id.autoScrollSwitch);
        SwitchCompat autoDownload = (SwitchCompat) screen.findViewById(R.id.autoDownloadSwitch);
        // Each switch is flipped from whatever it starts at, so the test holds for any default.
        // The preference must match synchronously.
        autoScroll.setChecked(!autoScroll.isChecked());
        autoDownload.setChecked(!autoDownload.isChecked());
        assertEquals(String.valueOf(autoScroll.isChecked()), pref("PREF_CHAT_AUTO_SCROLL"));
        assertEquals(String.valueOf(autoDownload.isChecked()), pref("PREF_CHAT_AUTO_DOWNLOAD_MEDIA"));

        // Back pops the chat sub-screen and leaves the settings list, which has the contact row.
        activity.onBackPressed();
        idleUntil(() -> subScreen(activity) == null);
        activity.findViewById(R.id.txtContactUs).performClick();
        idleUntil(() -> subScreen(activity) instanceof ContactUsFragment);
        subScreen(activity).getView().findViewById(R.id.txtEmail).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        // The contact email opens as ACTION_SENDTO with a mailto: URI built from the contact_email
        // string.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + activity.getString(R.string.contact_email), mail.getDataString());
    }

    @Test
    public void logoutNeedsTheServersConsentThenOpensTheLoginScreenWithNoSession() {
        LoginResponse login = logInWithProfile(newPhoneNumber(), "نازنین", "حیدری");
        final ContentActivity activity = openSettings();

        // Refused (server unreachable): the session stays.
        HttpQueryBuilder.setServerAddress(unreachableAddress());
        confirmLogout(activity);
        idleUntil(() -> "خطا هنگام خروج".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        assertNotNull(UserConfig.currentUserSession);
        assertTrue(server().isValidSession(login.UserId, login.sessionId, login.sessionSecret));

        // With the server back, logout ends the session on both sides and removes the saved login
        // response. The main screen finishes and LoginActivity is started.
        HttpQueryBuilder.setServerAddress(server().address());
        confirmLogout(activity);
        idleUntil(activity::isFinishing);
        assertNull(UserConfig.currentUserSession);
        assertFalse(server().isValidSession(login.UserId, login.sessionId, login.sessionSecret));
        assertNull(pref("PREF_LOGIN_RESPONSE"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        // The login screen is built from the very intent that was started. It must come up on
        // LoginFragment with the phone field visible, so no session remains to skip it.
        final LoginActivity login2 = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        idleUntil(() -> login2.getSupportFragmentManager().findFragmentById(R.id.loginContainer) instanceof LoginFragment);
        assertTrue(login2.findViewById(R.id.loginPhoneNumber).isShown());
    }

    /**
     * Called twice by the logout test. Each call opens a new dialog, which is then the latest one,
     * so the warning check and the OK click always act on the fresh dialog.
     */
    private static void confirmLogout(ContentActivity activity) {
        activity.findViewById(R.id.txtLogout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.txtLogoutWarning), text(dialog.getWindow().getDecorView(), R.id.alertDescription));
        dialog.findViewById(R.id.txtOk).performClick();
    }
}
