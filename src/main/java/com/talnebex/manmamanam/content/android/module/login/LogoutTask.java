package com.talnebex.manmamanam.content.android.module.login;

import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.CAsyncTask;
import com.talnebex.manmamanam.content.android.StandardActivity;
import com.talnebex.manmamanam.content.service.UserService;

/**
 * Logs out on the server and, once the server confirms, clears the local session and data as
 * StandardActivity.localLogout does. The result tells whether the logout went through; the
 * caller opens the login screen.
 */
public class LogoutTask extends CAsyncTask<Void, Void, Boolean>
{
    @Override
    protected Boolean doInBackground(Void... params)
    {
        ApplicationContext applicationContext = ApplicationContext.getInstance();
        UserService userService = applicationContext.getService(UserService.class);
        // Clears the local database and the session when the server accepts the logout.
        boolean success = userService.logout(applicationContext, applicationContext.getRegistrationID());
        if (success)
            StandardActivity.clearSession();
        return success;
    }
}
