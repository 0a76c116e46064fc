/*
 * Stand-in for the Xiaomi game SDK (sign-in service): the listener MiCommplatform.Init answers.
 */
package com.xiaomi.gamecenter.sdk;

import java.util.List;

public interface OnInitProcessListener {
    void finishInitProcess(List<String> conflictActivities, int miCommplatformVer);

    void onMiSplashEnd();
}
