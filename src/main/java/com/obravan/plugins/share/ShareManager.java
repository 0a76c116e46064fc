package com.obravan.plugins.share;

import android.os.Bundle;
import android.util.Log;

import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;
import com.obravan.config.ConfigManager;

import org.json.JSONObject;

public class ShareManager {
    private static final String TAG = "ENJOY_GAME";

    private static final ShareManager _instance = new ShareManager();
    public static ShareManager getInstance() {
        return _instance;
    }

    private boolean _isActive = false;

    private ShareProvider _provider = null;

    public void onApplicationCreate(GameApplication application) {
        try {
            JSONObject rootConfig = ConfigManager.getConfig(application);
            if(!rootConfig.has("SHARE")) {
                Log.w(TAG, "No Share Provider Defined.");
                return;
            }

            JSONObject config = rootConfig.getJSONObject("SHARE");
            String className = config.getString("CLASS");
            _provider = (ShareProvider)(Class.forName(className).newInstance());
            _provider.onApplicationCreate(application, config);
            Log.d(TAG, "Share Provider Initialized => "+className);
            _isActive = true;
        } catch(Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "Share Config Error => "+ex.getMessage());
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

    public int launchShare(GameActivity activity, String imageUrl, String title, String text, String url) {
        if(!_isActive) return -1;
        return _provider.launchShare(activity, imageUrl, title, text, url);
    }

    public boolean isEnabled() {
        boolean enabled = _isActive && _provider.isEnabled();
        Log.d(TAG, "Share Provider Enabled => "+enabled);
        return enabled;
    }
}
