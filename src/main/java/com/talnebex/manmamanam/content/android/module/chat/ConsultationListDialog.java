/*
 * Builds a dialog over a list of CallInfo items and keeps two pieces of state that drive every
 * row: the one phone consultation whose call request is in flight, and the ones already granted. A
 * click on a phone row's button reads the number field and hands the id and number to the
 * listener. The owner later calls performCallSucceeded or performCallFailed; each clears the
 * in-flight id and rebinds all rows through the adapter. Chat rows and the time table and credit
 * buttons go straight to the listener.
 */
package com.talnebex.manmamanam.content.android.module.chat;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.module.chat.widgets.CallInfoElementClickListener;
import com.talnebex.manmamanam.content.common.Util;
import com.talnebex.manmamanam.content.common.entity.CallInfo;
import com.talnebex.manmamanam.content.common.entity.PhoneCallInfo;
import com.talnebex.manmamanam.content.common.entity.TimeTable;
import com.telerik.widget.list.ListViewAdapter;
import com.telerik.widget.list.ListViewHolder;
import com.telerik.widget.list.RadListView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * An instructor's consultations, each with whether it answers now. A phone consultation asks the
 * server for a call to the number typed below the list; a chat consultation is entered. The time
 * table and credit buttons serve the whole list. Every button only tells the listener; the one who
 * created the dialog does the work and reports a call request back through performCallSucceeded or
 * performCallFailed.
 */
public class ConsultationListDialog extends Dialog
{
    /**
     * Sentinel for requestingId, compared against consultation ids, so a consultation whose Id is
     * -1 would look the same as no waiting request.
     */
    private static final long NO_REQUEST = -1;

    private final CallInfoElementClickListener listener;
    private final EditText phoneNumberInput;
    private final ConsultationAdapter adapter;
    /**
     * The consultation whose call request is waiting for the server; while one waits, no other
     * request can be made.
     */
    private long requestingId = NO_REQUEST;
    /**
     * Ids whose call request succeeded. The set only grows while the dialog lives, so those rows
     * stay marked and disabled until a new dialog is built.
     */
    private final Set<Long> requestedIds = new HashSet<>();

    public ConsultationListDialog(Context context, List<? extends CallInfo> callInfoList, String title, CallInfoElementClickListener listener)
    {
        super(context);
        this.listener = listener;
        // Must run before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_consultation_list);

        ((TextView) findViewById(R.id.consultationDialogTitle)).setText(title);
        findViewById(R.id.closeBtn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });

        phoneNumberInput = (EditText) findViewById(R.id.phoneNumberInput);
        // The number field is shown when at least one item is a PhoneCallInfo. A chat-only list
        // hides it, since only phone requests read it.
        boolean hasPhoneConsultation = false;
        for (CallInfo callInfo : callInfoList)
        {
            if (callInfo instanceof PhoneCallInfo)
                hasPhoneConsultation = true;
        }
        phoneNumberInput.setVisibility(hasPhoneConsultation ? View.VISIBLE : View.GONE);

        RadListView consultationList = (RadListView) findViewById(R.id.consultationList);
        adapter = new ConsultationAdapter(callInfoList);
        consultationList.setAdapter(adapter);

