/*
 * Media entity for images, video, audio and voice, with the TYPE_ constants giving the values used
 * in Type. The id, URL, type and expandable flag are stored by ORMLite. The thumbnail flag, GUID,
 * info and input stream exist only in memory or in JSON.
 */
package com.talnebex.manmamanam.content.common.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.talnebex.manmamanam.content.common.DatabaseVersion;
import com.talnebex.manmamanam.content.common.tools.EntityUtils;

import java.io.InputStream;

@DatabaseTable(tableName = "Media")
@DatabaseVersion(version = 6)
public class Media extends StandardEntity {

    // Types

    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_AUDIO = 4;
    public static final int TYPE_VOICE = 64;

    /**
     * This flag is neither stored nor serialized, and it appears only in toString.
     */
    @JsonIgnore
    public boolean isThumbnail;

    @DatabaseField(id = true)
    public long MediaId;

    @DatabaseField
    public String mediaUrl;

    @DatabaseField
    public int Type;

    /**
     * The GUID is filled by a custom deserializer and has no database column, so it is lost when
     * the media is reloaded from the database.
     */
    @JsonDeserialize(using = EntityUtils.CustomGUIDDeserializer.class)
    public byte[] mGUID;

    @DatabaseField
    public boolean isExpandable;

    /**
     * Starts as an empty MediaInfo, so media created in code or read from JSON without an Info key
     * still has a non-null Info.
     */
    @JsonDeserialize(using = EntityUtils.CustomJsonMediaInfoDeserializer.class)
    public MediaInfo Info = new MediaInfo();

    @JsonIgnore
    public long getMediaId() {
        return MediaId;
    }

    @JsonIgnore
    public void setMediaId(long mediaId) {
        MediaId = mediaId;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    @JsonIgnore
    public void setInputStream(InputStream iStream) {


        this.inputStream = iStream;
    }

    @JsonIgnore
    public  InputStream getInputStream() {
        return inputStream;
    }

    /**
     * Holds a stream that callers set, and it is excluded from both JSON and the database. Nothing
     * shown here opens or closes it.
     */
    @JsonIgnore
    private  InputStream inputStream ;



    @Override
    public String toString() {
        // Lists only the id, the URL and the thumbnail flag, and leaves out Type and Info.
        return "Media{" +
                "MediaId=" + MediaId +
                ", mediaUrl='" + mediaUrl + '\'' +
                ", isThumbnail=" + isThumbnail +
                '}';
    }
}
