/*
 * Reads and deletes Child rows in the local database through OrmLite's base DAO. Read failures
 * give an empty list and delete failures are only logged, so callers never receive a SQLException.
 */
package com.talnebex.manmamanam.content.model.server.local.daoimpl;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.talnebex.manmamanam.content.common.entity.Child;
import com.talnebex.manmamanam.content.common.logger.Log;
import com.talnebex.manmamanam.content.model.dao.ChildrenDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Children stored locally, found by their mother's UserId.
 */
public class LocalChildrenDaoImpl extends BaseDaoImpl<Child, Long> implements ChildrenDao {
    private static final String TAG = "LocalChildrenDao";

    public LocalChildrenDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, Child.class);
    }

    @Override
    public List<Child> findChildren(long userId) {
        try {
            // Filters on the UserId column; a user with no stored children gets an empty list,
            // just as a failed read does.
            return queryBuilder().where().eq("UserId", userId).query();
        } catch (SQLException e) {
            Log.w(TAG, "Unable to read the children of " + userId + ": " + e);
            return new ArrayList<>();
        }
    }

    @Override
    public void deleteChild(Child child) {
        try {
            delete(child);
        } catch (SQLException e) {
            Log.w(TAG, "Unable to delete child " + child.Id + ": " + e);
        }
    }
}
