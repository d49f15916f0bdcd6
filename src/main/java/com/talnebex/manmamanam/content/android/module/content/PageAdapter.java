package com.talnebex.manmamanam.content.android.module.content;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.CAsyncTask;
import com.talnebex.manmamanam.content.android.MediaController;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.common.callback.CallbackCenter;
import com.talnebex.manmamanam.content.common.entity.Page;
import com.talnebex.manmamanam.content.service.PageService;
import com.telerik.widget.list.ListViewAdapter;
import com.telerik.widget.list.ListViewHolder;

import java.util.List;

/**
 * Cards of pages and topics, each with its picture, its name on its own colour and a follow
 * button. A tap on a card opens the page's contents in PagesContentActivity; the follow button
 * subscribes to the page or unsubscribes from it.
 */
public class PageAdapter extends ListViewAdapter {
    private final MediaController mediaController = MediaController.getInstance();
    private final boolean tutorialTarget;

    public PageAdapter(List<Page> pages) {
        this(pages, false);
    }

    /**
     * With tutorialTarget the follow button of the first card is handed to the first-run tutorial
     * (subscribeTutorial) when it is bound.
     */
    public PageAdapter(List<Page> pages, boolean tutorialTarget) {
        super(pages);
        this.tutorialTarget = tutorialTarget;
    }

    /**
     * Reads a colour given as "RRGGBB" or "#RRGGBB" (an "AARRGGBB" value keeps only its RGB part)
     * and gives it the alpha of the two hex digits in alpha, e.g. ("#3366CC", x, "a0") is
     * 0xA03366CC. A null or unreadable colour gives defaultColor as it is.
     */
    public static int parseHexColor(String hexColor, int defaultColor, String alpha) {
        if (hexColor == null)
            return defaultColor;
        String rgb = hexColor.trim();
        if (rgb.startsWith("#"))
            rgb = rgb.substring(1);
        if (rgb.length() == 8)
            rgb = rgb.substring(2);
        if (rgb.length() != 6)
            return defaultColor;
        try {
            return Color.parseColor("#" + alpha + rgb);
        } catch (IllegalArgumentException e) {
            return defaultColor;
        }
    }

    static void bindFollowButton(TextView followBtn, boolean isSubscribed) {
        followBtn.setSelected(isSubscribed);
        followBtn.setText(isSubscribed ? R.string.lbl_following : R.string.lbl_follow);
        followBtn.setTextColor(isSubscribed ? Color.WHITE : ContextCompat.getColor(followBtn.getContext(), R.color.contentMainColor));
    }

    /**
     * Opens the page's contents: type 1 as a page, any other type as a topic.
     */
    static Intent getPageIntent(Context context, Page page) {
        Intent intent = new Intent(context, PagesContentActivity.class);
        if (page.Type == 1)
            intent.putExtra("PAGE_TO_SHOW", page.Id);
        else
            intent.putExtra("TOPIC_TO_SHOW", page.Id);
        intent.putExtra("PAGE_COLOR", page.HexBGColor);
        intent.putExtra("PAGE_NAME", page.Name);
        return intent;
    }

    @Override
    public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.page_item, parent, false);
        return new PageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ListViewHolder listViewHolder, int position) {
        final PageViewHolder holder = (PageViewHolder) listViewHolder;
        final Page page = (Page) getItem(position);

        holder.pageName.setText(page.Name);
        holder.pageName.setBackgroundColor(parseHexColor(page.HexBGColor, 0xDD757575, "dd"));
        mediaController.loadImage(holder.pageImage, page.ProfilePic != null ? page.ProfilePic : page.Icon, R.drawable.samplepic_2);
        bindFollowButton(holder.followBtn, page.isSubscribed);
        holder.followBtn.setEnabled(true);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.getContext().startActivity(getPageIntent(v.getContext(), page));
            }
        });
        holder.followBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.followBtn.setEnabled(false);
                new SubscribeTask() {
                    @Override
                    protected void onPostExecute(Boolean result) {
                        if (result == null)
                            Toast.makeText(ApplicationContext.getInstance(), R.string.serverConnectionFailed, Toast.LENGTH_SHORT).show();
                        // The row is bound again from the page, whose flag follows the server's
                        // answer.
                        int index = getPosition(page);
                        if (index >= 0)
                            notifyItemChanged(index);
                    }
                }.execute(page);
            }
        });

        if (tutorialTarget && position == 0)
            CallbackCenter.getInstance().notifyObservers(CallbackCenter.subscribeTutorial, holder.followBtn);
    }

    /**
     * Subscribes to a page that is not subscribed and unsubscribes from one that is. The result is
     * whether the server accepted it, null without an answer; the page's isSubscribed follows an
     * accepted request.
     */
    static class SubscribeTask extends CAsyncTask<Page, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Page... pages) {
            PageService pageService = ApplicationContext.getInstance().getService(PageService.class);
            Page page = pages[0];
            return page.isSubscribed ? pageService.unsubscribe(page) : pageService.subscribe(page);
        }
    }

    static class PageViewHolder extends ListViewHolder {
        ImageView pageImage;
        TextView pageName;
        TextView followBtn;

        PageViewHolder(View view) {
            super(view);
            pageImage = (ImageView) view.findViewById(R.id.pageImage);
            pageName = (TextView) view.findViewById(R.id.pageName);
            followBtn = (TextView) view.findViewById(R.id.followBtn);
        }
    }
}
