/*
 * Base for fragments that list academy sections and react to academyItemClicked events from
 * CallbackCenter. Subclasses inflate the views, fill the shared fields (list view, adapter,
 * sections, empty dialog, spinner) and supply refreshList and loadSections. The academy and chat
 * services are resolved at construction, and every observation is dropped on pause and on view
 * destruction. A click either pushes a new BundleFragment and records its tag, so that the base
 * click handling is skipped while that child stays on the back stack, or hands the action to
 * ActionPerformer. The recorded tag survives recreation through the saved instance state.
 */
package com.talnebex.manmamanam.content.android.module.chat;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Toast;

import com.belvotix.core.android.widget.loading.RotateLoading;
import com.talnebex.manmamanam.content.android.ActionPerformer;
import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.StandardActivity;
import com.talnebex.manmamanam.content.android.StandardFragment;
import com.talnebex.manmamanam.content.android.widget.list.MultiSectionListAdapter;
import com.talnebex.manmamanam.content.android.widget.list.MultiSectionListView;
import com.talnebex.manmamanam.content.common.callback.CallbackCenter;
import com.talnebex.manmamanam.content.common.callback.delegate.CallbackObserver;
import com.talnebex.manmamanam.content.common.logger.Log;
import com.talnebex.manmamanam.content.common.widget.ClickAction;
import com.talnebex.manmamanam.content.common.widget.ListItem;
import com.talnebex.manmamanam.content.common.widget.ListSection;
import com.talnebex.manmamanam.content.model.UserConfig;
import com.talnebex.manmamanam.content.service.AcademyService;
import com.talnebex.manmamanam.content.service.ChatService;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractBundleFragment extends StandardFragment implements CallbackObserver {

    public View emptyDialog;
    public View emptyDialogBtn;
    public  RotateLoading rotateLoading;
    /**
     * isLoaded and isLoading are written and read only by subclasses; nothing in this class reads
     * them.
     */
    protected boolean isLoaded;

    public MultiSectionListView academySectionList;
    public MultiSectionListAdapter adapter;
    /**
     * Subclasses pass this list to the adapter, then later clear and refill it in place before
     * notifying the adapter.
     */
    public List<ListSection> sections;
    protected boolean isLoading;
    protected AcademyService academyService;
    protected ChatService chatService;



    @Override
    public void onDestroyView() {
        // Drops all of this fragment's CallbackCenter observations; subclasses register again in
        // onResume.
        CallbackCenter.getInstance().unregisterAll(this);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // With the same unregistration on pause, observers are active only between onResume and
        // onPause, unless a subclass registers again after calling super.
        CallbackCenter.getInstance().unregisterAll(this);
        super.onPause();
    }

    protected abstract void refreshList();

    public abstract void loadSections(String data);


    /**
     * Services are looked up once, at construction, so they exist before onCreateView starts the
     * background tasks that use them.
     */
    public AbstractBundleFragment(){
        academyService = ApplicationContext.getInstance().getService(AcademyService.class);
        chatService=ApplicationContext.getInstance().getService(ChatService.class);
    }

    /**
     * Holds the unique tag of the last BundleFragment opened from here; it is restored from saved
     * state after recreation.
     */
    private String childFragmentTag = "";

    @Override
    public void callback(int callbackId, Object... arguments) {
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            // Ignore while the opened child bundle is still on the back stack
            for (int entry = fm.getBackStackEntryCount() - 1; entry >= 0; entry--) {
                // Scans the back stack from the top for an entry named like the child. The return
                // only leaves this method, so subclasses that call super.callback still handle
                // their own ids afterwards.
                if (childFragmentTag.equals(fm.getBackStackEntryAt(entry).getName()))
                    return;
            }
        }
        if (callbackId == CallbackCenter.academyItemClicked) {
            final Context context = getActivity();
            // The expected arguments are [0] the ClickAction, [1] the Bundle of extras and an
            // optional [2] holding the clicked item's element list; other types make these casts
            // throw.
            final ClickAction action = (ClickAction) arguments[0];
            final Bundle bundle = (Bundle) arguments[1];

            // Non-steady badges and labels are stripped from the clicked item's elements, so those
            // elements vanish after the first click.
            if (arguments.length >= 3 && arguments[2] instanceof List) {
                List<ListItem.Element> elements = (List<ListItem.Element>) arguments[2];
                if (!elements.isEmpty()) {
                    // Elements are collected first and removed afterwards, because removing inside
                    // the for-each would throw ConcurrentModificationException.
                    List<ListItem.Element> toRemove = new ArrayList<>();
                    for (ListItem.Element element : elements) {

                        if (!element.IsSteady && (element.Type == ListItem.Element.TYPE_BADGE || element.Type == ListItem.Element.TYPE_LABEL)) {
                            toRemove.add(element);
                        }

                    }
                    if (!toRemove.isEmpty()) {
                        elements.removeAll(toRemove);
                        // The adapter refresh is posted to the application handler, so it runs on
                        // that handler's thread instead of the caller's.
                        ApplicationContext.applicationHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }

            }
            if (context != null) {
                if (action != null) {
                    // TYPE_BUNDLE opens a nested BundleFragment in R.id.root_layout, with the
                    // bundle as its arguments and the given animations; any other type goes to
                    // ActionPerformer.
                    if (action.Type == ClickAction.TYPE_BUNDLE) {
                        StandardFragment fragment = new BundleFragment();
                        fragment.setArguments(bundle);
                        // The tag is set before loading, so the back-stack check above compares
                        // entry names against this child.
                        childFragmentTag = fragment.getUniqueTag();
                        // This cast assumes the hosting activity is a StandardActivity.
                        StandardActivity activity = (StandardActivity) context;
                        activity.loadFragment(activity, fragment,
                                R.id.root_layout, true, R.anim.fragment_out, R.anim.fragment_in, R.anim.fragment_pop_out, R.anim.fragment_pop_in);
                    } else {
                        ActionPerformer.dispatchAction(context, action, bundle);
                    }
                } else {
                    // A null action only shows a toast, and only when UserConfig.DEBUG_MODE is
                    // set.
                    ApplicationContext.applicationHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (UserConfig.DEBUG_MODE)
                                Toast.makeText(context, UserConfig.DEBUG_MODE ? "اکشن تایپ نال" : "خطا", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } else
                Log.w("AcademyFragment", "Context is null");
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // Restoring the tag means that after recreation the base click handling is still
            // skipped while the previously opened bundle remains on the back stack.
            String savedTag = savedInstanceState.getString("ChildFragmentTag");
            if (savedTag != null)
                childFragmentTag = savedTag;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("ChildFragmentTag", childFragmentTag);
    }

}
