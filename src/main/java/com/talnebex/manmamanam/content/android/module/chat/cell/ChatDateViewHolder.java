/*
 * Shows a date separator row in the chat list. The constructor looks up the text view once, and
 * bind formats the element's date using the application's current locale.
 */
package com.talnebex.manmamanam.content.android.module.chat.cell;

import android.view.View;
import android.widget.TextView;

import com.belvotix.core.android.widget.Utils;
import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.common.entity.ChatDate;
import com.talnebex.manmamanam.content.common.entity.ChatElement;

public class ChatDateViewHolder extends ChatCellViewHolder
{
    TextView dateText;
    public ChatDateViewHolder(View itemView)
    {
        super(itemView);
        dateText = (TextView) itemView.findViewById(R.id.dateTxt);
    }

    @Override
    public void bind(ChatElement chatElement)
    {
        // Throws ClassCastException if given any element other than a ChatDate.
        ChatDate chatDate = (ChatDate) chatElement;
        dateText.setText(Utils.getSimpleDate(ApplicationContext.getInstance().getLocale(), chatDate.date));
    }
}
