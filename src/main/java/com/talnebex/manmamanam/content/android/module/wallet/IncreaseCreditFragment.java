/*
 * Lets the user add credit to a wallet: it loads the credit options for one wallet on a background
 * task and shows them in a list, or shows an empty panel with a retry button if nothing came back.
 * It also handles three events posted through CallbackCenter. Choosing a preset card or entering a
 * custom amount opens a CreditPaymentFragment in the options container. Entering a voucher applies
 * it through WalletService and reports the result in an alert. walletId is shared state: it is
 * read from the arguments, may be replaced by the loader, and is sent with every payment bundle
 * and voucher request.
 */
package com.talnebex.manmamanam.content.android.module.wallet;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.belvotix.core.android.widget.loading.RotateLoading;
import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.CAsyncTask;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.StandardActivity;
import com.talnebex.manmamanam.content.android.StandardFragment;
import com.talnebex.manmamanam.content.android.module.wallet.payment.CreditOptionsListAdapter;
import com.talnebex.manmamanam.content.android.module.wallet.payment.CreditPaymentFragment;
import com.talnebex.manmamanam.content.common.callback.CallbackCenter;
import com.talnebex.manmamanam.content.common.callback.delegate.CallbackObserver;
import com.talnebex.manmamanam.content.common.entity.CreditCard;
import com.talnebex.manmamanam.content.common.entity.IncreaseCreditOptions;
import com.talnebex.manmamanam.content.common.entity.VoucherResponse;
import com.talnebex.manmamanam.content.common.entity.Wallet;
import com.talnebex.manmamanam.content.service.WalletService;

import java.util.List;

public class IncreaseCreditFragment extends StandardFragment implements CallbackObserver {

