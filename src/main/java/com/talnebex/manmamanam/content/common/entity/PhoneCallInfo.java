/*
 * Marks a consultation reached by a phone call the server places.
 */
package com.talnebex.manmamanam.content.common.entity;

public class PhoneCallInfo extends CallInfo {
}
