/*
 * Stand-in for the Xiaomi game SDK (sign-in service): the screen orientation of the SDK's screens.
 */
package com.xiaomi.gamecenter.sdk.entry;

public enum ScreenOrientation {
    horizontal, vertical
}
