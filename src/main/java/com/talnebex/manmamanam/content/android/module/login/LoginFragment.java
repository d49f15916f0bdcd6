/*
 * Runs the phone-number login. On attach it loads country data from an assets file and reads the
 * SIM country; on view creation it requests SMS and storage permissions as needed and wires the
 * submit actions. A submit validates the number, fetches network time and stops when the device
 * clock is more than two days off; otherwise it runs UserLoginTask, which logs in, fills the
 * intro-data cache and waits briefly for a registration id. The result either leads to
 * verification or saves the session in LoginActivity. One progress dialog spans both tasks and
 * also blocks repeated submits.
 */
package com.talnebex.manmamanam.content.android.module.login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.common.entity.IntroData;
import com.talnebex.manmamanam.content.common.entity.LoginResponse;
import com.talnebex.manmamanam.content.common.logger.Log;
import com.talnebex.manmamanam.content.service.LoginService;
import com.talnebex.manmamanam.content.service.PageService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class LoginFragment extends Fragment {

    /**
     * Intent action broadcast whenever SMS permission is known to be granted.
     */
    public static final String BROADCAST="SmsListener";

    /**
     * Login and page services come from the application's service registry when the fragment is
     * constructed.
     */
    LoginService loginService = ApplicationContext.getInstance()
            .getService(LoginService.class);

    /**
     * Country names only, filled in onAttach and sorted there.
     */
    private ArrayList<String> countriesArray = new ArrayList<>();
    private ArrayList<CountryAdapter.Country> countries = new ArrayList<>();
    /**
     * Maps a country name to its dialling code.
     */
    private HashMap<String, String> countriesMap = new HashMap<>();
    /**
     * Maps a country short name to its name; created anew on each attach.
     */
    private HashMap<String, String> languageMap;
    private EditText phoneField;
    private ProgressDialog dialog;
    private TextView codeField;
    private boolean ignoreOnPhoneChange = false;
    /**
     * Upper-cased SIM country ISO code, or null when no telephony service is available or reading
     * it fails.
     */
    private String telephonyCountry = null;

    View rootView;

    PageService pageService = ApplicationContext.getInstance().getService(PageService.class);

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        {
            languageMap = new HashMap<>();
            try {
                // Each line: code;shortName;name
                BufferedReader reader = new BufferedReader(new InputStreamReader(getResources().getAssets().open("countries.txt")));
                String line;
                String[] args;
                // Fields are split on ';' as code;shortName;name. A line with fewer than three
                // fields throws, which ends the read and keeps the entries already added.
                while ((line = reader.readLine()) != null) {
                    args = line.split(";");
                    // Inserted at the front, though the sort below reorders the list by name
                    // anyway.
                    countriesArray.add(0, args[2]);
                    countriesMap.put(args[2], args[0]);
                    languageMap.put(args[1], args[2]);
                    countries.add(new CountryAdapter.Country(args[2], args[1], args[0]));
                }
                reader.close();
            } catch (Exception e) {
                Log.e("tmessages", e.getMessage());
            }
            // Both lists are ordered with plain String.compareTo, which is case-sensitive and
            // compares by character code.
            Collections.sort(countries, new Comparator<CountryAdapter.Country>() {
                @Override
                public int compare(CountryAdapter.Country o1, CountryAdapter.Country o2) {
                    return o1.name.compareTo(o2.name);
                }
            });
            Collections.sort(countriesArray, new Comparator<String>() {
                @Override
                public int compare(String s, String s2) {
                    return s.compareTo(s2);
                }
            });
        }
        // Failures here are only logged, leaving telephonyCountry null.
        try {
            TelephonyManager telephonyManager = (TelephonyManager) ApplicationContext.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
            if(telephonyManager != null) {
                telephonyCountry = telephonyManager.getSimCountryIso().toUpperCase();
            }
        } catch (Exception e) {
            Log.e("tmessages", e.getMessage());
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is built once and returned again on later calls, so the listeners and
        // permission requests below run only on the first creation.
        if (this.rootView != null)
        {
            return this.rootView;
        }
        this.rootView = inflater.inflate(R.layout.fragment_login, container, false);

        // Runtime permissions apply from API 23; below that no request is made and storage and sms
        // stay false.
        if(Build.VERSION.SDK_INT >= 23 )
        {
            if (ApplicationContext.checkGroupPermissions(ApplicationContext.STORAGE_PERMISSIONS))
            {
                storage = true;
                ApplicationContext.getInstance().prepareDirectories();
            }

            if(ApplicationContext.checkGroupPermissions(ApplicationContext.SMS_PERMISSIONS))
            {
                sms = true;
                Intent smsIntent = new Intent(BROADCAST);
                getActivity().sendBroadcast(smsIntent);
            }

            // The request code says what is missing: 7 for all needed permissions, 6 for SMS only,
            // 5 for storage only. E.g. storage granted and SMS not gives code 6; when both are
            // granted nothing is requested.
            if (!sms && !storage)
                this.requestPermissions(ApplicationContext.ALL_NEEDED_PERMISSIONS, 7);
            else if(!sms && storage)
                this.requestPermissions(ApplicationContext.SMS_PERMISSIONS, 6);
            else if(!storage && sms)
                this.requestPermissions(ApplicationContext.STORAGE_PERMISSIONS, 5);
        }

        ImageView loginButton = (ImageView) this.rootView
                .findViewById(R.id.loginSubmitButton);

        phoneField = (EditText) rootView.findViewById(R.id.loginPhoneNumber);
        TextView termsTxt = (TextView) rootView.findViewById(R.id.termsAndConditionsTxt);
        termsTxt.setMovementMethod(LinkMovementMethod.getInstance());


        phoneField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean doneAction = false;

                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    // The keyboard's next action strips non-digits from both fields, whereas the
                    // two buttons below pass the prefix text unchanged.
                    attemptLogin(codeField.getText().toString().replaceAll("[^\\d]", ""),
                            phoneField.getText().toString().replaceAll("[^\\d]", ""));
                    doneAction = true;
                }
                return doneAction;
            }
        });

        codeField = (TextView) rootView.findViewById(R.id.loginPhonePrefix);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin(codeField.getText().toString(),
                        phoneField.getText().toString().replaceAll("[^\\d]", ""));
            }
        });

        rootView.findViewById(R.id.submitButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin(codeField.getText().toString(),
                        phoneField.getText().toString().replaceAll("[^\\d]", ""));
            }
        });

        return rootView;
    }

    /**
     * Set only in onCreateView from the grants already held, and used there to choose which
     * request to send.
     */
    boolean storage=false,sms=false;
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 5 asked for storage alone, so only the first result is checked.
        if (requestCode == 5)
        {
            if(grantResults.length>0)
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    ApplicationContext.getInstance().prepareDirectories();
                }
        }
        else if (requestCode == 6) {
            // Code 6 asked for SMS alone; a grant triggers the same broadcast that is sent when
            // SMS was already allowed.
            if (grantResults.length > 0)
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent smsIntent = new Intent(BROADCAST);
                    getActivity().sendBroadcast(smsIntent);
                }
        }
        else if (requestCode == 7)
        {
            // Code 7 needs at least two results; the code reads index 0 as the SMS grant and index
            // 1 as the storage grant, so the order of ALL_NEEDED_PERMISSIONS has to match.
            if (grantResults.length > 1)
            {
                if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    Intent smsIntent = new Intent(BROADCAST);
                    getActivity().sendBroadcast(smsIntent);
                }
                if(grantResults[1] == PackageManager.PERMISSION_GRANTED)
                {
                    ApplicationContext.getInstance().prepareDirectories();
                }
            }
        }
    }

    /**
     * Validates locally, then checks the clock off the main thread, and only after that starts
     * UserLoginTask; an empty prefix or number returns without any message.
     */
    public void attemptLogin(final String phonePrefix, final String phoneNumber) {

        if (TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(phonePrefix)) {
            return;
        }

        // Accepts 10 digits starting with "9" or 11 digits starting with "09"
        if ((phoneNumber.trim().length() < 10 || phoneNumber.trim().length() > 11)
                || (phoneNumber.trim().length() == 11
                && !phoneNumber.trim().startsWith("09"))
                || (phoneNumber.trim().length() == 10 && !phoneNumber
                .trim().startsWith("9"))) {
            // For example, "9121234567" (10 digits starting with 9) and "09121234567" (11 digits
            // starting with 09) pass, while "8121234567" or a 12-digit number reaches this alert.
            String msg = "شماره تلفن همراه وارد شده صحیح نیست.";
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                    .create();
            alertDialog.setTitle("خطا");
            alertDialog.setMessage(msg);
            alertDialog.setButton(android.app.AlertDialog.BUTTON_NEUTRAL,
                    "خب", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            return;
                        }
                    });
            alertDialog.show();
            return;
        }
        // A login still waiting behind its progress dialog is not started a second time.
        if (dialog != null && dialog.isShowing())
            return;

        // The progress dialog created in onPreExecute stays up through UserLoginTask, whose
        // onPostExecute dismisses it.
        new AsyncTask<Void, Void, Long>()
        {
            @Override
            protected void onPreExecute() {
                dialog = ProgressDialog.show(getActivity(), "",
                        "لطفا شکیبا باشید...", true, true);
                dialog.show();
            }

            @Override
            protected Long doInBackground(Void... params) {
                // Network time in milliseconds; the check below treats zero or a negative value as
                // no time available and logs in anyway.
                return LoginActivity.getSntpTime();
            }

            @Override
            protected void onPostExecute(Long now) {
                // Refuse to log in when the device clock is off by more than two days
                if (now > 0 && (Math.abs(now - System.currentTimeMillis()) > 172800000))
                {
                    // When the clock is off, the dialog closes before the set-time prompt appears
                    // and no login is started.
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        dialog.dismiss();
                        ApplicationContext.createSetTimeDialog(activity, getResources().getString(R.string.app_name));
                    }
                }
                else
                    new UserLoginTask(phonePrefix, phoneNumber).execute();
            }
        }.execute();

    }

    /**
     * Performs the login request on a background thread with the prefix and number captured at
     * submit time.
     */
    public class UserLoginTask extends
            AsyncTask<Void, Void, LoginResponse> {
        private final String phonePrefix;
        private final String phoneNumber;

        public UserLoginTask(String phonePrefix, String phoneNumber) {
            this.phoneNumber = phoneNumber;
            this.phonePrefix = phonePrefix;
        }

        @Override
        protected LoginResponse doInBackground(Void... params) {
            // Verification is always requested by SMS, with English as the language.
            String verificationType = "sms";
            String lang = "en";
            LoginResponse res = loginService.login(phonePrefix, phoneNumber,
                    verificationType, lang);
            // Same cache-or-fetch step as the profile screen, so the intro data is ready after
            // either path.
            IntroData introData = ApplicationContext.getInstance().getCachedIntroData();
            if (introData == null)
            {
                introData = pageService.getIntroData();
                ApplicationContext.getInstance().setCachedIntroData(introData);
            }

            // Wait briefly for the push registration id to become available
            int count = 0;
            // Polls once a second while no registration id is set; count runs from 0 to 5, so at
            // most six sleeps, about six seconds, and the login result is returned whether or not
            // an id arrived.
            while (ApplicationContext.getInstance().getRegistrationID() == null && count <= 5)
            {
                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException ignored) {}
                count++;
            }
            return res;
        }

        @Override
        protected void onPostExecute(LoginResponse loginResponse) {
            // Does nothing when the fragment has lost its activity; the dialog is dismissed only
            // while the fragment is attached and the dialog still shows.
            if(getActivity() != null)
            {
                if(isAdded() && dialog != null && dialog.isShowing())
                    dialog.dismiss();

                // A null response means the server could not be reached and is reported as a
                // connection failure; a response with isSuccessful false is reported as unable to
                // log in.
                if (loginResponse != null)
                {
                    if (loginResponse.isSuccessful)
                    {
                        successfulLogin(loginResponse, phonePrefix, phoneNumber);
                    }
                    else
                    {
                        Toast.makeText(getActivity(), R.string.unableToLogin, Toast.LENGTH_SHORT).show();
                    }
                } else
                {
                    Toast.makeText(getActivity(), R.string.serverConnectionFailed, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Needs LoginActivity as its host; with no activity the response is dropped.
     */
    public void successfulLogin(LoginResponse loginResponse, String phonePrefix, String phoneNumber)
    {
            LoginActivity ac = (LoginActivity)getActivity();
        if (ac != null)
        {
            // UserId -1 goes to verification with the prefix and number the login sent. Any other
            // id saves the session and completes directly.
            if(loginResponse.getUserId() == -1)
            {
                ac.loadVerificationFragment(loginResponse, phonePrefix, phoneNumber);
            } else {
                ac.saveInPreferences(loginResponse);
                ac.successfulVerify(loginResponse);
            }
        }
    }
}
