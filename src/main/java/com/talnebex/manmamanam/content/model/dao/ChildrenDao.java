package com.talnebex.manmamanam.content.model.dao;

import com.talnebex.manmamanam.content.common.entity.Child;

import java.util.List;

/**
 * The stored children of mothers.
 */
public interface ChildrenDao {
    /**
     * The children of the mother with this user id; empty when there are none.
     */
    List<Child> findChildren(long userId);

    void deleteChild(Child child);
}
