/*
 * Product list screen built on ContentListFragment. It inflates the home list layout, hands the
 * list to the inherited setup and loads products from ShopService starting at lastId.
 * LoadContentTask drops results once the list version has changed since it was created, and a
 * non-null empty page is announced through CallbackCenter.
 */
package com.talnebex.manmamanam.content.android.module.content;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvotix.core.android.widget.loading.RotateLoading;
import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.CAsyncTask;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.common.callback.CallbackCenter;
import com.talnebex.manmamanam.content.common.callback.delegate.CallbackObserver;
import com.talnebex.manmamanam.content.common.entity.Product;
import com.talnebex.manmamanam.content.service.ShopService;
import com.telerik.widget.list.RadListView;

import java.util.List;

public class StoreFragment extends ContentListFragment implements CallbackObserver
{
    View rootView;
    RadListView listView;
    ShopService shopService = ApplicationContext.getInstance().getService(ShopService.class);

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Unregisters from CallbackCenter after super.onDestroyView.
        CallbackCenter.getInstance().unregisterAll(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_content_home, container, false);
        rotateLoading = (RotateLoading) rootView.findViewById(R.id.rotateloading);
        listView = (RadListView) rootView.findViewById(R.id.contentHomeList);
        emptyContentList = rootView.findViewById(R.id.emptyHomeContentList);
        initListView(listView);
        // The first load starts as soon as the views are bound and the list is set up.
        startGetContentTask();
        return rootView;
    }

    @Override
    protected void startGetContentTask() {
        new LoadContentTask().execute(lastId);
    }
    /**
     * No events are handled here; the observer body is empty.
     */
    @Override
    public void callback(int key, Object... objects)
    {
    }

    @Override
    public void refresh()
    {
        super.refresh();
        // Scrolls only when an adapter exists and holds items, so an empty or unset list is left
        // alone.
        if (listView != null && listView.getAdapter() != null && listView.getAdapter().getItemCount() != 0)
        {
            listView.scrollToPosition(0);
        }
    }

    class LoadContentTask extends CAsyncTask<Long, Void, List<Product>>
    {
        /**
         * Captures listVersion when the task is created; onPostExecute compares it so that results
         * from an older load are ignored.
         */
        final int version = listVersion;

        @Override
        protected void onPreExecute() {
            // Hides the empty view and starts the spinner while loading.
            listView.getEmptyContent().setVisibility(View.GONE);
            rotateLoading.start();
        }

        @Override
        protected List<Product> doInBackground(Long... params) {
            return shopService.getProductList(params[0]);
        }

        @Override
        protected void onPostExecute(List<Product> newProducts)
        {
            if (version != listVersion)
                return;
            // The fetched list, which may be null, goes to fillContents before the empty check.
            fillContents(listView, newProducts, true, 2);
            if (newProducts != null)
            {
                if (newProducts.isEmpty())
                {
                    // A non-null empty page broadcasts emptyContentList with false, while a null
                    // result sends nothing.
                    CallbackCenter.getInstance().notifyObservers(CallbackCenter.emptyContentList, false);
                }
            }
        }
    }
}
