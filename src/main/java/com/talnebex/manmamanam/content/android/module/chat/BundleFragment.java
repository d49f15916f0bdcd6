/*
 * Shows one nested bundle of sections fetched from AcademyService, with a back button and the same
 * empty-dialog retry as the academy tab. Each load goes through LoadSectionsTask. The task drops
 * sections without items, and it prepends a cover section when the bundle has a cover and does not
 * start with a banner. It also sets the title from the response. The first item's action decides
 * whether later refreshBundle events may reload the list, and lastRefreshTime limits those reloads
 * to one per 30 seconds.
 */
package com.talnebex.manmamanam.content.android.module.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvotix.core.android.widget.loading.RotateLoading;
import com.talnebex.manmamanam.content.android.AndroidUtilities;
import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.CAsyncTask;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.widget.list.GridListSectionViewHolder;
import com.talnebex.manmamanam.content.android.widget.list.MultiSectionListAdapter;
import com.talnebex.manmamanam.content.android.widget.list.MultiSectionListView;
import com.talnebex.manmamanam.content.common.callback.CallbackCenter;
import com.talnebex.manmamanam.content.common.widget.ClickAction;
import com.talnebex.manmamanam.content.common.widget.CoverItem;
import com.talnebex.manmamanam.content.common.widget.ItemList;
import com.talnebex.manmamanam.content.common.widget.ListItem;
import com.talnebex.manmamanam.content.common.widget.ListSection;
import com.talnebex.manmamanam.content.common.widget.SectionBundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the bundle named by the ACTION_DATA argument, titled from "title" until the server title
 * arrives. Arguments must be set before onCreateView.
 */
public class BundleFragment extends AbstractBundleFragment {

    private TextView bundleTitle;
    /**
     * Holds the bundle key read from the arguments, reused by every reload.
     */
    private String data;
    /**
     * True only when the latest non-empty response's first item opens a private class; this gates
     * refreshBundle reloads.
     */
    private boolean isRefreshable;
    /**
     * Holds the wall-clock millis at which the latest load started; both loadSections and
     * refreshList set it.
     */
    private long lastRefreshTime;

