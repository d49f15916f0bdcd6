package com.talnebex.manmamanam.content.testsupport;

import java.io.IOException;

import stubserver.StubServer;

/**
 * The stand-in server as the tests run it: the one way a wallet's balance rises lies here, among
 * the tests (no request of the app reaches it).
 */
public class TopUpStubServer extends StubServer {

    public TopUpStubServer(int port) throws IOException {
        super(port);
    }

    /** Raises the user's balance by amount with a deposit transaction; returns the new balance. */
    public synchronized long addBalance(long userId, long amount) {
        Account account = accounts.get(userId);
        if (account == null)
            throw new IllegalArgumentException("No user " + userId);
        return addTransaction(account, 1, amount, "افزایش اعتبار");
    }
}
