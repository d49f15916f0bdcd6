/*
 * Collects the user's first and last name after login and submits them under the user id from the
 * login response. A submit tap checks that both fields are filled, then a background task makes
 * sure the intro data is cached and sends the profile through the user service. On success the
 * fragment marks the profile as filled, saves the response in the hosting LoginActivity and
 * completes the login there. The fragment must be created with a LoginResponse argument and hosted
 * by LoginActivity.
 */
package com.talnebex.manmamanam.content.android.module.login;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.belvotix.core.android.widget.Utils;
import com.talnebex.manmamanam.content.android.AndroidUtilities;
import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.CAsyncTask;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.common.entity.IntroData;
import com.talnebex.manmamanam.content.common.entity.LoginResponse;
import com.talnebex.manmamanam.content.common.entity.User;
import com.talnebex.manmamanam.content.service.PageService;
import com.talnebex.manmamanam.content.service.UserService;

public class EnterInfoFragment extends Fragment {
    private LoginResponse loginResponse;
    private EditText txtName,txtFamily;
    /**
     * Resolved from the application's service registry when the fragment object is constructed,
     * before any view exists.
     */
    PageService pageService = ApplicationContext.getInstance().getService(PageService.class);
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_enter_info, container, false);
        // The LoginResponse must be passed under this key; its UserId is read on submit and its
        // filledProfile flag may be changed afterwards.
        this.loginResponse = (LoginResponse) this.getArguments().getSerializable("LOGIN_RESPONSE_TO_FRAGMENT");

        txtName = (EditText)rootView.findViewById(R.id.txtName);
        txtFamily = (EditText)rootView.findViewById(R.id.txtFamily);

        // Both fields share one input filter from the widget utilities, applied before focus moves
        // to the name field.
        txtName.setFilters(new InputFilter[] { Utils.nameAndFamilyFilter});
        txtFamily.setFilters(new InputFilter[] { Utils.nameAndFamilyFilter });
        txtName.requestFocus();

        // Both buttons run the same submit logic.
        rootView.findViewById(R.id.loginSubmitButton).setOnClickListener(submitListener);
        rootView.findViewById(R.id.submitButton).setOnClickListener(submitListener);
        return rootView;
    }

    View.OnClickListener submitListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            final String name = txtName.getText().toString();
            final String family = txtFamily.getText().toString();
            final LoginActivity ac = (LoginActivity)getActivity();
            if(ac != null) {
                // Whitespace-only input counts as empty: only a long toast is shown and nothing is
                // sent.
                if (name.trim().isEmpty() || family.trim().isEmpty()) {
                    Toast.makeText(ac, "وارد کردن نام و نام خانوادگی الزامی است.", Toast.LENGTH_LONG).show();
                }
                else
                {
                    User user = new User();
                    final UserService userService = ApplicationContext.getInstance().getService(UserService.class);
                    user.FirstName = name;
                    user.LastName = family;
                    // Ties the submitted profile to the user id the login returned.
                    user.UserId = loginResponse.UserId;

                    new CAsyncTask<User, Void, User>() {
                        private ProgressDialog dialog;

                        @Override
                        protected void onPreExecute() {
                            dialog = ProgressDialog.show(getActivity(), "",
                                    "لطفا شکیبا باشید...", true, true);
                            dialog.show();
                        }

                        @Override
                        protected User doInBackground(User... params) {

                            // Intro data is fetched from the page service only when the cache is
                            // empty, then stored so later screens can reuse it.
                            IntroData introData = ApplicationContext.getInstance().getCachedIntroData();
                            if (introData == null)
                            {
                                introData = pageService.getIntroData();
                                ApplicationContext.getInstance().setCachedIntroData(introData);
                            }
                            // The value returned by setEnterInfo decides the outcome; null is
                            // shown as an error toast.
                            return userService.setEnterInfo(params[0], loginResponse, AndroidUtilities.getCMC());
                        }

                        @Override
                        protected void onPostExecute(User user) {
                            // A result for a fragment no longer attached (rotated or left) is
                            // dropped: its dialog and activity window are gone.
                            if (!isAdded())
                                return;
                            if (user == null) {
                                Toast.makeText(ac, "خطا", Toast.LENGTH_SHORT).show();
                            } else {
                                // Preferences are rewritten only on the first fill, when the flag
                                // flips from false to true; an already filled profile goes
                                // straight to successfulVerify.
                                if (!loginResponse.filledProfile)
                                {
                                    loginResponse.filledProfile = true;
                                    ac.saveInPreferences(loginResponse);
                                }
                                ac.successfulVerify(loginResponse);
                            }
                            // Reached after both the error toast and successfulVerify, so the
                            // progress dialog closes in either case.
                            dialog.dismiss();
                        }
                    }.execute(user);
                }
            }

        }
    };
}
