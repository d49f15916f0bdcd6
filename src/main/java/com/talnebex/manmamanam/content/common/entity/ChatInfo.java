/*
 * Marks a consultation reached by chat; it adds nothing to CallInfo.
 */
package com.talnebex.manmamanam.content.common.entity;

public class ChatInfo extends CallInfo {
}
