package com.obravan.plugins.ota;

import android.os.Bundle;

import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;

import org.json.JSONObject;

public class OTAProvider {
    public static final String TAG = "ENJOY_OTA";

    public void onApplicationCreate(GameApplication application, JSONObject config) {}

    public void onActivityCreate(GameActivity activity, Bundle state) {}
    public void onActivityResume(GameActivity activity) {}
    public void onActivityPause(GameActivity activity) {}
    public void onActivityStop(GameActivity activity) {}
    public void onActivityDestroy(GameActivity activity) {}

    public int checkForUpdate(GameActivity activity, String userTag) {
        return 0;
    }
}
