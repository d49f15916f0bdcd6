package com.talnebex.manmamanam.content.android.module.chat.widgets;

/**
 * What the buttons of a consultation list (ConsultationListDialog) ask for. refId is the id of the
 * consultation the button belongs to.
 */
public interface CallInfoElementClickListener
{
    void showTimeTableButtonClicked();

    /**
     * The server is asked to call phoneNumber for the consultation refId.
     */
    void requestToCallButtonClicked(Long refId, String phoneNumber);

    void requestToChargeButtonClicked();

    void enterButtonClicked(long refId);
}
