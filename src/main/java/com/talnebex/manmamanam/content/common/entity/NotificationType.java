package com.talnebex.manmamanam.content.common.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A kind of push notification the user can turn on or off.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NotificationType extends StandardEntity {
    public long Id;
    public String Title;
}
