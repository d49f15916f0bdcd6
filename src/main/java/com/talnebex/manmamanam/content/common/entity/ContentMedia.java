package com.talnebex.manmamanam.content.common.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.talnebex.manmamanam.content.common.DatabaseVersion;

/**
 * Local link between a stored post and one of its media containers, in list order.
 */
@DatabaseTable(tableName = "ContentMedia")
@DatabaseVersion(version = 6)
public class ContentMedia extends StandardEntity {

    @DatabaseField(generatedId = true)
    public long id;

    @DatabaseField(foreign = true, index = true)
    public Content content;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    public MediaContainer media;

    @DatabaseField
    public int position;
}
