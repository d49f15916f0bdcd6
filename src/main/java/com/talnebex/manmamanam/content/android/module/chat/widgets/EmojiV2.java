package com.talnebex.manmamanam.content.android.module.chat.widgets;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.CAsyncTask;
import com.talnebex.manmamanam.content.common.Util;
import com.talnebex.manmamanam.content.common.callback.CallbackCenter;
import com.talnebex.manmamanam.content.common.logger.Log;
import com.talnebex.manmamanam.content.service.MediaService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The emoji set of the chat, downloaded once from the server's emojies path into the app's files:
 * the path itself lists the set, one line a page with the emoji split by spaces, and the n-th emoji
 * of the list has its picture at "n.png" under the path. The list is stored last, so it marks a
 * complete set on the device.
 */
public class EmojiV2 {
    private static final String TAG = "EmojiV2";
    private static final String INDEX = "index";

    public interface EmojiLoadListener {
        void onStarted();

        void onProgress(int percentage);

        void onSuccess();

        void onFailure();
    }

    /**
     * The emoji offered in the panel, one array per page, as the downloaded set lists them; empty
     * until the set has loaded.
     */
    public static String[][] data = new String[0][];

    /**
     * Each emoji's picture; null until the set has loaded.
     */
    private static volatile Map<String, Bitmap> images;
    private static final List<EmojiLoadListener> listeners = new ArrayList<>();
    private static boolean loading;

    private static File folder() {
        return new File(ApplicationContext.getInstance().getFilesDir(), "emojies");
    }

    /**
     * Whether the whole set is stored on the device.
     */
    public static boolean emojiDownloaded() {
        return new File(folder(), INDEX).exists();
    }

    /**
     * Called on the main thread. Downloads the set unless it is stored, loads its pictures, fills
     * data and announces emojiDidLoaded; listener, which may be null, hears of it on the main
     * thread. A listener that comes while the set loads waits for the same load.
     */
    public static void loadEmojies(EmojiLoadListener listener) {
        if (images != null) {
            if (listener != null)
                listener.onSuccess();
            return;
        }
        if (listener != null)
            listeners.add(listener);
        if (!loading) {
            loading = true;
            new LoadTask().execute();
        }
    }

    /**
     * Puts the picture of each emoji of the set found in cs over it, sized size by size; cs itself
     * takes the pictures when it is Spannable and createNew is false. Until the set has loaded, cs
     * is returned as it is.
     */
    public static CharSequence replaceEmoji(CharSequence cs, Paint.FontMetricsInt fontMetrics, int size, boolean createNew) {
        Map<String, Bitmap> set = images;
        if (set == null || cs == null)
            return cs;
        Spannable text = !createNew && cs instanceof Spannable ? (Spannable) cs : new SpannableString(cs);
        for (int i = 0; i < text.length(); ) {
            int end = i + Character.charCount(Character.codePointAt(text, i));
            Bitmap bitmap = set.get(text.subSequence(i, end).toString());
            if (bitmap != null) {
                Drawable drawable = new BitmapDrawable(ApplicationContext.getInstance().getResources(), bitmap);
                drawable.setBounds(0, 0, size, size);
                text.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), i, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            i = end;
        }
        return text;
    }

    /**
     * Downloads the set when it is not stored (progress -1 is the start), then reads the stored
     * set; the result is null when either fails.
     */
    private static class LoadTask extends CAsyncTask<Void, Integer, String[][]> {
        private final Map<String, Bitmap> loaded = new HashMap<>();

        @Override
        protected String[][] doInBackground(Void... voids) {
            try {
                File folder = folder();
                File indexFile = new File(folder, INDEX);
                if (!indexFile.exists()) {
                    String path = ApplicationContext.getInstance().getService(MediaService.class).getEmojiesPath();
                    publishProgress(-1);
                    byte[] index = Util.readAll(new URL(path).openStream());
                    String[] emoji = new String(index, "UTF-8").trim().split("\\s+");
                    folder.mkdirs();
                    for (int n = 0; n < emoji.length; n++) {
                        Util.copy(new URL(path + n + ".png").openStream(), new FileOutputStream(new File(folder, n + ".png")));
                        publishProgress((n + 1) * 100 / emoji.length);
                    }
                    Util.copy(new ByteArrayInputStream(index), new FileOutputStream(indexFile));
                }
                String[][] pages = split(new String(Util.readAll(new FileInputStream(indexFile)), "UTF-8"));
                int n = 0;
                for (String[] page : pages) {
                    for (String emoji : page) {
                        Bitmap bitmap = BitmapFactory.decodeFile(new File(folder, n++ + ".png").getPath());
                        if (bitmap == null)
                            throw new IOException("Emoji picture " + (n - 1) + " cannot be read");
                        loaded.put(emoji, bitmap);
                    }
                }
                return pages;
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "Emoji set not loaded: " + e);
                return null;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            for (EmojiLoadListener listener : listeners) {
                if (values[0] < 0)
                    listener.onStarted();
                else
                    listener.onProgress(values[0]);
            }
        }

        @Override
        protected void onPostExecute(String[][] pages) {
            loading = false;
            List<EmojiLoadListener> waiting = new ArrayList<>(listeners);
            listeners.clear();
            if (pages != null) {
                data = pages;
                images = loaded;
                CallbackCenter.getInstance().notifyObservers(CallbackCenter.emojiDidLoaded);
            }
            for (EmojiLoadListener listener : waiting) {
                if (pages != null)
                    listener.onSuccess();
                else
                    listener.onFailure();
            }
        }

        private static String[][] split(String index) {
            String[] lines = index.trim().split("\n");
            String[][] pages = new String[lines.length][];
            for (int i = 0; i < lines.length; i++)
                pages[i] = lines[i].trim().split(" +");
            return pages;
        }
    }
}
