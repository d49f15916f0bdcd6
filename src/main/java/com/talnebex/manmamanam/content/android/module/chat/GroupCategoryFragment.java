/*
 * Shows public group categories in a ListView, loaded through AcademyService in a background task,
 * with an empty view and retry button when the load gives nothing. While the page is visible and
 * resumed, two handler chains run: a poll that fetches per-category online counts every ten
 * seconds, and a list refresh timed to the next timetable change, at most a minute away. The
 * loader and both chains share onLineCountUpdaterTaskIsRunning and lastUpdateTime. Pausing, hiding
 * or destroying the view clears the flag and removes the posted runnables, while resuming or
 * showing restarts them. Showing also starts ChatService when servers are configured, and hiding
 * stops it.
 */
package com.talnebex.manmamanam.content.android.module.chat;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belvotix.core.android.widget.loading.RotateLoading;
import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.CAsyncTask;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.StandardFragment;
import com.talnebex.manmamanam.content.common.callback.CallbackCenter;
import com.talnebex.manmamanam.content.common.callback.delegate.CallbackObserver;
import com.talnebex.manmamanam.content.common.entity.PublicGroup;
import com.talnebex.manmamanam.content.common.entity.PublicGroupsCategory;
import com.talnebex.manmamanam.content.common.entity.TimeTable;
import com.talnebex.manmamanam.content.common.logger.Log;
import com.talnebex.manmamanam.content.model.UserConfig;
import com.talnebex.manmamanam.content.service.AcademyService;
import com.talnebex.manmamanam.content.service.ChatService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GroupCategoryFragment extends StandardFragment implements CallbackObserver {

    /**
     * 10,000 ms between online-count fetches.
     */
    private static final int UPDATE_ONLINE_COUNT_PERIOD = 1000 * 10;//10 Secs
    private ChatService chatService = ApplicationContext.getInstance().getService(ChatService.class);
    private AcademyService academyService = ApplicationContext.getInstance().getService(AcademyService.class);


    private View emptyDialog;
    private View emptyDialogBtn;
    private ListView categoryList;

    /**
     * Built in onCreateView with a class chosen by API level; either kind wraps groupCategories.
     */
    private ArrayAdapter<PublicGroupsCategory> adapter;

    /**
     * One list instance shared with the adapter; loads clear and refill it in place so the adapter
     * keeps seeing the data.
     */
    private List<PublicGroupsCategory> groupCategories;
    /**
     * True only after a load that returned categories; a null or empty result sets it back to
     * false.
     */
    private boolean isLoaded;
    /**
     * Set before each category task starts and cleared in its onPostExecute, so a connect callback
     * does not start a second load.
     */
    private boolean isLoading;


    @Override
    public void callback(int msgType, Object... params) {
        if (msgType == CallbackCenter.connectedToServer) {
            // Posted to applicationHandler so the flag checks and the task start run on that
            // handler's thread.
            ApplicationContext.applicationHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Reloads on connect only when this page is showing, has no categories yet and
                    // has no load in flight.
                    if (getUserVisibleHint() && !isLoaded && !isLoading) {
                        isLoading = true;
                        (new LoadPublicGroupsCategoriesTask()).execute();
                    }
                }
            });
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (!isVisibleToUser) {
            // Stops the chat service inside the task's background step instead of on the calling
            // thread.
            new CAsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    chatService.stop();
                    return null;
                }
            }.execute();
            pauseOnlineCountRunnable();
        } else {
            // With no servers configured, neither the chat service nor the count poll is
            // restarted.
            if (UserConfig.zigorServers != null && !UserConfig.zigorServers.isEmpty()) {
                new CAsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // The isRunning check keeps repeated show events from starting the service
                        // twice.
                        if (!chatService.isRunning()) {
                            chatService.start(UserConfig.zigorServers);
                        }
                        return null;
                    }
                }.execute();
                runOnlineCountRunnable();
            }
        }
    }

    private boolean onLineCountUpdaterTaskIsRunning = false;

    /**
     * check last update time and call the runnable to run after remain time.
     */
    private void runOnlineCountRunnable() {
        // A lastUpdateTime of 0 means the categories have not loaded yet. The first poll is then
        // scheduled by the category loader. The flag stops the chain being scheduled twice.
        if (lastUpdateTime != 0 && !onLineCountUpdaterTaskIsRunning) {
            onLineCountUpdaterTaskIsRunning = true;
            // Waits only the rest of the period: a fetch 4 s ago gives a 6,000 ms delay, one 12 s
            // ago runs at once.
            if (System.currentTimeMillis() - lastUpdateTime >= UPDATE_ONLINE_COUNT_PERIOD)
                ApplicationContext.applicationHandler.post(updateOnlineCount);
            else
                ApplicationContext.applicationHandler.postDelayed(updateOnlineCount, UPDATE_ONLINE_COUNT_PERIOD - (System.currentTimeMillis() - lastUpdateTime));
            // Also restarts the timetable refresh chain, which the pause cancelled.
            updateGroupStatus();
        }
    }

    private void pauseOnlineCountRunnable()
    {
        onLineCountUpdaterTaskIsRunning = false;
        // Both chains are cleared; the 100 ms step posted by updateGroupStatus is not removed, but
        // it checks the flag first.
        ApplicationContext.applicationHandler.removeCallbacks(updateOnlineCount);
        ApplicationContext.applicationHandler.removeCallbacks(updateGroupStatusRunnable);
    }

    protected RotateLoading rotateLoading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_group_category, container, false);
        CallbackCenter.getInstance().registerObserver(CallbackCenter.connectedToServer, this);

        groupCategories = new ArrayList<>();

        emptyDialog = rootView.findViewById(R.id.emptyDialog);
        emptyDialogBtn = rootView.findViewById(R.id.emptyDialogBtn);
        categoryList = (ListView) rootView.findViewById(R.id.groupCategoryList);
        rotateLoading = (RotateLoading) rootView.findViewById(R.id.rotateloading);

        // API 17 and above use PublicGroupsCategoryAdapter, older versions the _OldAPI variant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            adapter = new PublicGroupsCategoryAdapter(getActivity(), groupCategories);

        } else {
            adapter = new PublicGroupsCategoryAdapter_OldAPI(getActivity(), groupCategories);
        }

        categoryList.setAdapter(adapter);

        // Retry from the empty view: hide it, show the spinner and load again.
        emptyDialogBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emptyDialog.setVisibility(View.GONE);
                rotateLoading.start();
                isLoading = true;
                (new LoadPublicGroupsCategoriesTask()).execute();
            }
        });

        // Each new view starts its own load into the fresh list created above.
        rotateLoading.start();
        isLoading = true;
        (new LoadPublicGroupsCategoriesTask()).execute();

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseOnlineCountRunnable();
    }

    @Override
    public void onResume() {
        super.onResume();
        runOnlineCountRunnable();
    }

    @Override
    public void refresh() {
        super.refresh();
        // Scrolls only when the list has rows.
        if (categoryList != null && categoryList.getAdapter() != null && categoryList.getAdapter().getCount() != 0)
            categoryList.smoothScrollToPosition(0);
    }

    /**
     * Wall-clock ms of the last finished count fetch, or of the first load that scheduled the
     * first poll; 0 before either.
     */
    long lastUpdateTime = 0;
    /**
     * Each run starts one fetch; the next run is posted from that fetch's onPostExecute, so the
     * period counts from the end of a fetch.
     */
    private final Runnable updateOnlineCount = new Runnable() {
        @Override
        public void run() {
            (new LoadPublicGroupsCategoriesOnlineCountTask()).execute();
        }
    };

    /**
     * Rescheduled by updateNextGroupStatus to fire at the next timetable change.
     */
    public Runnable updateGroupStatusRunnable = new Runnable() {
        @Override
        public void run() {
            //Update group status
            updateGroupStatus();
        }
    };

    /**
     * Redraws the rows at the current time, then after 100 ms works out when the next redraw is
     * due.
     */
    private void updateGroupStatus() {
        Log.i("GroupCategory", "UPDATING GROUP STATE...");
        if (adapter == null)
            return;

        adapter.notifyDataSetChanged();

        ApplicationContext.applicationHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A pause or hidden page in the meantime ends the chain here.
                if (onLineCountUpdaterTaskIsRunning)
                    updateNextGroupStatus();
            }
        }, 100);
    }

    private void updateNextGroupStatus() {
        long current = ApplicationContext.getInstance().getNTPTime();
        // Stays Long.MAX_VALUE when no timetable reports a change; it is then capped below to
        // 60,000 ms, so the list still refreshes every minute.
        long nextChange = Long.MAX_VALUE;
        for (PublicGroupsCategory groupsCategory : groupCategories) {
            for (PublicGroup publicGroup : groupsCategory.Groups) {
                TimeTable tt = publicGroup.TimeTable;
                if (tt != null) {
                    long ttNextChange = tt.nextChange(current);
                    // A negative result is skipped; the smallest non-negative value is used as a
                    // delay in ms.
                    if (ttNextChange >= 0) {
                        nextChange = Math.min(nextChange, ttNextChange);
                    }
                }
            }
        }
        // A result of 0 ends the chain: the pending refresh is removed and nothing new is posted.
        if (nextChange > 0) {
            // Caps the wait at one minute: 90,000 becomes 60,000, while 5,000 stays.
            if (nextChange > 1000 * 60) {
                nextChange = 1000 * 60;
            }
            // Removing before posting leaves at most one refresh pending.
            ApplicationContext.applicationHandler.removeCallbacks(updateGroupStatusRunnable);
            ApplicationContext.applicationHandler.postDelayed(updateGroupStatusRunnable, nextChange);
        } else {
            ApplicationContext.applicationHandler.removeCallbacks(updateGroupStatusRunnable);
        }
    }

    @Override
    public void onDestroyView() {
        // Stops both chains before the views they update go away.
        pauseOnlineCountRunnable();
        super.onDestroyView();
    }

    //load categories async task class
    class LoadPublicGroupsCategoriesTask extends CAsyncTask<Void, Void, List<PublicGroupsCategory>> {

        @Override
        protected List<PublicGroupsCategory> doInBackground(Void... params) {
            return academyService.getPublicGroupCategories();
        }

        @Override
        protected void onPostExecute(List<PublicGroupsCategory> newPublicGroupsCategories) {
            isLoading = false;
            if (newPublicGroupsCategories != null && !newPublicGroupsCategories.isEmpty()) {
                groupCategories.clear();
                groupCategories.addAll(newPublicGroupsCategories);
                adapter.notifyDataSetChanged();
                emptyDialog.setVisibility(View.GONE);
                categoryList.setVisibility(View.VISIBLE);
                // Starts the timetable refresh chain once the data is in.
                updateGroupStatus();
                isLoaded = true;
            } else {
                isLoaded = false;
                categoryList.setVisibility(View.GONE);
                emptyDialog.setVisibility(View.VISIBLE);
            }
            rotateLoading.stop();
            // Starts the count poll after the first load whether it succeeded or not, stamping
            // lastUpdateTime so a resume can compute the remaining wait.
            if (!onLineCountUpdaterTaskIsRunning) {
                onLineCountUpdaterTaskIsRunning = true;
                lastUpdateTime = System.currentTimeMillis();
                ApplicationContext.applicationHandler.postDelayed(updateOnlineCount, UPDATE_ONLINE_COUNT_PERIOD);
            }
        }
    }


    //load categories online count async task class
    class LoadPublicGroupsCategoriesOnlineCountTask extends CAsyncTask<Void, Void, Map<Long, Long>> {


        @Override
        protected Map<Long, Long> doInBackground(Void... params) {

            return academyService.getPublicGroupsCategoriesOnlineCount();
        }

        @Override
        protected void onPostExecute(Map<Long, Long> newPublicGroupsCategoriesOnlineCount) {
            // Once the fragment is detached, the pending poll is dropped and nothing is
            // rescheduled, so the chain ends.
            if (getActivity() == null || !isAdded()) {
                ApplicationContext.applicationHandler.removeCallbacks(updateOnlineCount);
                return;
            }
            if (newPublicGroupsCategoriesOnlineCount != null && !newPublicGroupsCategoriesOnlineCount.isEmpty()) {

                for (PublicGroupsCategory publicGroupCategory : groupCategories) {
                    // Counts are keyed by category Id; a category missing from the map keeps its
                    // previous count.
                    Long onlineCount = newPublicGroupsCategoriesOnlineCount.get(publicGroupCategory.Id);
                    if (onlineCount != null) {
                        publicGroupCategory.OnlineUsers = onlineCount;
                    }
                }

                adapter.notifyDataSetChanged();
            }

            // Stamped even on a null or empty result, so a resume waits the full period. A pause
            // ends the chain; a resume since then has posted its own poll, which this one replaces.
            lastUpdateTime = System.currentTimeMillis();
            ApplicationContext.applicationHandler.removeCallbacks(updateOnlineCount);
            if (onLineCountUpdaterTaskIsRunning)
                ApplicationContext.applicationHandler.postDelayed(updateOnlineCount, UPDATE_ONLINE_COUNT_PERIOD);
        }
    }

}