    /**
     * Kept as a field so the loading task and the callbacks can reach views found once in
     * onCreateView.
     */
    View rootView;
    RecyclerView creditOptionsListView;
    CreditOptionsListAdapter creditOptionsListAdapter;
    protected WalletService walletService = ApplicationContext.getInstance().getService(WalletService.class);
    List<CreditCard> creditCardList;
    /**
     * Copied from isRedeemCodeAvailable on each successful load and passed to the adapter;
     * dynamicCCEnabled does the same for isCustomChargeAvailable.
     */
    boolean codeCCEnabled;
    boolean dynamicCCEnabled;
    RotateLoading rotateLoading;
    /**
     * 0 when the argument is absent; the loader then stores the first wallet's id here, so later
     * bundles and voucher calls use that real id.
     */
    private long walletId;
    /**
     * Made visible only when a load returns null, and hidden again when each load starts.
     */
    private View emptyDialog;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // These are the three keys that callback dispatches on; onDestroyView removes them all, so
        // events reach this fragment only while its view exists.
        CallbackCenter.getInstance().registerObserver(CallbackCenter.creditOptionSelected, this);
        CallbackCenter.getInstance().registerObserver(CallbackCenter.customChargeEntered, this);
        CallbackCenter.getInstance().registerObserver(CallbackCenter.voucherEntered, this);
        rootView = inflater.inflate(R.layout.fragment_increase_credit, container, false);
        creditOptionsListView = (RecyclerView) rootView.findViewById(R.id.creditOptionsListView);
        rotateLoading = (RotateLoading) rootView.findViewById(R.id.rotateloading);
        emptyDialog = rootView.findViewById(R.id.emptyDialog);
        View emptyDialogBtn = rootView.findViewById(R.id.emptyDialogBtn);
        emptyDialogBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retries with the current walletId: after a successful first-wallet lookup it is
                // a real id, but if that lookup failed it is still 0 and the lookup runs again.
                new LoadIncreaseCreditOptionsTask().execute(walletId);
            }
        });
        // The default of 0 is what makes doInBackground fall back to the user's first wallet.
        walletId = getArguments().getLong("PREF_WALLET_ID", 0);
        rootView.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        creditOptionsListView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The first load; the same task class serves the retry button.
        new LoadIncreaseCreditOptionsTask().execute(walletId);
        return rootView;
    }

    /**
     * Drives the list's three visual states: loading, filled, and empty with a retry button.
     */
    class LoadIncreaseCreditOptionsTask extends CAsyncTask<Long, Void, IncreaseCreditOptions> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            emptyDialog.setVisibility(View.GONE);
            // INVISIBLE rather than GONE keeps the list's space in the layout while the spinner
            // runs.
            creditOptionsListView.setVisibility(View.INVISIBLE);
            rotateLoading.start();
        }

        @Override
        protected IncreaseCreditOptions doInBackground(Long... params) {
            IncreaseCreditOptions increaseCreditOptions = null;
            // With walletId 0, options are requested for the user's first wallet, whose id then
            // replaces walletId; with no wallets the result stays null.
            if (params.length < 1 || params[0] == 0) {
                List<Wallet> myWallets = walletService.getMyWallets();
                if (myWallets != null && !myWallets.isEmpty())
                    increaseCreditOptions = walletService.getIncreaseCreditOptions(walletId = myWallets.get(0).Id);
            } else {
                increaseCreditOptions = walletService.getIncreaseCreditOptions(params[0]);
            }
            return increaseCreditOptions;
        }

        @Override
        protected void onPostExecute(IncreaseCreditOptions increaseCreditOptions) {
            // Null covers both "user has no wallets" and a null reply from the service, and both
            // show the retry panel.
            if (increaseCreditOptions != null) {
                codeCCEnabled = increaseCreditOptions.isRedeemCodeAvailable;
                dynamicCCEnabled = increaseCreditOptions.isCustomChargeAvailable;
                creditCardList = increaseCreditOptions.chargeCards;

                creditOptionsListView.setVisibility(View.VISIBLE);
                // A new adapter is built on every load, carrying the minimum and maximum custom
                // charge along with the cards and the two flags.
                creditOptionsListAdapter = new CreditOptionsListAdapter(creditCardList, codeCCEnabled, dynamicCCEnabled,
                        increaseCreditOptions.minimumCustomCharge, increaseCreditOptions.maximumCustomCharge);
                creditOptionsListView.setAdapter(creditOptionsListAdapter);

            } else {
                emptyDialog.setVisibility(View.VISIBLE);
            }
            // Runs in both branches, so the spinner stops whether or not options arrived.
            rotateLoading.stop();
        }
    }

    @Override
    public void onDestroyView() {
        CallbackCenter.getInstance().unregisterAll(this);
        super.onDestroyView();
    }

    @Override
    @SuppressLint("PrivateResource")
    public void callback(int key, Object... options) {
        // The type of options[0] depends on the key: a CreditCard for a selected option, a String
        // for a voucher, and a boxed Long for a custom charge.
        if (key == CallbackCenter.creditOptionSelected) {

            CreditCard option = (CreditCard) options[0];

            Bundle bundle = new Bundle();
            // The payment fragment receives the chosen card under "option_item"; the custom-charge
            // path sends "charge_amount" instead.
            bundle.putSerializable("option_item", option);
            bundle.putLong("wallet_id", walletId);

            final CreditPaymentFragment paymentfragment = new CreditPaymentFragment();
            paymentfragment.setArguments(bundle);
            // The transaction runs later on the application handler rather than inside the
            // callback. By then the fragment may be detached, and getContext then returns null, so
            // the null check skips the load.
            ApplicationContext.applicationHandler.post(new Runnable() {
                @Override
                public void run() {
                    StandardActivity standardActivity = (StandardActivity) getContext();
                    if (standardActivity != null)
                        standardActivity.loadFragment(standardActivity, paymentfragment, R.id.creditOptionsContainer, true, R.anim.fragment_out, R.anim.fragment_in, R.anim.fragment_pop_out, R.anim.fragment_pop_in);
                }
            });
        } else if (key == CallbackCenter.voucherEntered) {
            String voucher = (String) options[0];
            new CAsyncTask<String, Void, VoucherResponse>() {
                ProgressDialog progressDialog;

                @Override
                protected void onPreExecute() {
                    // The dialog cannot be cancelled by a touch or by the back key, so the user
                    // waits until onPostExecute dismisses it.
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setMessage("لطفا شکیبا باشید ...");
                        progressDialog.show();
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.setCancelable(false);
                    }
                }

                @Override
                protected VoucherResponse doInBackground(String... params) {
                    // Uses walletId as it is when the task runs, which may already be the
                    // first-wallet id set by the loader.
                    return walletService.applyCreditChargeCode(walletId, params[0]);
                }

                @Override
                protected void onPostExecute(VoucherResponse result) {
                    Context context = getContext();
                    // The dialog is dismissed before the context check, so it is closed even when
                    // the fragment has detached.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (context != null) {
                        // A null response gets only a short toast; a non-null one always gets the
                        // alert, in its success or failure form.
                        if (result == null)
                            Toast.makeText(getContext(), "خطا!", Toast.LENGTH_SHORT).show();
                        else {
                            String title;
                            Drawable icon;
                            if (result.isSuccessful) {
                                title = "عملیات موفق";
                                icon = ContextCompat.getDrawable(context, R.drawable.ic_success_24dp);
                                // On success the list is redrawn and the new balance is broadcast
                                // under balanceDidChanged, so other observers can update.
                                creditOptionsListAdapter.notifyDataSetChanged();
                                CallbackCenter.getInstance().notifyObservers(CallbackCenter.balanceDidChanged, result.newBalance);
                            } else {
                                title = "عملیات ناموفق";
                                icon = ContextCompat.getDrawable(context, R.drawable.ic_failed_24dp);
                            }

                            //display dialog
                            new AlertDialog.Builder(context)
                                    .setTitle(title)
                                    .setMessage(result.msg)
                                    .setPositiveButton("خب", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setIcon(icon)
                                    .show();
                        }
                    }
                }
            }.execute(voucher);
        } else if (key == CallbackCenter.customChargeEntered) {
            // The cast unboxes a Long, so any other payload type throws ClassCastException.
            long chargeAmount = (long) options[0];
            Bundle bundle = new Bundle();
            bundle.putLong("charge_amount", chargeAmount);
            // Carries the same wallet id as the preset path, so both payment routes charge the
            // same wallet.
            bundle.putLong("wallet_id", walletId);

            final CreditPaymentFragment paymentfragment = new CreditPaymentFragment();
            paymentfragment.setArguments(bundle);
            ApplicationContext.applicationHandler.post(new Runnable() {
                @Override
                public void run() {
                    StandardActivity standardActivity = (StandardActivity) getContext();
                    if (standardActivity != null)
                        standardActivity.loadFragment(standardActivity, paymentfragment, R.id.creditOptionsContainer, true, R.anim.fragment_out, R.anim.fragment_in, R.anim.fragment_pop_out, R.anim.fragment_pop_in);
                }
            });
        }
    }
}
