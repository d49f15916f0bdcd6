/*
 * Holds one module's title, info, colour id, icon, type and activity class, each written through
 * its own setter in any order. A value whose setter is never called stays at its Java default,
 * null or 0.
 */
package com.talnebex.manmamanam.content.android.module;

/**
 * One module entry read from the modules XML by ModuleXmlParser.
 */
public class ModuleOption {
    private String title;
    private String info;
    private int mainColorID;
    private int icon;
    private ModuleOptionType type;
    private Class activityClass;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setMainColorID(int mainColorID) {
        this.mainColorID = mainColorID;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void setType(ModuleOptionType type) {
        this.type = type;
    }

    public void setActivityClass(Class activityClass) {
        this.activityClass = activityClass;
    }
}
