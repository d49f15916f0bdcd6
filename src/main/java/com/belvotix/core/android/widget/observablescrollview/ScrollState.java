package com.belvotix.core.android.widget.observablescrollview;

/**
 * Direction of the last scroll when a touch ends: STOP when the position did not change, UP
 * when the content moved up (the scroll position grew), DOWN when it moved down.
 */
public enum ScrollState {
    STOP, UP, DOWN
}