    @Override
    public void callback(int callbackId, Object... arguments) {
        super.callback(callbackId, arguments);
        // Only refreshable bundles react; a non-refreshable bundle ignores refreshBundle entirely.
        if (callbackId == CallbackCenter.refreshBundle &&isRefreshable) {
            ApplicationContext.applicationHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Throttle example: with lastRefreshTime at 100000 ms, an event at 130000 is
                    // skipped and one at 130001 reloads.
                    if(System.currentTimeMillis()>lastRefreshTime+30*1000)
                     refreshList();
                }
            });
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // This runs after super has unregistered everything, so refreshBundle still arrives while
        // paused.
        CallbackCenter.getInstance().registerObserver(CallbackCenter.refreshBundle, this);
    }
    @Override
    public void onResume() {
        super.onResume();

        // Registering academyItemClicked lets items in this bundle open further nested bundles
        // through the base class.
        CallbackCenter.getInstance().registerObserver(CallbackCenter.academyItemClicked, this);
        CallbackCenter.getInstance().registerObserver(CallbackCenter.refreshBundle, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_bundle, container, false);
        bundleTitle = (TextView) mainView.findViewById(R.id.bundleTitle);
        academySectionList = (MultiSectionListView) mainView.findViewById(R.id.academySectionList);

        View backbtn = mainView.findViewById(R.id.backBtn);
        backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // If ACTION_DATA is absent, getString returns null and every load passes null to
        // getAcademyBundle.
        data = getArguments().getString("ACTION_DATA");
        bundleTitle.setText(getArguments().getString("title"));

        emptyDialog = mainView.findViewById(R.id.emptyDialog);
        emptyDialogBtn = mainView.findViewById(R.id.emptyDialogBtn);
        emptyDialogBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emptyDialog.setVisibility(View.GONE);
                rotateLoading.start();
                loadSections(data);
            }
        });

        rotateLoading = (RotateLoading) mainView.findViewById(R.id.rotateloading);
        rotateLoading.start();

        GridListSectionViewHolder.SpacesItemDecoration itemDecoration = new GridListSectionViewHolder.SpacesItemDecoration(0, 0, 0, AndroidUtilities.dp(4), 0);
        academySectionList.addItemDecoration(itemDecoration);

        sections = new ArrayList<>();
        adapter = new MultiSectionListAdapter(sections);

        loadSections(data);

        academySectionList.setAdapter(adapter);

        return mainView;
    }


    public void loadSections(String data) {
        // The time is recorded before the task runs, so the 30-second window counts from the start
        // of the load, not its completion.
        lastRefreshTime=System.currentTimeMillis();
        new LoadSectionsTask().execute(data);
    }

    @Override
    protected void refreshList() {
        lastRefreshTime=System.currentTimeMillis();
        new LoadSectionsTask().execute(data);
    }

    class LoadSectionsTask extends CAsyncTask<String, Void, SectionBundle> {

        @Override
        protected SectionBundle doInBackground(String... params) {
            // params[0] is the data string from loadSections or refreshList.
            return academyService.getAcademyBundle(params[0]);
        }

        @Override
        protected void onPostExecute(SectionBundle itemListSectionBundle) {
            if (itemListSectionBundle != null) {
                // Sections with null Items are collected and then removed, which lets the code
                // below read get(0).Items without a null check.
                List<ListSection> toRemove = new ArrayList<>();
                for (ListSection l : itemListSectionBundle) {
                    if (l.Items == null)
                        toRemove.add(l);
                }
                itemListSectionBundle.removeAll(toRemove);
            }




            // A non-null bundle hides the empty dialog even when every section was removed; in
            // that case the list is also hidden and no retry button is shown.
            if (itemListSectionBundle != null) {
                emptyDialog.setVisibility(View.GONE);
                if (!itemListSectionBundle.isEmpty()) {


                    ItemList itemList = itemListSectionBundle.get(0).Items;
                    // isRefreshable keeps its previous value when the first section has no items.
                    // The cast assumes the first item is a ListItem with a non-null Action.
                    if (itemList != null && !itemList.isEmpty()) {
                        ListItem firstListItem = (ListItem) itemList.get(0);
                        if (firstListItem.Action.Type == ClickAction.TYPE_OPEN_PRIVATE_CLASS)
                            isRefreshable = true;
                        else
                            isRefreshable = false;
                    }

                    // The server title replaces the "title" argument shown at creation.
                    bundleTitle.setText(itemListSectionBundle.title);
                    sections.clear();
                    // Add a cover section unless the bundle already starts with one
                    if (itemListSectionBundle.cover != null && (itemListSectionBundle.isEmpty() || itemListSectionBundle.get(0).Items.Type != ItemList.TYPE_BANNER)) {
                        // Example: a bundle with a cover whose first section is a grid gets this
                        // cover section at index 0, but if its first section is a banner the cover
                        // is left out.
                        CoverItem coverItem = new CoverItem();
                        coverItem.Cover = itemListSectionBundle.cover;
                        ListSection<CoverItem> coverItemListSection = new ListSection<>();
                        coverItemListSection.Items = new ItemList<>(ItemList.TYPE_COVER, new ArrayList<CoverItem>());
                        coverItemListSection.Items.add(coverItem);
                        sections.add(coverItemListSection);
                    }
                    // The bundle's sections follow the optional cover and replace everything shown
                    // before.
                    sections.addAll(itemListSectionBundle);
                    adapter.notifyDataSetChanged();

                    academySectionList.setVisibility(View.VISIBLE);

                } else
                    academySectionList.setVisibility(View.GONE);
            } else {
                // Only a null response shows the retry dialog.
                academySectionList.setVisibility(View.GONE);
                emptyDialog.setVisibility(View.VISIBLE);
            }

            rotateLoading.setVisibility(View.INVISIBLE);
            rotateLoading.stop();
        }
    }

}
