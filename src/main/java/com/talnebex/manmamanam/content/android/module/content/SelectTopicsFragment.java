/*
 * Shows a grid of intro topics after login, lets the user pick at least three, and submits them
 * through PageService before handing the LoginResponse back to the host LoginActivity. newInstance
 * packs the LoginResponse into the arguments and onCreate reads it back. onCreateView builds the
 * grid and starts GetIntroDataTask, which fills introTopics from cached or freshly fetched
 * IntroData. Item clicks keep introTopics, selectedTopics and the confirm button's enabled state
 * in step, and the confirm button starts SetIntroDataTask with selectedTopics. Both tasks cast the
 * host activity to LoginActivity, so the fragment must be hosted there.
 */
package com.talnebex.manmamanam.content.android.module.content;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.belvotix.core.android.widget.loading.RotateLoading;
import com.talnebex.manmamanam.content.android.AndroidUtilities;
import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.CAsyncTask;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.StandardFragment;
import com.talnebex.manmamanam.content.android.module.login.LoginActivity;
import com.talnebex.manmamanam.content.android.widget.list.GridListSectionViewHolder;
import com.talnebex.manmamanam.content.common.entity.IntroData;
import com.talnebex.manmamanam.content.common.entity.IntroTopic;
import com.talnebex.manmamanam.content.common.entity.LoginResponse;
import com.talnebex.manmamanam.content.common.logger.Log;
import com.talnebex.manmamanam.content.service.PageService;
import com.telerik.widget.list.RadListView;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link android.support.v4.app.Fragment} subclass.
 * Use the {@link SelectTopicsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SelectTopicsFragment extends StandardFragment {

    private static final String LOGIN_RESPONSE = "LOGIN_RESPONSE";

    View rootView;
    RadListView gridList;
    GridTopicListAdapter gridTopicListAdapter;


    LoginResponse loginResponse;
    RotateLoading rotateLoading;

    /**
     * Backing list shared with gridTopicListAdapter. It is filled in place so the adapter sees the
     * loaded topics.
     */
    List<IntroTopic> introTopics = new ArrayList<>();
    /**
     * Topics the user has ticked, in click order. Its size drives the confirm button, and it is
     * the list SetIntroDataTask submits.
     */
    List<IntroTopic> selectedTopics = new ArrayList<>();

    View confirmSelectBtn;
    View selectTopicDetailTxt;

    PageService pageService = ApplicationContext.getInstance().getService(PageService.class);

    public SelectTopicsFragment() {
        // Required empty public constructor
    }

    public static SelectTopicsFragment newInstance(LoginResponse loginResponse) {
        SelectTopicsFragment fragment = new SelectTopicsFragment();
        Bundle args = new Bundle();
        // Stored as a Serializable argument so onCreate can read it back, including after the
        // system recreates the fragment.
        args.putSerializable(LOGIN_RESPONSE, loginResponse);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            loginResponse = (LoginResponse) getArguments().getSerializable(LOGIN_RESPONSE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_select_topics, container, false);

        GridTopicListAdapter.OnIntroTopicItemClickListener onItemClickListener = new GridTopicListAdapter.OnIntroTopicItemClickListener() {
            @Override
            public void onItemClick(final int position, final boolean isSelected) {

                // The topic's flag and selectedTopics change at once. The button state and the
                // item refresh are posted to the application handler.
                if (isSelected) {
                    IntroTopic introTopic = introTopics.get(position);
                    introTopic.isSelected = true;
                    selectedTopics.add(introTopic);
                    ApplicationContext.applicationHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The confirm button unlocks at three selections: with two chosen, a
                            // third makes the size 3 and enables it.
                            if (selectedTopics.size() >= 3) {
                                confirmSelectBtn.setEnabled(true);
                            }
                            gridTopicListAdapter.notifyItemChanged(position);
                        }
                    });

                } else {
                    IntroTopic introTopic = introTopics.get(position);
                    introTopic.isSelected = false;
                    // Removal is by object, so it takes out the same topic instance that was added
                    // on selection.
                    selectedTopics.remove(introTopic);
                    ApplicationContext.applicationHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Dropping from 3 selections to 2 disables confirm again.
                            if (selectedTopics.size() < 3) {
                                confirmSelectBtn.setEnabled(false);
                            }
                            gridTopicListAdapter.notifyItemChanged(position);
                        }
                    });
                }
            }
        };
        gridList = (RadListView) rootView.findViewById(R.id.gridList);
        confirmSelectBtn = rootView.findViewById(R.id.confirmSelectBtn);
        selectTopicDetailTxt = rootView.findViewById(R.id.selectTopicDetailTxt);
        rotateLoading = (RotateLoading) rootView.findViewById(R.id.rotateLoading);


        AndroidUtilities.hideKeyboard(gridList);
        gridTopicListAdapter = new GridTopicListAdapter(introTopics, onItemClickListener);
        // With no item animator, notifyItemChanged redraws a tile in place.
        gridList.setItemAnimator(null);
        gridList.setAdapter(gridTopicListAdapter);


        // Uses one more column than the gridSpanCount resource: a value of 3 gives a 4-column
        // grid. The spacing decoration and the layout manager both use this count, so they agree.
        int spacesSectionCount = getActivity().getResources().getInteger(R.integer.gridSpanCount)+1;

        gridList.setHasFixedSize(true);
        int space = AndroidUtilities.dp(4);
        gridList.addItemDecoration(new GridListSectionViewHolder.SpacesItemDecoration(space, spacesSectionCount));

        GridListSectionViewHolder.RtlGridLayoutManager mLayoutManager = new GridListSectionViewHolder.RtlGridLayoutManager(getContext(), spacesSectionCount);
        gridList.setLayoutManager(mLayoutManager);
        new GetIntroDataTask().execute();

        View.OnClickListener confirmOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submits the live selectedTopics list. onPreExecute disables the button, so a
                // second tap is blocked while the request runs.
                new SetIntroDataTask().execute(selectedTopics);
            }
        };
        confirmSelectBtn.setOnClickListener(confirmOnClickListener);

        return rootView;
    }


    class SetIntroDataTask extends CAsyncTask<List<IntroTopic>, Void, Boolean> {
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            confirmSelectBtn.setEnabled(false);
            // Indeterminate, and cancelable by the user.
            dialog = ProgressDialog.show(getActivity(), "", "لطفا شکیبا باشید...", true, true);
            dialog.show();
        }

        @Override
        protected final Boolean doInBackground(List<IntroTopic>... params) {
            return pageService.setIntroData(params[0]);
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            super.onPostExecute(result);
            LoginActivity activity = (LoginActivity) getActivity();

            if (activity != null) {
                if (result != null) {
                    // On success the click listener is removed and the button stays disabled, so
                    // the topics cannot be submitted twice. passedIntro is saved only when it
                    // changes from false to true.
                    if (result) {
                        confirmSelectBtn.setOnClickListener(null);
                        confirmSelectBtn.setEnabled(false);
                        if (!loginResponse.passedIntro) {
                            loginResponse.passedIntro = true;
                            activity.saveInPreferences(loginResponse);
                        }
                        activity.successfulVerify(loginResponse);
                    } else {
                        // A false or missing result re-enables the button so the user can retry
                        // with the same selection.
                        confirmSelectBtn.setEnabled(true);
                        Toast.makeText(activity, "خطا", Toast.LENGTH_SHORT).show();
                        Log.w(getClass().getSimpleName(), "set IntroData result is false.");
                    }
                } else {
                    confirmSelectBtn.setEnabled(true);
                    Log.w(getClass().getSimpleName(), "set IntroData task has no result.");
                    Toast.makeText(activity, R.string.serverConnectionFailed, Toast.LENGTH_SHORT).show();
                }
            } else {
                Log.e(getClass().getSimpleName(), "activity destroyed after set IntroData task.");
            }

            // The dialog is dismissed only while the activity exists and the fragment is attached.
            if (activity != null && isAdded()) {
                dialog.dismiss();
            }
        }
    }

    class GetIntroDataTask extends CAsyncTask<Void, Void, IntroData> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            rotateLoading.start();
        }


        @Override
        protected IntroData doInBackground(Void... params) {
            // Intro data is cached on ApplicationContext, and later fragments reuse the first
            // stored fetch. A null fetch is stored as null, so the next run fetches again.
            IntroData introData = ApplicationContext.getInstance().getCachedIntroData();
            if (introData == null) {
                introData = pageService.getIntroData();
                ApplicationContext.getInstance().setCachedIntroData(introData);
            }
            return introData;
        }

        @Override
        protected void onPostExecute(IntroData introData) {
            super.onPostExecute(introData);
            // With no topics to choose, the selection step is skipped. passedIntro is set in
            // memory only, without saveInPreferences, and the activity continues the login.
            if (introData == null || introData.topics == null || introData.topics.isEmpty()) {
                LoginActivity activity = (LoginActivity) getActivity();
                if (activity != null) {
                    loginResponse.passedIntro = true;
                    activity.successfulVerify(loginResponse);
                }
            } else {
                List<IntroTopic> introTopicList = introData.topics;
                rotateLoading.stop();
                // Top padding equal to the detail text's height keeps the first row from starting
                // under that text.
                gridList.setPadding(0, selectTopicDetailTxt.getHeight(), 0, 0);
                // Appends to the shared list. The adapter already holds this list, so
                // notifyDataSetChanged is enough to show the topics.
                introTopics.addAll(introTopicList);
                gridTopicListAdapter.notifyDataSetChanged();

            }
        }
    }

}
