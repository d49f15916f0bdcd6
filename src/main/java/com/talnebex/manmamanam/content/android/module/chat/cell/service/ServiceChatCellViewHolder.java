/*
 * Displays a service entry in the chat list. The static factory builds a ServiceChatCell from the
 * bit flags packed in viewType, wraps it in a holder and attaches the allowed actions. Each later
 * bind casts the element to ChatMessage and hands it to the cell. Unlike the single-chat holders,
 * this holder attaches no click, long-press or selection handling.
 */
package com.talnebex.manmamanam.content.android.module.chat.cell.service;

import android.content.Context;
import android.view.ViewGroup;

import com.talnebex.manmamanam.content.android.module.chat.cell.ChatCellViewHolder;
import com.talnebex.manmamanam.content.android.module.chat.cell.view.service.ServiceChatCell;
import com.talnebex.manmamanam.content.common.entity.AllowActions;
import com.talnebex.manmamanam.content.common.entity.ChatElement;
import com.talnebex.manmamanam.content.common.entity.ChatMessage;

public class ServiceChatCellViewHolder extends ChatCellViewHolder
{
    private ServiceChatCell itemView;
    protected AllowActions allowActions;

    public ServiceChatCellViewHolder(ServiceChatCell itemView)
    {
        super(itemView);
        // Keeps the cell under its concrete type so bind can call the cell's own bind(ChatMessage)
        // without casting.
        this.itemView=itemView;
    }

    @Override
    public void bind(final ChatElement chatElement)
    {
        // The cast assumes the adapter routes only ChatMessage elements to this holder; any other
        // ChatElement fails here with a ClassCastException.
        ChatMessage chatMessage = (ChatMessage)chatElement;
        itemView.bind(chatMessage);
    }

    public static ServiceChatCellViewHolder from(Context context, ViewGroup parent, int viewType, AllowActions allowActions)
    {
        // Each setter returns the cell, so one chain sets every flag and create() runs last, after
        // all ten flags are known. For example, a viewType with only the REPLIED and SIMPLE_TEXT
        // bits set turns on the reply and text parts and leaves the other eight off.
        ServiceChatCell itemView = new ServiceChatCell(context);
        // viewType is a bit mask of the parts the cell shows
        itemView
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
        ServiceChatCellViewHolder holder = new ServiceChatCellViewHolder(itemView);
        // The constructor takes only the view, so the factory sets the actions afterwards.
        holder.allowActions = allowActions;
        return holder;
    }
}
