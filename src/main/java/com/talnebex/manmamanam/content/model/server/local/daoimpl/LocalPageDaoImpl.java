/*
 * Gives OrmLite's generic create, read, update and delete calls for Page rows in the local
 * database, adding no methods of its own.
 */
package com.talnebex.manmamanam.content.model.server.local.daoimpl;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.talnebex.manmamanam.content.common.entity.Page;

import java.sql.SQLException;

/**
 * Pages stored locally, keyed by Id.
 */
public class LocalPageDaoImpl extends BaseDaoImpl<Page, Long> {
    public LocalPageDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, Page.class);
    }
}
