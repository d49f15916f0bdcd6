/*
 * The emoji panel builds its tabs once in the constructor from EmojiV2.data, so tabs added to the
 * data later are not shown. The grid's adapter reads EmojiV2.data again on every count and item
 * lookup for the page chosen in selectPage. Until the emoji set has loaded, replaceEmoji returns
 * plain text, so cells show the characters; invalidateViews rebinds them so the pictures appear.
 */
package com.talnebex.manmamanam.content.android.module.chat.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnebex.manmamanam.content.android.AndroidUtilities;
import com.talnebex.manmamanam.content.android.R;

/**
 * The emoji panel under the chat's text box: a tab for each page of EmojiV2.data, a delete key and
 * a grid with the chosen page's emoji, each shown by its picture from the emoji set. A tap
 * on an emoji or on the delete key goes to the listener.
 */
public class EmojiView extends LinearLayout {

    public interface Listener {
        /**
         * Returns false when there was nothing to delete.
         */
        boolean onBackspace();

        void onEmojiSelected(String symbol);
    }

    private static final int TAB_COLOR = 0xFFF5F5F5;
    private static final int SELECTED_TAB_COLOR = 0xFFE0E0E0;

    private Listener listener;
    private GridView gridView;
    private LinearLayout tabsLayout;
    private EmojiPageAdapter adapter = new EmojiPageAdapter();

    /**
     * The first argument asks for pages beyond the emoji; the app has none, so it changes nothing.
     */
    public EmojiView(boolean extraPages, Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(TAB_COLOR);
        // The inflated layout must provide emojiTabs, emojiGrid and emojiBackspace, which are
        // looked up right after.
        inflate(context, R.layout.emoji_view, this);

        tabsLayout = (LinearLayout) findViewById(R.id.emojiTabs);
        gridView = (GridView) findViewById(R.id.emojiGrid);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem returns the emoji string at this position of the current page.
                if (listener != null)
                    listener.onEmojiSelected(adapter.getItem(position));
            }
        });

        findViewById(R.id.emojiBackspace).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result of onBackspace is not used here, so a press with nothing to delete
                // does nothing visible.
                if (listener != null)
                    listener.onBackspace();
            }
        });

        for (int i = 0; i < EmojiV2.data.length; i++) {
            TextView tab = new TextView(context);
            // Each tab is labelled with the first emoji of its page as a 24dp picture. A String is
            // not Spannable, so replaceEmoji builds a new SpannableString even with createNew
            // false.
            tab.setText(EmojiV2.replaceEmoji(EmojiV2.data[i][0], tab.getPaint().getFontMetricsInt(), AndroidUtilities.dp(24), false));
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            // Copied into a final local so that each tab's listener selects its own page.
            final int page = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectPage(page);
                }
            });
            // Width 0 with weight 1 gives every tab an equal share of the row.
            tabsLayout.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        // The panel opens on the first page.
        selectPage(0);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Redraws the emoji, e.g. once the emoji set has loaded.
     */
    public void invalidateViews() {
        gridView.invalidateViews();
    }

    private void selectPage(int page) {
        // Only the tab at index page gets the darker colour; all others are reset.
        for (int i = 0; i < tabsLayout.getChildCount(); i++)
            tabsLayout.getChildAt(i).setBackgroundColor(i == page ? SELECTED_TAB_COLOR : TAB_COLOR);
        // The page must be set before notifyDataSetChanged so the grid rereads the new page's
        // count and items; setSelection(0) then scrolls back to the top.
        adapter.page = page;
        adapter.notifyDataSetChanged();
        gridView.setSelection(0);
    }

    private class EmojiPageAdapter extends BaseAdapter {
        /**
         * Page index into EmojiV2.data, set only by selectPage.
         */
        int page;

        @Override
        public int getCount() {
            return EmojiV2.data[page].length;
        }

        @Override
        public String getItem(int position) {
            return EmojiV2.data[page][position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell is set up only once; a new TextView gets its styling and 48dp row
            // height here.
            TextView textView = (TextView) convertView;
            if (textView == null) {
                textView = new TextView(parent.getContext());
                textView.setGravity(Gravity.CENTER);
                textView.setTextColor(Color.BLACK);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
                textView.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AndroidUtilities.dp(48)));
            }
            // The text is set on every bind because a recycled cell still holds another emoji; the
            // picture is 32dp inside the 48dp row.
            textView.setText(EmojiV2.replaceEmoji(getItem(position), textView.getPaint().getFontMetricsInt(), AndroidUtilities.dp(32), false));
            return textView;
        }
    }
}
