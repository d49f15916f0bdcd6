/*
 * Shows a public group's name, picture and member list in a dialog, and keeps that list in step
 * with later edits. The constructor only stores the group and the list. onCreate inflates the
 * layout and, unless the list is null, attaches MembersAdapter to that same list object. The
 * notify methods then change the shared list and tell the adapter which rows changed, and each one
 * refreshes the member count. A tap on a member row goes to showMemberActions, which posts the
 * chosen kick to CallbackCenter instead of acting on it.
 */
package com.talnebex.manmamanam.content.android.module.chat;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvotix.core.android.widget.Utils;
import com.talnebex.manmamanam.content.android.MediaController;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.common.callback.CallbackCenter;
import com.talnebex.manmamanam.content.common.entity.ChatUser;
import com.talnebex.manmamanam.content.common.entity.PublicGroup;
import com.talnebex.manmamanam.content.common.entity.User;
import com.talnebex.manmamanam.content.model.UserConfig;
import com.telerik.widget.list.ListViewAdapter;
import com.telerik.widget.list.ListViewHolder;
import com.telerik.widget.list.RadListView;

import java.util.List;

/**
 * The group's picture and name and, when the user may see them, the members online now. The list
 * is the chat screen's own userList; while the dialog is showing, the screen hands every change to
 * it (notifyInsert, notifyRemoved, notifyListChanged) so the rows follow the list. A user allowed
 * to kick taps another member to kick them from this group or from every group; the chat screen
 * asks for confirmation and sends the request.
 */
public class PublicGroupProfileDialog extends Dialog {
    private final PublicGroup group;
    /**
     * Kept by reference, not copied, so changes made here show in the caller's list and the other
     * way round. A null list means the members are not shown.
     */
    private final List<ChatUser> userList;
    private TextView membersTitle;
    /**
     * Stays null when userList is null, because onCreate then never builds it.
     */
    private MembersAdapter membersAdapter;

    public PublicGroupProfileDialog(Activity activity, PublicGroup group, List<ChatUser> userList) {
        super(activity);
        this.group = group;
        this.userList = userList;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android refuses window feature requests once
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_public_group_profile);

        ((TextView) findViewById(R.id.groupName)).setText(group.Name);
        MediaController.getInstance().loadImage((ImageView) findViewById(R.id.groupIcon), group.Icon, R.drawable.samplepic_2);
        findViewById(R.id.closeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        membersTitle = (TextView) findViewById(R.id.membersTitle);
        RadListView membersList = (RadListView) findViewById(R.id.membersList);
        // A null list hides both the title and the list, so the dialog shows only the group's
        // name, its icon and the close key.
        if (userList == null) {
            membersTitle.setVisibility(View.GONE);
            membersList.setVisibility(View.GONE);
        } else {
            membersAdapter = new MembersAdapter(userList);
            membersList.setAdapter(membersAdapter);
            // Sets the count once at start; each notify method calls this again after it changes
            // the list.
            updateMembersTitle();
        }
    }

    /**
     * New members go to the top, so the adapter is told of an insert at position 0 and every row
     * below shifts down by one.
     */
    public void notifyInsert(ChatUser chatUser) {
        userList.add(0, chatUser);
        membersAdapter.notifyItemInserted(0);
        updateMembersTitle();
    }

    public void notifyRemoved(ChatUser chatUser) {
        // The index is read before the removal because notifyItemRemoved needs the old position. A
        // member not in the list gives index -1 and changes no row, but the title is still
        // refreshed.
        int index = userList.indexOf(chatUser);
        if (index >= 0) {
            userList.remove(index);
            membersAdapter.notifyItemRemoved(index);
        }
        updateMembersTitle();
    }

    /**
     * Refills the shared list in place instead of swapping in newUserList, since the field is
     * final and both the caller and the adapter were given this object. notifyDataSetChanged then
     * rebinds every row.
     */
    public void notifyListChanged(List<ChatUser> newUserList) {
        userList.clear();
        userList.addAll(newUserList);
        membersAdapter.notifyDataSetChanged();
        updateMembersTitle();
    }

    private void updateMembersTitle() {
        // The title is the group_members string followed by the count in brackets, passed through
        // Utils.persianNumbers. For example, with 5 members the text before that conversion is the
        // string plus " (5)".
        membersTitle.setText(Utils.persianNumbers(getContext().getString(R.string.group_members) + " (" + userList.size() + ")"));
    }

    /**
     * Kick choices for a member; none for the user's own row or without the right to kick.
     */
    private void showMemberActions(final User user) {
        // Opens nothing when the group's AllowActions lacks kickUsers, and ignores a tap on the
        // row whose UserId matches the current session's user.
        if (!group.AllowActions.kickUsers || user.UserId == UserConfig.currentUserSession.getUser().UserId)
            return;
        // The order of the entries matters: which == 0 is the first entry and sends
        // User_Kick_From_User_List, and any other index sends User_Power_Kick.
        final CharSequence[] items = {"اخراج از گروه", "اخراج از همه گروه ها"};
        new AlertDialog.Builder(getContext())
                .setTitle(user.Nickname)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only posts the user to CallbackCenter observers under one of the two
                        // keys; the row stays in the list until notifyRemoved is called.
                        if (which == 0)
                            CallbackCenter.getInstance().notifyObservers(CallbackCenter.User_Kick_From_User_List, user);
                        else
                            CallbackCenter.getInstance().notifyObservers(CallbackCenter.User_Power_Kick, user);
                    }
                })
                .show();
    }

    /**
     * An inner, non-static class so that its rows can call the dialog's showMemberActions.
     */
    private class MembersAdapter extends ListViewAdapter {
        MembersAdapter(List<ChatUser> items) {
            super(items);
        }

        @Override
        public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.public_group_member_item, parent, false);
            return new MemberViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ListViewHolder holder, int position) {
            final ChatUser chatUser = (ChatUser) getItem(position);
            MemberViewHolder memberHolder = (MemberViewHolder) holder;
            memberHolder.name.setText(chatUser.user.Nickname);
            MediaController.getInstance().loadImage(memberHolder.picture, chatUser.user.ProfilePic, R.drawable.samplepic_2);
            // A new listener is set on every bind and replaces the one left by the member this row
            // showed before, so a reused row acts on the member it now shows.
            memberHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMemberActions(chatUser.user);
                }
            });
        }
    }

    /**
     * Looks up the picture and name views once, when the row is inflated, so binding does no
     * findViewById.
     */
    private static class MemberViewHolder extends ListViewHolder {
        final ImageView picture;
        final TextView name;

        MemberViewHolder(View itemView) {
            super(itemView);
            picture = (ImageView) itemView.findViewById(R.id.memberPic);
            name = (TextView) itemView.findViewById(R.id.memberName);
        }
    }
}
