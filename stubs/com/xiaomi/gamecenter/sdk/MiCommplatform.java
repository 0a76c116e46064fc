/*
 * Stand-in for the Xiaomi game SDK (sign-in service, MiCommplatform): Init answers at once; miLogin
 * answers code 0 with a stand-in account (its uid and a fresh session id), or -12 (user cancel) when a
 * test called cancelNextLogin(); miAppExit answers 10001 (exit). Answers come on the main looper.
 */
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;

import java.util.ArrayList;
import java.util.UUID;

public class MiCommplatform {
    private static final String TAG = "MiCommplatform";
    public static final int LOGIN_SUCCESS = 0;
    public static final int LOGIN_CANCEL = -12;
    public static final int EXIT_CODE_EXIT = 10001;
    /** The stand-in account's uid. */
    public static final long STANDIN_UID = 3150000000001L;

    private static MiCommplatform sInstance = null;
    private static volatile boolean sCancelNextLogin = false;

    private final MiAppInfo appInfo;

    private MiCommplatform(MiAppInfo appInfo) {
        this.appInfo = appInfo;
    }

    public static synchronized void Init(Context context, MiAppInfo appInfo, final OnInitProcessListener listener) {
        sInstance = new MiCommplatform(appInfo);
        Log.d(TAG, "Init => " + appInfo.getAppId());
        if (listener != null) {
            listener.onMiSplashEnd();
            listener.finishInitProcess(new ArrayList<String>(), 1);
        }
    }

    public static synchronized MiCommplatform getInstance() {
        return sInstance;
    }

    /** A test's own call: the next miLogin answers user cancel (-12). */
    public static void cancelNextLogin() {
        sCancelNextLogin = true;
    }

    public void onMainActivityCreate(Activity activity) {
        Log.d(TAG, "onMainActivityCreate");
    }

    public void onMainActivityDestory() {
        Log.d(TAG, "onMainActivityDestory");
    }

    public void miLogin(Activity activity, final OnLoginProcessListener listener) {
        final boolean cancel = sCancelNextLogin;
        sCancelNextLogin = false;
        Log.d(TAG, "miLogin => " + appInfo.getAppId() + (cancel ? " (cancel)" : ""));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (cancel) {
                    listener.finishLoginProcess(LOGIN_CANCEL, null);
                } else {
                    listener.finishLoginProcess(LOGIN_SUCCESS, new MiAccountInfo(STANDIN_UID, UUID.randomUUID().toString()));
                }
            }
        });
    }

    public void miAppExit(Activity activity, final OnExitListner listener) {
        Log.d(TAG, "miAppExit");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onExit(EXIT_CODE_EXIT);
            }
        });
    }
}
