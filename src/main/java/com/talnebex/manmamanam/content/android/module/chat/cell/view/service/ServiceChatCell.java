package com.talnebex.manmamanam.content.android.module.chat.cell.view.service;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.talnebex.manmamanam.content.android.AndroidUtilities;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.module.chat.cell.view.BindingCell;
import com.talnebex.manmamanam.content.android.module.chat.cell.view.ChatCell;
import com.talnebex.manmamanam.content.common.entity.ChatMessage;

/**
 * Row of a message the server wrote (sender id 0), such as a request to rate a consultation: a
 * dark bubble in the middle with white text. A rate request carries no text until it is rated,
 * so the text part is hidden while the message has none.
 */
public class ServiceChatCell extends ChatCell {

    public ServiceChatCell(Context context) {
        super(context);
        setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bubbleCellContainer.setBackgroundResource(R.drawable.ph_date_bubble);
        LayoutParams lp = (LayoutParams) bubbleCellContainer.getLayoutParams();
        lp.addRule(CENTER_HORIZONTAL);
        lp.setMargins(AndroidUtilities.dp(32), AndroidUtilities.dp(4), AndroidUtilities.dp(32), AndroidUtilities.dp(4));
        bubbleCellContainer.setLayoutParams(lp);
    }

    @Override
    public void bind(ChatMessage message) {
        for (BindingCell cell : elements) {
            if (cell == textChatCell && message.messageText == null) {
                textChatCell.setVisibility(View.GONE);
                continue;
            }
            if (cell == textChatCell)
                textChatCell.setVisibility(View.VISIBLE);
            cell.bind(message);
        }
    }
}
