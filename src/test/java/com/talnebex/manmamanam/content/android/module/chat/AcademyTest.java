package com.talnebex.manmamanam.content.android.module.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.module.content.ContentActivity;
import com.talnebex.manmamanam.content.android.widget.list.ListSectionViewHolder;
import com.talnebex.manmamanam.content.android.widget.list.MultiSectionListAdapter;
import com.talnebex.manmamanam.content.common.widget.ListSection;
import com.talnebex.manmamanam.content.model.server.cloud.http.HttpQueryBuilder;

import org.junit.Test;

/**
 * The academy tab: the server's sections of every item type, and a bundle item opening its
 * bundle.
 */
public class AcademyTest extends AcademyScreens {

    @Test
    public void theTabShowsTheServersSectionsAndABundleItemOpensItsBundle() {
        logIn(newPhoneNumber());
        ContentActivity activity = openAcademy();
        RecyclerView list = academySections(activity);
        // The banner section has no header: its one item shows the cover alone.
        assertEquals(1, itemCount((RecyclerView) section(list, 0)));
        String[][] shown = {{}, {"مشاور ما"}, {"مشاوره", "با متخصص گفتگو کنید", "مشاوره متنی", "۲۵٬۰۰۰ تومان"},
                {"گروه‌ها", "گروه گفتگوی مادران"}, {"ورود به مشاوره متنی"}, {"بسته‌ها", "خواب کودک"}, {"مشاوران", "متخصص زنان", "جدید"}};
        for (int i = 0; i < shown.length; i++) {
            String texts = allText(section(list, i));
            for (String text : shown[i])
                assertTrue(i + ": " + texts, texts.contains(text));
        }
        // The instructor's label gives way to the row's consultation button.
        assertFalse(allText(section(list, 6)).contains("پاسخ سریع"));
        // A holder bound to an untitled section shows the title of the next section it is bound to.
        ListSection titled = ((MultiSectionListAdapter) list.getAdapter()).getItem(6);
        ListSection untitled = new ListSection();
        untitled.Items = titled.Items;
        ListSectionViewHolder holder = (ListSectionViewHolder) list.getChildViewHolder(section(list, 6));
        holder.bind(untitled, 7, 6);
        holder.bind(titled, 7, 6);
        assertTrue(allText(section(list, 6)).contains("مشاوران"));

        Fragment bundle = tapBundleItem(activity, list);
        assertTrue(bundle instanceof BundleFragment);
        // The tapped title shows until the server's arrives.
        TextView title = bundle.getView().findViewById(R.id.bundleTitle);
        assertEquals("دوره آمادگی زایمان", title.getText().toString());
        RecyclerView bundleList = bundleSections(bundle);
        // The bundle's cover leads as a section of its own, before the server's sections.
        assertEquals(8, bundleList.getAdapter().getItemViewType(0) & 0xF);
        assertTrue(allText(section(bundleList, 1)).contains("مشاوره متنی"));
        assertTrue(allText(section(bundleList, 2)).contains("مادران باردار"));
    }

    /** Taps the grid's bundle item and returns the screen it opens, before the server answers. */
    private static Fragment tapBundleItem(ContentActivity activity, RecyclerView list) {
        tap(section(list, 5), R.id.itemV, "دوره آمادگی زایمان");
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.root_layout);
    }

    /** The bundle's list once its cover and two sections are in. */
    private static RecyclerView bundleSections(Fragment bundle) {
        RecyclerView list = bundle.getView().findViewById(R.id.academySectionList);
        idleUntil(() -> itemCount(list) == 3);
        return list;
    }

    @Test
    public void whileABundleIsOpenOnlyItAnswersTaps() {
        logIn(newPhoneNumber());
        ContentActivity activity = openAcademy();
        RecyclerView list = academySections(activity);
        Fragment bundle = tapBundleItem(activity, list);
        tap(section(bundleSections(bundle), 2), R.id.small_topic_item, "مادران باردار");
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        int groups = 0;
        Intent started;
        while ((started = shadowOf(activity).getNextStartedActivity()) != null)
            if (started.getComponent().getClassName().equals(PublicGroupsChatActivity.class.getName()))
                groups++;
        assertEquals(1, groups);

        bundle.getView().findViewById(R.id.backBtn).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        // The tab answers taps again.
        assertTrue(tapBundleItem(activity, list) != bundle);
    }

    @Test
    public void withNoReplyTheTabOffersARetry() {
        logIn(newPhoneNumber());
        HttpQueryBuilder.setServerAddress(unreachableAddress());
        ContentActivity activity = openAcademy();
        RecyclerView list = activity.findViewById(R.id.academySectionList);
        View retry = ((View) list.getParent()).findViewById(R.id.emptyDialogBtn);
        idleUntil(() -> retry.isShown());
        assertEquals(View.GONE, list.getVisibility());

        HttpQueryBuilder.setServerAddress(server().address());
        retry.performClick();
        idleUntil(() -> itemCount(list) == 7 && list.isShown());
        assertTrue(!retry.isShown());
    }
}
