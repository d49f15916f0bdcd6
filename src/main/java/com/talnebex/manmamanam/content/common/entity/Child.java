/*
 * Holds one child as read from JSON and as stored in the Child table through ORMLite, with
 * BirthDate read and written by the project's custom date converters in both directions.
 */
package com.talnebex.manmamanam.content.common.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.talnebex.manmamanam.content.common.DatabaseVersion;
import com.talnebex.manmamanam.content.common.tools.EntityUtils;

import java.util.Date;

/**
 * One child of a mother; UserId is the mother's user id.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(tableName = "Child")
@DatabaseVersion(version = 6)
public class Child extends StandardEntity {

    /**
     * Id is the primary key and comes from the server; it is not generated locally.
     */
    @DatabaseField(id = true)
    public long Id;

    /**
     * Indexed so all children of one mother can be found by her user id.
     */
    @DatabaseField(index = true)
    public long UserId;

    @DatabaseField
    public String Name;

    @JsonDeserialize(using = EntityUtils.CustomJsonDateDeserializer.class)
    @JsonSerialize(using = EntityUtils.CustomJsonDateSerializer.class)
    @DatabaseField
    public Date BirthDate;

    public String getName() {
        return Name;
    }

    public Date getBirthDate() {
        return BirthDate;
    }
}
