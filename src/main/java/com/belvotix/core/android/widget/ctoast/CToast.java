package com.belvotix.core.android.widget.ctoast;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A Toast whose text is centred, so right-to-left messages read well on several lines.
 */
public class CToast {

    public static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = Toast.makeText(context, text, duration);
        View view = toast.getView();
        if (view != null) {
            TextView message = (TextView) view.findViewById(android.R.id.message);
            if (message != null)
                message.setGravity(Gravity.CENTER);
        }
        return toast;
    }
}
