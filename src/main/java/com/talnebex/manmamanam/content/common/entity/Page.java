/*
 * Page entity that ORMLite stores in the Page table and Jackson writes with a fixed property
 * order. Its icon and profile picture are foreign Media rows that load with it, and identity rests
 * on Id alone.
 */
package com.talnebex.manmamanam.content.common.entity;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.talnebex.manmamanam.content.common.DatabaseVersion;

/**
 * Properties missing from this list, such as Icon and isFeatured, are written after the listed
 * ones.
 */
@JsonPropertyOrder({"Id", "Name", "Username", "isSubscribed", "ProfilePic", "Owner", "Type", "HexBGColor"})
@DatabaseTable(tableName = "Page")
@DatabaseVersion(version = 6)
public class Page extends StandardEntity {

    @DatabaseField(id = true)
    public long Id;

    @DatabaseField
    public String Name;

    @DatabaseField
    public String Username;

    // Icon and ProfilePic each store only a media id, and each page read triggers an extra lookup
    // for each of them.
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    public Media Icon;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    public Media ProfilePic;

    @DatabaseField
    public boolean isSubscribed;

    @DatabaseField
    public boolean isFeatured;

    @DatabaseField
    public String HexBGColor;

    @DatabaseField
    public int Type;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Page page = (Page) o;

        // Only the id is compared, so copies of a page with different subscription state are
        // equal.
        if (Id != page.Id) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XORing its high half into its low half.
        return (int) (Id ^ (Id >>> 32));
    }
}
