/*
 * Holds one outgoing chat message cell in a public group, wiring the same selection behaviour as
 * the incoming holder but offering a different menu. The from method turns the packed view type
 * into an OutgoingPublicGroupChatCell and attaches AllowActions. The bind method renders the
 * message, sets pressed and selected state from the model, and installs long-press and tap
 * listeners. Selection changes and menu choices all leave through CallbackCenter notifications
 * rather than being acted on here; the one exception is copying text to the clipboard.
 */
package com.talnebex.manmamanam.content.android.module.chat.cell.publicgroup;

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
import com.talnebex.manmamanam.content.android.module.chat.cell.view.publicgroup.OutgoingPublicGroupChatCell;
import com.talnebex.manmamanam.content.android.module.chat.widgets.EmojiV2;
import com.talnebex.manmamanam.content.common.callback.CallbackCenter;
import com.talnebex.manmamanam.content.common.entity.AllowActions;
import com.talnebex.manmamanam.content.common.entity.ChatElement;
import com.talnebex.manmamanam.content.common.entity.ChatMessage;
import com.talnebex.manmamanam.content.common.entity.Media;

import java.util.ArrayList;
import java.util.List;

public class OutgoingPublicGroupChatCellViewHolder extends ChatCellViewHolder
{
    /**
     * Public, typed reference to this holder's cell; the superclass keeps the same object as a
     * plain View.
     */
    public OutgoingPublicGroupChatCell itemView;
    /**
     * Consulted on each tap; from sets it, so it must be in place before the menu is opened.
     */
    protected AllowActions allowActions;

    public OutgoingPublicGroupChatCellViewHolder(OutgoingPublicGroupChatCell itemView)
    {
        super(itemView);
        this.itemView = itemView;
    }

