/*
 * The whole body of the dialog is built in code and handed to setView, so the builder's own title,
 * message and button setters are not used for it. contentLayout holds the title and the message
 * and sits above the row of buttons inside a vertical root. Text views take their fonts from the
 * ApplicationContext singleton. dp converts every size to pixels for the current screen.
 */
package com.talnebex.manmamanam.content.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnebex.manmamanam.content.android.ApplicationContext;

/**
 * A yes/no question. The caller creates the dialog, then sets the listeners of yesBtn and noBtn;
 * the buttons do nothing else, so each listener closes the dialog itself.
 */
public class ConfirmAlertDialogBuilder extends AlertDialog.Builder
{
    public final TextView yesBtn;
    public final TextView noBtn;
    /**
     * Protected so subclasses can append views. Anything added here lands below the message and
     * above the buttons, because the buttons live in root, not here.
     */
    protected final LinearLayout contentLayout;

    public ConfirmAlertDialogBuilder(Context context, String title, String message)
    {
        super(context);
        // 16dp in pixels, for example 32 at a density of 2.
        int padding = dp(context, 16);

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        // The bottom padding is only 8dp because the row of buttons below brings its own margin.
        contentLayout.setPadding(padding, padding, padding, dp(context, 8));

        TextView titleTxt = createText(context, title, 18);
        // Replaces the normal face set by createText with the bold one.
        titleTxt.setTypeface(ApplicationContext.getInstance().iransansBoldTypeFace, Typeface.BOLD);
        contentLayout.addView(titleTxt);

        TextView messageTxt = createText(context, message, 15);
        messageTxt.setPadding(0, dp(context, 12), 0, dp(context, 12));
        contentLayout.addView(messageTxt);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.START);
        // Yes is added first, so it comes first from the start side of the row.
        yesBtn = createButton(context, "بله");
        noBtn = createButton(context, "خیر");
        buttons.addView(yesBtn);
        buttons.addView(noBtn);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(contentLayout);
        // The row spans the full width and gets the same side margins as the content padding.
        LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonsParams.setMargins(padding, 0, padding, dp(context, 8));
        root.addView(buttons, buttonsParams);
        // Set here so that every dialog created from this builder gets the body.
        setView(root);
    }

    /**
     * Shared styling for the title, the message and the buttons: black text, size in sp, the
     * normal face, start gravity.
     */
    private TextView createText(Context context, String text, int sizeSp)
    {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(Color.BLACK);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        textView.setTypeface(ApplicationContext.getInstance().iransansNormalTypeFace);
        textView.setGravity(Gravity.START);
        return textView;
    }

    private TextView createButton(Context context, String text)
    {
        TextView button = createText(context, text, 16);
        // Opaque blue in ARGB, replacing the black from createText.
        button.setTextColor(0xFF1976D2);
        int padding = dp(context, 12);
        button.setPadding(padding, padding, padding, padding);
        // Clickable but with no listener, which the caller must set.
        button.setClickable(true);
        return button;
    }

    protected static int dp(Context context, float value)
    {
        // The result is truncated: 16dp at a density of 1.33 gives 21.28, so 21 pixels.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }
}
