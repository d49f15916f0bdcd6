/*
 * Maps a user's full profile to an ORMLite table keyed by UserId and to JSON, skipping unknown
 * JSON properties. User and ChildrenInfo are foreign rows that ORMLite reloads on each read.
 * ContactInfo, ConnectivityInfo and Settings are each written whole into a single serialized
 * column. BirthDate uses EntityUtils' date serializers on the JSON side.
 */
package com.talnebex.manmamanam.content.common.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.talnebex.manmamanam.content.common.DatabaseVersion;
import com.talnebex.manmamanam.content.common.tools.EntityUtils;

import java.util.Date;

/**
 * The full profile of a user: the basic User plus personal, contact and children information.
 * Stored under the user's id.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(tableName = "UserProfile")
@DatabaseVersion(version = 6)
public class UserProfile extends StandardEntity {

    /**
     * Primary key, holding the same number as the user's id, so there is at most one profile row
     * per user.
     */
    @DatabaseField(id = true)
    public long UserId;

    /**
     * This row stores only the User's id; foreignAutoRefresh fills in the rest from the User table
     * on each read.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    public User User;

    /**
     * Jackson uses EntityUtils' own date serializer and deserializer for this field instead of its
     * default date handling.
     */
    @JsonDeserialize(using = EntityUtils.CustomJsonDateDeserializer.class)
    @JsonSerialize(using = EntityUtils.CustomJsonDateSerializer.class)
    @DatabaseField
    public Date BirthDate;

    @DatabaseField
    public String BirthPlace;

    /**
     * 0 unknown, 1 male, 2 female.
     */
    @DatabaseField
    public int Gender;

    /**
     * DataType.SERIALIZABLE requires ContactInfo to be java.io.Serializable and stores it as
     * bytes, so SQL cannot query its fields.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public ContactInfo ContactInfo;

    /**
     * Unlike the serialized fields, this is a row of its own, referenced by id and refreshed on
     * read.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    public ChildrenInfo ChildrenInfo;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public ConnectivityInfo ConnectivityInfo;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public ProfileSettings Settings;

    public long getUserId() {
        return UserId;
    }

    public Date getBirthDate() {
        return BirthDate;
    }

    public String getBirthPlace() {
        return BirthPlace;
    }

    public int getGender() {
        return Gender;
    }

    public ContactInfo getContactInfo() {
        return ContactInfo;
    }

    public ChildrenInfo getChildrenInfo() {
        return ChildrenInfo;
    }

    public ConnectivityInfo getConnectivityInfo() {
        return ConnectivityInfo;
    }

    public ProfileSettings getSettings() {
        return Settings;
    }
}
