/*
 * Base activity for the app's screens: it installs the font named by the StandardText style
 * through Calligraphy and restores the signed-in user session from a semicolon-separated login
 * record in preferences, or sends the user to LoginActivity when none is stored. Between onResume
 * and onPause it registers as the application's current activity and as an observer of
 * errorResponseReceived, showing one alert dialog per distinct error code. It also holds the
 * logout sequence, two fragment-loading helpers and the read and write sides of the login record,
 * which must agree on field order.
 */
package com.talnebex.manmamanam.content.android;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.belvotix.core.android.widget.Utils;
import com.talnebex.manmamanam.content.android.module.login.LoginActivity;
import com.talnebex.manmamanam.content.common.Constants;
import com.talnebex.manmamanam.content.common.callback.CallbackCenter;
import com.talnebex.manmamanam.content.common.callback.delegate.CallbackObserver;
import com.talnebex.manmamanam.content.common.entity.LoginResponse;
import com.talnebex.manmamanam.content.common.entity.User;
import com.talnebex.manmamanam.content.common.entity.UserSession;
import com.talnebex.manmamanam.content.model.CacheSettings;
import com.talnebex.manmamanam.content.model.ChatSettings;
import com.talnebex.manmamanam.content.model.UserConfig;
import com.talnebex.manmamanam.content.service.UserService;

