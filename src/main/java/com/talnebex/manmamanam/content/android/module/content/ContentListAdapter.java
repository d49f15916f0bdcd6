/*
 * Binds Content items into list rows of three kinds: featured, simple and ad. getItemViewType
 * picks the kind for each item, onCreateViewHolder inflates the matching layout and holder, and
 * onBindViewHolder fills it. Featured and simple rows share the CellViewHolder fields: publisher
 * name, elapsed time, title, media-type badge and featured image. Simple rows also fit a
 * description into the lines the title leaves free, and ad rows show only an image sized to the
 * screen width. All images load through the shared MediaController instance.
 */
package com.talnebex.manmamanam.content.android.module.content;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvotix.core.android.widget.Utils;
import com.talnebex.manmamanam.content.android.AndroidUtilities;
import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.MediaController;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.common.entity.Content;
import com.talnebex.manmamanam.content.common.entity.User;
import com.telerik.widget.list.ListViewAdapter;
import com.telerik.widget.list.ListViewHolder;

import java.util.List;

public class ContentListAdapter extends ListViewAdapter {
    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder.
     */
    protected static final int FEATURED = 1;
    protected static final int SIMPLE = 2;
    protected static final int ADVERTISE = 3;

    /**
     * Width-to-height ratio of ad images; a width of 704 px gives a height of 352.
     */
    public static final float RATIO = 2.0F;
    MediaController mediaController;


    public ContentListAdapter(List data) {
        super(data);
        mediaController = MediaController.getInstance();
    }

    @Override
    public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for a view type other than the three codes.
        ListViewHolder cellViewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;
        switch (viewType) {
            case SIMPLE:
                view = inflater.inflate(R.layout.fragment_content_simple_item, parent, false);
                cellViewHolder = new SimpleCellViewHolder(view);
                break;
            case FEATURED:
                view = inflater.inflate(R.layout.fragment_content_featured_item, parent, false);
                cellViewHolder = new FeaturedCellViewHolder(view);
                break;
            case ADVERTISE:
                view = inflater.inflate(R.layout.fragment_content_ad_item, parent, false);
                cellViewHolder = new AdCellViewHolder(view);
                break;

        }

