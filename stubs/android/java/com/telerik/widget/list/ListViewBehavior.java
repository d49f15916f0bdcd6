/*
 * Stand-in for the Telerik list widgets' behaviour base (com.telerik.widget.list, a commercial
 * library that is not served): something added to a RadListView with addBehavior that follows the
 * list's scrolling and the adapter's end of loading.
 */
package com.telerik.widget.list;

public abstract class ListViewBehavior {

    private RadListView owner;

    protected RadListView getOwner() {
        return owner;
    }

    void onAttached(RadListView listView) {
        owner = listView;
    }

    void onScrolled(int dx, int dy) {
    }

    void onLoadingFinished() {
    }
}
