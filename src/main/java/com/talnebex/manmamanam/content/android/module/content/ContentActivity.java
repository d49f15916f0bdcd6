/*
 * Hosts the main screen: a five-page pager with swiping turned off, driven by a tab strip, whose
 * Back handling remembers which page was showing whenever a fragment is loaded over it. onCreate
 * reuses or builds the page fragments, restores the popup stack, wires the pager and the strip,
 * then handles the launch intent, a one-time guided tutorial, a clock check and a pending-invoice
 * check. loadFragment pushes the current page index onto popupStack, and onBackPressed and re-taps
 * on the current tab unwind it, so these three must stay in step. While resumed, the activity
 * observes CallbackCenter keys that switch to the explore page or supply the target for a tutorial
 * step.
 */
package com.talnebex.manmamanam.content.android.module.content;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.Layout;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.belvotix.core.android.widget.CPagerAdapter;
import com.belvotix.core.android.widget.CPagerSlidingTabStrip;
import com.belvotix.core.android.widget.CStaticViewPager;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.PurchaseEvent;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.talnebex.manmamanam.content.android.ActionPerformer;
import com.talnebex.manmamanam.content.android.AndroidUtilities;
import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.CAsyncTask;
import com.talnebex.manmamanam.content.android.ModuleActivity;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.StandardFragment;
import com.talnebex.manmamanam.content.android.module.chat.AcademyFragment;
import com.talnebex.manmamanam.content.android.module.chat.GroupCategoryFragment;
import com.talnebex.manmamanam.content.android.module.login.LoginActivity;
import com.talnebex.manmamanam.content.android.showcase.CustomShowcaseView;
import com.talnebex.manmamanam.content.android.widget.AppRater;
import com.talnebex.manmamanam.content.common.Util;
import com.talnebex.manmamanam.content.common.callback.CallbackCenter;
import com.talnebex.manmamanam.content.common.callback.delegate.CallbackObserver;
import com.talnebex.manmamanam.content.common.entity.Invoice;
import com.talnebex.manmamanam.content.common.entity.PaymentMethodOptions;
import com.talnebex.manmamanam.content.common.logger.Log;
import com.talnebex.manmamanam.content.common.widget.ClickAction;
import com.talnebex.manmamanam.content.model.UserConfig;
import com.talnebex.manmamanam.content.service.WalletService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Currency;
import java.util.List;
import java.util.Stack;

public class ContentActivity extends ModuleActivity implements CallbackObserver
{
    CStaticViewPager mViewPager;
    /**
     * Pager indexes that were current when loadFragment put a fragment over them, most recent on
     * top. It is saved under POP_UP_STACK in onSaveInstanceState and rebuilt in onCreate.
     */
    Stack<Integer> popupStack;

    protected CPagerAdapter mSectionsPagerAdapter;
    private CPagerSlidingTabStrip tabs;
    CustomShowcaseView customShowcaseView;
    ShowcaseView showcaseView;
    /**
     * Set by the subscribeTutorial callback and run by the first click on the tutorial button. It
     * stays null until that callback arrives.
     */
    Runnable showSubscribeRunnable = null;
    int tryCount = 0;
    /**
     * Current tutorial step, read and advanced by the tutorial button listener in showcase.
     */
    private int counter = 0;
    WalletService walletService;
    /**
     * Held only when UserConfig.DEBUG_MODE is set: acquired in onCreate and released in onDestroy.
     */
    private PowerManager.WakeLock mWakeLock;

    public ContentActivity()
    {
        super();
        // Looked up once at construction and used by checkPurchaseStatus on a background thread.
        walletService = ApplicationContext.getInstance().getService(WalletService.class);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Drops every observer registration of this activity. The registrations are made in
        // onResume.
        CallbackCenter.getInstance().unregisterAll(this);
    }

    @Override
    protected synchronized void onResume()
    {
        super.onResume();
        // Registered on every resume because onPause removes all of this activity's registrations.
        // Both keys are handled in callback.
        CallbackCenter.getInstance().registerObserver(CallbackCenter.emptyContentList, this);
        CallbackCenter.getInstance().registerObserver(CallbackCenter.subscribeTutorial, this);
    }