        findViewById(R.id.timeTableBtn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ConsultationListDialog.this.listener.showTimeTableButtonClicked();
            }
        });
        findViewById(R.id.chargeBtn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ConsultationListDialog.this.listener.requestToChargeButtonClicked();
            }
        });
    }

    /**
     * The server will call: the consultation's button shows that the request is registered.
     */
    public void performCallSucceeded()
    {
        // A success reported with nothing waiting adds no id and only refreshes the rows. Example:
        // after a request for id 7 this adds 7, so row 7 reads as requested and stays disabled
        // while the other phone rows turn back on.
        if (requestingId != NO_REQUEST)
            requestedIds.add(requestingId);
        requestingId = NO_REQUEST;
        // Rebinding every row is what updates the buttons and spinner, because bind reads
        // requestingId and requestedIds.
        adapter.notifyDataSetChanged();
    }

    /**
     * The request was refused or not answered: the buttons can be used again.
     */
    public void performCallFailed()
    {
        requestingId = NO_REQUEST;
        // Nothing is added to requestedIds, so the failed row offers its request again.
        adapter.notifyDataSetChanged();
    }

    private void requestCall(CallInfo callInfo)
    {
        // The typed text is trimmed and passed through Util.englishNumbers before the empty check,
        // so input of only spaces counts as empty.
        String phoneNumber = Util.englishNumbers(phoneNumberInput.getText().toString().trim());
        // Empty input changes no state: a toast asks for the number and focus moves to the field.
        if (phoneNumber.isEmpty())
        {
            Toast.makeText(getContext(), R.string.academy_enter_phone, Toast.LENGTH_SHORT).show();
            phoneNumberInput.requestFocus();
            return;
        }
        // The waiting id is set and the rows refreshed before the listener is told, so every phone
        // button is already disabled. If the listener answers at once through performCallSucceeded
        // or performCallFailed, that answer is not overwritten afterwards.
        requestingId = callInfo.Id;
        adapter.notifyDataSetChanged();
        listener.requestToCallButtonClicked(callInfo.Id, phoneNumber);
    }

    /**
     * Adapter over the dialog's list. It inflates consultation_list_item rows and leaves the
     * filling to ConsultationViewHolder.bind.
     */
    private class ConsultationAdapter extends ListViewAdapter
    {
        ConsultationAdapter(List<? extends CallInfo> items)
        {
            super(items);
        }

        @Override
        public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.consultation_list_item, parent, false);
            return new ConsultationViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ListViewHolder holder, int position)
        {
            ((ConsultationViewHolder) holder).bind((CallInfo) getItem(position));
        }
    }

    private class ConsultationViewHolder extends ListViewHolder
    {
        private final TextView name;
        private final TextView state;
        private final View progress;
        private final Button actionBtn;

        ConsultationViewHolder(View itemView)
        {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.consultationName);
            state = (TextView) itemView.findViewById(R.id.consultationState);
            progress = itemView.findViewById(R.id.consultationProgress);
            actionBtn = (Button) itemView.findViewById(R.id.consultationActionBtn);
        }

        void bind(final CallInfo callInfo)
        {
            name.setText(callInfo.Name);
            // Open or closed is computed at bind time from the time table and ApplicationContext's
            // NTP time, so it changes only when the rows are rebound.
            boolean open = TimeTable.isOpen(callInfo.TimeTable, ApplicationContext.getInstance().getNTPTime());
            state.setText(open ? R.string.academy_open_now : R.string.academy_closed_now);
            state.setTextColor(open ? 0xFF2E7D32 : 0xFF757575);

            boolean enabled;
            if (callInfo instanceof PhoneCallInfo)
            {
                // For phone rows, a granted request turns the button off. While any request waits,
                // every phone row is off, and only the waiting row shows the spinner.
                boolean requested = requestedIds.contains(callInfo.Id);
                actionBtn.setText(requested ? R.string.academy_call_requested : R.string.academy_request_call);
                progress.setVisibility(requestingId == callInfo.Id ? View.VISIBLE : View.GONE);
                enabled = !requested && requestingId == NO_REQUEST;
                // Click listeners are set again on every bind because holders are reused for other
                // positions. The captured callInfo is this row's item.
                actionBtn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        requestCall(callInfo);
                    }
                });
            }
            else
            {
                actionBtn.setText(R.string.academy_enter);
                progress.setVisibility(View.GONE);
                // Chat rows are always enabled and never show progress; they do not depend on the
                // request state.
                enabled = true;
                actionBtn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        listener.enterButtonClicked(callInfo.Id);
                    }
                });
            }
            actionBtn.setEnabled(enabled);
            // Disabled buttons are also dimmed to half opacity.
            actionBtn.setAlpha(enabled ? 1f : 0.5f);
        }
    }
}
