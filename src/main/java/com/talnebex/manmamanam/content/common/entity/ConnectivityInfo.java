/*
 * Carries a user's follower count from JSON, ignoring unknown properties.
 */
package com.talnebex.manmamanam.content.common.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A user's social counters.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConnectivityInfo extends StandardEntity {
    public long Followers;

    public long getFollowers() {
        return Followers;
    }
}
