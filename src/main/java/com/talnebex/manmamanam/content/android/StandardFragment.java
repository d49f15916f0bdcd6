/*
 * Base fragment with empty visibility and refresh hooks, and a per-instance tag (class name plus
 * hash code) that StandardActivity.loadFragment uses for transactions.
 */
package com.talnebex.manmamanam.content.android;

import android.support.v4.app.Fragment;

public abstract class StandardFragment extends Fragment {
    public void fragmentBecameVisible() {}

    public void fragmentBecameInvisible() {}

    public void refresh() {}

    public int getUniqueId(){
        return this.hashCode();
    }

    public String getUniqueTag() {
        return this.getClass().getName() + "-" + getUniqueId();
    }

    public StandardFragment()
    {

    }
}
