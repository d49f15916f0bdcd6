/*
 * Resolves an action string into a ClickAction through one lookup method.
 */
package com.talnebex.manmamanam.content.model.dao;

import com.talnebex.manmamanam.content.common.widget.ClickAction;

public interface DynamoCaseDao {
    public ClickAction getLoopbackAction(String action);
}
