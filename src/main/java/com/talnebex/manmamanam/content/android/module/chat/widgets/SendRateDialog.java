/*
 * The dialog opens with no title and cannot be closed by touching outside it. Send reports the
 * stars, cut to a whole number, and the trimmed comment, then dismisses. The cancel button and the
 * back key both go through cancel(), whose listener reports cancelRate. The answered flag makes
 * cancelRate run only if nothing was reported yet.
 */
package com.talnebex.manmamanam.content.android.module.chat.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import com.talnebex.manmamanam.content.android.R;

/**
 * Asks the user to rate a finished consultation with one to five stars and an optional comment.
 * Sending needs at least one star; closing the dialog in any other way cancels the rating.
 */
public class SendRateDialog extends Dialog {

    private final SendRateDialogListener listener;
    /**
     * Set before a listener is told, so that a later cancel does not report a second answer.
     */
    private boolean answered = false;

    public SendRateDialog(Activity activity, SendRateDialogListener listener) {
        super(activity);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_send_rate);
        // Touching outside does nothing; back still cancels and reaches cancelRate.
        setCanceledOnTouchOutside(false);

        final RatingBar rateBar = (RatingBar) findViewById(R.id.rateBar);
        final EditText rateText = (EditText) findViewById(R.id.rateText);

        findViewById(R.id.btnSendRate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The float rating is cut to an int, so 3.5 stars gives 3; with no star chosen it
                // is 0, a message is shown and the dialog stays open.
                int rate = (int) rateBar.getRating();
                if (rate < 1) {
                    Toast.makeText(getContext(), "لطفا امتیاز خود را انتخاب کنید.", Toast.LENGTH_SHORT).show();
                    return;
                }
                answered = true;
                String text = rateText.getText().toString().trim();
                // An empty or blank comment is passed as null, not "".
                listener.sendRate(rate, text.isEmpty() ? null : text);
                dismiss();
            }
        });
        findViewById(R.id.btnCancelRate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel rather than dismiss, so the cancel listener below runs and reports
                // cancelRate.
                cancel();
            }
        });
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Only the first cancel reports; send has already set answered, so a cancel after
                // a send reports nothing.
                if (!answered) {
                    answered = true;
                    listener.cancelRate();
                }
            }
        });
    }

    public interface SendRateDialogListener {
        void sendRate(int rate, String rate_text);

        void cancelRate();
    }
}
