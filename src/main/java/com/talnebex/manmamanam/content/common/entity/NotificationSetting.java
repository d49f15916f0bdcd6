package com.talnebex.manmamanam.content.common.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Whether the user receives one kind of push notification.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NotificationSetting extends StandardEntity {
    public NotificationType Type;
    public boolean IsEnabled;
}
