/*
 * Base feedback provider with no-op lifecycle hooks and default results, which concrete providers
 * override and FeedbackManager creates by class name. onApplicationCreate stores the FEEDBACK
 * config for getConfig, which returns null before that call. Subclasses that override it must call
 * super to keep the config.
 */
package com.obravan.plugins.feedback;

import android.os.Bundle;

import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;

import org.json.JSONObject;

public class FeedbackProvider {
    public static final String TAG = "ENJOY_FEEDBACK";
    private JSONObject _config = null;

    public void onApplicationCreate(GameApplication application, JSONObject config) {
        _config = config;
    }

    public void onActivityCreate(GameActivity activity, Bundle state) {}
    public void onActivityResume(GameActivity activity) {}
    public void onActivityPause(GameActivity activity) {}
    public void onActivityStop(GameActivity activity) {}
    public void onActivityDestroy(GameActivity activity) {}

    public int launchFeedback(GameActivity activity, String userId, String serverId, String roleName, String extras) {
        return 0;
    }

    public int getUnreadMessageCount(GameActivity activity) {
        return -1;
    }

    public JSONObject getConfig() {
        return _config;
    }
}
