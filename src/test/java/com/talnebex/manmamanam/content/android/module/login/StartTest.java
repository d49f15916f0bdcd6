package com.talnebex.manmamanam.content.android.module.login;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.module.content.ContentActivity;
import com.talnebex.manmamanam.content.model.UserConfig;
import com.talnebex.manmamanam.content.testsupport.ServerTest;

import org.junit.Test;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Start: the launcher's splash leads to the login screen or, with a saved session, to the main
 * screen.
 */
public class StartTest extends ServerTest {

    static Fragment shown(LoginActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.loginContainer);
    }

    /**
     * Whether the app has started an activity of that class since the last look; intents with no
     * component (the permission request) are passed over.
     */
    static boolean started(Class<?> activityClass) {
        Intent intent;
        while ((intent = shadowOf(ApplicationContext.getInstance()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activityClass.getName()))
                return true;
        }
        return false;
    }

    @Test
    public void withNoSessionTheSplashLeadsToTheLoginScreen() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        final LoginActivity activity = controller.get();
        idleUntil(() -> shown(activity) instanceof LoginFragment);
        assertTrue(activity.findViewById(R.id.loginPhoneNumber).isShown());
    }

    @Test
    public void withASavedSessionTheLauncherOpensTheMainScreen() {
        logInWithProfile(newPhoneNumber(), "لیلا", "محمدی");
        // A new process: only the saved session is left.
        UserConfig.currentUserSession = null;
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idleUntil(() -> started(ContentActivity.class));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anotherScreenWithNoSavedSessionSendsToLogin() {
        ContentActivity main = Robolectric.buildActivity(ContentActivity.class).setup().get();
        assertTrue(started(LoginActivity.class));
        assertTrue(main.isFinishing());
    }
}
