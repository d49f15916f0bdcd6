/*
 * Binds each PublicGroupsCategory to a row with two panels that swap places: a description cell
 * and a group view holding a horizontal list of the category's groups. Tapping the description
 * cell sets isExpanded and fades to the group view; tapping the sidebar clears it and fades back.
 * Because the flag lives on the entity, each bind restores the matching panel's visibility and
 * alpha. A single overlay color (the Overlay parsed with "a0", or a random fallback) tints the
 * sidebar, texts and cover. A new layout manager and GroupAdapter are created on every bind.
 */
package com.talnebex.manmamanam.content.android.module.chat;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvotix.core.android.widget.Utils;
import com.belvotix.core.android.widget.animation.AnimatorListenerAdapter;
import com.talnebex.manmamanam.content.android.MediaController;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.module.content.PageAdapter;
import com.talnebex.manmamanam.content.common.entity.PublicGroup;
import com.talnebex.manmamanam.content.common.entity.PublicGroupsCategory;

import java.util.List;
import java.util.Random;

public class PublicGroupsCategoryAdapter_OldAPI extends ArrayAdapter<PublicGroupsCategory> {
    Context context;
    Random random = new Random(System.currentTimeMillis());

    public PublicGroupsCategoryAdapter_OldAPI(Context context, List<PublicGroupsCategory> resource) {
        super(context, 0, resource);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final PublicGroupsCategory publicGroupsCategory = getItem(position);

        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.group_category_item_old, parent, false);

        // The two panels: only one is meant to be VISIBLE at a time, as set by the isExpanded
        // block at the end of getView.
        final LinearLayout categoryDscCell = (LinearLayout) convertView.findViewById(R.id.categoryDscCell);
        final LinearLayout categoryGroupView = (LinearLayout) convertView.findViewById(R.id.categoryGroupView);
        TextView cTitle = (TextView) convertView.findViewById(R.id.chatCategoryTitle);
        ImageView coverImage = (ImageView) convertView.findViewById(R.id.coverPhoto);
        View sideBar = convertView.findViewById(R.id.sideBar);
        TextView categoryDscTxt = (TextView) convertView.findViewById(R.id.categoryDsc);
        TextView groupCount = (TextView) convertView.findViewById(R.id.groupCount);
        TextView totalOnlineCount = (TextView) convertView.findViewById(R.id.totalOnlineCount);
        RecyclerView groupList = (RecyclerView) convertView.findViewById(R.id.groupList);

        MediaController mediaController = MediaController.getInstance();

        cTitle.setText(publicGroupsCategory.Name);
        // Fallback color with alpha 180, red 140 to 219, green and blue 0 to 199; it is redrawn on
        // every bind, so it can differ between binds of the same item.
        int randomColor = Color.argb(180, random.nextInt(80) + 140, random.nextInt(200), random.nextInt(200));
        int overlayColor = PageAdapter.parseHexColor(publicGroupsCategory.Overlay, randomColor, "a0");
        sideBar.setBackgroundColor(overlayColor);
        cTitle.setTextColor(overlayColor);
        groupCount.setText(Utils.persianNumbers(String.valueOf(publicGroupsCategory.Groups.size())));
        groupCount.setTextColor(overlayColor);
        totalOnlineCount.setTextColor(overlayColor);
        totalOnlineCount.setText(Utils.persianNumbers(String.valueOf(publicGroupsCategory.OnlineUsers)));
        mediaController.loadImage(coverImage, publicGroupsCategory.Cover);
        // SRC_OVER draws the overlay color on top of the loaded cover.
        coverImage.setColorFilter(overlayColor, PorterDuff.Mode.SRC_OVER);
        categoryDscTxt.setText(publicGroupsCategory.Description);


        categoryDscCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is set before the 100 ms fades start, so a rebind during the animation
                // already shows the final panel.
                publicGroupsCategory.isExpanded = true;
                // Each panel's alpha is animated over 100 ms, and its visibility is changed only
                // in onAnimationEnd: GONE after fading out, VISIBLE after fading in.
                categoryDscCell.animate().setDuration(100).alpha(0f).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        categoryDscCell.setVisibility(View.GONE);
                    }
                });
                categoryGroupView.animate().setDuration(100).alpha(1f).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        categoryGroupView.setVisibility(View.VISIBLE);
                    }
                });
            }
        });

        // Reverse of the description-cell listener: clears the flag, fades the group view out and
        // the description cell back in.
        sideBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                publicGroupsCategory.isExpanded = false;
                categoryGroupView.animate().setDuration(100).alpha(0f).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        categoryGroupView.setVisibility(View.GONE);
                    }
                });
                categoryDscCell.animate().setDuration(100).alpha(1f).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        categoryDscCell.setVisibility(View.VISIBLE);
                    }
                });

            }
        });

        List<PublicGroup> publicGroups = publicGroupsCategory.Groups;
        // Unlike the folding-cell adapter, no adapter is reused; every bind installs a fresh
        // reversed horizontal layout manager and adapter.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, true);
        groupList.setLayoutManager(layoutManager);
        GroupAdapter adapter = new GroupAdapter(publicGroups);
        groupList.setAdapter(adapter);
        // Both visibility and alpha are set, because the click animations leave alpha values
        // behind on a recycled row. Without resetting them, a panel could be VISIBLE at alpha 0.
        if (publicGroupsCategory.isExpanded) {
            categoryDscCell.setVisibility(View.GONE);
            categoryGroupView.setVisibility(View.VISIBLE);
            categoryDscCell.setAlpha(0f);
            categoryGroupView.setAlpha(1f);
        } else {
            categoryDscCell.setVisibility(View.VISIBLE);
            categoryGroupView.setVisibility(View.GONE);
            categoryDscCell.setAlpha(1f);
            categoryGroupView.setAlpha(0f);
        }


        return convertView;
    }
}
