package com.talnebex.manmamanam.content.android.module.chat.cell.view;

import com.talnebex.manmamanam.content.common.entity.ChatMessage;

/**
 * A part of a chat bubble that shows one aspect of a message (header, text, image, footer ...).
 */
public interface BindingCell {
    void bind(ChatMessage message);
}
