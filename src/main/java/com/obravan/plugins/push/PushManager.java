package com.obravan.plugins.push;

import android.os.Bundle;
import android.util.Log;

import com.obravan.app.BaseGame;
import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;
import com.obravan.config.ConfigManager;

import org.json.JSONObject;

public class PushManager {
    private static final String TAG = "ENJOY_GAME";

    private static final PushManager _instance = new PushManager();
    public static PushManager getInstance() {
        return _instance;
    }

    private boolean _isActive = false;

    private PushProvider _provider = null;

    public void onApplicationCreate(GameApplication application) {
        try {
            JSONObject rootConfig = ConfigManager.getConfig(application);
            if(!rootConfig.has("PUSH")) {
                Log.w(TAG, "No Push Provider Defined.");
                return;
            }

            JSONObject config = rootConfig.getJSONObject("PUSH");
            String className = config.getString("CLASS");
            _provider = (PushProvider)(Class.forName(className).newInstance());
            _provider.onApplicationCreate(application, config);
            Log.d(TAG, "Push Provider Initialized => "+className);
            _isActive = true;
        } catch(Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "Push Config Error => "+ex.getMessage());
        }
    }

    public void onActivityCreate(GameActivity activity, Bundle state) {
        if(!_isActive) return;
        _provider.onActivityCreate(activity, state);
    }

    public void setUserInfo(BaseGame activity, String cpid, String uid, String serverUid) {
        if(!_isActive) return;
        _provider.setUserInfo(activity, cpid, uid, serverUid);
    }

    public boolean isEnabled() {
        boolean enabled = _isActive && _provider.isEnabled();
        Log.d(TAG, "Push Provider Enabled => "+enabled);
        return enabled;
    }
}
