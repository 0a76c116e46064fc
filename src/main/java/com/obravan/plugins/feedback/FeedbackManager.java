/*
 * Manages an optional single feedback provider, loaded from the FEEDBACK section of the app config
 * and driven through the game's activity lifecycle. onApplicationCreate must come first. It
 * instantiates the CLASS named there, hands it the whole FEEDBACK object, and only then marks the
 * manager active. Until that succeeds, every call is skipped and both int queries return -1.
 */
package com.obravan.plugins.feedback;

import android.os.Bundle;
import android.util.Log;

import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;
import com.obravan.config.ConfigManager;

import org.json.JSONObject;

public class FeedbackManager {
    private static final String TAG = "ENJOY_GAME";

    private static final FeedbackManager _instance = new FeedbackManager();
    public static FeedbackManager getInstance() {
        return _instance;
    }

    /**
     * True only after the provider has finished its own initialization. If that initialization
     * throws, _provider stays assigned but is never called.
     */
    private boolean _isActive = false;

    private FeedbackProvider _provider = null;

    public void onApplicationCreate(GameApplication application) {
        try {
            JSONObject rootConfig = ConfigManager.getConfig(application);
            if(!rootConfig.has("FEEDBACK")) {
                Log.w(TAG, "No Feedback Provider Defined.");
                return;
            }

            JSONObject config = rootConfig.getJSONObject("FEEDBACK");
            String className = config.getString("CLASS");
            // The class must extend FeedbackProvider and have a public no-arg constructor. Any
            // failure here is caught below and leaves the manager inactive.
            _provider = (FeedbackProvider)(Class.forName(className).newInstance());
            _provider.onApplicationCreate(application, config);
            Log.d(TAG, "Feedback Provider Initialized => "+className);
            _isActive = true;
        } catch(Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "Feedback Config Error => "+ex.getMessage());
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

    public int launchFeedback(GameActivity activity, String userId, String serverId, String roleName, String extras) {
        // -1 here means there is no active provider. The base provider's default for
        // getUnreadMessageCount is also -1, so isEnabled is how callers tell the two cases apart.
        if(!_isActive) return -1;
        return _provider.launchFeedback(activity, userId, serverId, roleName, extras);
    }

    public int getUnreadMessageCount(GameActivity activity) {
        if(!_isActive) return -1;
        return _provider.getUnreadMessageCount(activity);
    }

    /**
     * Writes a debug log line on every call, so frequent polling fills the log.
     */
    public boolean isEnabled() {
        Log.d(TAG, "Feedback Provider Enabled => "+_isActive);
        return _isActive;
    }
}
