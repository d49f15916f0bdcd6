package com.talnebex.manmamanam.content.common;

import java.io.Serializable;

/**
 * What the app does to pay through a gate. Type 1 opens the URI in Parameter; for USSD and SMS
 * gates Parameter holds the code or number to use; Hint is the text shown to the user.
 */
public class PaymentAction implements Serializable {
    public int Type;
    public String Parameter;
    public String Hint;
}
