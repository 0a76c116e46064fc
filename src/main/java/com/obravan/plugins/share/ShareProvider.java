package com.obravan.plugins.share;

import android.os.Bundle;

import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;

import org.json.JSONObject;

public class ShareProvider {
    public static final String TAG = "ENJOY_SHARE";

    public void onApplicationCreate(GameApplication application, JSONObject config) {}

    public void onActivityCreate(GameActivity activity, Bundle state) {}
    public void onActivityResume(GameActivity activity) {}
    public void onActivityPause(GameActivity activity) {}
    public void onActivityStop(GameActivity activity) {}
    public void onActivityDestroy(GameActivity activity) {}

    public int launchShare(GameActivity activity, String imageUrl, String title, String text, String url) {
        return 0;
    }

    public boolean isEnabled() {
        return false;
    }
}
