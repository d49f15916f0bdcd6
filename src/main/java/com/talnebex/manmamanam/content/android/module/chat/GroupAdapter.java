/*
 * Binds a list of public groups to RecyclerView rows showing a title and an icon. Each icon is
 * tinted by whether the group's timetable is open at the NTP-corrected time, using MediaController
 * to load the image. Tapping a row opens PublicGroupsChatActivity with that group as a
 * serializable extra. The adapter keeps the caller's list itself, so the owner's edits show once
 * it notifies the adapter.
 */
package com.talnebex.manmamanam.content.android.module.chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.MediaController;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.module.content.PageAdapter;
import com.talnebex.manmamanam.content.common.entity.PublicGroup;
import com.talnebex.manmamanam.content.common.entity.TimeTable;

import java.util.List;

public class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.GroupViewHolder> {


    /**
     * The caller's list object, not a copy; getItems hands back this same reference.
     */
    private List<PublicGroup> publicGroups;
    MediaController mediaController = MediaController.getInstance();

    public GroupAdapter(List<PublicGroup> resource) {
        this.publicGroups = resource;
    }


    public PublicGroup getItem(int position) {
        return publicGroups.get(position);
    }

    @Override
    public int getItemCount() {
        return publicGroups.size();
    }

    public List<PublicGroup> getItems() {
        return publicGroups;
    }

    @Override
    public void onBindViewHolder(final GroupViewHolder groupViewHolder, int position) {

        PublicGroup publicGroup = publicGroups.get(position);
        groupViewHolder.gTitle.setText(publicGroup.Name);

        int colorFilter;
        int transparentColor = Color.argb(0, 0x00, 0x00, 0x00);
        // Uses the NTP-corrected time from ApplicationContext rather than the device clock, so a
        // wrong phone clock does not change the open state.
        boolean isOpen = TimeTable.isOpen(publicGroup.TimeTable, ApplicationContext.getInstance().getNTPTime());
        if (isOpen)
        {
            // Open groups take their Overlay colour, with a fully transparent colour passed as the
            // fallback; a transparent SRC_OVER filter leaves the icon unchanged.
            colorFilter = PageAdapter.parseHexColor(publicGroup.Overlay, transparentColor, "a0");
        }
        else
        {
            // Closed groups are greyed out: alpha 0xDD draws a mostly opaque grey over the icon.
            colorFilter = 0xDD555555;
        }
        mediaController.loadImage(groupViewHolder.groupImage, publicGroup.Icon);
        // Set on every bind, not only when open or closed, because rows are recycled and would
        // otherwise keep the previous group's tint.
        groupViewHolder.groupImage.setColorFilter(colorFilter, PorterDuff.Mode.SRC_OVER);


        // A new listener replaces the one left on a recycled row, so a tap never uses a stale
        // group.
        groupViewHolder.itemV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The position is read at click time rather than taken from the bound index, so it
                // follows later moves in the list. A row being removed or rebound has none.
                if (groupViewHolder.getAdapterPosition() == RecyclerView.NO_POSITION)
                    return;
                PublicGroup publicGroup = getItem(groupViewHolder.getAdapterPosition());
                Intent intent = new Intent(groupViewHolder.context, PublicGroupsChatActivity.class);
                Bundle bundle = new Bundle();
                // putSerializable needs PublicGroup to be Serializable; the group travels under
                // this key.
                bundle.putSerializable("PublicGroup_To_Chat", publicGroup);
                intent.putExtras(bundle);
                groupViewHolder.context.startActivity(intent);
            }
        });
    }

    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        // Passing the parent with false applies its layout params without attaching; RecyclerView
        // attaches the row itself.
        View itemView = LayoutInflater.from(viewGroup.getContext()).
                inflate(R.layout.group_icon_item, viewGroup, false);


        return new GroupViewHolder(itemView);
    }


//group view holder class
    public static class GroupViewHolder extends RecyclerView.ViewHolder {


        TextView gTitle;
        TextView onLineCountV;
        ImageView groupImage;
        View itemV;
        /**
         * Taken from the row view and used to start the chat activity on tap.
         */
        Context context;

        public GroupViewHolder(View v) {
            super(v);

            this.gTitle = (TextView) v.findViewById(R.id.groupTitle);
            this.groupImage = (ImageView) v.findViewById(R.id.groupImage);
            this.itemV = v;
            this.context = v.getContext();
        }
    }

}
