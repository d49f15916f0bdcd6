package com.talnebex.manmamanam.content.common.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.talnebex.manmamanam.content.common.tools.EntityUtils;

import java.util.Date;

/**
 * One wallet transaction. Type bit 1 marks a deposit, bit 2 a withdrawal.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CreditTransaction extends StandardEntity {
    public long Id;
    public int Type;
    public long Amount;
    public long NewBalance;
    public String Description;

    @JsonDeserialize(using = EntityUtils.CustomJsonDateDeserializer.class)
    @JsonSerialize(using = EntityUtils.CustomJsonDateSerializer.class)
    public Date PayDate;

    /**
     * Identity is Id alone, so a row that arrives again in an overlapping page is the same row.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Id == ((CreditTransaction) o).Id;
    }

    @Override
    public int hashCode() {
        return (int) (Id ^ (Id >>> 32));
    }
}
