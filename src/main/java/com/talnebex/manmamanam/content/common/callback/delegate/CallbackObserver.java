package com.talnebex.manmamanam.content.common.callback.delegate;

/**
 * Receives the events posted through CallbackCenter, on the thread that posted them.
 */
public interface CallbackObserver {
    void callback(int id, Object... args);
}
