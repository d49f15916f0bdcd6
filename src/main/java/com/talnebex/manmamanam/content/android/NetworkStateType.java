/*
 * Three connection states that ModuleActivity uses to show or hide its banner and to pick the
 * retry button image.
 */
package com.talnebex.manmamanam.content.android;

public enum NetworkStateType {
    CONNECTED, CONNECTING, DISCONNECTED
}
