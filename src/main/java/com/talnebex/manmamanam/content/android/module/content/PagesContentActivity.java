/*
 * Reads the id, colour and name from the launch extras, builds the header, adds the content list
 * fragment for the id and starts LoadPageTask. The follow button stays hidden until LoadPageTask
 * stores the loaded Page in page, because the button's click handler and SubscribeTask both work
 * on that object. A follow click disables the button until its SubscribeTask finishes, then
 * redraws it from page.isSubscribed.
 */
package com.talnebex.manmamanam.content.android.module.content;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.CAsyncTask;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.StandardActivity;
import com.talnebex.manmamanam.content.common.entity.Page;
import com.talnebex.manmamanam.content.service.PageService;

/**
 * The contents of one page or topic (extra PAGE_TO_SHOW or TOPIC_TO_SHOW, its id), under a bar in
 * the page's colour (PAGE_COLOR, hex) with its name (PAGE_NAME) and a follow button that shows
 * once the page has been loaded. The list itself is a ContentListFragment for that id.
 */
public class PagesContentActivity extends StandardActivity {
    long pageId;
    Page page;
    TextView pageTitle;
    TextView followBtn;
    PageService pageService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pages_content);
        pageService = ApplicationContext.getInstance().getService(PageService.class);

        Bundle extras = getIntent().getExtras();
        // PAGE_TO_SHOW wins when present; otherwise the topic id is read, and with neither extra
        // getLong gives 0.
        pageId = extras.containsKey("PAGE_TO_SHOW") ? extras.getLong("PAGE_TO_SHOW") : extras.getLong("TOPIC_TO_SHOW");
        // Alpha "ff" makes the header opaque: "#3366CC" gives 0xFF3366CC, and a missing or
        // unreadable colour falls back to appMainColor.
        int color = PageAdapter.parseHexColor(extras.getString("PAGE_COLOR"), ContextCompat.getColor(this, R.color.appMainColor), "ff");

        findViewById(R.id.pageHeader).setBackgroundColor(color);
        pageTitle = (TextView) findViewById(R.id.pageTitle);
        pageTitle.setText(extras.getString("PAGE_NAME"));
        findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        followBtn = (TextView) findViewById(R.id.followBtn);
        // Hidden until LoadPageTask has set page, since the click handler passes page to the task.
        followBtn.setVisibility(View.GONE);
        followBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled so repeated taps cannot start a second request while one is running.
                followBtn.setEnabled(false);
                new PageAdapter.SubscribeTask() {
                    @Override
                    protected void onPostExecute(Boolean result) {
                        if (result == null)
                            Toast.makeText(PagesContentActivity.this, R.string.serverConnectionFailed, Toast.LENGTH_SHORT).show();
                        // Re-enabled whatever the result, and the label and colour are redrawn
                        // from page.isSubscribed rather than from the result value.
                        followBtn.setEnabled(true);
                        PageAdapter.bindFollowButton(followBtn, page.isSubscribed);
                    }
                }.execute(page);
            }
        });

        // A recreated activity gets its list fragment back from the fragment manager.
        if (savedInstanceState == null) {
            ContentListFragment contentListFragment = new ContentListFragment();
            Bundle args = new Bundle();
            // The fragment always receives the id under PAGE_TO_SHOW, even when it came from
            // TOPIC_TO_SHOW.
            args.putLong("PAGE_TO_SHOW", pageId);
            contentListFragment.setArguments(args);
            loadFragment(this, contentListFragment, R.id.pageContentContainer, false, 0, 0);
        }

        // Runs on every onCreate, including after recreation, so page is loaded afresh each time.
        new LoadPageTask().execute(pageId);
    }

    class LoadPageTask extends CAsyncTask<Long, Void, Page> {
        @Override
        protected Page doInBackground(Long... params) {
            return pageService.load(params[0]);
        }

        @Override
        protected void onPostExecute(Page result) {
            // A null result leaves the follow button hidden; a finishing activity is not updated.
            if (result == null || isFinishing())
                return;
            page = result;
            // The name from the extras takes precedence; the loaded name is used only when
            // PAGE_NAME was missing or empty.
            if (pageTitle.getText().length() == 0)
                pageTitle.setText(page.Name);
            PageAdapter.bindFollowButton(followBtn, page.isSubscribed);
            followBtn.setVisibility(View.VISIBLE);
        }
    }
}