    @Override
    public void bind(final ChatElement chatElement)
    {
        final ChatMessage chatMessage = (ChatMessage) chatElement;

        itemView.bind(chatMessage);
        // The pressed state stands for highlight, and setting it on both paths clears any state
        // left from an earlier bind of this view.
        if(chatMessage.isHighlighted())
            itemView.setPressed(true);
        else
            itemView.setPressed(false);

        if(chatMessage.isSelected())
            itemView.setSelected(true);
        else
            itemView.setSelected(false);

        // Replaces any long-press listener from a previous bind, tying the handler to this
        // message.
        itemView.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                boolean handled = false;
                ChatActivity chatActivity = (ChatActivity) v.getContext();
                // Selection starts only from idle. Returning false in other cases leaves the press
                // unconsumed, so tap handling can run instead.
                if(!chatActivity.selectMode && !chatMessage.isSelected())
                {
                    v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    chatMessage.setSelected(true);
                    itemView.setSelected(true);
                    CallbackCenter.getInstance().notifyObservers(CallbackCenter.ChatMessage_selected, chatMessage);
                    AndroidUtilities.shakeView(itemView, 2,0);
                    handled = true;
                }
                return handled;
            }
        });
        itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The view's context must be a ChatActivity, whose selectMode switches taps
                // between toggling selection and opening the menu.
                ChatActivity chatActivity = (ChatActivity) v.getContext();
                if(chatActivity.selectMode)
                {
                    if(!chatMessage.isSelected())
                    {
                        chatMessage.setSelected(true);
                        itemView.setSelected(true);
                        CallbackCenter.getInstance().notifyObservers(CallbackCenter.ChatMessage_selected, chatMessage);
                    }
                    else
                    {
                        chatMessage.setSelected(false);
                        itemView.setSelected(false);
                        CallbackCenter.getInstance().notifyObservers(CallbackCenter.ChatMessage_deselected, chatMessage);
                    }
                }
                else
                {
                    // Entries appear in the order they are added. Resend comes first for a message
                    // whose status is NOT_SENT, then either save-to-gallery for image media or
                    // copy for text, then reply and delete as allowed. Example: a failed text
                    // message with copy and deleteSelfMessages allowed and reply denied gives
                    // resend, copy, delete. Delete here follows deleteSelfMessages, not the
                    // permission for others' messages.
                    final List<CharSequence> allowItems = new ArrayList<>();

                    if (chatMessage.messageStatus == ChatMessage.Status.NOT_SENT)
                    {
                        allowItems.add("ارسال مجدد");
                    }

                    // Voice and other non-image media get neither saving nor copying.
                    if(chatMessage.media != null)
                    {
                        if(chatMessage.media.Type == Media.TYPE_IMAGE)
                        {
                            if(allowActions.downloadToGallery)
                                allowItems.add("ذخیره در گالری");
                        }
                    }
                    else
                    {
                        if(allowActions.copy)
                            allowItems.add("کپی");
                    }

                    if(allowActions.reply)
                        allowItems.add("پاسخ");

                    if(allowActions.deleteSelfMessages)
                        allowItems.add("حذف");

                    // Captured by the dialog listener, which indexes it with the clicked position.
                    final CharSequence[] items = allowItems.toArray(new CharSequence[allowItems.size()]);

                    AlertDialog.Builder builder = new AlertDialog.Builder(itemView.getContext());
                    LayoutInflater inflater = (LayoutInflater) itemView.getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                    // The custom title layout is inflated with no parent; the builder attaches it.
                    View customTitleView = inflater.inflate(R.layout.alert_dialog_title, null);
                    TextView title = (TextView) customTitleView.findViewById(R.id.titleView);
                    // For media the title names the kind; text messages show their own text, with
                    // emoji images scaled to 20 dp against the title's font metrics.
                    if(chatMessage.media != null)
                    {
                        if(chatMessage.media.Type == Media.TYPE_IMAGE)
                            title.setText("پیام تصویری");
                        else if(chatMessage.media.Type == Media.TYPE_VOICE)
                            title.setText("پیام صوتی");
                        else
                            title.setText("پیام چند رسانه ای");
                    }
                    else
                    {
                        CharSequence txt = EmojiV2.replaceEmoji(chatMessage.messageText, title.getPaint().getFontMetricsInt(), AndroidUtilities.dp(20), false);
                        title.setText(txt);
                    }
                    builder.setCustomTitle(customTitleView);
                    // Each branch maps one label literal to one action, so the labels here and in
                    // the list above must stay identical.
                    builder.setItems(items, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int item)
                        {
                            // Do something with the selection
                            if(items[item].equals("کپی"))
                            {
                                ClipboardManager clipboard = (ClipboardManager) itemView.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                                // Puts the plain message text on the clipboard under a fixed clip
                                // label.
                                ClipData clip = ClipData.newPlainText("text label",chatMessage.messageText);
                                clipboard.setPrimaryClip(clip);
                            }
                            else if(items[item].equals("پاسخ"))
                            {
                                CallbackCenter.getInstance().notifyObservers(CallbackCenter.ChatMessage_toReply, chatMessage);
                            }
                            else if(items[item].equals("گزارش تخلف"))
                            {
                                CallbackCenter.getInstance().notifyObservers(CallbackCenter.ChatMessage_toReport, chatMessage);
                            }
                            else if(items[item].equals("حذف"))
                            {
                                CallbackCenter.getInstance().notifyObservers(CallbackCenter.ChatMessage_toDelete, chatMessage);
                            }
                            else if(items[item].equals("ذخیره در گالری"))
                            {
                                CallbackCenter.getInstance().notifyObservers(CallbackCenter.ChatMessage_toSaveInGallery, chatMessage);
                            }
                            else if(items[item].equals("ارسال مجدد"))
                            {
                                // Resending is only requested through the notification; this
                                // holder does not change the message status itself.
                                CallbackCenter.getInstance().notifyObservers(CallbackCenter.ChatMessage_toResend, chatMessage);
                            }
                        }
                    });
                    builder.show();

                }
            }
        });
    }

    /**
     * Creates a fresh cell for an outgoing view type. Each flag bit present in viewType turns on
     * the matching builder option before create is called, and the holder is returned with
     * allowActions already set. The declared return type is the base class.
     */
    public static ChatCellViewHolder from(Context context, ViewGroup parent, int viewType, AllowActions allowActions)
    {
        //sample type
        // viewType=17 forward=false reply=false image=true text=false voice=false service=false
        final OutgoingPublicGroupChatCell outgoingChatCell = new OutgoingPublicGroupChatCell(context);
        // Example with viewType 4 | 256 = 260: FORWARDED (260 & 4 = 4) and ORIGIN_TEXT (260 & 256
        // = 256) test true, while SIMPLE_TEXT (260 & 8 = 0) and the rest test false.
        outgoingChatCell.setForward(isTypeOf(viewType, ChatCellViewHolder.FORWARDED))
                .setReply(isTypeOf(viewType, ChatCellViewHolder.REPLIED))
                .setImage(isTypeOf(viewType, ChatCellViewHolder.SIMPLE_IMAGE))
                .setRate(isTypeOf(viewType, ChatCellViewHolder.RATE))
                .setVoice(isTypeOf(viewType, ChatCellViewHolder.SIMPLE_VOICE))
                .setText(isTypeOf(viewType, ChatCellViewHolder.SIMPLE_TEXT))
                .setService(isTypeOf(viewType, ChatCellViewHolder.SERVICE))

                .setOriginImage(isTypeOf(viewType, ChatCellViewHolder.ORIGIN_IMAGE))
                .setOriginVoice(isTypeOf(viewType, ChatCellViewHolder.ORIGIN_VOICE))
                .setOriginText(isTypeOf(viewType, ChatCellViewHolder.ORIGIN_TEXT))

                .create();

        OutgoingPublicGroupChatCellViewHolder result = new OutgoingPublicGroupChatCellViewHolder(outgoingChatCell);
        result.allowActions = allowActions;

        return result;
    }
}
