/*
 * Carries a mother's answers from JSON into one ChildrenInfo row. The booleans and LastPeriodDate
 * are columns, while Children has no DatabaseField annotation and so is not part of this table.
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
import java.util.List;

/**
 * A mother's pregnancy and children information, stored under her user id. The children
 * themselves are kept in their own table.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(tableName = "ChildrenInfo")
@DatabaseVersion(version = 6)
public class ChildrenInfo extends StandardEntity {

    /**
     * As the primary key, UserId allows at most one row per mother.
     */
    @DatabaseField(id = true)
    public long UserId;

    @DatabaseField
    public boolean WantsToHaveKids;

    @DatabaseField
    public boolean IsPregnant;

    /**
     * Read and written by the project's custom date converters rather than Jackson's default date
     * handling.
     */
    @JsonDeserialize(using = EntityUtils.CustomJsonDateDeserializer.class)
    @JsonSerialize(using = EntityUtils.CustomJsonDateSerializer.class)
    @DatabaseField
    public Date LastPeriodDate;

    @DatabaseField
    public boolean HasKids;

    /**
     * Filled only from JSON; a row read back from the table does not fill it, since it is not a
     * column.
     */
    public List<Child> Children;

    public boolean wantsToHaveKids() {
        return WantsToHaveKids;
    }

    public boolean isPregnant() {
        return IsPregnant;
    }

    public Date getLastPeriodDate() {
        return LastPeriodDate;
    }

    public boolean hasKids() {
        return HasKids;
    }

    public List<Child> getChildren() {
        return Children;
    }
}
