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

/**
 * Lists a fixed set of users built in code. Tapping one opens SingleChatActivity for that user.
 */
public class ChatHistoryFragment extends Fragment {
    private MediaService mediaService;

    public ChatHistoryFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mediaService = ApplicationContext.getInstance().getService(MediaService.class);
        View temp = inflater.inflate(R.layout.fragment_module_chat_history, container, false);

        // The first entry takes the current session user's id, so UserConfig.currentUserSession
        // and its user must be set before this view is created.
        List<User> accountSample = new ArrayList<>();
        User accountsample = new User();
        accountsample.FirstName = "همین";
        accountsample.LastName = "دستگاه";
        // Nickname is first name, a space, then last name. The other entries follow the same
        // pattern.
        accountsample.Nickname = accountsample.FirstName + " " + accountsample.LastName;
        accountsample.UserId = UserConfig.currentUserSession.getUser().getUserId();
        accountSample.add(accountsample);
        accountsample = new User();
        accountsample.FirstName = "آرش";
        accountsample.LastName = "937";
        accountsample.Nickname = accountsample.FirstName + " " + accountsample.LastName;
        accountsample.UserId = 4L;
        accountSample.add(accountsample);
        accountsample = new User();
        accountsample.FirstName = "کیوان";
        accountsample.LastName = "نمونه";
        accountsample.Nickname = accountsample.FirstName + " " + accountsample.LastName;
        accountsample.UserId = 5L;
        accountSample.add(accountsample);
        accountsample = new User();
        accountsample.FirstName = "آرش";
        accountsample.LastName = "912";
        accountsample.Nickname = accountsample.FirstName + " " + accountsample.LastName;
        accountsample.UserId = 3L;
        accountSample.add(accountsample);
        accountsample = new User();
        accountsample.FirstName = "نگار";
        accountsample.LastName = "کاظمی راد";
        accountsample.Nickname = accountsample.FirstName + " " + accountsample.LastName;
        accountsample.UserId = 14L;
        accountSample.add(accountsample);
        accountsample = new User();
        accountsample.FirstName = "کیوان";
        accountsample.LastName = "آزمایشی";
        accountsample.Nickname = accountsample.FirstName + " " + accountsample.LastName;
        accountsample.UserId = 51L;
        accountSample.add(accountsample);

        accountsample = new User();
        accountsample.FirstName = "بابک";
        accountsample.LastName = "ملکی";
        accountsample.Nickname = accountsample.FirstName + " " + accountsample.LastName;
        accountsample.UserId = 15L;
        accountSample.add(accountsample);



        // Final so the click listener can read the tapped user by index.
        final ContactsDataSourceAdapter adp = new ContactsDataSourceAdapter(accountSample);
        RadListView l = (RadListView) temp.findViewById(R.id.friendsList);
        l.setAdapter(adp);
        l.addItemClickListener(new RadListView.ItemClickListener() {
            @Override
            public void onItemClick(int itemIndex, MotionEvent e) {
                User temp = (User) adp.getItem(itemIndex);
                Intent tempIntent = new Intent(getActivity(), SingleChatActivity.class);
                Bundle b = new Bundle();
                // User must be Serializable for this call to compile. SingleChatActivity reads it
                // back under "User_To_Chat".
                b.putSerializable("User_To_Chat", temp);
                tempIntent.putExtras(b);
                startActivity(tempIntent);
            }

            @Override
            public void onItemLongClick(int itemIndex, MotionEvent e) {

            }
        });
        return temp;
    }

    /**
     * Child views are looked up once per holder, not on every bind.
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
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chat_history_list_item, parent, false);

            ListViewHolder viewHolder = new ContactsViewHolder(itemView);

            return viewHolder;
        }

        /**
         * The name is built from FirstName and LastName, not Nickname. The last-chat line is fixed
         * text.
         */
        @Override
        public void onBindItemViewHolder(ListViewHolder viewHolder, Object item) {
            ContactsViewHolder holder = (ContactsViewHolder) viewHolder;
            User currentItem = (User) item;

            holder.name.setText(currentItem.FirstName+" "+currentItem.LastName);
            getItems().indexOf(item);



            holder.lastChat.setText("Sample Text...");

        }

        /**
         * Group headers reuse the navigation drawer item layout with a grey background and a star
         * icon.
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

        @Override
        public void onBindGroupViewHolder(ListViewHolder viewHolder, Object groupKey) {
            ((ListViewTextHolder)viewHolder).textView.setText(String.valueOf(groupKey));
        }
    }


}
