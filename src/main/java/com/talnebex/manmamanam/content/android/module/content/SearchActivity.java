/*
 * Shows a search screen. The query in a text field goes to SearchService on a background task, and
 * the result is broadcast through CallbackCenter to three tab fragments held in a ViewPager.
 * performSearch runs from the search button or the keyboard's search action; it shows the pager
 * and tabs, hides the logo and keyboard, and starts a GetSearchResultTask. The tasks share the
 * searchTask and lastSearchQuery fields with the activity, so only the most recently started task
 * publishes its result. The clear button broadcasts an empty result and returns the screen to its
 * starting logo-only state.
 */
package com.talnebex.manmamanam.content.android.module.content;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvotix.core.android.widget.CPagerSlidingTabStrip;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SearchEvent;
import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.CAsyncTask;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.StandardActivity;
import com.talnebex.manmamanam.content.common.callback.CallbackCenter;
import com.talnebex.manmamanam.content.common.entity.SearchResult;
import com.talnebex.manmamanam.content.common.logger.Log;
import com.talnebex.manmamanam.content.model.UserConfig;
import com.talnebex.manmamanam.content.service.SearchService;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends StandardActivity {

    ImageView clearBtn;
    ImageView searchBtn;
    SearchService searchService;
    EditText searchText;
    ImageView searchLogo;
    InputMethodManager inputMethodManager;
    private CPagerSlidingTabStrip tabs;
    protected SearchPagerAdapter mSectionsPagerAdapter;
    protected ViewPager mViewPager;
    /**
     * Query of the last task that published a result. It is null until the first one does, which
     * marks that first result as top.
     */
    String lastSearchQuery = null;
    /**
     * Most recently started task. A finishing task compares itself to this field and drops its
     * result if a newer search has replaced it.
     */
    private GetSearchResultTask searchTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        searchText = ((EditText) findViewById(R.id.txtSearch));
        searchText.setImeActionLabel("Search", EditorInfo.IME_ACTION_SEARCH);
        //view
        clearBtn = ((ImageView) findViewById(R.id.clearbtn));
        searchBtn = ((ImageView) findViewById(R.id.searchBtn));
        searchLogo = ((ImageView) findViewById(R.id.search_logo));
        //Service
        searchService = ApplicationContext.getInstance().getService(SearchService.class);
        int mainColor = ContextCompat.getColor(this, R.color.appMainColor);
        //input manager
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        //setup pager and tabs
        List<SearchPagerAdapter.TabPage> tabPages = new ArrayList<>();
        ArticleSearchFragment articleSearchFragment = new ArticleSearchFragment();
        SearchPagerAdapter.TabPage articlesTab = new SearchPagerAdapter.TabPage(articleSearchFragment, "مطالب", mainColor);
        tabPages.add(articlesTab);
        PageSearchFragment pageSearchFragment = new PageSearchFragment();
        SearchPagerAdapter.TabPage pagesTab = new SearchPagerAdapter.TabPage(pageSearchFragment, "مجله ها", mainColor);
        tabPages.add(pagesTab);
        TopicSearchFragment topicSearchFragment = new TopicSearchFragment();
        SearchPagerAdapter.TabPage topicsTab=new SearchPagerAdapter.TabPage(topicSearchFragment,"موضوعات",mainColor);
        tabPages.add(topicsTab);
        // Overrides the highlighted accent so the selected tab is black at every position, while
        // each TabPage is built with the main colour.
        mSectionsPagerAdapter = new SearchPagerAdapter(this, tabPages) {
            @Override
            protected int getAccentColorHighlighted(int position) {
                return ContextCompat.getColor(SearchActivity.this, R.color.black);
            }

        };

        // Set up the ViewPager with the sections adapter.
        mViewPager = ((ViewPager) findViewById(R.id.pager));
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // With three tabs this selects index 2, the topics tab. It runs before the page listener
        // is added, so that listener, which uses tabs, cannot fire while tabs is still null.
        mViewPager.setCurrentItem(mSectionsPagerAdapter.getCount() - 1);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                tabs.notifyDataSetChanged();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        tabs = (CPagerSlidingTabStrip) findViewById(R.id.tabs);
        // A limit of 2 with three pages keeps every fragment's view alive whichever tab is shown.
        mViewPager.setOffscreenPageLimit(2);
        tabs.setViewPager(mViewPager);
        tabs.setDividerColor(ContextCompat.getColor(this, R.color.appMainColor));
        tabs.setBackgroundColor(ContextCompat.getColor(this, R.color.appMainColor));
        //setup search entry
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Shows the clear button only while the field holds text. INVISIBLE rather than
                // GONE keeps its space in the layout.
                if (searchText.getText().toString().length() > 0)
                    clearBtn.setVisibility(View.VISIBLE);
                else clearBtn.setVisibility(View.INVISIBLE);
            }
        });

        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                searchText.setText("");
                // All three lists are set to empty lists rather than left null, so observers
                // receive a result they can clear their lists from. The last flag is true here,
                // while searches pass false.
                SearchResult searchResult = new SearchResult();
                searchResult.Posts = new ArrayList<>();
                searchResult.Topics = new ArrayList<>();
                searchResult.Pages = new ArrayList<>();
                CallbackCenter.getInstance().notifyObservers(CallbackCenter.searchResultReceived, searchResult, true, true);
                tabs.setVisibility(View.GONE);
                mViewPager.setVisibility(View.GONE);
                searchLogo.setVisibility(View.VISIBLE);

            }
        });

        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performSearch();
            }
        });

        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean res = false;
                // Only the search action starts a search, and returning true consumes it. Other
                // actions return false so the default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch();
                    res = true;
                }
                return res;
            }
        });
        tabs.setVisibility(View.GONE);
        mViewPager.setVisibility(View.GONE);

    }

    void performSearch() {
        // An empty field does nothing: no task starts and the views stay as they are.
        if (searchText.getText().toString().length() > 0) {
            // Every search returns to the last tab, the same page chosen in onCreate.
            mViewPager.setCurrentItem(mSectionsPagerAdapter.getCount() - 1);
            searchLogo.setVisibility(View.GONE);
            mViewPager.setVisibility(View.VISIBLE);
            inputMethodManager.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
            // Every search starts a new task, so overlapping searches can finish in any order;
            // only the latest one's result is shown.
            searchTask = new GetSearchResultTask();
            // The query text is read again here and reaches the task as strings[0].
            searchTask.execute(searchText.getText().toString());
            tabs.setVisibility(View.VISIBLE);
        }
    }


    private class GetSearchResultTask extends CAsyncTask<String, Void, SearchResult> {
        ProgressDialog progressDialog;
        String query;

        @Override
        protected SearchResult doInBackground(String... strings) {
            query = strings[0];
            return searchService.search(query);
        }

        @Override
        protected void onPreExecute() {
            // Each search creates a new task, so this field is always null here and every task
            // shows its own non-cancelable dialog.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(SearchActivity.this);
                progressDialog.setMessage("لطفا شکیبا باشید ...");
                progressDialog.show();
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
            }
        }

        @Override
        protected void onPostExecute(SearchResult searchResult) {
            // The dialog is dismissed only while the activity is not finishing. Every task
            // dismisses its own dialog before the stale-task check below.
            if (!isFinishing()) {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
            }
            // The search is logged to Answers for every completed task, including replaced ones. A
            // failure there is only logged as a warning and does not block the result.
            try {
                Answers.getInstance().logSearch(new SearchEvent().putQuery(query));
            } catch (Exception ex) {
                if(UserConfig.DEBUG_MODE)
                    ex.printStackTrace();
                Log.w("Search", "Unable to log search event for " + query);
            }

            // Drops the result of a task that a newer search has replaced, so overlapping searches
            // that finish out of order cannot overwrite a newer result.
            if (searchTask != this)
                return;
            // isMakeTop is true for the first result, or when the query repeats the previous one
            // ignoring case. After 'cat', a search for 'CAT' gives true and 'dog' gives false.
            boolean isMakeTop = lastSearchQuery == null || lastSearchQuery.equalsIgnoreCase(query);
            lastSearchQuery = query;
            CallbackCenter.getInstance().notifyObservers(CallbackCenter.searchResultReceived, searchResult, isMakeTop, false);
        }
    }

}
