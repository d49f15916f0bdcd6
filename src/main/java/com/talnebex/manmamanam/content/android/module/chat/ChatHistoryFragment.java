/*
 * Builds a contact list from a hard-coded list of seven users, shows it in a RadListView and opens
 * SingleChatActivity for the tapped user. The first user carries the signed-in user's id from the
 * current session; the others have fixed ids. ContactsDataSourceAdapter binds each user to the
 * chat_history_list_item layout and supplies a header view for groups, while ContactsViewHolder
 * looks up that row's views once.
 */
package com.talnebex.manmamanam.content.android.module.chat;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.common.entity.User;
import com.talnebex.manmamanam.content.model.UserConfig;
import com.talnebex.manmamanam.content.service.MediaService;
import com.telerik.widget.list.ListViewDataSourceAdapter;
import com.telerik.widget.list.ListViewHolder;
import com.telerik.widget.list.ListViewTextHolder;
import com.telerik.widget.list.RadListView;

import java.util.ArrayList;
import java.util.List;

public class ChatHistoryFragment extends Fragment {
    private MediaService mediaService;

    /**
     * The public no-argument constructor lets the framework re-create the fragment.
     */
    public ChatHistoryFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mediaService = ApplicationContext.getInstance().getService(MediaService.class);
        View rootView = inflater.inflate(R.layout.fragment_module_chat_history, container, false);

        List<User> sampleAccounts = new ArrayList<>();
        User sampleAccount = new User();
        sampleAccount.FirstName = "همین";
        sampleAccount.LastName = "دستگاه";
        // Nickname joins the first and last name with a space, the same text the adapter shows as
        // the row name.
        sampleAccount.Nickname = sampleAccount.FirstName + " " + sampleAccount.LastName;
        // The id is read from UserConfig.currentUserSession, so a session must exist before this
        // view is created.
        sampleAccount.UserId = UserConfig.currentUserSession.getUser().getUserId();
        sampleAccounts.add(sampleAccount);
        sampleAccount = new User();
        sampleAccount.FirstName = "آرش";
        sampleAccount.LastName = "937";
        sampleAccount.Nickname = sampleAccount.FirstName + " " + sampleAccount.LastName;
        sampleAccount.UserId = 4L;
        sampleAccounts.add(sampleAccount);
        sampleAccount = new User();
        sampleAccount.FirstName = "کیوان";
        sampleAccount.LastName = "نمونه";
        sampleAccount.Nickname = sampleAccount.FirstName + " " + sampleAccount.LastName;
        sampleAccount.UserId = 5L;
        sampleAccounts.add(sampleAccount);
        sampleAccount = new User();
        sampleAccount.FirstName = "آرش";
        sampleAccount.LastName = "912";
        sampleAccount.Nickname = sampleAccount.FirstName + " " + sampleAccount.LastName;
        sampleAccount.UserId = 3L;
        sampleAccounts.add(sampleAccount);
        sampleAccount = new User();
        sampleAccount.FirstName = "نگار";
        sampleAccount.LastName = "کاظمی راد";
        sampleAccount.Nickname = sampleAccount.FirstName + " " + sampleAccount.LastName;
        sampleAccount.UserId = 14L;
        sampleAccounts.add(sampleAccount);
        sampleAccount = new User();
        sampleAccount.FirstName = "کیوان";
        sampleAccount.LastName = "آزمایشی";
        sampleAccount.Nickname = sampleAccount.FirstName + " " + sampleAccount.LastName;
        sampleAccount.UserId = 51L;
        sampleAccounts.add(sampleAccount);

        sampleAccount = new User();
        sampleAccount.FirstName = "بابک";
        sampleAccount.LastName = "ملکی";
        sampleAccount.Nickname = sampleAccount.FirstName + " " + sampleAccount.LastName;
        sampleAccount.UserId = 15L;
        sampleAccounts.add(sampleAccount);



        // Declared final so the click listener reads items from the same adapter the list shows.
        final ContactsDataSourceAdapter adp = new ContactsDataSourceAdapter(sampleAccounts);
        RadListView friendsList = (RadListView) rootView.findViewById(R.id.friendsList);
        friendsList.setAdapter(adp);
        friendsList.addItemClickListener(new RadListView.ItemClickListener() {
            @Override
            public void onItemClick(int itemIndex, MotionEvent e) {
                // The index maps straight to the adapter's item. The User is put whole into the
                // intent extras under User_To_Chat as a Serializable, so SingleChatActivity reads
                // it back from that key.
                User user = (User) adp.getItem(itemIndex);
                Intent intent = new Intent(getActivity(), SingleChatActivity.class);
                Bundle extras = new Bundle();
                extras.putSerializable("User_To_Chat", user);
                intent.putExtras(extras);
                startActivity(intent);
            }

            // Long presses do nothing.
            @Override
            public void onItemLongClick(int itemIndex, MotionEvent e) {

            }
        });
        return rootView;
    }

    /**
     * Declared static, so it needs no outer fragment instance. It finds the picture, name and
     * last-chat views once per inflated row, so binding does not search the view tree again.
     */
    public static class ContactsViewHolder extends ListViewHolder {
        ImageView picture;
        TextView name;
        TextView lastChat;

        public ContactsViewHolder(View itemView) {
            super(itemView);
            picture = (ImageView) itemView.findViewById(R.id.usr_img);
            name = (TextView) itemView.findViewById(R.id.usr_txt);
            lastChat = (TextView) itemView.findViewById(R.id.last_chat_txt);
        }
    }

    public class ContactsDataSourceAdapter extends ListViewDataSourceAdapter {

        public ContactsDataSourceAdapter(List<User> items) {
            super(items);

        }

        @Override
        public ListViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            // The row is inflated with attachToRoot false because the list attaches it itself; the
            // parent supplies only the layout params.
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chat_history_list_item, parent, false);

            return new ContactsViewHolder(itemView);
        }

        @Override
        public void onBindItemViewHolder(ListViewHolder viewHolder, Object item) {
            // These casts assume every item is a User and every holder came from
            // onCreateItemViewHolder.
            ContactsViewHolder holder = (ContactsViewHolder) viewHolder;
            User currentItem = (User) item;

            // The name is rebuilt from the first and last name instead of being read from
            // Nickname.
            holder.name.setText(currentItem.FirstName+" "+currentItem.LastName);
            getItems().indexOf(item);



            holder.lastChat.setText("Sample Text...");

        }

        /**
         * Group headers reuse the navigation drawer item layout, with a grey background and a
         * fixed star icon; the key text goes into nav_txt through ListViewTextHolder.
         */
        @Override
        public ListViewHolder onCreateGroupViewHolder(ViewGroup groupViewParent, int groupViewType) {
            View groupView = LayoutInflater.from(groupViewParent.getContext())
                    .inflate(R.layout.navigation_drawer_item, groupViewParent, false);

            groupView.setBackgroundColor(Color.parseColor("#BBBBBB"));

            ((ImageView) groupView.findViewById(R.id.nav_img))
                    .setImageResource(android.R.drawable.star_big_on);
            return new ListViewTextHolder(groupView, R.id.nav_txt);
        }

        /**
         * The group key is shown through String.valueOf, so a null key appears as the text null.
         */
        @Override
        public void onBindGroupViewHolder(ListViewHolder viewHolder, Object groupKey) {
            ((ListViewTextHolder)viewHolder).textView.setText(String.valueOf(groupKey));
        }
    }


}
