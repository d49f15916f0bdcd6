/*
 * Settings screen that shows the signed-in user's name, phone and picture and the balance of the
 * first wallet, with rows that open other settings pages, web pages, a tutorial reset or logout.
 * onCreateView binds the views, fills the profile through bindData, subscribes to login and
 * balance events in CallbackCenter and starts a wallet fetch, and onDestroyView drops those
 * subscriptions again. Profile data comes from a background profile load. The balance comes either
 * from GetMyWalletsTask or from balance events, and both paths end in updateBalance. The
 * waitForUpdate flag ties opening the profile screen to a rebind when this fragment becomes
 * visible again.
 */
package com.talnebex.manmamanam.content.android.module.content;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvotix.core.android.widget.Utils;
import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.CAsyncTask;
import com.talnebex.manmamanam.content.android.MediaController;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.StandardActivity;
import com.talnebex.manmamanam.content.android.StandardFragment;
import com.talnebex.manmamanam.content.android.module.login.LoginActivity;
import com.talnebex.manmamanam.content.android.module.login.LogoutTask;
import com.talnebex.manmamanam.content.android.module.profile.ProfileActivity;
import com.talnebex.manmamanam.content.android.module.wallet.IncreaseCreditFragment;
import com.talnebex.manmamanam.content.android.module.wallet.TransactionHistoryFragment;
import com.talnebex.manmamanam.content.common.Util;
import com.talnebex.manmamanam.content.common.callback.CallbackCenter;
import com.talnebex.manmamanam.content.common.callback.delegate.CallbackObserver;
import com.talnebex.manmamanam.content.common.entity.UserProfile;
import com.talnebex.manmamanam.content.common.entity.Wallet;
import com.talnebex.manmamanam.content.common.logger.Log;
import com.talnebex.manmamanam.content.model.UserConfig;
import com.talnebex.manmamanam.content.service.UserService;
import com.talnebex.manmamanam.content.service.WalletService;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

/**
 * Serves as the click listener for most rows and as the CallbackCenter observer for login and
 * balance events; both roles are wired in onCreateView.
 */
public class SettingFragment extends StandardFragment implements View.OnClickListener, CallbackObserver
{
    View rootView;
    ScrollView settingsScrollView;
    TextView txtPrivacy, txtTerms, txtNotification, txtContactUs, txtExit, txtCommonQuestions, txtCredit;
    View showBalanceLayout,reloadBtn;
    TextView txtIncreaseCredit, txtTransactionHistory;
    View LayoutShowProfile;
    TextView txtProfile_name , txtProfile_tel;
    ImageView profile_image;
    TextView txtCacheManagement;
    TextView txtChatManagement;
    TextView txtDeleteAccount;
    TextView txtTutorial;
    TextView txtApplicationName,txtApplicationVersion, txtCompany;
    /**
     * First wallet from the last GetMyWalletsTask that returned a non-empty list; it stays null
     * until then, and the credit and history actions check it.
     */
    Wallet userWallet;

