package com.obravan.plugins.push;

import android.os.Bundle;

import com.obravan.app.BaseGame;
import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;

import org.json.JSONObject;

public class PushProvider {
    public static final String TAG = "ENJOY_PUSH";

    public void onApplicationCreate(GameApplication application, JSONObject config) {}

    public void onActivityCreate(GameActivity activity, Bundle state) {}

    public void setUserInfo(BaseGame activity, String cpid, String uid, String serverUid) {}

    public boolean isEnabled() {
        return false;
    }
}
