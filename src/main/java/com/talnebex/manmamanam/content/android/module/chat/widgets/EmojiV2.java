package com.talnebex.manmamanam.content.android.module.chat.widgets;

import android.graphics.Paint;

import com.talnebex.manmamanam.content.common.callback.CallbackCenter;

/**
 * The emoji set of the chat. Emoji are plain Unicode characters drawn by the device's own font,
 * so the set ships with the app and nothing has to be downloaded or replaced in text.
 */
public class EmojiV2 {

    public interface EmojiLoadListener {
        void onStarted();

        void onProgress(int percentage);

        void onSuccess();

        void onFailure();
    }

    /**
     * The emoji offered in the panel, one array per page.
     */
    public static final String[][] data = {
            {"😀", "😁", "😂", "🤣", "😃", "😄", "😅", "😆", "😉", "😊", "😋", "😎", "😍", "😘", "😗", "😙",
                    "😚", "🙂", "🤗", "🤔", "😐", "😑", "😶", "🙄", "😏", "😣", "😥", "😮", "😯", "😪", "😫", "😴",
                    "😌", "😛", "😜", "😝", "😒", "😓", "😔", "😕", "🙃", "😲", "🙁", "😖", "😞", "😟", "😤", "😢",
                    "😭", "😦", "😧", "😨", "😩", "😬", "😰", "😱", "😳", "😵", "😡", "😠", "😷", "🤒", "🤕", "😇"},
            {"👍", "👎", "👌", "✌", "🤞", "👋", "👏", "🙌", "🙏", "💪", "👶", "👧", "👦", "👩", "👨", "👵",
                    "👴", "🤰", "🤱", "👪", "💏", "💑", "❤", "💛", "💚", "💙", "💜", "💔", "💕", "💖", "💗", "💘"},
            {"🌸", "🌹", "🌷", "🌻", "🌼", "🍀", "🌱", "🌳", "🌙", "⭐", "☀", "⛅", "🌈", "❄", "🐶", "🐱",
                    "🐭", "🐰", "🐻", "🐼", "🐨", "🐯", "🦁", "🐮", "🐷", "🐸", "🐵", "🐔", "🐧", "🐦", "🐝", "🦋"},
            {"🍎", "🍐", "🍊", "🍋", "🍌", "🍉", "🍇", "🍓", "🍒", "🍑", "🥕", "🌽", "🍞", "🧀", "🍳", "🍕",
                    "🍔", "🍟", "🍰", "🎂", "🍪", "🍫", "🍬", "🍭", "🍼", "🥛", "☕", "🍵", "🍽", "🎈", "🎁", "🎉"},
            {"⚽", "🏀", "🎨", "🎵", "📚", "✏", "📝", "📌", "📎", "📷", "📱", "💡", "⏰", "🏠", "🚗", "✈",
                    "✅", "❌", "❓", "❗", "💯", "🔔", "💤", "🆗", "➕", "➖", "⬆", "⬇", "⬅", "➡", "🔴", "🔵"}
    };

    private static volatile boolean loaded;

    /**
     * The set ships with the app, so it is always present.
     */
    public static boolean emojiDownloaded() {
        return true;
    }

    /**
     * Makes the set ready, announcing emojiDidLoaded the first time, and reports success to
     * listener, which may be null.
     */
    public static void loadEmojies(EmojiLoadListener listener) {
        if (!loaded) {
            loaded = true;
            CallbackCenter.getInstance().notifyObservers(CallbackCenter.emojiDidLoaded);
        }
        if (listener != null)
            listener.onSuccess();
    }

    /**
     * The device's font draws the emoji itself, so the text is returned as it is.
     */
    public static CharSequence replaceEmoji(CharSequence cs, Paint.FontMetricsInt fontMetrics, int size, boolean createNew) {
        return cs;
    }
}
