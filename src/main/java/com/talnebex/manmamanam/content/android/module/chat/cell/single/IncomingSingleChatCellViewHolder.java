/*
 * Shows a message received in a one-to-one chat and handles touches on it. from() builds the cell
 * from the viewType bit flags and stores the permissions; bind() fills the cell, restores its
 * highlight and selection state, and attaches new listeners every time it runs. A long press
 * starts selection. A tap toggles selection while the activity is in select mode; otherwise it
 * opens a menu whose items depend on the message's media and on allowActions. Apart from copying,
 * which happens here, each choice is posted through CallbackCenter with the message for observers
 * to handle.
 */
package com.talnebex.manmamanam.content.android.module.chat.cell.single;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnebex.manmamanam.content.android.AndroidUtilities;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.module.chat.ChatActivity;
import com.talnebex.manmamanam.content.android.module.chat.cell.ChatCellViewHolder;
import com.talnebex.manmamanam.content.android.module.chat.cell.view.single.IncomingSingleChatCell;
import com.talnebex.manmamanam.content.android.module.chat.widgets.EmojiV2;
import com.talnebex.manmamanam.content.common.callback.CallbackCenter;
import com.talnebex.manmamanam.content.common.entity.AllowActions;
import com.talnebex.manmamanam.content.common.entity.ChatElement;
import com.talnebex.manmamanam.content.common.entity.ChatMessage;
import com.talnebex.manmamanam.content.common.entity.Media;

import java.util.ArrayList;
import java.util.List;

public class IncomingSingleChatCellViewHolder extends ChatCellViewHolder
{
    /**
     * Typed reference to the cell, so bind can call the cell's bind(ChatMessage) without a cast.
     */
    IncomingSingleChatCell itemView;
    /**
     * Permissions that decide which menu items appear. The click handler reads them, so they must
     * be set before the first tap.
     */
    AllowActions allowActions;
    public IncomingSingleChatCellViewHolder(IncomingSingleChatCell itemView)
    {
        super(itemView);
        this.itemView=itemView;
    }

