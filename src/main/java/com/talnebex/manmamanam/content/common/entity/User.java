/*
 * Maps the public part of a user both to an ORMLite table and to JSON read by Jackson, which skips
 * unknown properties. Two User objects are equal exactly when their UserIds match, and hashCode is
 * derived from that id alone.
 */
package com.talnebex.manmamanam.content.common.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.talnebex.manmamanam.content.common.DatabaseVersion;

/**
 * The basic, public part of a user: names and profile picture.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(tableName = "User")
@DatabaseVersion(version = 6)
public class User extends StandardEntity {

    /**
     * Primary key of the User table; equals and hashCode look at this field only.
     */
    @DatabaseField(id = true)
    public long UserId;

    @DatabaseField
    public String FirstName;

    @DatabaseField
    public String LastName;

    @DatabaseField
    public String Nickname;

    @DatabaseField
    public String UserName;

    /**
     * ORMLite keeps only the Media's id in this column, and foreignAutoRefresh loads the whole
     * Media row each time a User is read.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    public Media ProfilePic;

    public long getUserId() {
        return UserId;
    }

    public String getFirstName() {
        return FirstName;
    }

    public String getLastName() {
        return LastName;
    }

    public String getNickname() {
        return Nickname;
    }

    public String getUserName() {
        return UserName;
    }

    public Media getProfilePic() {
        return ProfilePic;
    }

    public void setProfilePic(Media profilePic) {
        this.ProfilePic = profilePic;
    }

    /**
     * Identity is UserId alone.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The getClass test makes an instance of a subclass unequal to a plain User that has the
        // same id.
        return UserId == ((User) o).UserId;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits into the low ones, giving the same value as Long.hashCode. For
        // example, UserId 4294967297 (2^32 + 1) hashes to 0.
        return (int) (UserId ^ (UserId >>> 32));
    }

    @Override
    public String toString() {
        return "User{" + "UserId=" + UserId + '}';
    }
}
