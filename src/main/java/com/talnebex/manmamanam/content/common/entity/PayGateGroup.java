/*
 * Groups payment gateways under one named channel. Type is an int, and the TYPE_ constants give
 * values for bank, USSD, SMS and transfer.
 */
package com.talnebex.manmamanam.content.common.entity;

import com.talnebex.manmamanam.content.common.PaymentAction;

import java.util.List;

public class PayGateGroup extends StandardEntity {

    public final static int TYPE_BANK = 1;
    public final static int TYPE_USSD = 2;
    public final static int TYPE_SMS = 3;
    public final static int TYPE_TRANSFER = 4;

    public long Id;
    public String Name;
    public int Type;
    public List<PayGate> PayGates;
    public Media Icon;

    public static class PayGate extends StandardEntity {
        /**
         * A boxed Long, so it can be null when missing, unlike the group's primitive Id, which
         * defaults to 0.
         */
        public Long Id;
        public String Name;
        public Media Icon;
        public boolean IsAvailable;
        public PaymentAction Action;
        public String HintMessage;
    }
}
