package com.talnebex.manmamanam.content.common.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.talnebex.manmamanam.content.common.DatabaseVersion;

/**
 * One media attached to a post (Content.PostMedias). Stored under the id of its media.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(tableName = "MediaContainer")
@DatabaseVersion(version = 6)
public class MediaContainer extends StandardEntity {

    /**
     * Local key, equal to Media.MediaId; set when stored.
     */
    @JsonIgnore
    @DatabaseField(id = true)
    public long id;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    public Media Media;
}
