package com.talnebex.manmamanam.content.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.widget.EditText;

import com.talnebex.manmamanam.content.android.ApplicationContext;

/**
 * A yes/no question with a text box below the message, for a reason that goes with the answer.
 */
public class ConfirmAlertDialogWithInputBuilder extends ConfirmAlertDialogBuilder
{
    public final EditText reasonText;

    public ConfirmAlertDialogWithInputBuilder(Context context, String title, String message, String hint)
    {
        super(context, title, message);
        reasonText = new EditText(context);
        reasonText.setHint(hint);
        reasonText.setTextColor(Color.BLACK);
        reasonText.setTypeface(ApplicationContext.getInstance().iransansNormalTypeFace);
        contentLayout.addView(reasonText);
    }
}
