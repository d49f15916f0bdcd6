package com.talnebex.manmamanam.content.common.entity;

/**
 * One open session: from startTime up to, not including, finishTime, both in milliseconds since
 * the epoch.
 */
public class HourTimeTable extends StandardEntity {
    public long startTime;
    public long finishTime;
    public String consultationName;
}
