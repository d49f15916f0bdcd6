package com.talnebex.manmamanam.content.common.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * What the current user may do with a profile section.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProfileSettings extends StandardEntity {
    public boolean isEditable;
}
