package com.talnebex.manmamanam.content.common.entity;

/**
 * How to reach one consultation: by a phone call the server places (PhoneCallInfo) or by chat
 * (ChatInfo). Id is the consultation's id.
 */
public abstract class CallInfo extends Consultation {
}
