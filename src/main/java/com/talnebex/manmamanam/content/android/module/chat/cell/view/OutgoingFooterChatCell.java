/*
 * Shows the footer of an outgoing chat message: the send time followed by an 18x16dp status icon
 * in one horizontal row. init builds the two children once; bind sets the icon from the message
 * status and rewrites the time on each call, so a recycled cell shows the latest message.
 */
package com.talnebex.manmamanam.content.android.module.chat.cell.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvotix.core.android.widget.Utils;
import com.talnebex.manmamanam.content.android.AndroidUtilities;
import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.module.chat.widgets.AnimatedClockDrawable;
import com.talnebex.manmamanam.content.common.entity.ChatMessage;

public class OutgoingFooterChatCell extends LinearLayout implements BindingCell
{
	boolean initiated = false;
	protected ImageView messageStatusImg;
	protected TextView messageTimeTxt;

	public OutgoingFooterChatCell(Context context) {
		super(context);
		init();
	}

	public OutgoingFooterChatCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public OutgoingFooterChatCell(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init()
	{
		if(!initiated)
		{

			initiated = true;

			messageStatusImg = new ImageView(getContext());

			// Centre gravity keeps the small icon vertically aligned with the single line of time
			// text.
			LayoutParams layoutParams = new LayoutParams(AndroidUtilities.dp(18), AndroidUtilities.dp(16));
			layoutParams.gravity = Gravity.CENTER;


			messageTimeTxt = new TextView(getContext());
			messageTimeTxt.setSingleLine(true);
			// The style-id-only setTextAppearance exists from API 23; older devices use the
			// Context overload.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				messageTimeTxt.setTextAppearance(getContext(), R.style.chat_timings);
			} else {
				messageTimeTxt.setTextAppearance(R.style.chat_timings);
			}
			messageTimeTxt.setTypeface(ApplicationContext.getInstance().iransansNormalTypeFace);


			// Adding the text first puts the time before the icon in the row.
			addView(messageTimeTxt);
			addView(messageStatusImg, layoutParams);
		}
	}

	@Override
	public void bind(ChatMessage message) {

		// A status outside these four cases leaves the icon as the previous bind set it, because
		// the default branch changes nothing.
		switch (message.messageStatus)
		{
			case NOT_SENT:
				messageStatusImg.setImageResource(R.drawable.ic_danger_red_24dp);
				break;
			case SENDING:
				// A new AnimatedClockDrawable is created on every bind while the message is
				// sending.
				messageStatusImg.setImageDrawable(new AnimatedClockDrawable());
				break;
			case SENT:
				messageStatusImg.setImageResource(R.drawable.ic_chat_message_sent_green_24dp);
				break;
			case SEEN:
				messageStatusImg.setImageResource(R.drawable.ic_chat_message_seen_green_24dp);
				break;

			default:
				break;

		}

		messageTimeTxt.setText(Utils.getTime(ApplicationContext.getInstance().getLocale(),message.dateTime));
	}
}
