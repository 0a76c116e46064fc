/*
 * Stand-in for the UMeng common SDK's UMConfigure (the UMeng SDK is not served by any registry here):
 * init logs the app key, channel and device type it is given.
 */
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public class UMConfigure {
    private static final String TAG = "UMConfigure";

    public static final int DEVICE_TYPE_PHONE = 1;

    public static void init(Context context, String appkey, String channel, int deviceType, String pushSecret) {
        Log.d(TAG, "init " + appkey + " / " + channel + " / " + deviceType);
    }
}
