/*
 * Post entity that ORMLite stores in the Content table and Jackson reads from and writes to JSON.
 * Database fields and local like and bookmark flags are persisted, while the ad flag, click action
 * and media list come only from the response. Media, Page and PeopleParam are foreign rows that
 * load together with the post, and identity rests on PostId alone.
 */
package com.talnebex.manmamanam.content.common.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.talnebex.manmamanam.content.common.DatabaseVersion;
import com.talnebex.manmamanam.content.common.tools.EntityUtils;
import com.talnebex.manmamanam.content.common.widget.ClickAction;

import java.util.Date;
import java.util.List;

/**
 * Unknown JSON keys are skipped instead of failing the whole read, so extra server fields are
 * tolerated.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(tableName = "Content")
@DatabaseVersion(version = 6)
public class Content extends StandardEntity {

    // Database fields

    @DatabaseField(id = true)
    public long PostId;

    @DatabaseField
    public long CLID;

    @DatabaseField
    public String Title;

    @DatabaseField
    public String BriefDescription;

    @DatabaseField
    public long LLID;

    @DatabaseField
    public int MainContentType;

    /**
     * Only the media id is stored in this table, and foreignAutoRefresh makes ORMLite run a
     * further query to fill the Media object each time a post is read. Page and PeopleParam behave
     * the same way.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    public Media FeaturedMedia;

    @DatabaseField
    public String Content;

    /**
     * Reading and writing both go through EntityUtils, so a date serialized here uses the same
     * format the deserializer expects.
     */
    @JsonDeserialize(using = EntityUtils.CustomJsonDateDeserializer.class)
    @JsonSerialize(using = EntityUtils.CustomJsonDateSerializer.class)
    @DatabaseField
    public Date PublishDate;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    public Page Page;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    public PeopleParam PeopleParam;

    // State Fields

    @DatabaseField
    public boolean isFeatured;

    @DatabaseField
    public boolean isLiked;

    @DatabaseField
    public boolean isBookmarked;

    public boolean isBookmarked() {
        return isBookmarked;
    }

    public void setIsBookmarked(boolean isBookmarked) {
        this.isBookmarked = isBookmarked;
    }

    public boolean isLiked() {
        return isLiked;
    }

    public void setLiked(boolean isLiked) {
        this.isLiked = isLiked;
    }

    // Response helper properties

    public boolean IsAd;

    /**
     * The action is built by a custom deserializer and has no database column, so a post reloaded
     * from the database has a null Action.
     */
    @JsonDeserialize(using = EntityUtils.CustomJsonClickActionDeserializer.class)
    public ClickAction Action;

    public List<MediaContainer> PostMedias;

    /**
     * This flag is stored but never read from or written to JSON, so it can only be set by local
     * code.
     */
    @DatabaseField
    @JsonIgnore
    public boolean isFullContent;

    public long getCLID() {
        return CLID;
    }

    public void setCLID(long CLID) {
        this.CLID = CLID;
    }

    public long getPostId() {
        return PostId;
    }

    public void setPostId(int postId) {
        this.PostId = postId;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        this.Title = title;
    }

    public String getBriefDescription() {
        return BriefDescription;
    }

    public void setBriefDescription(String briefDescription) {
        this.BriefDescription = briefDescription;
    }

    public int getMainContentType() {
        return MainContentType;
    }

    public void setMainContentType(int mainContentType) {
        this.MainContentType = mainContentType;
    }

    public Media getFeaturedMedia() {
        return FeaturedMedia;
    }

    public void setFeaturedMedia(Media featuredMedia) {
        this.FeaturedMedia = featuredMedia;
    }

    public String getContent() {
        return Content;
    }

    public void setContent(String content) {
        this.Content = content;
    }

    public Date getPublishDate() {
        return PublishDate;
    }

    public void setPublishDate(Date publishDate) {
        this.PublishDate = publishDate;
    }

    public PeopleParam getPeopleParam() {
        return PeopleParam;
    }

    public void setPeopleParam(PeopleParam peopleParam) {
        this.PeopleParam = peopleParam;
    }

    /**
     * A plain post reports type 0, and Product overrides this with 1 so callers can tell the two
     * apart.
     */
    public int getType() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Content content = (Content) o;

        // Only PostId is compared, so two copies of a post with different like or bookmark state
        // are still equal.
        if (PostId != content.PostId) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XORing its high half into its low half. For example,
        // PostId 2^32+5 gives (2^32+5) ^ 1 = 2^32+4, which becomes 4 as an int.
        return (int) (PostId ^ (PostId >>> 32));
    }
}
