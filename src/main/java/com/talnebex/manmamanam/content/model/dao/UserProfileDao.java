package com.talnebex.manmamanam.content.model.dao;

import com.talnebex.manmamanam.content.common.entity.UserProfile;

/**
 * Full user profiles.
 */
public interface UserProfileDao {
    /**
     * Returns null when there is no such profile.
     */
    UserProfile load(long userId);

    /**
     * Returns the profile as stored, or null when storing failed.
     */
    UserProfile store(UserProfile userProfile);
}