        return cellViewHolder;
    }

    @Override
    public void onBindViewHolder(ListViewHolder holder, int position) {
        // Every item in the data list must be a Content for this cast.
        Content content = (Content) getItem(position);
        if (holder instanceof CellViewHolder) {
            CellViewHolder cellViewHolder = (CellViewHolder) holder;

            // Featured rows also get the page icon (the placeholder without a page), then fall
            // through to the shared binding below. Any other CellViewHolder subclass is left
            // unbound.
            if (cellViewHolder instanceof FeaturedCellViewHolder) {
                FeaturedCellViewHolder featuredCellViewHolder = (FeaturedCellViewHolder) cellViewHolder;
                if (content.Page != null) {
                    mediaController.loadImage(featuredCellViewHolder.supplierProfilePic, content.Page.Icon, R.drawable.samplepic_2);
                } else {
                    mediaController.loadImage(featuredCellViewHolder.supplierProfilePic, null, R.drawable.samplepic_2);
                }
            } else if (!(cellViewHolder instanceof SimpleCellViewHolder))
                return;


            // Elapsed time is measured against ApplicationContext's getNTPTime rather than the
            // device clock; a missing date shows fixed placeholder text, as does a missing page
            // below.
            if (content.PublishDate != null) {
                cellViewHolder.contentDate.setText(Utils.timeElapsedFromDate(content.PublishDate.getTime(), ApplicationContext.getInstance().getNTPTime()));
            } else {
                cellViewHolder.contentDate.setText("نا معلوم");
            }
            if (content.Page != null) {
                cellViewHolder.supplierName.setText(content.Page.Name);
            } else {
                cellViewHolder.supplierName.setText("ناشناس");
            }

            cellViewHolder.contentTitle.setText(content.Title);

            if (cellViewHolder instanceof SimpleCellViewHolder) {
                // Title and description share a fixed line budget scaled by the font size
                cellViewHolder.contentTitle.post(new Runnable() {
                    @Override
                    public void run() {

                        SimpleCellViewHolder simpleCellViewHolder = (SimpleCellViewHolder) cellViewHolder;
                        int maxLines = 4;
                        float fontScale = ApplicationContext.getInstance().getResources().getConfiguration().fontScale;
                        maxLines = Math.round(maxLines / fontScale);

                        int titleLines = cellViewHolder.contentTitle.getLineCount();
                        if (titleLines == 0) {
                            maxLines = 2;
                        } else {
                            maxLines = maxLines - titleLines;
                        }

                        simpleCellViewHolder.contentDescription.setMaxLines(maxLines);
                        simpleCellViewHolder.contentDescription.setText(content.BriefDescription);
                    }
                });
            }


            // MainContentType is read as bit flags: 2 shows the video icon and 4 the audio icon.
            // With both set, video wins; with neither, the whole badge area is hidden.
            if ((content.MainContentType & 2) == 0 && (content.MainContentType & 4) == 0) {
                cellViewHolder.contentTypeLayout.setVisibility(View.GONE);
            } else if ((content.MainContentType & 2) != 0) {
                cellViewHolder.contentTypeLayout.setVisibility(View.VISIBLE);
                cellViewHolder.imgVideo.setVisibility(View.VISIBLE);
                cellViewHolder.imgAudio.setVisibility(View.GONE);

            } else if ((content.MainContentType & 4) != 0) {
                cellViewHolder.contentTypeLayout.setVisibility(View.VISIBLE);
                cellViewHolder.imgAudio.setVisibility(View.VISIBLE);
                cellViewHolder.imgVideo.setVisibility(View.GONE);
            }

            // Featured and simple rows both load the featured image here, after their own binding.
            mediaController.loadImage(cellViewHolder.featuredMedia, content.FeaturedMedia);
        } else if (holder instanceof AdCellViewHolder) {
            AdCellViewHolder cellViewHolder = (AdCellViewHolder) holder;
            mediaController.loadImage(cellViewHolder.featuredMedia, content.FeaturedMedia);
            // Ad image spans the screen width minus 16dp, with its height set from RATIO. On a 720
            // px screen at density 2, that is 720 - 32 = 688 wide and 344 high.
            int width = AndroidUtilities.getScreenWidth() - AndroidUtilities.dp(16);
            int height = (int)(width / RATIO);
            ViewGroup.LayoutParams lp = cellViewHolder.featuredMedia.getLayoutParams();
            lp.width = width;
            lp.height = height;
            cellViewHolder.featuredMedia.setLayoutParams(lp);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Ads are checked first, so an ad never shows as featured. A featured row needs the flag
        // plus media with a URL; everything else is simple.
        Content item = (Content) getItem(position);
        if (item.IsAd) return ADVERTISE;
        return (item.isFeatured && item.FeaturedMedia != null && item.FeaturedMedia.mediaUrl != null) ? FEATURED :
                SIMPLE;
    }

    /**
     * Returns the user's nickname, or an empty string for a null user.
     */
    private String getFullName(User user) {
        if (user == null) {
            return "";
        } else {
            return user.Nickname;
        }
    }

    /**
     * Looks up the views common to the featured and simple layouts; onBindViewHolder writes to all
     * of them for both kinds.
     */
    public abstract class CellViewHolder extends ListViewHolder {
        public TextView supplierName, contentDate, contentTitle;
        public ImageView featuredMedia;
        ViewGroup contentTypeLayout;
        ImageView imgVideo;
        ImageView imgAudio;

        public CellViewHolder(View itemView) {
            super(itemView);
            supplierName = itemView.findViewById(R.id.supplierName);
            contentDate = itemView.findViewById(R.id.contentDate);
            contentTitle = itemView.findViewById(R.id.contentTitle);
            featuredMedia = itemView.findViewById(R.id.featuredMedia);
            contentTypeLayout = itemView.findViewById(R.id.contentTypeLayout);
            imgVideo = itemView.findViewById(R.id.imgVideo);
            imgAudio = itemView.findViewById(R.id.imgAudio);
        }
    }

    /**
     * Adds the description view, filled later in the posted line-budget task.
     */
    public class SimpleCellViewHolder extends CellViewHolder {
        public TextView contentDescription;

        public SimpleCellViewHolder(View itemView) {
            super(itemView);
            contentDescription = itemView.findViewById(R.id.contentDescription);
        }
    }

    /**
     * Adds the publisher icon, which gets the page icon or a placeholder drawable.
     */
    public class FeaturedCellViewHolder extends CellViewHolder {
        ImageView supplierProfilePic;

        public FeaturedCellViewHolder(View itemView) {
            super(itemView);
            supplierProfilePic = itemView.findViewById(R.id.supplierProfilePic);
        }
    }

    /**
     * Ad rows hold only an image, so they do not extend CellViewHolder and take a separate branch
     * in onBindViewHolder.
     */
    public class AdCellViewHolder extends ListViewHolder {
        public ImageView featuredMedia;

        public AdCellViewHolder(View itemView) {
            super(itemView);
            featuredMedia = itemView.findViewById(R.id.featuredMedia);
        }
    }


}
