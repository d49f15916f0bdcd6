/*
 * Drives the second login step: it shows the phone number entered earlier, takes a verification
 * code typed by the user or delivered through the SMS callback, and sends it to LoginService in a
 * background UserVerifyTask. newInstance packs the phone prefix, number and first LoginResponse
 * into arguments that onCreate reads back, and onCreate also turns on the global waiting-for-SMS
 * flag. A per-view Timer runs a once-a-second countdown that locks the resend button for 90
 * seconds and then enables SMS resend, plus a voice call when the response allows it. A successful
 * resend stores the new LoginResponse and restarts the countdown on the same Timer. A successful
 * verify is saved to preferences and handed to the hosting LoginActivity.
 */
package com.talnebex.manmamanam.content.android.module.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talnebex.manmamanam.content.android.AndroidUtilities;
import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.StandardActivity;
import com.talnebex.manmamanam.content.common.Constants;
import com.talnebex.manmamanam.content.common.callback.CallbackCenter;
import com.talnebex.manmamanam.content.common.callback.delegate.CallbackObserver;
import com.talnebex.manmamanam.content.common.entity.LoginResponse;
import com.talnebex.manmamanam.content.common.logger.Log;
import com.talnebex.manmamanam.content.service.LoginService;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Listens for didReceiveSmsCode only between onResume and onPause, so a code that arrives while
 * the fragment is paused is not filled in.
 */
public class LoginVerificationFragment extends Fragment implements CallbackObserver {
    private static final String PHONE_NUMBER = "PHONE_NUMBER";
    private static final String PHONE_PREFIX = "PHONE_PREFIX";
    private static final String LOGIN_RESPONSE = "LOGIN_RESPONSE";

    /**
     * Looked up once in the constructor and shared by the resend and verify background tasks.
     */
    private LoginService loginService;
    ImageView btnVerifyButton;
    Button callButton;
    EditText txtVerificationCode;
    TextView txtConfirmPhone;
    private String phonePrefix;
    private String phoneNumber;
    private LoginResponse loginResponse;
    Button submitButton;
    Button resendButton;
    Timer timer;
    /**
     * Read by resend's background call, so each click listener sets it before calling resend():
     * "sms" from the resend button, "voicecall" from the call button.
     */
    private String verificationType = "sms";
    private String lang = "en";

    public LoginVerificationFragment() {
        loginService = ApplicationContext.getInstance().getService(LoginService.class);
    }

