/*
 * Shows the footer line under an incoming chat message: its time formatted for the app locale,
 * with a role label and colour when the sender has a role or is a group admin or expert. init
 * styles the text once, and bind picks the label and colour on each call.
 */
package com.talnebex.manmamanam.content.android.module.chat.cell.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import com.belvotix.core.android.widget.Utils;
import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.common.entity.ChatMessage;

public class IncomingFooterChatCell extends TextView implements BindingCell
{
	boolean initiated = false;
	public IncomingFooterChatCell(Context context) {
		super(context);
		init();
	}
	public IncomingFooterChatCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public IncomingFooterChatCell(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}
	private void init()
	{
		if(!initiated)
		{
			setSingleLine(true);

			// The setTextAppearance overload that takes only a style id exists from API 23; older
			// devices need the Context overload.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				setTextAppearance(getContext(), R.style.chat_timings);
			} else {
				setTextAppearance(R.style.chat_timings);
			}
			setTypeface(ApplicationContext.getInstance().iransansNormalTypeFace);
			initiated = true;
		}
	}
	@Override
	public void bind(ChatMessage message) {

			String extras = Utils.getTime(ApplicationContext.getInstance().getLocale(),message.dateTime);
			String extrasText;
			int extraColor;

			// A sender role takes precedence over the user type, so a group admin who has a role
			// shows "roleName - time" in the role's colour.
			if(message.senderRole != null)
			{
				extrasText = message.senderRole.roleName +" - " +extras;
				extraColor = message.senderRole.color;
			}
			else if(message.userType == ChatMessage.UserType.GROUP_ADMIN)
			{
				extrasText = getResources().getString(R.string.groupAdmin) +" - " +extras;
				extraColor = message.senderColor;
			}
			else if(message.userType == ChatMessage.UserType.EXPERT)
			{
				extrasText = getResources().getString(R.string.expert) +" - " +extras;
				extraColor = message.senderColor;
			}
			else
			{
				extrasText = extras;
				// Other senders get only the time, in a fixed opaque colour.
				extraColor = 0xffaaaaaa;
			}

			setTextColor(extraColor);
			setText(extrasText);
			requestLayout();


	}
}