    @Override
    public void bind(ChatElement chatElement)
    {
        final ChatMessage chatMessage = (ChatMessage)chatElement;
        itemView.bind(chatMessage);

        // Both branches set the state explicitly, so no pressed or selected look carries over from
        // an earlier bind of this view. The pressed state is what draws the highlight.
        if(chatMessage.isHighlighted())
            itemView.setPressed(true);
        else
            itemView.setPressed(false);

        if(chatMessage.isSelected())
            itemView.setSelected(true);
        else
            itemView.setSelected(false);

        // The listeners capture this bind's chatMessage. Replacing them on every bind keeps taps
        // acting on the message currently shown.
        itemView.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                // Assumes the view's context is a ChatActivity, whose selectMode flag decides how
                // touches behave.
                ChatActivity chatActivity = (ChatActivity) v.getContext();
                // Returning false leaves the long press unconsumed, so Android can still treat the
                // release as a click. In select mode, that click toggles the selection.
                if (chatActivity.selectMode || chatMessage.isSelected())
                    return false;

                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

                // The model and the view are both marked before the notification, so observers
                // receive a message that is already selected.
                chatMessage.setSelected(true);
                itemView.setSelected(true);
                CallbackCenter.getInstance().notifyObservers(CallbackCenter.ChatMessage_selected,chatMessage);

                AndroidUtilities.shakeView(itemView, 2, 0);
                return true;
            }
        });


        itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ChatActivity chatActivity = (ChatActivity)v.getContext();
                // In select mode a tap flips the selection. A selected message is cleared and
                // ChatMessage_deselected is posted; an unselected one is marked and
                // ChatMessage_selected is posted.
                if(chatActivity.selectMode)
                {
                    if(!chatMessage.isSelected())
                    {
                        chatMessage.setSelected(true);
                        itemView.setSelected(true);
                        CallbackCenter.getInstance().notifyObservers(CallbackCenter.ChatMessage_selected,chatMessage);
                    }
                    else
                    {
                        chatMessage.setSelected(false);
                        itemView.setSelected(false);
                        CallbackCenter.getInstance().notifyObservers(CallbackCenter.ChatMessage_deselected,chatMessage);
                    }
                }
                else
                {
                    // Items are added in a fixed order. A media message gets the gallery item only
                    // if it is an image and downloadToGallery is set. A text message gets copy
                    // only if copy is allowed. Then reply is added if allowed, the report item
                    // always, and delete if deleteOthersMessage is set. For example, a text
                    // message with copy and reply allowed and delete not allowed gives three
                    // items: copy, reply, report.
                    final List<CharSequence> allowItems = new ArrayList<>();
                    if (chatMessage.media != null)
                    {
                        if (chatMessage.media.Type == Media.TYPE_IMAGE)
                            if (allowActions.downloadToGallery)
                                allowItems.add("ذخیره در گالری");
                    } else
                        if (allowActions.copy)
                            allowItems.add("کپی");

                    if (allowActions.reply)
                        allowItems.add("پاسخ");
                    allowItems.add("گزارش تخلف");
                    if (allowActions.deleteOthersMessage)
                        allowItems.add("حذف");
                    // Final so the dialog callback can map the clicked index back to its label.
                    final CharSequence[] items = allowItems.toArray(new CharSequence[allowItems.size()]);

                    AlertDialog.Builder builder = new AlertDialog.Builder(itemView.getContext());

                    LayoutInflater inflater = (LayoutInflater) itemView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Inflated with a null root because the layout is handed to the dialog as its
                    // title view, not attached to a parent.
                    View alertLayout = inflater.inflate(R.layout.alert_dialog_title, null);
                    TextView titleView = (TextView) alertLayout.findViewById(R.id.titleView);
                    // Media messages get a label by type: image, voice, or a general label for any
                    // other type. Text messages show their own text, with emoji drawn at 20dp and
                    // matched to the title's font metrics.
                    if (chatMessage.media != null)
                        if (chatMessage.media.Type == Media.TYPE_IMAGE)
                            titleView.setText("پیام تصویری");
                        else if (chatMessage.media.Type == Media.TYPE_VOICE)
                            titleView.setText("پیام صوتی");
                        else
                            titleView.setText("پیام چند رسانه ای");
                    else
                    {
                        CharSequence charSequence = EmojiV2.replaceEmoji(chatMessage.messageText, titleView.getPaint().getFontMetricsInt(), AndroidUtilities.dp(20f), false);
                        titleView.setText(charSequence);
                    }

                    builder.setCustomTitle(alertLayout);
                    builder.setItems(items, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int item)
                        {
                            // Dispatch compares labels rather than positions, because positions
                            // shift with the items that were added. Each string here must match
                            // the one added above exactly, or that choice does nothing.
                            if (items[item].equals("کپی"))
                            {
                                ClipboardManager clipboard = (ClipboardManager) itemView.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("text label", chatMessage.messageText);
                                clipboard.setPrimaryClip(clip);
                            }
                            else if (items[item].equals("پاسخ"))
                            {
                                CallbackCenter.getInstance().notifyObservers(CallbackCenter.ChatMessage_toReply,chatMessage);
                            }
                            else if (items[item].equals("گزارش تخلف"))
                                CallbackCenter.getInstance().notifyObservers(CallbackCenter.ChatMessage_toReport,chatMessage);
                            else if (items[item].equals("حذف"))
                            {
                                CallbackCenter.getInstance().notifyObservers(CallbackCenter.ChatMessage_toDelete,chatMessage);
                            }
                            else if (items[item].equals("ذخیره در گالری"))
                                CallbackCenter.getInstance().notifyObservers(CallbackCenter.ChatMessage_toSaveInGallery,chatMessage);
                        }
                    });
                    builder.show();
                }
            }
        });
    }

    public static IncomingSingleChatCellViewHolder from(Context context, ViewGroup parent, int viewType, AllowActions allowActions)
    {
        // Builds the cell from viewType the same way as the other cell holders, ending with
        // create() once every flag is set.
        IncomingSingleChatCell incomingChatCell = new IncomingSingleChatCell(context);
        // viewType is a bit mask of the parts the cell shows
        incomingChatCell
                .setForward(isTypeOf(viewType, ChatCellViewHolder.FORWARDED))
                .setReply(isTypeOf(viewType, ChatCellViewHolder.REPLIED))
                .setImage(isTypeOf(viewType, ChatCellViewHolder.SIMPLE_IMAGE))
                .setRate(isTypeOf(viewType, ChatCellViewHolder.RATE))
                .setVoice(isTypeOf(viewType, ChatCellViewHolder.SIMPLE_VOICE))
                .setText(isTypeOf(viewType, ChatCellViewHolder.SIMPLE_TEXT))
                .setService(isTypeOf(viewType, ChatCellViewHolder.SERVICE))
                .setOriginImage(isTypeOf(viewType, ChatCellViewHolder.ORIGIN_IMAGE))
                .setOriginVoice(isTypeOf(viewType, ChatCellViewHolder.ORIGIN_VOICE))
                .setOriginText(isTypeOf(viewType, ChatCellViewHolder.ORIGIN_TEXT)).create();
        IncomingSingleChatCellViewHolder holder = new IncomingSingleChatCellViewHolder(incomingChatCell);
        // Set here, before the holder is returned, so the click handler never sees it unset.
        holder.allowActions = allowActions;
        return holder;
    }
}