import java.util.UUID;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class StandardActivity extends AppCompatActivity implements CallbackObserver
{
    /**
     * Code of the error dialog now on screen, or 0 when none is shown; a repeat of this code is
     * dropped until a dialog button or a cancel puts it back to 0.
     */
    protected int lastErrorCode = 0;
    /**
     * Cancelling an error dialog (back or an outside tap) resets the code, as its buttons do.
     */
    private final DialogInterface.OnCancelListener resetErrorCodeOnCancel = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            lastErrorCode = 0;
        }
    };
    /**
     * Whether the login record is stored encrypted; fixed at construction from Constants, and used
     * by both getFromPreferences and the instance saveInPreferences.
     */
    private boolean encrypted;

    public StandardActivity() {
        encrypted = Constants.ENCRYPT_SHARED_PREFERENCES;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style's fontPath attribute becomes Calligraphy's global default font. The string is
        // read before recycle, so the TypedArray is no longer needed when the config is built.
        int[] attrs = new int[]{R.attr.fontPath};
        TypedArray ta = obtainStyledAttributes(R.style.StandardText, attrs);
        String font = ta.getString(0);
        ta.recycle();
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath(font)
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        // LoginActivity is excluded because initUserSession, finding no stored login, finishes the
        // task and starts LoginActivity; running it there would relaunch the login screen from
        // itself.
        if (!(this instanceof LoginActivity) && UserConfig.currentUserSession == null) {
            initUserSession();
        }
    }

    @Override
    public void callback(int id, Object... data)
    {
        // Only errorResponseReceived is handled, with data[0] as the int code and data[1] as the
        // message. The message sits in a one-element array so the anonymous Runnable can replace
        // it with a default. All dialog work is deferred through
        // ApplicationContext.applicationHandler instead of running in the caller's thread.
        if(id == CallbackCenter.errorResponseReceived)
        {
            final int errorCode = (int)data[0];
            final String[] errorMessage = {(String)data[1]};

            ApplicationContext.applicationHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The same error code arriving again is ignored until a dialog button, or
                    // cancelling the dialog, resets lastErrorCode to 0. A code of 0 therefore never
                    // shows a dialog. A finishing activity shows none.
                    if(errorCode != lastErrorCode && !isFinishing())
                    {
                        // Recorded before any dialog is built, so the same code arriving while the
                        // dialog is up is dropped.
                        lastErrorCode = errorCode;
                        // Code 1 gets a non-cancelable dialog with a single button, so the user
                        // can leave it only by logging out; a blank message is replaced by a
                        // default text.
                        if (errorCode == 1)
                        {
                            if (errorMessage[0] == null || errorMessage[0].trim().isEmpty())
                                errorMessage[0] = "لطفا دوباره وارد برنامه شوید.";

                            AlertDialog.Builder builder = new AlertDialog.Builder(StandardActivity.this)
                                    .setTitle("خطا در دسترسی")
                                    .setMessage(errorMessage[0]).setCancelable(false).setPositiveButton("خروج", new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            // Local data and preferences are cleared first, then
                                            // every activity in the task is finished and
                                            // LoginActivity is started from this one's context.
                                            lastErrorCode = 0;
                                            localLogout();
                                            ActivityCompat.finishAffinity(StandardActivity.this);
                                            Intent intent = new Intent(StandardActivity.this, com.talnebex.manmamanam.content.android.module.login.LoginActivity.class);
                                            startActivity(intent);
                                        }
                                    }).setIcon(android.R.drawable.ic_dialog_alert);
                            // Checked again because the activity may have started finishing after
                            // the outer check.
                            if(!isFinishing())
                                builder.show();
                        }
                        else if (errorCode == 11)
                        {
                            String msg;
                            if (errorMessage == null || errorMessage.length < 1 || errorMessage[0] == null || errorMessage[0].trim().isEmpty())
                                msg = "برای استفاده از این امکان، لطفا موجودی خود را افزایش دهید.";
                            else
                                msg = errorMessage[0];

                            AlertDialog.Builder builder = new AlertDialog.Builder(StandardActivity.this)
                                    .setTitle(Utils.persianNumbers("موجودی ناکافی"))
                                    .setMessage(msg).setCancelable(true)
                                    .setNegativeButton("بیخیال", new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            lastErrorCode = 0;
                                        }
                                    }).setPositiveButton("افزایش اعتبار", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            lastErrorCode = 0;
                                            ActionPerformer.showIncreaseCreditFragment(StandardActivity.this);
                                        }
                                    }).setOnCancelListener(resetErrorCodeOnCancel);
                            builder.show();
                        }
                        else if (errorMessage[0] != null && !errorMessage[0].trim().isEmpty())
                        {
                            AlertDialog.Builder builder = new AlertDialog.Builder(StandardActivity.this)
                                    .setTitle(Utils.persianNumbers("خطای شماره " + errorCode))
                                    .setMessage(errorMessage[0]).setCancelable(true).setPositiveButton("خب", new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            lastErrorCode = 0;
                                        }
                                    }).setOnCancelListener(resetErrorCodeOnCancel);
                            builder.show();
                        }
                        // Without a message no dialog shows, so the code is not kept.
                        else
                            lastErrorCode = 0;
                    }
                }
            });


        }
    }

    /**
     * Clears local user data through UserService, then runs the shared session teardown.
     */
    protected void localLogout() {
        UserService userService = ApplicationContext.getInstance().getService(UserService.class);
        userService.clearLocal(ApplicationContext.getInstance());
        clearSession();
    }

    /**
     * What a logout clears beside the local data (UserService.clearLocal). Order matters: FCM is
     * unregistered before preferences are cleared. The new installation id is written after the
     * clear, because writing it earlier would let the clear wipe it.
     */
    public static void clearSession() {
        ApplicationContext.getInstance().unregisterFCM();

        ApplicationContext.getInstance().clearSharedPreferences();
        // Observers of userLoggedOut run after preferences are cleared, so they already see empty
        // preferences.
        CallbackCenter.getInstance().notifyObservers(CallbackCenter.userLoggedOut);

        String NewInstallationId = UUID.randomUUID().toString();
        ApplicationContext.getInstance().saveInPreferences("PREF_INSTALLATION_ID", NewInstallationId, false);
        AndroidUtilities.resetCMC();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Views pick up the Calligraphy font only because the base context is wrapped here.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Loads a fragment into layoutId through the given activity's fragment manager. Without the
     * back stack, replace removes what the container holds and tags the new fragment. With it, add
     * keeps earlier fragments underneath, and the tag only names the back-stack entry. The in and
     * out animations are reused for pops. commitAllowingStateLoss lets this run after state is
     * saved, at the cost of the change being lost on restore; an IllegalStateException is printed,
     * not rethrown.
     */
    public void loadFragment(FragmentActivity activity, Fragment fragment, int layoutId, boolean addToStack, int outAnimation, int inAnimation)
    {
        FragmentManager manager = activity.getSupportFragmentManager();

        try {
            String tag;
            // A StandardFragment's tag holds its instance id, so two of the same class get
            // different tags; other fragments share their class name.
            if (fragment instanceof StandardFragment) {
                tag = ((StandardFragment) fragment).getUniqueTag();
            } else {
                tag = fragment.getClass().getName();
            }
            if (!addToStack) {
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.setCustomAnimations(inAnimation, outAnimation, inAnimation, outAnimation);
                transaction.replace(layoutId, fragment, tag).commitAllowingStateLoss();
            } else {
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.setCustomAnimations(inAnimation, outAnimation, inAnimation, outAnimation);
                transaction.add(layoutId, fragment).addToBackStack(tag).commitAllowingStateLoss();
            }

        }
        catch (IllegalStateException e){
            e.printStackTrace();
        }
    }

    /**
     * Same as the overload above, except that pops use their own animations: setCustomAnimations
     * takes enter, exit, popEnter, popExit.
     */
    public void loadFragment(FragmentActivity activity, Fragment fragment, int layoutId, boolean addToStack, int outAnimation, int inAnimation, int outPopAnimation, int inPopAnimation)
    {
        FragmentManager manager = activity.getSupportFragmentManager();

        try {
            String tag;
            if (fragment instanceof StandardFragment) {
                tag = ((StandardFragment) fragment).getUniqueTag();
            } else {
                tag = fragment.getClass().getName();
            }
            if (!addToStack) {
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.setCustomAnimations(inAnimation, outAnimation, inPopAnimation, outPopAnimation);
                transaction.replace(layoutId, fragment, tag).commitAllowingStateLoss();
            } else {
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.setCustomAnimations(inAnimation, outAnimation, inPopAnimation, outPopAnimation);
                transaction.add(layoutId, fragment).addToBackStack(tag).commitAllowingStateLoss();
            }

        }
        catch (IllegalStateException e){
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the login record from PREF_LOGIN_RESPONSE, or returns null when it has fewer than
     * five fields. An absent record reads as "", which splits into one field and so gives null.
     * "true;42;7;99;false;true" yields UserId 42, sessionId 7, sessionSecret 99, filledProfile
     * false and passedIntro true. With only five fields passedIntro is false. Fields 1 to 3 must
     * parse as longs, and a boolean field other than "true" in any case reads as false.
     */
    public LoginResponse getFromPreferences() {

        String master = ApplicationContext.getInstance().getFromPreferences("PREF_LOGIN_RESPONSE", "", encrypted);
        LoginResponse loginResponse;

        String[] splitted = master.split(";");

        if(splitted.length < 5) {
            loginResponse = null;
        } else {

            boolean isSuccessful = Boolean.parseBoolean(splitted[0]);
            long UserId = Long.parseLong(splitted[1]);
            long sessionId = Long.parseLong(splitted[2]);
            long sessionSecret = Long.parseLong(splitted[3]);
            boolean filledProfile = Boolean.parseBoolean(splitted[4]);

            loginResponse = new LoginResponse();

            loginResponse.UserId = UserId;
            loginResponse.sessionId = sessionId;
            loginResponse.sessionSecret = sessionSecret;
            loginResponse.isSuccessful = isSuccessful;
            loginResponse.filledProfile = filledProfile;

            if (splitted.length == 6)
                loginResponse.passedIntro = Boolean.parseBoolean(splitted[5]);
            else
                loginResponse.passedIntro = false;
        }

        return loginResponse;
    }

    /**
     * Writes with this activity's encrypted flag, matching what getFromPreferences reads with.
     */
    public void saveInPreferences(LoginResponse loginResponse) {
        saveInPreferences(loginResponse, encrypted);
    }

    /**
     * Always writes all six fields, so the result reads back with passedIntro set. Callers must
     * pass the same encrypted flag the reader uses, or the record will not read back.
     */
    public static void saveInPreferences(LoginResponse loginResponse, boolean encrypted) {

        String loginResponseString = "";
        // order :Success, userId, sessionId, sessionSecret, filledProfile, passedIntro
        loginResponseString += loginResponse.isSuccessful + ";";
        loginResponseString += loginResponse.UserId + ";";
        loginResponseString += loginResponse.sessionId + ";";
        loginResponseString += loginResponse.sessionSecret + ";";
        loginResponseString += loginResponse.filledProfile + ";";
        loginResponseString += loginResponse.passedIntro;

        ApplicationContext.getInstance().saveInPreferences("PREF_LOGIN_RESPONSE", loginResponseString, encrypted);
    }

    @Override
    protected void onPause()
    {
        // A paused activity stops receiving error callbacks, so no dialog is shown over a screen
        // that is not in front.
        clearReferences();
        CallbackCenter.getInstance().unregisterObserver(CallbackCenter.errorResponseReceived, this);
        super.onPause();
    }

    @Override
    protected synchronized void onResume()
    {
        super.onResume();
        // Set before the session check, so the current activity is this one even if
        // initUserSession sends the user to login.
        ApplicationContext.getInstance().setCurrentActivity(this);

        if (!(this instanceof LoginActivity) && UserConfig.currentUserSession == null) {
            initUserSession();
        }

        // Registered even when initUserSession has just finished the activity; the isFinishing
        // check in the callback then keeps dialogs from showing.
        CallbackCenter.getInstance().registerObserver(CallbackCenter.errorResponseReceived, this);
    }

    /**
     * Fills UserConfig's static session and settings from the stored login when it exists and
     * isSuccessful. Settings are read unencrypted, with defaults of content cache on, chat
     * auto-scroll on and media auto-download off. Otherwise every activity in the task is finished
     * and LoginActivity is started.
     */
    private void initUserSession()
    {
        //Restore user session
        LoginResponse loginResponse = getFromPreferences();
        if (loginResponse != null && loginResponse.isSuccessful) {
            User tmpUser = new User();
            tmpUser.UserId = loginResponse.UserId;
            UserConfig.currentUserSession = new UserSession(tmpUser, loginResponse.sessionId, loginResponse.sessionSecret);
            UserConfig.CMC = AndroidUtilities.getCMC();
            //cache
            UserConfig.cacheSettings = new CacheSettings();
            String b_cache = ApplicationContext.getInstance().getFromPreferences("PREF_CACHE_CONTENTS", String.valueOf(true), false);
            UserConfig.cacheSettings.contentCacheEnabled = Boolean.valueOf(b_cache);

            UserConfig.chatSettings = new ChatSettings();
            b_cache = ApplicationContext.getInstance().getFromPreferences("PREF_CHAT_AUTO_SCROLL", String.valueOf(true), false);
            UserConfig.chatSettings.isAutoScrollEnable = Boolean.valueOf(b_cache);

            b_cache = ApplicationContext.getInstance().getFromPreferences("PREF_CHAT_AUTO_DOWNLOAD_MEDIA", String.valueOf(false), false);
            UserConfig.chatSettings.isAutoDownloadEnabled = Boolean.valueOf(b_cache);

            UserService userService = ApplicationContext.getInstance().getService(UserService.class);
            userService.setCurrentUserLocal(loginResponse, AndroidUtilities.getCMC());
        } else {
            ActivityCompat.finishAffinity(this);
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy()
    {
        clearReferences();
        super.onDestroy();
    }

    /**
     * Clears the current activity only if it is still this one. When A starts B, B's onResume sets
     * B before A's onDestroy runs, so A leaves B in place.
     */
    private void clearReferences(){
        Activity currActivity = ApplicationContext.getInstance().getCurrentActivity();
        if (equals(currActivity)){
            ApplicationContext.getInstance().setCurrentActivity(null);
        }
    }

    /**
     * The actionBarSize dimension in pixels, truncated to int.
     */
    public int getActionBarSize()
    {
        return (int) getResources().getDimension(R.dimen.actionBarSize);
    }
}
