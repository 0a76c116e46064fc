/*
 * Stand-in for the Xiaomi game SDK (sign-in service): the listener miAppExit answers.
 */
package com.xiaomi.gamecenter.sdk;

public interface OnExitListner {
    void onExit(int code);
}
