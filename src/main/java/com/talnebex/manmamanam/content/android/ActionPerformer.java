/*
 * Turns a ClickAction into a UI effect by switching on its Type: opening a web page, an instructor
 * profile, a public group or consultation chat, a consultation list dialog, or an invoice payment
 * screen. Types that need server data run a CAsyncTask: doInBackground calls a service fetched
 * from ApplicationContext, and onPostExecute finishes the step on the caller's side. Loopback
 * actions are resolved by the server and fed back into dispatchAction, so dispatching can recurse.
 * Several screen starts are posted to ApplicationContext.applicationHandler rather than called in
 * place. When an action carries no entity in its Context field, the optional Bundle supplies
 * title, description and media under fixed keys.
 */
package com.talnebex.manmamanam.content.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.belvotix.core.android.widget.ctoast.CToast;
import com.talnebex.manmamanam.content.android.module.chat.ConsultationChatActivity;
import com.talnebex.manmamanam.content.android.module.chat.ConsultationListDialog;
import com.talnebex.manmamanam.content.android.module.chat.InstructorProfileActivity;
import com.talnebex.manmamanam.content.android.module.chat.InstructorTimeTableDialog;
import com.talnebex.manmamanam.content.android.module.chat.PublicGroupsChatActivity;
import com.talnebex.manmamanam.content.android.module.chat.widgets.CallInfoElementClickListener;
import com.talnebex.manmamanam.content.android.module.wallet.IncreaseCreditFragment;
import com.talnebex.manmamanam.content.android.module.wallet.payment.CreditPaymentFragment;
import com.talnebex.manmamanam.content.android.widget.FragmentHolderActivity;
import com.talnebex.manmamanam.content.common.entity.CallInfo;
import com.talnebex.manmamanam.content.common.entity.CallRequestResponse;
import com.talnebex.manmamanam.content.common.entity.ChatInfo;
import com.talnebex.manmamanam.content.common.entity.Instructor;
import com.talnebex.manmamanam.content.common.entity.Media;
import com.talnebex.manmamanam.content.common.entity.PaymentMethodOptions;
import com.talnebex.manmamanam.content.common.entity.PhoneCallInfo;
import com.talnebex.manmamanam.content.common.entity.PublicGroup;
import com.talnebex.manmamanam.content.common.entity.User;
import com.talnebex.manmamanam.content.common.widget.ClickAction;
import com.talnebex.manmamanam.content.model.UserConfig;
import com.talnebex.manmamanam.content.service.AcademyService;
import com.talnebex.manmamanam.content.service.DynamoCaseService;
import com.talnebex.manmamanam.content.service.WalletService;

