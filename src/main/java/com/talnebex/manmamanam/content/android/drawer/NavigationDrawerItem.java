package com.talnebex.manmamanam.content.android.drawer;

/**
 * One row of the navigation drawer: its text, icon and the colour its icon is tinted with.
 */
public class NavigationDrawerItem {
    public String text;
    private int icon;
    private int mainColor;

    public NavigationDrawerItem(String text, int icon, int mainColor) {
        this.text = text;
        this.icon = icon;
        this.mainColor = mainColor;
    }

    public int getIcon() {
        return icon;
    }

    public int getMainColor() {
        return mainColor;
    }
}
