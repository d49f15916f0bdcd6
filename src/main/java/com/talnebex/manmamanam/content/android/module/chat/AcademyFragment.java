/*
 * Top-level academy tab that loads academy sections from AcademyService on a background task and
 * shows them, or shows an empty dialog with a retry button when nothing comes back. When the tab
 * becomes visible and servers are configured, it starts the chat service; when the tab is hidden,
 * it stops the service. Through CallbackCenter it reloads on connectedToServer, but only while
 * visible and neither loaded nor loading, and also on refreshAcademyTab. Creation and the retry
 * button set isLoading before starting a load; refreshAcademyTab loads do not, and only the
 * connectedToServer path checks the flags.
 */
package com.talnebex.manmamanam.content.android.module.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvotix.core.android.widget.loading.RotateLoading;
import com.talnebex.manmamanam.content.android.AndroidUtilities;
import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.CAsyncTask;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.widget.list.GridListSectionViewHolder;
import com.talnebex.manmamanam.content.android.widget.list.MultiSectionListAdapter;
import com.talnebex.manmamanam.content.android.widget.list.MultiSectionListView;
import com.talnebex.manmamanam.content.common.callback.CallbackCenter;
import com.talnebex.manmamanam.content.common.widget.ListSection;
import com.talnebex.manmamanam.content.model.UserConfig;

import java.util.ArrayList;
import java.util.List;

public class AcademyFragment extends AbstractBundleFragment {


    @Override
    public void callback(int callbackId, Object... arguments) {
        // The base handling runs first, so item clicks are served; this method then handles the
        // connection and refresh ids.
        super.callback(callbackId, arguments);
        if(callbackId==CallbackCenter.connectedToServer)
        {
            // Posted, so the visibility and flag checks and the task start happen on the
            // application handler's thread.
            ApplicationContext.applicationHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Loads only when the tab is visible, has no non-empty result yet and has no
                    // load running. isLoading is set before execute, so a second event arriving
                    // before the task finishes is ignored.
                    if(getUserVisibleHint() &&!isLoaded&&!isLoading)
                    {
                        isLoading=true;
                        new AcademyFragment.LoadSectionsTask().execute();
                    }
                }
            });
        }
        else if(callbackId==CallbackCenter.refreshAcademyTab)
        {
            ApplicationContext.applicationHandler.post(new Runnable() {
                @Override
                public void run() {
                    refreshList();
                }
            });

        }
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Both service calls run inside background tasks instead of on the thread that changes
        // visibility.
        if(!isVisibleToUser)
        {

            new CAsyncTask<Void,Void,Void>(){

                @Override
                protected Void doInBackground(Void... params) {
                    chatService.stop();
                    return null;
                }
            }.execute();
        }
        else {
            // Starts only when servers are configured; the isRunning check inside the task
            // prevents a second start when the tab is shown again.
            if(UserConfig.zigorServers!=null&&!UserConfig.zigorServers.isEmpty())
            {
                new CAsyncTask<Void,Void,Void>(){

                    @Override
                    protected Void doInBackground(Void... params) {
                        if(!chatService.isRunning())
                           chatService.start(UserConfig.zigorServers);
                        return null;
                    }
                }.execute();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // All three ids are registered on each resume, because the base class unregisters
        // everything on pause.
        CallbackCenter.getInstance().registerObserver(CallbackCenter.academyItemClicked, this);
        CallbackCenter.getInstance().registerObserver(CallbackCenter.connectedToServer, this);
        CallbackCenter.getInstance().registerObserver(CallbackCenter.refreshAcademyTab, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // This runs after super has unregistered every id, so refreshAcademyTab stays registered
        // while paused and can still reload the list.
        CallbackCenter.getInstance().registerObserver(CallbackCenter.refreshAcademyTab, this);
    }

    @Override
    protected void refreshList() {
        // Refresh events arriving while the fragment is detached are ignored.
        if (getActivity() != null && isAdded()) {
            loadSections("");
        }
    }

    public void loadSections(String data) {
         // The data argument is unused here. This path does not set isLoading, so the
         // connectedToServer check does not see loads started through it.
         new LoadSectionsTask().execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_academy, container, false);
        academySectionList = (MultiSectionListView) mainView.findViewById(R.id.academySectionList);
        emptyDialog = mainView.findViewById(R.id.emptyDialog);
        emptyDialogBtn = mainView.findViewById(R.id.emptyDialogBtn);
        // Retry hides the empty dialog, restarts the spinner and loads again with isLoading set.
        emptyDialogBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emptyDialog.setVisibility(View.GONE);
                rotateLoading.start();
                isLoading=true;
                new LoadSectionsTask().execute();
            }
        });

        rotateLoading = (RotateLoading) mainView.findViewById(R.id.rotateloading);
        rotateLoading.start();

        sections = new ArrayList<>();
        adapter = new MultiSectionListAdapter(sections);
        GridListSectionViewHolder.SpacesItemDecoration itemDecoration = new GridListSectionViewHolder.SpacesItemDecoration(0, 0, 0, AndroidUtilities.dp(4), 0);
        academySectionList.addItemDecoration(itemDecoration);

        // isLoading is set before the first task starts, so a connectedToServer event during the
        // initial load does not start a second one.
        isLoading=true;
        new LoadSectionsTask().execute();

        academySectionList.setAdapter(adapter);

        return mainView;
    }

    @Override
    public void refresh() {
        super.refresh();

        // Scrolls back to the top only when the list already has items.
        if(academySectionList != null && academySectionList.getAdapter() != null && academySectionList.getAdapter().getItemCount() != 0){
            academySectionList.scrollToPosition(0);
        }
    }

    /**
     * Fetches the sections off the main thread and applies the result in onPostExecute.
     */
    private class LoadSectionsTask extends CAsyncTask<Void, Void, List<ListSection>> {
        @Override
        protected List<ListSection> doInBackground(Void... params) {
            return academyService.getAcademySections();

        }

        @Override
        protected void onPostExecute(List<ListSection> listSections) {

            // Cleared on every result, so after a failed load the next connectedToServer event can
            // try again.
            isLoading=false;
          // A null and an empty result both count as failure: the list is hidden, the empty dialog
          // is shown and isLoaded stays false, while the previous sections stay in the list.
          if(listSections!=null && !listSections.isEmpty())
          {
              // The list is cleared and refilled in place because the adapter was built over this
              // same list.
              sections.clear();
              sections.addAll(listSections);
              adapter.notifyDataSetChanged();
              emptyDialog.setVisibility(View.GONE);
              academySectionList.setVisibility(View.VISIBLE);
              isLoaded=true;
          }
            else
          {
              isLoaded=false;
              academySectionList.setVisibility(View.GONE);
              emptyDialog.setVisibility(View.VISIBLE);
          }

            // The spinner is hidden and stopped after either outcome.
            rotateLoading.setVisibility(View.INVISIBLE);
            rotateLoading.stop();
        }

    }

}
