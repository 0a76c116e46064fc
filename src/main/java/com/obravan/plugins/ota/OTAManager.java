package com.obravan.plugins.ota;

import android.os.Bundle;
import android.util.Log;

import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;
import com.obravan.config.ConfigManager;

import org.json.JSONObject;

public class OTAManager {
    private static final String TAG = "ENJOY_GAME";

    private static final OTAManager _instance = new OTAManager();
    public static OTAManager getInstance() {
        return _instance;
    }

    private boolean _isActive = false;

    private OTAProvider _provider = null;

    public void onApplicationCreate(GameApplication application) {
        try {
            JSONObject rootConfig = ConfigManager.getConfig(application);
            if(!rootConfig.has("OTA")) {
                Log.w(TAG, "No OTA Provider Defined.");
                return;
            }

            JSONObject config = rootConfig.getJSONObject("OTA");
            String className = config.getString("CLASS");
            _provider = (OTAProvider)(Class.forName(className).newInstance());
            _provider.onApplicationCreate(application, config);
            Log.d(TAG, "OTA Provider Initialized => "+className);
            _isActive = true;
        } catch(Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "OTA Config Error => "+ex.getMessage());
        }
    }

    public void onActivityCreate(GameActivity activity, Bundle state) {
        if(!_isActive) return;
        _provider.onActivityCreate(activity, state);
    }

    public void onActivityResume(GameActivity activity) {
        if(!_isActive) return;
        _provider.onActivityResume(activity);
    }

    public void onActivityPause(GameActivity activity) {
        if(!_isActive) return;
        _provider.onActivityPause(activity);
    }

    public void onActivityStop(GameActivity activity) {
        if(!_isActive) return;
        _provider.onActivityStop(activity);
    }

    public void onActivityDestroy(GameActivity activity) {
        if(!_isActive) return;
        _provider.onActivityDestroy(activity);
    }

    public int checkForUpdate(GameActivity activity, String userTag) {
        if(!_isActive) return -1;
        return _provider.checkForUpdate(activity, userTag);
    }
}
