/*
 * Base for the chat list's view holders: bit-flag constants that callers OR together into one
 * packed view type, an abstract bind that each subclass fills from a single chat element, and a
 * helper that tests a flag inside a packed type.
 */
package com.talnebex.manmamanam.content.android.module.chat.cell;

import android.view.View;

import com.talnebex.manmamanam.content.common.entity.ChatElement;
import com.telerik.widget.list.ListViewHolder;

public abstract class ChatCellViewHolder extends ListViewHolder
{
    /**
     *TYPES
     * */
    public static final int OUTGOING = 0;
    /**
     * OUTGOING is zero, so an outgoing cell is simply one whose type lacks the INCOMING bit.
     */
    public static final int INCOMING = 1 << 0; // 1

    public static final int REPLIED = 1 << 1; // 2

    public static final int FORWARDED = 1 << 2; // 4

    public static final int SIMPLE_TEXT = 1 << 3; // 8
    public static final int SIMPLE_IMAGE = 1 << 4; // 16

    public static final int ORIGIN_IMAGE = 1 << 7; // 128
    public static final int ORIGIN_TEXT = 1 << 8; // 256
    public static final int ORIGIN_VOICE = 1 << 14;

    public static final int CHAT_MESSAGE = 1 << 9; // 512
    public static final int MESSAGE_DATE= 1 << 10; // 1024

    public static final int SERVICE = 1 << 15;

    public static final int SIMPLE_VOICE = 1 << 13;

    public static final int EXPERT = 1 << 6; // 64
    public static final int GROUP_ADMIN = 1 << 5; // 32

    public static final int RATE = 1 << 16;

    public static final int TOP_ON_DEMAND_LOADING_CELL = 1 << 11; // 2048
    public static final int BOTTOM_ON_DEMAND_LOADING_CELL = 1 << 12; // 4096
    public ChatCellViewHolder(View itemView)
    {
        super(itemView);
    }

    public abstract void bind(ChatElement chatElement);
    /**
     * Returns true when any bit of type is set in source: isTypeOf(17, SIMPLE_IMAGE) gives 17 & 16
     * = 16, which is true, while isTypeOf(17, FORWARDED) gives 17 & 4 = 0, which is false.
     */
    protected static boolean isTypeOf(int source, int type)
    {
        return (source & type) != 0;
    }
}
