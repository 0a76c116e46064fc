/*
 * Application base that logs the process name on create, and on attach installs MultiDex and then
 * initializes the mobile network operator helper.
 */
package com.obravan.app;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.obravan.sdk.common.utils.BaseUtils;
import com.obravan.sdk.common.utils.MobileNetworkOperators;

public class BaseApplication extends VolatileApplication {

    protected static final String TAG = "ENJOY_GAME";

    @Override
    public void onCreate() {
        super.onCreate();


        String processName = BaseUtils.getCurrentProcessName(this);
        Log.d(TAG, "Game Start : " + processName);
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Installed before MobileNetworkOperators.init so any of its classes placed in secondary
        // dex files can load.
        MultiDex.install(this);

        // init mobile network operators
        MobileNetworkOperators.init(this);
    }
}
