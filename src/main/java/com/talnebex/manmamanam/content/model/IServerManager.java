package com.talnebex.manmamanam.content.model;

/**
 * A connection to one kind of server that DAOs send their requests through. DaoManager hands each
 * DAO the manager of its ServerType.
 */
public interface IServerManager {
}
