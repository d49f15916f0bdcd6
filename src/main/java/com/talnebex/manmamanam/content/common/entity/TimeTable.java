package com.talnebex.manmamanam.content.common.entity;

import java.util.List;

/**
 * The sessions in which a group or consultation is open. Outside every session it is closed.
 */
public class TimeTable extends StandardEntity {
    public List<HourTimeTable> Hours;

    /**
     * A missing time table means no restriction, so it is always open.
     */
    public static boolean isOpen(TimeTable timeTable, long time) {
        if (timeTable == null)
            return true;
        if (timeTable.Hours != null) {
            for (HourTimeTable hour : timeTable.Hours) {
                if (hour.startTime <= time && time < hour.finishTime)
                    return true;
            }
        }
        return false;
    }

    /**
     * Milliseconds from time to the next session start or finish, or -1 when none lies ahead.
     */
    public long nextChange(long time) {
        long next = -1;
        if (Hours != null) {
            for (HourTimeTable hour : Hours) {
                if (hour.startTime > time && (next < 0 || hour.startTime - time < next))
                    next = hour.startTime - time;
                if (hour.finishTime > time && (next < 0 || hour.finishTime - time < next))
                    next = hour.finishTime - time;
            }
        }
        return next;
    }
}
