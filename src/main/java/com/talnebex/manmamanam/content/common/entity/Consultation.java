package com.talnebex.manmamanam.content.common.entity;

/**
 * One consultation an instructor offers, with the sessions in which it is open.
 */
public class Consultation extends StandardEntity {
    public long Id;
    public String Name;
    public TimeTable TimeTable;
}