    UserService userService = ApplicationContext.getInstance().getService(UserService.class);
    WalletService walletService = ApplicationContext.getInstance().getService(WalletService.class);
    MediaController mediaController = MediaController.getInstance();
    /**
     * Set when the profile screen is opened and cleared by fragmentBecameVisible after it rebinds,
     * so changes made on that screen show on return.
     */
    boolean waitForUpdate=false;
    /**
     * Events may arrive off the main thread, so each branch hands its view work to a UI-thread
     * runnable. The login branch only rebinds when a session exists, because bindData reads the
     * current user.
     */
    @Override
    public void callback(int key, final Object... params)
    {
        if(key== CallbackCenter.userLoggedIn)
        {
            if(UserConfig.currentUserSession!=null)
            {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bindData();
                    }
                });
            }
        }
        else if (key == CallbackCenter.balanceDidChanged){
            ApplicationContext.applicationHandler.post(new Runnable() {
                @Override
                public void run() {
                    // params[0] must be a boxed Long, which the cast unboxes; any other type
                    // throws ClassCastException and a null throws NullPointerException inside the
                    // posted runnable.
                    long newBalance = (long) params[0];
                    updateBalance(newBalance);
                }
            });
        }
    }

    /**
     * Picks the text colour by the sign of the balance and writes the absolute value with US digit
     * grouping, passed through Util.persianNumbers, with the minus sign placed after the digits.
     * Example: -12500 takes the last branch, Math.abs gives 12500, the formatter gives "12,500",
     * and the text is the label, the converted digits, then "-" and the suffix.
     */
    private void updateBalance(long newBalance) {
        String sign = "";

        if (newBalance == 0) {
            txtCredit.setTextColor(0xffeebb33);
        } else if (newBalance > 0) {
            txtCredit.setTextColor(0xff339922);
        } else {
            txtCredit.setTextColor(0xffcc2222);
            sign = "-";
        }
        txtCredit.setText("موجودی فعلی: "+Util.persianNumbers(NumberFormat.getNumberInstance(Locale.US).format(Math.abs(newBalance))) + sign + " تومان");
    }


    /**
     * The views must be found before any listener or bindData call, because bindData and
     * updateBalance write into txtProfile_name and txtCredit. Observers are registered after the
     * first bindData. The first wallet fetch runs last, once reloadBtn exists for its animation.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_setting, container, false);
        settingsScrollView = (ScrollView) rootView.findViewById(R.id.settingsScrollView);
        txtPrivacy = (TextView) rootView.findViewById(R.id.txtPrivacy);
        txtTerms = (TextView) rootView.findViewById(R.id.txtTerms);
        txtNotification = (TextView) rootView.findViewById(R.id.txtNotification);
        txtContactUs = (TextView) rootView.findViewById(R.id.txtContactUs);
        txtExit = (TextView) rootView.findViewById(R.id.txtLogout);
        txtCommonQuestions = (TextView) rootView.findViewById(R.id.txtCommonQuestions);
        txtCredit = (TextView) rootView.findViewById(R.id.txtCredit);
        showBalanceLayout = rootView.findViewById(R.id.showBalanceLayout);
        reloadBtn = rootView.findViewById(R.id.reloadBtn);
        txtIncreaseCredit = (TextView) rootView.findViewById(R.id.txtIncreaseCredit);
        txtTransactionHistory = (TextView) rootView.findViewById(R.id.txtTransactionHistory);
        LayoutShowProfile=rootView.findViewById(R.id.LayoutShowProfile);
        txtProfile_name = (TextView) rootView.findViewById(R.id.txtProfile_name);
        txtProfile_tel = (TextView) rootView.findViewById(R.id.txtProfile_tel);
        profile_image = (ImageView) rootView.findViewById(R.id.profile_image);
        txtCacheManagement = (TextView) rootView.findViewById(R.id.txtCacheManagement);
        txtChatManagement = (TextView) rootView.findViewById(R.id.txtChatManagement);
        txtDeleteAccount = (TextView) rootView.findViewById(R.id.txtDeleteAccount);

        txtTutorial = (TextView) rootView.findViewById(R.id.txtTutorial);

        txtApplicationName = (TextView) rootView.findViewById(R.id.txtApplicationName);
        txtApplicationVersion=(TextView)rootView.findViewById(R.id.txtApplicationVersion);
        txtCompany=(TextView) rootView.findViewById(R.id.txtCompany);
        // The version label is the string resource followed directly by the app's version name,
        // with no separator added here.
        txtApplicationVersion.setText(getString(R.string.versionName)+ApplicationContext.getInstance().getVersionName());
        txtCompany.setText(Utils.persianNumbers(getString(R.string.companyName)));

        txtPrivacy.setOnClickListener(this);
        txtTerms.setOnClickListener(this);
        txtTutorial.setOnClickListener(this);
        txtNotification.setOnClickListener(this);
        txtContactUs.setOnClickListener(this);
        txtExit.setOnClickListener(this);
        txtCommonQuestions.setOnClickListener(this);
        txtIncreaseCredit.setOnClickListener(this);
        txtTransactionHistory.setOnClickListener(this);
        LayoutShowProfile.setOnClickListener(this);
        txtCacheManagement.setOnClickListener(this);
        txtChatManagement.setOnClickListener(this);
        txtDeleteAccount.setOnClickListener(this);

       // Tapping the balance area reloads the wallets by hand, which spins reloadBtn until the
       // fetch ends.
       showBalanceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new GetMyWalletsTask().execute();
            }
        });
        bindData();
        CallbackCenter.getInstance().registerObserver(CallbackCenter.userLoggedIn, this);
        CallbackCenter.getInstance().registerObserver(CallbackCenter.balanceDidChanged,this);

        new GetMyWalletsTask().execute();
        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        // Unregistering before super means no login or balance callback reaches this fragment once
        // its views are torn down.
        CallbackCenter.getInstance().unregisterAll(this);
        super.onDestroyView();
    }

    /**
     * Rebinds only if the profile screen was opened since the last rebind; other visibility
     * changes keep the data already shown.
     */
    @Override
    public void fragmentBecameVisible() {
        super.fragmentBecameVisible();
        if(waitForUpdate) {
            bindData();
            this.waitForUpdate = false;
        }
    }


    public void refresh(){
        // The null check covers calls made before onCreateView has created the scroll view.
        if (settingsScrollView != null)
            settingsScrollView.fullScroll(ScrollView.FOCUS_UP);
    }
    /**
     * Shows the name from the session at once, then loads the full profile in the background and,
     * when it arrives, overwrites the name, picture and phone. Without a session it returns and
     * leaves the earlier text in place. A null profile, User or ContactInfo leaves the matching
     * views unchanged.
     */
    private void bindData()
    {
        if (UserConfig.currentUserSession == null) return;
        txtProfile_name.setText(UserConfig.currentUserSession.getUser().getFirstName()+" "+UserConfig.currentUserSession.getUser().getLastName());
        new AsyncTask<Long,Void,UserProfile>()
        {
            @Override
            protected UserProfile doInBackground(Long... params) {
                return userService.loadProfile(params[0]);
            }

            @Override
            protected void onPostExecute(UserProfile userProfile) {
                super.onPostExecute(userProfile);
                if(userProfile!=null)
                {
                    if(userProfile.User!=null)
                    {
                        txtProfile_name.setText(userProfile.User.getFirstName()+" "+userProfile.User.getLastName());
                        mediaController.loadImage(profile_image,userProfile.User.ProfilePic, R.drawable.samplepic_2);
                    }
                    if(userProfile.ContactInfo!=null)
                    {
                        txtProfile_tel.setText(userProfile.getContactInfo().getPhoneNumber());
                    }
                }
            }
        }.execute(UserConfig.currentUserSession.getUser().getUserId());
    }

    @SuppressLint("PrivateResource")
    @Override
    public void onClick(View v)
    {
        // Dispatches on the clicked view's id. Every navigation case casts getContext() to
        // StandardActivity, so the host must be one. The credit and history screens load into
        // R.id.root_layout and the other pages into R.id.settings_container, all with the same
        // four animations.
        switch (v.getId())
        {
            case R.id.LayoutShowProfile:
                // Set before launching so that fragmentBecameVisible reloads the profile on
                // return.
                waitForUpdate= true;
                Intent intent = new Intent(getContext(), ProfileActivity.class);
                intent.putExtra("USER", UserConfig.currentUserSession.getUser());
                // Started through the activity, so the result for request code 20 goes to the
                // activity's onActivityResult and not to this fragment's.
                getActivity().startActivityForResult(intent,20);
                break;

            case R.id.txtIncreaseCredit:
                IncreaseCreditFragment fragment = new IncreaseCreditFragment();
                Bundle bundle = new Bundle();
                // Without a loaded wallet the credit screen still opens, with wallet id 0.
                if (userWallet != null) {
                    bundle.putLong("PREF_WALLET_ID", userWallet.Id);
                } else {
                    bundle.putLong("PREF_WALLET_ID", 0);
                }
                fragment.setArguments(bundle);
                StandardActivity standardActivity = ((StandardActivity) getContext());
                standardActivity.loadFragment(standardActivity, fragment, R.id.root_layout, true, R.anim.fragment_out, R.anim.fragment_in, R.anim.fragment_pop_out, R.anim.fragment_pop_in);

                break;
            case R.id.txtTransactionHistory:
                // With no wallet yet, the tap only starts a new fetch; the user must tap again
                // after it finishes to open the history.
                if (userWallet != null) {

                    TransactionHistoryFragment transactionHistory = new TransactionHistoryFragment();
                    StandardActivity std = ((StandardActivity) getContext());

                    Bundle args = new Bundle();
                    args.putLong("walletId", userWallet.Id);

                    transactionHistory.setArguments(args);

                    std.loadFragment(std, transactionHistory, R.id.root_layout, true, R.anim.fragment_out, R.anim.fragment_in, R.anim.fragment_pop_out, R.anim.fragment_pop_in);

                }else {
                    new GetMyWalletsTask().execute();
                }
                break;
            case R.id.txtNotification:
                NotificationSettingFragment fragmentnotification = new NotificationSettingFragment();
                StandardActivity standardActivitynotification = ((StandardActivity) getContext());
                standardActivitynotification.loadFragment(standardActivitynotification, fragmentnotification, R.id.settings_container, true, R.anim.fragment_out, R.anim.fragment_in, R.anim.fragment_pop_out, R.anim.fragment_pop_in);
                break;

            case R.id.txtCacheManagement :
                ClearCacheFragment clearCacheFragment = new ClearCacheFragment();
                StandardActivity stdClear = ((StandardActivity) getContext());
                stdClear.loadFragment(stdClear, clearCacheFragment, R.id.settings_container, true, R.anim.fragment_out, R.anim.fragment_in, R.anim.fragment_pop_out, R.anim.fragment_pop_in);
                break;

            case R.id.txtChatManagement:
                ChatSettingsFragment chatSettingsFragment = new ChatSettingsFragment();
                StandardActivity stdChat = ((StandardActivity) getContext());
                stdChat.loadFragment(stdChat, chatSettingsFragment, R.id.settings_container, true, R.anim.fragment_out, R.anim.fragment_in, R.anim.fragment_pop_out, R.anim.fragment_pop_in);

                break;

            case R.id.txtTutorial:
                // Mark the showcase tutorials as not passed so they appear again after restart
                ApplicationContext.getInstance().saveInPreferences("PREF_SHOWCASE_PASSED_CONTENTITEMACTIVITY",String.valueOf(false),false);
                ApplicationContext.getInstance().saveInPreferences("PREF_SHOWCASE_PASSED_CONTENTA_CTIVITY",String.valueOf(false),false);
                ApplicationContext.getInstance().saveInPreferences("PREF_SHOWCASE_PASSED_PROFILE_ACTIVITY",String.valueOf(false),false);

                // Built on the shared custom_alert layout. Its OK and No buttons are plain views
                // inside that layout, so their listeners are set after show and the dialog has to
                // be closed by hand.
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
                View dialogView = getActivity().getLayoutInflater().inflate(R.layout.custom_alert,null);

                TextView tv = (TextView)dialogView.findViewById(R.id.alertDescription);

                TextView txtAlertTitle = (TextView) dialogView.findViewById(R.id.txtAlertTitle);

                txtAlertTitle.setText("توجه");
                tv.setText(R.string.txtCloseAppTutorial);
                dialogBuilder.setView(dialogView);
                final TextView txtNo = (TextView) dialogView.findViewById(R.id.txtNo);
                final TextView txtOk = (TextView) dialogView.findViewById(R.id.txtOk);
                final AlertDialog alertDialog = dialogBuilder.create();
                alertDialog.show();

                txtOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // finishAffinity closes this activity and the ones below it with the same
                        // affinity, so the showcase flags reset above take effect on the next
                        // launch.
                        ActivityCompat.finishAffinity(getActivity());
                    }
                });

                txtNo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        alertDialog.cancel();
                    }
                });

                break;

            case R.id.txtPrivacy:
                Bundle bundlePrivacy = new Bundle();
                bundlePrivacy.putString("URLAddress", "http://www.content-app.example/app/privacy/index.htm");
                WebViewFragment webViewFragmentPrivacy = new WebViewFragment();
                webViewFragmentPrivacy.setArguments(bundlePrivacy);
                StandardActivity standardActivityPrivacy = ((StandardActivity) getContext());
                standardActivityPrivacy.loadFragment(standardActivityPrivacy, webViewFragmentPrivacy, R.id.settings_container, true, R.anim.fragment_out, R.anim.fragment_in, R.anim.fragment_pop_out, R.anim.fragment_pop_in);
                break;
            case R.id.txtTerms:
                Bundle bundleTerms = new Bundle();
                bundleTerms.putString("URLAddress", "http://www.content-app.example/app/terms/index.htm");
                WebViewFragment webViewFragmentTerms = new WebViewFragment();
                webViewFragmentTerms.setArguments(bundleTerms);
                StandardActivity standardActivityTerms = ((StandardActivity) getContext());
                standardActivityTerms.loadFragment(standardActivityTerms, webViewFragmentTerms, R.id.settings_container, true, R.anim.fragment_out, R.anim.fragment_in, R.anim.fragment_pop_out, R.anim.fragment_pop_in);
                break;
            case R.id.txtCommonQuestions:
                Bundle bundleQs = new Bundle();
                bundleQs.putString("URLAddress", "http://www.content-app.example/app/privacy");
                WebViewFragment webViewFragmentQs = new WebViewFragment();
                webViewFragmentQs.setArguments(bundleQs);
                StandardActivity standardActivityQs = ((StandardActivity) getContext());
                standardActivityQs.loadFragment(standardActivityQs, webViewFragmentQs, R.id.settings_container, true, R.anim.fragment_out, R.anim.fragment_in, R.anim.fragment_pop_out, R.anim.fragment_pop_in);
                break;
            case R.id.txtContactUs:
                ContactUsFragment contactUsFragment = new ContactUsFragment();
                StandardActivity standardActivityContactUs = ((StandardActivity) getContext());
                standardActivityContactUs.loadFragment(standardActivityContactUs, contactUsFragment, R.id.settings_container, true, R.anim.fragment_out, R.anim.fragment_in, R.anim.fragment_pop_out, R.anim.fragment_pop_in);
                break;

            case R.id.txtLogout:
                // Same custom_alert dialog as the tutorial case, without setting a title.
                AlertDialog.Builder dialogBuilderLogout = new AlertDialog.Builder(getContext());
                View dialogViewLogout = getActivity().getLayoutInflater().inflate(R.layout.custom_alert,null);

                TextView tvLogout = (TextView)dialogViewLogout.findViewById(R.id.alertDescription);
                tvLogout.setText(R.string.txtLogoutWarning);
                dialogBuilderLogout.setView(dialogViewLogout);
                final TextView txtNoLogout = (TextView) dialogViewLogout.findViewById(R.id.txtNo);
                final TextView txtOkLogout = (TextView) dialogViewLogout.findViewById(R.id.txtOk);
                final AlertDialog alertDialogLogout = dialogBuilderLogout.create();
                alertDialogLogout.show();

                txtOkLogout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Logout runs in LogoutTask. The dialog is cancelled right after execute,
                        // without waiting for the result.
                        new LogoutTask()
                        {
                            @Override
                            protected void onPostExecute(Boolean success) {
                                super.onPostExecute(success);
                                final Activity activity = getActivity();
                                // The task can finish after the fragment is detached, so the
                                // activity and isAdded are checked before starting LoginActivity
                                // or showing a toast; otherwise only a warning is logged.
                                if (activity != null && isAdded()) {
                                    if (success) {
                                        Intent loginIntent = new Intent(activity, LoginActivity.class);
                                        startActivity(loginIntent);
                                        // Finishing the host means the settings activity is not
                                        // left on the stack under the login screen.
                                        activity.finish();
                                    } else {
                                        Toast.makeText(activity, "خطا هنگام خروج", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Log.w("SettingsFragment", "Activity is null.");
                                }
                            }
                        }.execute();
                        alertDialogLogout.cancel();
                    }
                });

                txtNoLogout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialogLogout.cancel();
                    }
                });
                break;
        }
    }


    /**
     * Fetches the user's wallets in the background while spinning reloadBtn; the first wallet
     * becomes userWallet and its balance is shown. Each run holds its own animation set, which is
     * stopped on success, on an empty result or on cancellation.
     */
    class GetMyWalletsTask extends CAsyncTask<Void, Void, List<Wallet>> {

        private AnimationSet anim;
        @Override
        protected void onPreExecute() {
            anim = new AnimationSet(true);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.setFillAfter(true);
            anim.setFillEnabled(true);

            // Four full turns (1440 degrees) per 1500 ms cycle around the button's centre,
            // repeated until onPostExecute or onCancelled clears it.
            RotateAnimation animRotate = new RotateAnimation(
                    0f, 1440f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            animRotate.setDuration(1500);
            animRotate.setRepeatCount(RotateAnimation.INFINITE);
            animRotate.setFillAfter(true);

            anim.addAnimation(animRotate);

            reloadBtn.startAnimation(anim);
        }

        @Override
        protected List<Wallet> doInBackground(Void... params) {
            return walletService.getMyWallets();
        }

        @Override
        protected void onPostExecute(List<Wallet> wallets) {
            anim.cancel();
            reloadBtn.clearAnimation();
            // A null or empty list keeps the previous userWallet and balance text; only the
            // spinner stops.
            if(wallets == null || wallets.isEmpty())
                return;

            // Only the first wallet in the list is used for the balance, credit and history.
            userWallet = wallets.get(0);

            updateBalance(userWallet.Balance);

        }

        @Override
        protected void onCancelled() {
            anim.cancel();
            reloadBtn.clearAnimation();

        }
    }

}
