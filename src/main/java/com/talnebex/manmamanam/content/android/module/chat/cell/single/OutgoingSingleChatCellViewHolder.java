/*
 * Shows a message the user sent in a one-to-one chat and handles touches on it. from() configures
 * the cell from the viewType bit flags and stores the permissions. Each bind refreshes the
 * highlight and selection state and replaces the touch listeners. A long press or a tap in select
 * mode updates selection and notifies CallbackCenter. A plain tap opens a menu built from the send
 * status, the media and the allowActions. Copying is done locally; every other choice is posted as
 * a CallbackCenter event carrying the message.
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
import com.talnebex.manmamanam.content.android.module.chat.cell.view.single.OutgoingSingleChatCell;
import com.talnebex.manmamanam.content.android.module.chat.widgets.EmojiV2;
import com.talnebex.manmamanam.content.common.callback.CallbackCenter;
import com.talnebex.manmamanam.content.common.entity.AllowActions;
import com.talnebex.manmamanam.content.common.entity.ChatElement;
import com.talnebex.manmamanam.content.common.entity.ChatMessage;
import com.talnebex.manmamanam.content.common.entity.Media;

import java.util.ArrayList;
import java.util.List;

public class OutgoingSingleChatCellViewHolder extends ChatCellViewHolder
{
    /**
     * Typed handle on the cell for its bind(ChatMessage). The other holders keep the same
     * reference at narrower visibility.
     */
    public OutgoingSingleChatCell itemView;
    /**
     * Read by the click handler to build the menu, so from() must set it before the holder is
     * shown.
     */
    private AllowActions allowActions;
    public OutgoingSingleChatCellViewHolder(OutgoingSingleChatCell itemView)
    {
        super(itemView);
        this.itemView=itemView;
    }

    @Override
    public void bind(ChatElement chatElement)
    {
        final ChatMessage chatMessage = (ChatMessage)chatElement;
        itemView.bind(chatMessage);

        // Set in both branches because the view may previously have shown another message's
        // pressed or selected state.
        if(chatMessage.isHighlighted())
            itemView.setPressed(true);
        else
            itemView.setPressed(false);

        if(chatMessage.isSelected())
            itemView.setSelected(true);
        else
            itemView.setSelected(false);

        // Listeners are replaced on every bind so they always refer to the message bound last.
        itemView.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                // The context must be the ChatActivity. Its selectMode flag switches taps between
                // toggling selection and opening the menu.
                ChatActivity chatActivity = (ChatActivity) v.getContext();
                // Not consuming the event in select mode, or when the message is already selected,
                // lets the release fall through to the click listener below.
                if (chatActivity.selectMode || chatMessage.isSelected())
                    return false;

                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

                // Marks the model and the view before notifying, so observers see the final state.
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
                if(chatActivity.selectMode)
                {
                    // A tap in select mode flips the selection and posts ChatMessage_selected or
                    // ChatMessage_deselected to match.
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
                    // Order of items: resend first, only when messageStatus is NOT_SENT. Then
                    // either the gallery item (image media with downloadToGallery) or copy (text
                    // with copy allowed). Then reply if allowed, and delete if deleteSelfMessages
                    // is set. For example, an unsent text message with every permission set yields
                    // resend, copy, reply, delete. Unlike the incoming menu, no report item is
                    // added here.
                    final List<CharSequence> allowItems = new ArrayList<>();
                    if(chatMessage.messageStatus== ChatMessage.Status.NOT_SENT)
                        allowItems.add("ارسال مجدد");
                    if (chatMessage.media != null) {
                        if (chatMessage.media.Type == Media.TYPE_IMAGE)
                            if (allowActions.downloadToGallery)
                                allowItems.add("ذخیره در گالری");
                    } else
                    if (allowActions.copy)
                        allowItems.add("کپی");

                    if (allowActions.reply)
                        allowItems.add("پاسخ");
                    if (allowActions.deleteSelfMessages)
                        allowItems.add("حذف");

                    // Kept final so the dialog's callback can look up the chosen label by index.
                    final CharSequence[] items = allowItems.toArray(new CharSequence[allowItems.size()]);

                    AlertDialog.Builder builder = new AlertDialog.Builder(itemView.getContext());

                    LayoutInflater inflater = (LayoutInflater) itemView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // The title layout is inflated without a parent because it becomes the
                    // dialog's custom title.
                    View alertLayout = inflater.inflate(R.layout.alert_dialog_title, null);
                    TextView titleView = (TextView) alertLayout.findViewById(R.id.titleView);
                    // The title names the media kind for image, voice or other media. For text, it
                    // shows the message itself with emoji sized to 20dp and the title font.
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
                        public void onClick(DialogInterface dialog, int item) {
                            // Choices are matched by label text because their positions depend on
                            // which items were added. These strings must match the added ones
                            // exactly. Copy puts the raw messageText on the clipboard; the other
                            // labels post their matching CallbackCenter event.
                            if (items[item].equals("کپی"))
                            {
                                ClipboardManager clipboard = (ClipboardManager) itemView.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("text label", chatMessage.messageText);
                                clipboard.setPrimaryClip(clip);
                            } else if (items[item].equals("پاسخ"))
                            {
                                CallbackCenter.getInstance().notifyObservers(CallbackCenter.ChatMessage_toReply,chatMessage);
                            } else if (items[item].equals("گزارش تخلف"))
                                CallbackCenter.getInstance().notifyObservers(CallbackCenter.ChatMessage_toReport,chatMessage);
                            else if (items[item].equals("حذف"))
                            {
                                CallbackCenter.getInstance().notifyObservers(CallbackCenter.ChatMessage_toDelete,chatMessage);
                            }
                            else if (items[item].equals("ذخیره در گالری"))
                                CallbackCenter.getInstance().notifyObservers(CallbackCenter.ChatMessage_toSaveInGallery,chatMessage);
                            else if(items[item].equals("ارسال مجدد"))
                                CallbackCenter.getInstance().notifyObservers(CallbackCenter.ChatMessage_toResend,chatMessage);
                        }
                    });
                    builder.show();
                }
            }
        });
    }

    /**
     * The declared return type is the base ChatCellViewHolder, though the object returned is
     * always an OutgoingSingleChatCellViewHolder.
     */
    public static ChatCellViewHolder from(Context context, ViewGroup parent, int viewType, AllowActions allowActions)
    {
        // The same ten flags are read from viewType as in the other holders, and create() runs
        // only after all of them are set.
        OutgoingSingleChatCell outgoingChatCell = new OutgoingSingleChatCell(context);
        // viewType is a bit mask of the parts the cell shows
        outgoingChatCell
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
        OutgoingSingleChatCellViewHolder holder = new OutgoingSingleChatCellViewHolder(outgoingChatCell);
        // Must be assigned before the first tap, since the menu reads these permissions.
        holder.allowActions = allowActions;
        return holder;
    }
}
