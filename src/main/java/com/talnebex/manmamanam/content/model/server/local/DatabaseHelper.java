/*
 * Opens the app's local SQLite store through OrmLite, with one table per entity class in TABLES.
 * The schema version is computed from the entities' DatabaseVersion annotations each time a helper
 * is built, and Android's open helper compares it with the stored one. On an upgrade, onUpgrade
 * drops the tables in reverse order and onCreate builds them again in list order. clearTables
 * keeps the schema but removes every row.
 */
package com.talnebex.manmamanam.content.model.server.local;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.talnebex.manmamanam.content.common.DatabaseVersion;
import com.talnebex.manmamanam.content.common.entity.Child;
import com.talnebex.manmamanam.content.common.entity.ChildrenInfo;
import com.talnebex.manmamanam.content.common.entity.Content;
import com.talnebex.manmamanam.content.common.entity.ContentMedia;
import com.talnebex.manmamanam.content.common.entity.Media;
import com.talnebex.manmamanam.content.common.entity.MediaContainer;
import com.talnebex.manmamanam.content.common.entity.Page;
import com.talnebex.manmamanam.content.common.entity.PeopleParam;
import com.talnebex.manmamanam.content.common.entity.User;
import com.talnebex.manmamanam.content.common.entity.UserProfile;
import com.talnebex.manmamanam.content.common.logger.Log;

import java.sql.SQLException;

/**
 * The local SQLite database, a cache of what the server sent. Its version is the highest
 * DatabaseVersion of the stored entities; on a version change every table is dropped and made
 * again, since the server can fill them again.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    /**
     * File name inside the app's database directory; changing it opens a new, empty database
     * instead of upgrading the old one.
     */
    private static final String DATABASE_NAME = "manmamanam.db";

    /**
     * Every stored entity; referenced tables come before the tables referencing them.
     */
    public static final Class<?>[] TABLES = {Media.class, Page.class, PeopleParam.class, Content.class,
            MediaContainer.class, ContentMedia.class, User.class, ChildrenInfo.class, UserProfile.class, Child.class};

    public DatabaseHelper(Context context) {
        // The null factory leaves cursor creation to SQLite's default.
        super(context, DATABASE_NAME, null, databaseVersion());
    }

    private static int databaseVersion() {
        // Starts at 1, the lowest version SQLiteOpenHelper accepts, so entities without the
        // annotation, or annotated below 1, still give a valid version. Example: annotations of 3
        // on one entity and 5 on another give 5.
        int version = 1;
        for (Class<?> table : TABLES) {
            DatabaseVersion databaseVersion = table.getAnnotation(DatabaseVersion.class);
            if (databaseVersion != null)
                version = Math.max(version, databaseVersion.version());
        }
        return version;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // createTableIfNotExists lets this run again from onUpgrade even when a failed drop
            // left a table in place.
            for (Class<?> table : TABLES)
                TableUtils.createTableIfNotExists(connectionSource, table);
        } catch (SQLException e) {
            // Without its tables no local DAO can work, so the error is raised here instead of
            // logged.
            throw new IllegalStateException("Unable to create the local database", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // Reverse order drops referencing tables before the tables they reference; the true
            // flag makes each drop ignore errors such as a missing table.
            for (int i = TABLES.length - 1; i >= 0; i--)
                TableUtils.dropTable(connectionSource, TABLES[i], true);
        } catch (SQLException e) {
            Log.w("DatabaseHelper", "Unable to drop the old tables: " + e);
        }
        // Runs even after a logged drop failure, so the tables are still created.
        onCreate(database, connectionSource);
    }

    /**
     * Empties every table.
     */
    public void clearTables() throws SQLException {
        // Reverse order empties referencing rows before the rows they point to. A failure stops
        // the loop and the exception propagates, leaving the tables not yet reached with their
        // rows.
        for (int i = TABLES.length - 1; i >= 0; i--)
            TableUtils.clearTable(getConnectionSource(), TABLES[i]);
    }
}