    @Override
    public void callback(int key, Object... args)
    {
        // The base class sees every key first; only the two keys below are handled here.
        super.callback(key, args);
        if (key == CallbackCenter.emptyContentList)
            ApplicationContext.applicationHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    mViewPager.setCurrentItem(mSectionsPagerAdapter.getCount() - 2);
                }
            });


        if (key == CallbackCenter.subscribeTutorial)
        {
            // args[0] must be the view the subscribe step should highlight. It is only captured
            // here, not shown.
            final View followbtnView = (View) args[0];
            // Only stores the step. The tutorial button listener runs it when counter is 0, so if
            // the tutorial is not showing, this never runs. It uses customShowcaseView and
            // showcaseView, which showcase creates.
            showSubscribeRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    // Uses the smaller highlight size for a single button; step 1 restores the
                    // full size.
                    float w = getResources().getDimension(R.dimen.custom_showcase_width_small);
                    float h = getResources().getDimension(R.dimen.custom_showcase_height_small);
                    customShowcaseView.customShowcaseSize(w, h);

                    showcaseView.setShowcase(new ViewTarget(followbtnView), true);
                    showcaseView.forceTextPosition(3);
                    showcaseView.setContentTitle(getString(R.string.TutorialSubscribeTitle));
                    showcaseView.setContentText(getString(R.string.TutorialSubscribeText));
                }
            };
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Started first so the time lookup runs in the background while the screen is built.
        checkTime();

        tryCount = 0;

        int contentMainColorResource = R.color.contentMainColor;
        int contentMainColor = ContextCompat.getColor(this, R.color.contentMainColor);
        toolbar.setBackgroundColor(contentMainColor);
        int tabDefaultColor = Color.parseColor("#F5F5F5");

        // After recreation, the fragment manager already holds the previous page fragments.
        // Reusing them keeps one instance per page type instead of adding new ones beside them.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        ContentHomeFragment contentHomeFragment = null;
        ContentPagesFragment contentPagesFragment = null;
        ContentBookmarkedFragment contentBookmarkedFragment = null;
        GroupCategoryFragment groupCategoryFragment = null;
        AcademyFragment academyFragment = null;
        SettingFragment settingFragment = null;

        // Guarded because the returned list may be null.
        if (fragments != null)
            for (Fragment currentFragment : fragments)
            {
                if (currentFragment instanceof ContentHomeFragment)
                    contentHomeFragment = (ContentHomeFragment) currentFragment;
                else if (currentFragment instanceof  ContentPagesFragment)
                    contentPagesFragment = (ContentPagesFragment) currentFragment;
                else if (currentFragment instanceof ContentBookmarkedFragment)
                    contentBookmarkedFragment = (ContentBookmarkedFragment) currentFragment;
                else if (currentFragment instanceof GroupCategoryFragment)
                    groupCategoryFragment = (GroupCategoryFragment) currentFragment;
                else if (currentFragment instanceof AcademyFragment)
                    academyFragment = (AcademyFragment) currentFragment;
                else if (currentFragment instanceof SettingFragment)
                    settingFragment = (SettingFragment) currentFragment;
            }

        // Each page type not found above is created fresh; on a first launch, all of them are.
        if (contentHomeFragment == null)
            contentHomeFragment = new ContentHomeFragment();
        if (contentPagesFragment == null)
            contentPagesFragment = new ContentPagesFragment();
        if (contentBookmarkedFragment == null)
            contentBookmarkedFragment = new ContentBookmarkedFragment();
        if (groupCategoryFragment == null)
            groupCategoryFragment = new GroupCategoryFragment();
        if (academyFragment == null)
            academyFragment = new AcademyFragment();
        if (settingFragment == null)
            settingFragment = new SettingFragment();

        // Each tab is put before the ones added earlier, so the right-to-left strip reads home,
        // explore, bookmarks, academy, settings from the right and the page indexes used elsewhere
        // are 0 settings, 1 academy, 2 bookmarks, 3 explore, 4 home. The last index, count - 1, is
        // home: the fallback page for Back and for processIntent.
        final List<CPagerAdapter.TabPage> tabPages = new ArrayList<CPagerAdapter.TabPage>();
        CPagerAdapter.TabPage homeTab = new CPagerAdapter.TabPage(contentHomeFragment, "خانه", R.drawable.ic_home_black_36dp, tabDefaultColor);
        tabPages.add(0, homeTab);
        CPagerAdapter.TabPage exploreTab = new CPagerAdapter.TabPage(contentPagesFragment, "مجله ها", R.drawable.ic_explore_black_36dp, tabDefaultColor);
        tabPages.add(0, exploreTab);
        CPagerAdapter.TabPage BookmarksTab = new CPagerAdapter.TabPage(contentBookmarkedFragment, "برگزیده ها", R.drawable.ic_bookmark_stroke_white_36dp, tabDefaultColor);
        tabPages.add(0, BookmarksTab);
        CPagerAdapter.TabPage academyTab = new CPagerAdapter.TabPage(academyFragment, "گفتگو", R.drawable.ic_academy_white_36dp, tabDefaultColor);
        tabPages.add(0, academyTab);
        CPagerAdapter.TabPage settingsTab = new CPagerAdapter.TabPage(settingFragment, "تنظیمات", R.drawable.ic_settings_white_36dp, tabDefaultColor);
        tabPages.add(0, settingsTab);

        // Only the highlight color is overridden, and it is appMainColor for every position.
        mSectionsPagerAdapter = new CPagerAdapter(this, tabPages)
        {
            @Override
            protected int getAccentColorHighlighted(int position)
            {
                return ContextCompat.getColor(ContentActivity.this, R.color.appMainColor);
            }
        };

        // Restores the stack written by onSaveInstanceState. It is read back as a Collection, and
        // addAll keeps its order, so the most recent entry stays on top.
        if (savedInstanceState != null)
        {
            Collection<Integer> popList = (Collection<Integer>) savedInstanceState.getSerializable("POP_UP_STACK");
            if (popList != null)
            {
                popupStack = new Stack<Integer>();
                popupStack.addAll(popList);
            }
        }
        // Ensures popupStack is never null for loadFragment, onBackPressed and the tab listener.
        if (popupStack == null)
            popupStack = new Stack<Integer>();

        mViewPager = (CStaticViewPager) mainContent.findViewById(R.id.pager);
        // With swiping off, pages change only through setCurrentItem: from tabs, Back, intents,
        // callbacks and the tutorial.
        mViewPager.setPagingEnabled(false);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

            }

            @Override
            public void onPageSelected(int position)
            {
                // Tell each fragment whether it is now the visible one
                for (int i = 0; i < tabPages.size(); i++)
                {
                    // getItem is asked for every index, so every page learns its visibility, not
                    // just the old and new ones.
                    Fragment fragment = mSectionsPagerAdapter.getItem(i);
                    if (fragment instanceof StandardFragment)
                    {
                        StandardFragment standardFragment = (StandardFragment) fragment;
                        if (i == position)
                        {
                            standardFragment.fragmentBecameVisible();
                        } else
                        {
                            standardFragment.fragmentBecameInvisible();
                        }
                    }
                }

                // tabs is assigned further down, but this runs only on a page selection, after
                // setAdapter, by which time tabs is set.
                tabs.notifyDataSetChanged();
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {

            }
        });

        tabs = (CPagerSlidingTabStrip) mainContent.findViewById(R.id.tabs);
        tabs.setViewPager(mViewPager);
        tabs.setIndicatorColorResource(contentMainColorResource);
        tabs.setTabBackground(contentMainColorResource);
        tabs.setOnTabClickListener(new CPagerSlidingTabStrip.OnTabClickListener()
        {
            @Override
            public void onTabClick(int position)
            {
                // A tap on the tab already showing acts on that page. If a fragment was loaded
                // over it, Back unwinds it; otherwise the page refreshes. Taps on other tabs are
                // left to the strip.
                if (position == mViewPager.getCurrentItem())
                {
                    Fragment fragment = mSectionsPagerAdapter.getItem(position);
                    if (fragment instanceof StandardFragment)
                    {
                        if (popupStack.contains(position))
                            ContentActivity.this.onBackPressed();
                        else
                            ((StandardFragment) fragment).refresh();
                    }
                }
            }
        });

        setContentView(rootView);

        Intent intent = getIntent();
        // Must follow the pager setup because it selects a page. A plain launch with no extras
        // selects the last index, home.
        processIntent(intent);

        String value = ApplicationContext.getInstance().getFromPreferences("PREF_SHOWCASE_PASSED_CONTENTA_CTIVITY", String.valueOf(false), false);
        // The flag is stored as a string, and its absence reads as false, so the tutorial shows
        // until showcase saves true.
        if (!Boolean.parseBoolean(value))
        {
            // Called after processIntent, so the tutorial's page selection replaces the one chosen
            // from the intent.
            showcase();
        }

        AppRater.from(this, getPackageName());

        checkAppVersion();
        
        checkPurchaseStatus();

        if(UserConfig.DEBUG_MODE)
        {
            PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen is off; it is tagged with
            // the class name.
            mWakeLock =  pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            mWakeLock.acquire();
        }

    }

    private void checkPurchaseStatus()
    {
        // The id is stored as a string; the default -1 means no invoice is waiting.
        String value = ApplicationContext.getInstance().getFromPreferences("PREF_INVOICE_TO_CHECKOUT", String.valueOf(-1), false);
        final Long invoiceId = Long.valueOf(value);
        // Only an id other than -1 starts the background lookup.
        if(invoiceId != null && invoiceId != -1)
            new CAsyncTask<Long, Void, PaymentMethodOptions>()
            {
                @Override
                protected PaymentMethodOptions doInBackground(Long... params)
                {
                    // Runs off the main thread. A null result reaches onPostExecute, which then
                    // leaves the preference untouched.
                    return walletService.getInvoiceById(params[0]);
                }

                @Override
                protected void onPostExecute(PaymentMethodOptions result)
                {
                    // The preference is removed only inside this branch. A null result or null
                    // invoice leaves the id, so the next onCreate tries again.
                    if(result != null && result.invoice != null)
                    {
                        try
                        {
                            // Only the first item is reported. An empty Items list throws here and
                            // is caught below, and the id is still removed afterwards.
                            Invoice.Item item = result.invoice.Items.get(0);
                            String itemType = "مبلغ دلخواه-" + item.ItemType;

                            // ItemType 3 gets a fixed name and an id built from ItemRefId. Other
                            // types keep the type number in the name and build the id from the
                            // price: ItemType 1 with FinalPrice 5000 gives fp-5000.
                            if(item.ItemType == 3)
                            {
                                itemType = "کارت شارژ";
                            }

                            String itemId = item.ItemType == 3 ? "cc-" + item.ItemRefId : "fp-" + item.FinalPrice;

                            // Log the purchase event to Answers.
                            Answers.getInstance().logPurchase(new PurchaseEvent().
                                    putItemPrice(BigDecimal.valueOf(result.invoice.FixedPrice)).
                                    putCurrency(Currency.getInstance("IRR")).
                                    putItemName(item.Title).
                                    putItemType(itemType).
                                    putItemId(itemId).
                                    putSuccess(result.invoice.IsPaid));
                        }catch (Exception ex)
                        {
                            // Any failure in building or sending the event is logged and
                            // swallowed, so the preference below is still cleared.
                            if(UserConfig.DEBUG_MODE) ex.printStackTrace();
                            Log.w("CreditPayment", "Unable to log purchase event.");
                        }
                        ApplicationContext.getInstance().removeFromPreferences("PREF_INVOICE_TO_CHECKOUT");

                    }

                }
            }.execute(invoiceId);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // Reads the new intent directly. getIntent is not updated, so later getIntent calls still
        // return the launching intent.
        processIntent(intent);
        super.onNewIntent(intent);
    }

    private void processIntent(Intent intent)
    {
        // -1 means no tab was requested; the range check at the end then selects home.
        int currentTab = -1;
        if(intent != null && intent.getExtras() != null)
        {
            currentTab = intent.getExtras().getInt("CurrentTab", -1);
            // NavigateType "invoice" is checked first, so an intent that also carries the doAction
            // notification type is handled only as an invoice.
            if ("invoice".equalsIgnoreCase(intent.getExtras().getString("NavigateType")))
            {
                String title = "";
                int logoId = R.drawable.ic_subscribed_blue_36dp;
                intent.getExtras().getLong("id");
                long resCode = intent.getExtras().getLong("resCode");
                String invoiceKey = intent.getExtras().getString("invoiceKey");

                // getLong returns 0 when resCode is absent, so that case also takes this branch.
                if(resCode == 0)
                {
                    title = "پرداخت فاکتور " + Util.persianNumbers(String.valueOf(invoiceKey)) + " با موفقیت انجام شد.";
                    logoId = R.drawable.ic_subscribed_blue_36dp;
                    // Refresh list after purchase success
                    CallbackCenter.getInstance().notifyObservers(CallbackCenter.refreshAcademyTab); 
                }
                else
                {
                    title = "پرداخت فاکتور موفق نبود.";
                    logoId = R.drawable.ic_danger_red_24dp;
                }

                final String dlgMsg = title;
                final Drawable dlgIco = ContextCompat.getDrawable(this, logoId);
                // Posted, so the dialog is built after the current call, such as onCreate, has
                // returned.
                ApplicationContext.applicationHandler.post(new Runnable()
                {
                    @Override
                    public void run ()
                    {
                        new AlertDialog.Builder(ContentActivity.this)
                                .setTitle(getResources().getString(R.string.app_name))
                                .setMessage(dlgMsg)
                                .setPositiveButton("خب", new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.dismiss();
                                    }
                                })
                                .setIcon(dlgIco)
                                .show();
                    }
                });
            }
            else if ("doAction".equalsIgnoreCase(intent.getExtras().getString("NOTIFICATION_TYPE")))
            {
                // The action is dispatched with an empty argument Bundle.
                ClickAction clickAction = (ClickAction) intent.getExtras().getSerializable("KEY_ACTION_TYPE");
                if(clickAction != null)
                {
                    Bundle args = new Bundle();
                    ActionPerformer.dispatchAction(this, clickAction, args);
                }
            }

        }
        // Only 0 to count - 2 are taken as given. With five tabs, CurrentTab 2 opens bookmarks,
        // while 4, 7 or -1 all select index 4, home.
        if(currentTab > -1 && currentTab < mSectionsPagerAdapter.getCount() - 1)
            mViewPager.setCurrentItem(currentTab);
        else
            mViewPager.setCurrentItem(mSectionsPagerAdapter.getCount() - 1);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Stack is Serializable; onCreate reads it back as a Collection under the same key.
        outState.putSerializable("POP_UP_STACK", popupStack);
        super.onSaveInstanceState(outState);
    }

    private void showcase()
    {
        TextPaint paintTitle = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paintTitle.setTextSize(getResources().getDimension(R.dimen.tutorial));
        paintTitle.setColor(getResources().getColor(R.color.white));

        Button customButton = (Button) getLayoutInflater().inflate(R.layout.showcase_custom_button, null);

        // Selects explore, index 3, to match the tab highlighted first. In each step, the child
        // index used in the strip equals the page index selected with it.
        mViewPager.setCurrentItem(3);
        customShowcaseView = new CustomShowcaseView(getResources());
        float w = getResources().getDimension(R.dimen.custom_showcase_width);
        float h = getResources().getDimension(R.dimen.custom_showcase_height);
        customShowcaseView.customShowcaseSize(w, h);

        showcaseView = new ShowcaseView.Builder(this)
                .setTarget(new ViewTarget(((ViewGroup) tabs.getChildAt(0)).getChildAt(3)))
                .setShowcaseDrawer(customShowcaseView)
                .blockAllTouches()
                .replaceEndButton(customButton)
                .build();

        ApplicationContext.getInstance().saveInPreferences("PREF_SHOWCASE_PASSED_CONTENTA_CTIVITY", String.valueOf(true), false);
        showcaseView.setContentText(getString(R.string.TutorialExploreText));
        showcaseView.setContentTitle(getString(R.string.TutorialExploreTitle));
        showcaseView.forceTextPosition(1);
        showcaseView.overrideButtonClick(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Each click runs the step for the current counter, then increments it: 0
                // subscribe target, 1 home, 2 bookmarks, 3 academy, 4 settings, 5 search, 6 hide.
                // Later clicks match no case.
                switch (counter)
                {
                    case 0:
                        if (showSubscribeRunnable != null)
                            showSubscribeRunnable.run();
                        else
                            counter--;
                        break;
                    case 1:
                        // Restores the full-size highlight after the small one used for the
                        // subscribe step.
                        float w = getResources().getDimension(R.dimen.custom_showcase_width);
                        float h = getResources().getDimension(R.dimen.custom_showcase_height);
                        customShowcaseView.customShowcaseSize(w, h);
                        mViewPager.setCurrentItem(4);
                        showcaseView.setTitleTextAlignment(Layout.Alignment.ALIGN_NORMAL);
                        showcaseView.setContentTitle(getString(R.string.TutorialHomeTitle));
                        showcaseView.setContentText(getString(R.string.TutorialHomeText));
                        showcaseView.setShowcase(new ViewTarget(((ViewGroup) tabs.getChildAt(0)).getChildAt(4)), true);
                        showcaseView.forceTextPosition(1);
                        break;
                    case 2:
                        mViewPager.setCurrentItem(2);
                        showcaseView.setShowcase(new ViewTarget(((ViewGroup) tabs.getChildAt(0)).getChildAt(2)), true);
                        showcaseView.setContentText(getString(R.string.TutorialeTabBookmarkText));
                        showcaseView.setContentTitle(getResources().getString(R.string.tutorialBookmark));
                        showcaseView.forceTextPosition(1);
                        break;
                    case 3:
                        mViewPager.setCurrentItem(1);
                        showcaseView.setShowcase(new ViewTarget(((ViewGroup) tabs.getChildAt(0)).getChildAt(1)), true);
                        showcaseView.setContentText(getString(R.string.TutorialTabPublicGroupsText));
                        showcaseView.setContentTitle(getResources().getString(R.string.TutorialTabPublicGroupsTitle));
                        showcaseView.forceTextPosition(1);
                        break;
                    case 4:
                        mViewPager.setCurrentItem(0);
                        showcaseView.setShowcase(new ViewTarget(((ViewGroup) tabs.getChildAt(0)).getChildAt(0)), true);
                        showcaseView.setContentTitle(getResources().getString(R.string.tutorialSetting));
                        showcaseView.forceTextPosition(1);
                        showcaseView.setContentText(getString(R.string.tutorialSettingText));
                        break;
                    case 5:
                        showcaseView.setShowcase(new ViewTarget(search), true);
                        showcaseView.setContentTitle(getResources().getString(R.string.tutorialSearch));
                        showcaseView.forceTextPosition(3);
                        showcaseView.setContentText(getString(R.string.tutorialSearchText));
                        // The last visible step switches the button to the close label; the next
                        // click, step 6, clears the texts and hides the view.
                        showcaseView.setButtonText(getString(R.string.tutorialClose));
                        break;
                    case 6:
                        showcaseView.setTarget(Target.NONE);
                        showcaseView.setContentTitle("");
                        showcaseView.setContentText("");
                        showcaseView.hide();
                        break;
                }
                counter++;
            }
        });
        showcaseView.setButtonText(getString(R.string.tutorialNext));
        showcaseView.forceTextPosition(1);

        RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lps.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The button sits at the bottom centre, raised by the action bar height plus 16dp.
        int margin = getResources().getDimensionPixelSize(R.dimen.actionBarSize) + AndroidUtilities.dp(16);
        lps.setMargins(0, 0, 0, margin);
        showcaseView.setButtonPosition(lps);
    }

    private void checkTime()
    {
        // Fetches network time in the background, stores it in ApplicationContext, and shows a
        // set-time dialog when the device clock is far off.
        new CAsyncTask<Void, Void, Long>()
        {
            @Override
            protected Long doInBackground(Void... params)
            {
                long now = LoginActivity.getSntpTime();

                ApplicationContext.getInstance().setNTPTime(now);// update
                return now;
            }

            @Override
            protected void onPostExecute(Long now)
            {
                // A result of 0 or less counts as a failed lookup and is skipped. The limit is
                // 2*24*60*60*1000 = 172,800,000 ms, two days, which fits in an int. A clock three
                // days off shows the dialog; one day off does not.
                if (now > 0 && Math.abs(now - System.currentTimeMillis()) > 2 * 24 * 60 * 60 * 1000)
                {
                    Activity currentActivity = ApplicationContext.getInstance().getCurrentActivity();
                    // The dialog goes on whichever activity is in front, falling back to this one.
                    if (currentActivity == null) currentActivity = ContentActivity.this;
                    ApplicationContext.createSetTimeDialog(currentActivity, ContentActivity.this.getResources().getString(R.string.app_name));
                }
            }
        }.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 20 is handled here and never passed to super.
        if (requestCode == 20)
        {
            // On RESULT_OK the settings page is told it became visible again, but only when it is
            // the current page.
            if (resultCode == RESULT_OK)
                for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++)
                {
                    Fragment fragment = mSectionsPagerAdapter.getItem(i);
                    if (fragment instanceof SettingFragment)
                        if (i == mViewPager.getCurrentItem())
                            ((SettingFragment) fragment).fragmentBecameVisible();
                }
        } else super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void loadFragment(FragmentActivity callingActivity, Fragment fragment, int containerViewId, boolean addToBackStack, int inTransition, int outTransition, int inPopTransition, int outPopTransition)
    {
        // Records the page showing before the fragment goes on top, so onBackPressed can unwind to
        // it. The push happens on every call, whatever addToBackStack is.
        popupStack.push(mViewPager.getCurrentItem());

        super.loadFragment(callingActivity, fragment, containerViewId, addToBackStack, inTransition, outTransition, inPopTransition, outPopTransition);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if(UserConfig.DEBUG_MODE)
        {
            if(mWakeLock != null)
                mWakeLock.release();
        }
    }

    @Override
    public void onBackPressed()
    {
        try
        {
            // Back unwinds fragments only when one was loaded over the current page, or when on
            // home. From any other page, it just selects home.
            if ((!popupStack.isEmpty() && popupStack.contains(mViewPager.getCurrentItem())) || mViewPager.getCurrentItem() == mSectionsPagerAdapter.getCount() - 1)
            {
                // Each pass runs one base Back and pops one entry, until the popped index equals
                // the current page or the stack is empty. Example: with stack [3, 1] and page 1
                // current, one Back runs, 1 is popped, and [3] remains.
                do
                {
                    try
                    {
                        super.onBackPressed();
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        // If the base Back throws, handling ends here and the stack keeps its
                        // remaining entries.
                        return;
                    }
                } while (!popupStack.isEmpty() && popupStack.pop() != mViewPager.getCurrentItem());
                // The page left showing after the unwind is told it is visible again.
                Fragment currentFragment = mSectionsPagerAdapter.getItem(mViewPager.getCurrentItem());
                if (currentFragment instanceof StandardFragment)
                {
                    ((StandardFragment) currentFragment).fragmentBecameVisible();
                }
            } else
                mViewPager.setCurrentItem(mSectionsPagerAdapter.getCount() - 1);
        } catch (IllegalStateException ise)
        {

        }
    }

    private void setAlpha(float alpha, View... views)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            for (View view : views)
                view.setAlpha(alpha);
    }
}
