package com.talnebex.manmamanam.content.common.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.talnebex.manmamanam.content.common.tools.EntityUtils;
import com.talnebex.manmamanam.content.common.widget.ClickAction;

/**
 * The result of paying an invoice from the wallet; action is what to open after a success.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CheckoutInvoiceFromWalletResponse extends StandardEntity {
    public int err;
    public String msg;
    public boolean isSuccessful;

    @JsonDeserialize(using = EntityUtils.CustomJsonClickActionDeserializer.class)
    public ClickAction action;
}
