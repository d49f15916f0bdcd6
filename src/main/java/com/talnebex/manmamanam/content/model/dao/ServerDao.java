package com.talnebex.manmamanam.content.model.dao;

import com.talnebex.manmamanam.content.model.IServerManager;

/**
 * A DAO that talks to a server through the manager DaoManager hands it.
 */
public interface ServerDao {
    void setServerManager(IServerManager serverManager);
}
