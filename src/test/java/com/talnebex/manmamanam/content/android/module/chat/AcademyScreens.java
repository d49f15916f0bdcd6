package com.talnebex.manmamanam.content.android.module.chat;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.module.content.ContentActivity;
import com.talnebex.manmamanam.content.testsupport.ServerTest;

import org.junit.After;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens the main screen on its academy tab and finds what it shows; the main screens that a test
 * opens are closed after it.
 */
abstract class AcademyScreens extends ServerTest {
    private final List<ActivityController<ContentActivity>> opened = new ArrayList<>();

    @After
    public void closeScreens() {
        for (ActivityController<ContentActivity> controller : opened)
            controller.pause().stop().destroy();
    }

    ContentActivity openAcademy() {
        ActivityController<ContentActivity> controller = openMainScreenOnTab(1);
        opened.add(controller);
        return controller.get();
    }

    /** The academy tab's list once the server's seven sections are in. */
    static RecyclerView academySections(ContentActivity activity) {
        RecyclerView list = activity.findViewById(R.id.academySectionList);
        idleUntil(() -> itemCount(list) == 7);
        return list;
    }

    /** The section at the position, scrolled into view. */
    static View section(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** Taps the first view with the id under root whose texts hold text. */
    static void tap(View root, int id, String text) {
        View found = find(root, id, text);
        if (found == null)
            throw new AssertionError("Nothing to tap with " + text + " in " + allText(root));
        found.performClick();
    }

    private static View find(View root, int id, String text) {
        if (root.getId() == id && allText(root).contains(text))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), id, text);
                if (found != null)
                    return found;
            }
        return null;
    }
}