import java.util.List;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public class ActionPerformer {
    private ActionPerformer() {
    }

    /**
     * The varargs data is not read by any case itself; it is only handed on to
     * performLoopbackAction, so a re-dispatched action receives it unchanged. The invoice and
     * consultation cases cast context to Activity, so callers reaching those types must pass an
     * Activity.
     */
    public static void dispatchAction(final Context context, ClickAction action, Bundle bundle, Object... data) {
        switch (action.Type) {
            case ClickAction.TYPE_DO_LOOPBACK:
                // Loopback: the real action is fetched from the server and dispatched again
                performLoopbackAction(context, action.Data, bundle, data);
                break;
            case ClickAction.TYPE_OPEN_WEB:
                String urlString = action.Data;
                if (urlString != null) {
                    final Intent intentWeb = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                    // The intent is started only if some installed activity can handle ACTION_VIEW
                    // for this URI; otherwise the action is dropped without any message.
                    if (intentWeb.resolveActivity(context.getPackageManager()) != null)
                        ApplicationContext.applicationHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                context.startActivity(intentWeb);
                            }
                        });
                }
                break;
            case ClickAction.TYPE_INSTRUCTOR:
                Instructor i = (Instructor) action.Context;
                // An Instructor in Context gets the name fallback applied and written back into
                // it. For example, Nickname "" with FirstName "A" and LastName "B" becomes "A B",
                // and a null Nickname with no first name becomes "".
                if (i != null) {
                    String instructorName = i.Profile.Nickname;
                    if ((instructorName == null || instructorName.isEmpty()) && i.Profile.FirstName != null && !i.Profile.FirstName.isEmpty())
                        instructorName = i.Profile.FirstName + " " + i.Profile.LastName;
                    if (instructorName == null)
                        instructorName = "";
                    i.Profile.Nickname = instructorName;
                } else if (action.Data == null) {
                    ApplicationContext.applicationHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "اطلاعات مشاور یافت نشد.", Toast.LENGTH_SHORT).show();
                        }
                    });

                    break;
                } else {
                    i = new Instructor();
                    i.Profile = new User();
                    i.ShortBio = "";
                    i.Profile.Nickname = "";
                    i.Profile.ProfilePic = new Media();
                    if (bundle != null) {
                        String title = bundle.getString("title");
                        String description = bundle.getString("description");
                        Media media = (Media) bundle.getSerializable("media");
                        if (description != null) {
                            i.ShortBio = description;
                        }
                        if (title != null) {
                            i.Profile.Nickname = title;
                        }
                        if (media != null) {
                            i.Profile.ProfilePic = media;
                        }
                    }
                    // Data must parse as a long here; otherwise Long.valueOf throws
                    // NumberFormatException.
                    i.Profile.UserId = Long.valueOf(action.Data);

                }
                // Data is passed on as Instructor_Data in both branches, including when the
                // Instructor came from Context.
                performOpenInstructorProfile(context, i, action.Data);

                break;
            case ClickAction.TYPE_GROUP:
                PublicGroup g;
                g = (PublicGroup) action.Context;
                // Three-way choice: the group from Context, a stub group built from the bundle
                // carrying only Name and Icon (each set only when present), or a toast when there
                // is neither.
                if (g != null) {
                    performOpenPublicGroup(context, g);
                } else if (bundle != null) {
                    g = new PublicGroup();
                    String title = bundle.getString("title");
                    Media media = (Media) bundle.get("media");
                    if (media != null) {
                        g.Icon = media;
                    }
                    if (title != null) {
                        g.Name = title;
                    }

                    performOpenPublicGroup(context, g);
                } else {
                    ApplicationContext.applicationHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "اطلاعات گروه دریافت نشد.", Toast.LENGTH_SHORT).show();
                        }
                    });
                    break;
                }
                break;
            case ClickAction.TYPE_OPEN_PRIVATE_CLASS:
                // Same fallback as TYPE_GROUP, but the group opens in ConsultationChatActivity
                // instead of the public group chat.
                g = (PublicGroup) action.Context;
                if (g != null) {
                    performOpenConsultationChat(context, g);
                } else if (bundle != null) {
                    g = new PublicGroup();
                    String title = bundle.getString("title");
                    Media media = (Media) bundle.get("media");
                    if (media != null) {
                        g.Icon = media;
                    }
                    if (title != null) {
                        g.Name = title;
                    }

                    performOpenConsultationChat(context, g);
                } else {
                    ApplicationContext.applicationHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "اطلاعات گروه دریافت نشد.", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                break;
            case ClickAction.TYPE_BUNDLE:
                throw new UnsupportedOperationException("Not implemented yet.");
            case ClickAction.TYPE_OPEN_INSTRUCTOR_CALL:
                // Both consultation cases reuse GetConsultationListTask and override only
                // doInBackground. Data is parsed as a long and stored in the task's data field.
                // The title for the list dialog is read from the bundle without a null check, so
                // these types need a bundle.
                GetConsultationListTask<?> task = new GetConsultationListTask<PhoneCallInfo>(context, bundle.getString("title"), Long.valueOf(action.Data)) {
                    @Override
                    protected List<PhoneCallInfo> doInBackground(Void... params) {
                        // Here data resolves to the task's inherited long field, which takes
                        // precedence over dispatchAction's varargs parameter of the same name
                        // inside this anonymous subclass.
                        return academyService.getInstructorCallInfo(data);
                    }
                };
                task.execute();
                break;
            case ClickAction.TYPE_OPEN_INSTRUCTOR_CHAT:
                task = new GetConsultationListTask<ChatInfo>(context, bundle.getString("title"), Long.valueOf(action.Data)) {
                    @Override
                    protected List<ChatInfo> doInBackground(Void... params) {
                        return academyService.getInstructorChatInfo(data);
                    }
                };
                task.execute();
                break;
            case ClickAction.TYPE_OPEN_INVOICE:
                // Fetches the invoice whose id is Data while a cancelable progress dialog is
                // shown, then hands the result to performOpenInvoice.
                WalletService service = ApplicationContext.getInstance().getService(WalletService.class);
                new CAsyncTask<Long, Void, PaymentMethodOptions>() {
                    private ProgressDialog dialog;

                    @Override
                    protected void onPreExecute() {
                        dialog = new ProgressDialog(context);
                        dialog.setMessage("لطفا شکیبا باشید...");
                        dialog.setIndeterminate(true);
                        dialog.setCancelable(true);
                        // The dialog is shown only while the Activity is not finishing, to avoid
                        // attaching a window to an Activity on its way out.
                        if (!((Activity) context).isFinishing()) {
                            dialog.show();
                        }
                    }

                    @Override
                    protected PaymentMethodOptions doInBackground(Long... params) {
                        return service.getInvoiceById(params[0]);
                    }

                    @Override
                    protected void onPostExecute(PaymentMethodOptions paymentMethodOptions) {
                        super.onPostExecute(paymentMethodOptions);
                        if (context != null) {
                            // performOpenInvoice ignores a null result, so when the fetch returns
                            // nothing only the progress dialog is closed.
                            performOpenInvoice(context, paymentMethodOptions);
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    }
                }.execute(Long.valueOf(action.Data));

                break;
            // Video and class actions are accepted and do nothing.
            case ClickAction.TYPE_VIDEO:
            case ClickAction.TYPE_CLASS:
                break;
            default:
                // Any other type gets a toast whose text depends on UserConfig.DEBUG_MODE: a
                // specific unknown-type message when it is set, a generic error otherwise.
                ApplicationContext.applicationHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, UserConfig.DEBUG_MODE ? "اکشن تایپ ناشناس" : "خطا", Toast.LENGTH_SHORT).show();
                    }
                });
                break;
        }
    }

    /**
     * Asks DynamoCaseService to resolve url into a concrete ClickAction in the background, then
     * dispatches it with the same bundle and data. A null reply ends the chain silently; a reply
     * that is itself a loopback starts another round, one request per round.
     */
    private static void performLoopbackAction(final Context context, String url, final Bundle bundle, final Object... data) {
        final DynamoCaseService service = ApplicationContext.getInstance().getService(DynamoCaseService.class);

        new CAsyncTask<String, Void, ClickAction>() {
            @Override
            protected ClickAction doInBackground(String... params) {
                return service.getLoopbackAction(params[0]);
            }

            @Override
            protected void onPostExecute(ClickAction action) {
                // Runs after doInBackground, which in the standard AsyncTask contract means on the
                // UI thread, so dispatchAction is entered there.
                if (action != null)
                    dispatchAction(context, action, bundle, data);
            }
        }.execute(url);
    }

    /**
     * Base task for the two consultation-list cases, with subclasses supplying doInBackground. It
     * shows a non-cancelable progress dialog, then opens a full-screen ConsultationListDialog over
     * the results, wiring the dialog's buttons to the time table, call request, top-up and enter
     * actions. The base doInBackground returns null, which onPostExecute reports with an error
     * toast.
     */
    private static class GetConsultationListTask<T extends CallInfo> extends CAsyncTask<Void, Void, List<T>> {
        /**
         * Instructor id taken from action.Data; it is protected so the anonymous subclasses in
         * dispatchAction can read it in doInBackground.
         */
        protected long data;
        AcademyService academyService;
        private Context context;
        private String title;
        ProgressDialog progressDialog;
        /**
         * Assigned in onPostExecute before the dialog is shown; the listener callbacks read this
         * field, so they depend on that assignment having happened.
         */
        ConsultationListDialog consultationListDialog;

        private GetConsultationListTask(Context context, String title, long data) {
            academyService = ApplicationContext.getInstance().getService(AcademyService.class);
            this.context = context;
            this.title = title;
            this.data = data;
        }

        @Override
        protected List<T> doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPreExecute() {
            // The null check keeps a single progress dialog per task instance. It cannot be
            // dismissed by the user, so it stays up until onPostExecute closes it.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("لطفا شکیبا باشید ...");
                if (!((Activity) context).isFinishing()) {
                    progressDialog.show();
                }
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
            }
        }

        @Override
        protected void onPostExecute(final List<T> callInfoList) {
            // A null list gets a generic error toast, an empty list gets a no-active-consultation
            // toast, and only a non-empty list opens the dialog.
            if (callInfoList != null) {
                if (!callInfoList.isEmpty()) {
                    CallInfoElementClickListener onItemElementClickListener = new CallInfoElementClickListener() {
                        @Override
                        public void showTimeTableButtonClicked() {
                            if (context != null) {
                                consultationListDialog.dismiss();
                                // The raw List cast passes the list through unchanged, whatever T
                                // the task used, to a method typed for PhoneCallInfo.
                                showTimeTableDialog(context, (List) callInfoList);
                            }
                        }

                        @Override
                        public void requestToCallButtonClicked(Long refId, String phoneNumber) {
                            // A call request leaves the list dialog open;
                            // requestToCallFromConsultationListDialog decides from the server
                            // reply whether to close it.
                            requestToCallFromConsultationListDialog(context, consultationListDialog, refId, phoneNumber);
                        }

                        @Override
                        public void requestToChargeButtonClicked() {
                            // Top-up closes the list and opens the credit increase screen.
                            consultationListDialog.dismiss();
                            showIncreaseCreditFragment(context);
                        }

                        @Override
                        public void enterButtonClicked(long refId) {
                            DynamoCaseService service = ApplicationContext.getInstance().getService(DynamoCaseService.class);
                            new CAsyncTask<String, Void, ClickAction>() {
                                @Override
                                protected ClickAction doInBackground(String... params) {
                                    // The consultation id becomes a loopback key, for example
                                    // refId 42 gives "SingleChatConsultation:42", which the server
                                    // turns into the action to open.
                                    return service.getLoopbackAction("SingleChatConsultation:" + params[0]);
                                }

                                @Override
                                protected void onPostExecute(ClickAction clickAction) {
                                    if (clickAction != null) {
                                        // A fresh bundle is built because this callback has none.
                                        // When the resolved Context is a PublicGroup, its icon and
                                        // name are stored under media and title, the keys the
                                        // group and private-class branches read.
                                        Bundle bundle = new Bundle();
                                        if (clickAction.Context instanceof PublicGroup) {
                                            PublicGroup group = (PublicGroup) clickAction.Context;
                                            bundle.putSerializable("media", group.Icon);
                                            bundle.putString("title", group.Name);
                                        }
                                        dispatchAction(context, clickAction, bundle);
                                    }
                                    // The list dialog is dismissed whether or not an action came
                                    // back.
                                    if (context != null && consultationListDialog != null)
                                        consultationListDialog.dismiss();
                                }
                            }.execute(String.valueOf(refId));
                        }
                    };
                    consultationListDialog = new ConsultationListDialog(context, (List) callInfoList, title, onItemElementClickListener);
                    Window dialogWindow = consultationListDialog.getWindow();
                    if (dialogWindow != null) {
                        // Copying the current attributes first keeps the window's other settings;
                        // only width and height are then set to MATCH_PARENT, and the window
                        // resizes when the soft keyboard appears.
                        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                        lp.copyFrom(dialogWindow.getAttributes());
                        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                        dialogWindow.setAttributes(lp);
                        dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    }
                    if (!((Activity) context).isFinishing()) {
                        consultationListDialog.show();
                    }
                } else {
                    Toast.makeText(context, "مشاوره فعالی وجود ندارد.", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(context, "خطا", Toast.LENGTH_SHORT).show();
            }
            // The progress dialog is closed after every outcome, including both toast branches.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Applies the same name fallback as dispatchAction, but only to the outgoing extra; unlike
     * dispatchAction it does not write the name back into the Instructor. Instructor and its
     * Profile must be non-null, and instructorData is passed through as given, possibly null.
     */
    public static void performOpenInstructorProfile(final Context context, final Instructor instructor, final String instructorData) {
        final Intent intent = new Intent(context, InstructorProfileActivity.class);
        String instructorName = instructor.Profile.Nickname;
        if ((instructorName == null || instructorName.isEmpty()) && instructor.Profile.FirstName != null && !instructor.Profile.FirstName.isEmpty())
            instructorName = instructor.Profile.FirstName + " " + instructor.Profile.LastName;
        if (instructorName == null)
            instructorName = "";
        intent.putExtra("Instructor_Name", instructorName);
        intent.putExtra("Instructor_ShortBio", instructor.ShortBio);
        intent.putExtra("Instructor_ProfilePic", instructor.Profile.ProfilePic);
        intent.putExtra("Instructor_Data", instructorData);
        // Posting makes the start run later on the handler's thread, so this method returns before
        // the activity starts.
        ApplicationContext.applicationHandler.post(new Runnable() {
            @Override
            public void run() {
                context.startActivity(intent);
            }
        });
    }

    public static void performOpenPublicGroup(final Context context, final PublicGroup group) {
        final Intent intent = new Intent(context, PublicGroupsChatActivity.class);
        Bundle b = new Bundle();
        // The whole group travels as a Serializable; a stub built from a bundle carries only its
        // name and icon.
        b.putSerializable("PublicGroup_To_Chat", group);
        intent.putExtras(b);
        ApplicationContext.applicationHandler.post(new Runnable() {
            @Override
            public void run() {
                context.startActivity(intent);
            }
        });
    }

    public static void performOpenConsultationChat(final Context context, final PublicGroup group) {
        final Intent intent = new Intent(context, ConsultationChatActivity.class);
        Bundle b = new Bundle();
        // Same pattern as performOpenPublicGroup, but the group goes under User_To_Chat and the
        // target is ConsultationChatActivity.
        b.putSerializable("User_To_Chat", group);
        intent.putExtras(b);
        ApplicationContext.applicationHandler.post(new Runnable() {
            @Override
            public void run() {
                context.startActivity(intent);
            }
        });
    }

    public static void performOpenInvoice(final Context context, PaymentMethodOptions paymentMethodOptions) {
        // Null options do nothing. Otherwise FragmentHolderActivity is told, by class name, to
        // host CreditPaymentFragment with the options in its argument bundle. The activity is
        // started in place rather than posted; dispatchAction calls this from onPostExecute.
        if (paymentMethodOptions != null) {
            final Bundle b = new Bundle();
            b.putSerializable("paymentMethodOption", paymentMethodOptions);
            Intent intent = new Intent(context, FragmentHolderActivity.class);
            intent.putExtra("FragmentName", CreditPaymentFragment.class.getName());
            intent.putExtra("FragmentBundle", b);
            context.startActivity(intent);
        }
    }

    private static void showTimeTableDialog(final Context context, final List<PhoneCallInfo> callInfoList) {
        // The time table dialog is shown through the application handler rather than directly from
        // the listener callback.
        ApplicationContext.applicationHandler.post(new Runnable() {
            @Override
            public void run() {
                InstructorTimeTableDialog.show(context, callInfoList);
            }
        });

    }

    /**
     * Sends a call request for consultationId and phoneNumber. A null reply shows an error toast
     * and marks the call failed but leaves the dialog open. Success marks the call succeeded and
     * shows a long toast. Any other reply marks the call failed, dismisses the dialog and shows a
     * long toast.
     */
    private static void requestToCallFromConsultationListDialog(final Context context, final ConsultationListDialog consultationListDialog, final long consultationId, final String phoneNumber) {
        final AcademyService academyService = ApplicationContext.getInstance().getService(AcademyService.class);
        new CAsyncTask<Void, Void, CallRequestResponse>() {
            @Override
            protected CallRequestResponse doInBackground(Void... params) {
                return academyService.requestToCallFromServer(consultationId, phoneNumber);
            }

            @Override
            protected void onPostExecute(CallRequestResponse callRequestResponse) {
                String msg;
                if (callRequestResponse == null) {
                    CToast.makeText(context, "خطا! لطفا مجددا تلاش نمائید.", Toast.LENGTH_SHORT).show();
                    consultationListDialog.performCallFailed();
                } else {
                    // A non-empty server message wins; otherwise a default success or failure text
                    // is chosen from isSuccessful.
                    if (callRequestResponse.msg != null && !callRequestResponse.msg.isEmpty())
                        msg = callRequestResponse.msg;
                    else {
                        if (callRequestResponse.isSuccessful)
                            msg = "بزودی با شما تماس گرفته خواهد شد.";
                        else
                            msg = "درخواست ناموفق.";
                    }

                    if (callRequestResponse.isSuccessful) {
                        consultationListDialog.performCallSucceeded();
                        CToast.makeText(context, msg, Toast.LENGTH_LONG).show();
                    } else {
                        consultationListDialog.performCallFailed();
                        consultationListDialog.dismiss();
                        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                    }

                }
            }
        }.execute();
    }


    /**
     * Opens the credit increase screen with an empty fragment bundle; it is package-private and,
     * within this class, called only from the list dialog's top-up button.
     */
    static void showIncreaseCreditFragment(final Context context) {
        Intent i = new Intent(context, FragmentHolderActivity.class);
        i.putExtra("FragmentName", IncreaseCreditFragment.class.getName());
        i.putExtra("FragmentBundle", new Bundle());
        context.startActivity(i);
    }
}
