package com.talnebex.manmamanam.content.android.widget;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

/**
 * Enables the send button only while the text box holds something other than white space; it
 * starts in the state of the box's current text. Subclasses add to onEmpty and onNotEmpty.
 */
public class SendTextWatcher implements TextWatcher
{
    protected final View sendBtn;
    protected final EditText editText;

    public SendTextWatcher(View sendBtn, EditText editText)
    {
        this.sendBtn = sendBtn;
        this.editText = editText;
        // Starts from the box's current text, without the subclass hooks.
        boolean empty = editText.getText().toString().trim().isEmpty();
        sendBtn.setEnabled(!empty);
        sendBtn.setAlpha(empty ? 0.5f : 1f);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        if (s.toString().trim().isEmpty())
            onEmpty();
        else
            onNotEmpty();
    }

    protected void onEmpty()
    {
        sendBtn.setEnabled(false);
        sendBtn.setAlpha(0.5f);
    }

    protected void onNotEmpty()
    {
        sendBtn.setEnabled(true);
        sendBtn.setAlpha(1f);
    }
}