    /**
     * The values go into the argument Bundle rather than fields, so onCreate reads them back from
     * there.
     */
    public static LoginVerificationFragment newInstance(String phonePrefix, String phoneNumber, LoginResponse loginResponse) {
        LoginVerificationFragment fragment = new LoginVerificationFragment();
        Bundle args = new Bundle();
        args.putString(PHONE_PREFIX, phonePrefix);
        args.putString(PHONE_NUMBER, phoneNumber);
        args.putSerializable(LOGIN_RESPONSE, loginResponse);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onPause() {
        CallbackCenter.getInstance().unregisterAll(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        CallbackCenter.getInstance().registerObserver(CallbackCenter.didReceiveSmsCode,this);
    }

    @Override
    public void onDestroyView() {
        // Each view starts its own countdown timer in onCreateView; its thread ends with the view.
        timer.cancel();
        super.onDestroyView();
    }

    @Override
    public void callback(int key, Object... params) {

        if (key == CallbackCenter.didReceiveSmsCode) {
            // Codes are ignored once attemptVerify has cleared the waiting flag, and also before
            // any view exists.
            if (!AndroidUtilities.isWaitingForSms() || txtVerificationCode == null)
                return;
            final String verificationCode = String.valueOf(params[0]);
            // The field update and the verify call are posted through the application handler
            // rather than run on the thread that delivered the callback.
            ApplicationContext.applicationHandler.post(new Runnable(){
                @Override
                public void run() {
                    txtVerificationCode.setText(verificationCode);
                    attemptVerify(verificationCode);
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            phonePrefix = getArguments().getString(PHONE_PREFIX);
            phoneNumber = getArguments().getString(PHONE_NUMBER);
            loginResponse = (LoginResponse) getArguments().getSerializable(LOGIN_RESPONSE);
            // The flag is only raised when arguments are present; attemptVerify and the back
            // button lower it, and a rejected code raises it again.
            AndroidUtilities.setWaitingForSms(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_login_verification, container, false);
        txtVerificationCode = rootView.findViewById(R.id.loginVerificationCode);
        txtConfirmPhone = rootView.findViewById(R.id.txtConfirmPhone);
        txtConfirmPhone.setText(String.format("تا لحظاتی دیگر  برای شما(%s) یک پیامک حاوی کد فعال سازی از طرف من مامانم ارسال می گردد. کد نمایش داده شده در آن را وارد نمایید.", phoneNumber));
        // Focus is requested in a post so it runs after the view has been attached, not during
        // inflation.
        txtVerificationCode.post(new Runnable() {
            @Override
            public void run() {
                txtVerificationCode.requestFocus();
            }
        });

        submitButton = rootView.findViewById(R.id.submitButton);
        resendButton = rootView.findViewById(R.id.resendButton);
        callButton = rootView.findViewById(R.id.callButton);
        // Each created view gets a new Timer, and onDestroyView cancels it. resend() schedules
        // later countdowns on this same Timer.
        timer = new Timer();
        // The call button stays hidden until the first countdown runs out.
        callButton.setVisibility(View.GONE);
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verificationType = "voicecall";
                resend();
            }
        });
        // Because the first run has no delay, the first tick shows 01:29 at once, not 01:30.
        timer.schedule(getResendTimerTask(), 0, 1000);

        btnVerifyButton = rootView.findViewById(R.id.loginSubmitButton);
        btnVerifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptVerify(txtVerificationCode.getText().toString());
            }
        });

        // The second submit button does the same as the image button: both verify whatever is in
        // the code field.
        rootView.findViewById(R.id.submitButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptVerify(txtVerificationCode.getText().toString());
            }
        });

        rootView.findViewById(R.id.loginBackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is lowered so a code arriving after the user leaves this screen is
                // ignored.
                AndroidUtilities.setWaitingForSms(false);
                Activity activity = LoginVerificationFragment.this.getActivity();
                if (activity != null){
                    // If onBackPressed throws IllegalStateException, the activity is finished
                    // instead.
                    try {
                        activity.onBackPressed();
                    } catch (IllegalStateException e) {
                        activity.finish();
                        Log.w("LoginVerificationFragment", "onBackPressed illegalState.");
                    }
                }
            }
        });
        return rootView;
    }

    @NonNull
    private TimerTask getResendTimerTask() {
        return new TimerTask() {
            // Each task keeps its own remaining time in milliseconds, so a countdown that resend()
            // restarts begins again at 90 seconds.
            long time = 1000 * 90;
            @Override
            public void run() {
                // The tick subtracts first. Runs 1 to 90 show 01:29 down to 00:00, and run 91
                // makes time -1000, which unlocks resend.
                time = time - 1000;
                ApplicationContext.applicationHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (time < 0) {
                            resendButton.setText("ارسال مجدد");
                            resendButton.setEnabled(true);
                            resendButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    verificationType = "sms";
                                    resend();
                                }
                            });
                            // The voice-call option follows the most recent LoginResponse, which a
                            // successful resend replaces.
                            if (loginResponse.voiceEnabled) {
                                callButton.setVisibility(View.VISIBLE);
                            } else {
                                callButton.setVisibility(View.GONE);
                            }
                            // This cancels only this TimerTask, not the Timer, so resend() can
                            // schedule a new countdown on it later.
                            cancel();
                        } else{
                            int minutes = (int)time / (1000 * 60);
                            // The remainder in seconds: for 89000 ms, minutes = 1 and seconds =
                            // (89000 - 60000) / 1000 = 29, giving "01:29".
                            int seconds = ((int)time - minutes * (1000 * 60)) / 1000;
                            resendButton.setEnabled(false);
                            resendButton.setText(String.format(Locale.US, "%02d:%02d", minutes, seconds));
                            callButton.setVisibility(View.GONE);
                        }
                    }
                });
            }
        };
    }

    private void resend() {
        new AsyncTask<Void, Void, LoginResponse>() {

            private ProgressDialog dialog;

            @Override
            protected LoginResponse doInBackground(Void... params) {
                // This runs off the UI thread. A null result means the request failed, and
                // onPostExecute shows serverConnectionFailed.
                return loginService.resend(phonePrefix, phoneNumber, verificationType, lang);
            }

            @Override
            protected void onPreExecute() {
                // The dialog is indeterminate and cancelable, and it is dismissed in onPostExecute
                // whatever the outcome.
                dialog = ProgressDialog.show(LoginVerificationFragment.this.getActivity(), "",
                        "لطفا شکیبا باشید...", true, true);
                dialog.show();
            }

            @Override
            protected void onPostExecute(LoginResponse loginResponse) {
                if (loginResponse != null) {
                    // Any non-null response replaces the stored one, even an unsuccessful one, so
                    // later verify calls and the voice check use it.
                    LoginVerificationFragment.this.loginResponse = loginResponse;
                    if (!loginResponse.isSuccessful) {
                        FragmentActivity activity = LoginVerificationFragment.this.getActivity();
                        if (activity != null)
                            Toast.makeText(activity, R.string.unableToLogin, Toast.LENGTH_SHORT).show();
                    } else if (getView() != null) {
                        // The click listener is removed until the new countdown reaches zero and
                        // installs it again. A view gone meanwhile took its timer with it.
                        resendButton.setEnabled(false);
                        resendButton.setOnClickListener(null);
                        timer.schedule(getResendTimerTask(), 0, 1000);
                    }
                } else {
                    FragmentActivity activity = LoginVerificationFragment.this.getActivity();
                    if (activity != null)
                        Toast.makeText(activity, R.string.serverConnectionFailed, Toast.LENGTH_SHORT).show();
                }

                // dismiss can throw if the dialog's window has already gone; that case is only
                // logged.
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    Log.w("Login", "Unable to dismiss dialog.");
                }
            }
        }.execute();

    }

    public void attemptVerify(String verificationCode) {

        // A null or empty code triggers a toast asking for the code and starts no task.
        if (verificationCode!= null && !verificationCode.isEmpty()) {
            // The flag is lowered before the request so SMS codes arriving during verification do
            // not start a second task.
            AndroidUtilities.setWaitingForSms(false);
            String phoneNumber = phonePrefix + this.phoneNumber;
            if (TextUtils.isEmpty(phoneNumber)) {
                return;
            }
            // The task is given the fragment's current values at the time of the call, so a later
            // resend does not change a request already in progress.
            UserVerifyTask userVerifyTask = new UserVerifyTask(loginResponse, phonePrefix, this.phoneNumber, verificationCode);
            userVerifyTask.execute((Void) null);
        }else {
            FragmentActivity activity = LoginVerificationFragment.this.getActivity();
            if (activity != null) {
                Toast.makeText(activity ,"لطفا کد فعال سازی را وارد نمایید." , Toast.LENGTH_SHORT).show();
            }
        }
    }

    public class UserVerifyTask extends AsyncTask<Void, Void, LoginResponse> {
        private final LoginResponse loginResponse;
        private final String phonePrefix;
        private final String phoneNumber;
        private final String verificationCode;

        private ProgressDialog dialog;

        public UserVerifyTask(LoginResponse loginResponse, String phonePrefix, String phoneNumber, String verificationCode) {
            this.loginResponse = loginResponse;
            this.phonePrefix = phonePrefix;
            this.phoneNumber = phoneNumber;
            this.verificationCode = verificationCode;
        }

        @Override
        protected void onPreExecute() {
            this.dialog = ProgressDialog.show(LoginVerificationFragment.this.getActivity(), "", "لطفا شکیبا باشید...", true, true);
            dialog.show();
        }

        @Override
        protected LoginResponse doInBackground(Void... params) {
            // This polls up to seven times with six one-second sleeps, so it waits about six
            // seconds at most. verify may then get a null registrationID.
            int i = 0;
            // Wait a few seconds for the push registration ID to become available
            while (ApplicationContext.getInstance().getRegistrationID() == null){
                if (i > 5)
                    break;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {

                }
                i++;
            }
            String registrationID = ApplicationContext.getInstance().getRegistrationID();
            // Only the token's hashCode is stored, as a string, not the token itself.
            if (registrationID != null)
                ApplicationContext.getInstance().saveInPreferences("PREF_LAST_REGISTRATION_TOKEN", String.valueOf(registrationID.hashCode()), false);
            return loginService.verify(loginResponse, this.phonePrefix, this.phoneNumber, this.verificationCode, AndroidUtilities.getCMC(),
                    registrationID, String.valueOf(ApplicationContext.getInstance().getVersionCode()));
        }

        @Override
        protected void onPostExecute(LoginResponse loginResponse) {
            Context contextActivity =  LoginVerificationFragment.this.getActivity();
            // The dialog is only dismissed while the fragment is still attached to an activity.
            if (contextActivity != null && LoginVerificationFragment.this.isAdded()){
                dialog.dismiss();}
            if (loginResponse != null) {
                if (loginResponse.isSuccessful()) {
                    // Both verify buttons get empty listeners, so taps after success cannot send
                    // the code again.
                    btnVerifyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });

                    submitButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });
                    StandardActivity.saveInPreferences(loginResponse, Constants.ENCRYPT_SHARED_PREFERENCES);
                    if (contextActivity != null) {
                        // The cast requires this fragment to be hosted by LoginActivity.
                        LoginActivity activity = (LoginActivity) contextActivity;
                        activity.successfulVerify(loginResponse);
                    }
                } else {
                    if (contextActivity != null) {
                        // After a rejected code the flag is raised again, so a newly received SMS
                        // code is filled in and verified.
                        AndroidUtilities.setWaitingForSms(true);
                        if (loginResponse.getMessage() != null){
                            Toast.makeText(contextActivity, loginResponse.getMessage(), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(contextActivity, "یک بار گذرواژه وارد شده غلط است.", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else {
                if (contextActivity != null) {
                    Toast.makeText(contextActivity, R.string.serverConnectionFailed, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
