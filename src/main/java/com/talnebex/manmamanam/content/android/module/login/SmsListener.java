package com.talnebex.manmamanam.content.android.module.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.talnebex.manmamanam.content.android.AndroidUtilities;
import com.talnebex.manmamanam.content.common.callback.CallbackCenter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the login code out of an incoming SMS while the code screen waits for one and posts it as
 * didReceiveSmsCode. The app's own LoginFragment.BROADCAST carries no message, so it changes
 * nothing.
 */
public class SmsListener extends BroadcastReceiver {

    /**
     * The code is the first run of four or more digits, wherever it stands in the text.
     */
    private static final Pattern LOGIN_CODE = Pattern.compile("\\d{4,}");

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (!AndroidUtilities.isWaitingForSms() || extras == null || !(extras.get("pdus") instanceof Object[]))
            return;
        StringBuilder text = new StringBuilder();
        for (Object pdu : (Object[]) extras.get("pdus")) {
            SmsMessage message = Build.VERSION.SDK_INT >= 23
                    ? SmsMessage.createFromPdu((byte[]) pdu, extras.getString("format"))
                    : SmsMessage.createFromPdu((byte[]) pdu);
            if (message != null && message.getMessageBody() != null)
                text.append(message.getMessageBody());
        }
        Matcher code = LOGIN_CODE.matcher(text);
        if (code.find())
            CallbackCenter.getInstance().notifyObservers(CallbackCenter.didReceiveSmsCode, code.group());
    }
}
