package com.talnebex.manmamanam.content.model;

/**
 * Where a DAO keeps or fetches its data: the HTTP server, the local database or the chat socket.
 */
public enum ServerType {
    REMOTE, LOCAL, SOCKET
}
