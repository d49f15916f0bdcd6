/*
 * Holds the topics the first-run screens offer, read from JSON with unknown properties ignored.
 */
package com.talnebex.manmamanam.content.common.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * What the first-run screens show.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IntroData extends StandardEntity {
    public List<IntroTopic> topics;
}
