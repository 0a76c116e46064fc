/*
 * Reads SDK settings from a JSON asset, parses it once, caches it in a static field, and exposes
 * the update URL from it.
 */
package com.obravan.config;

import android.content.Context;
import android.util.Log;

import com.obravan.sdk.common.utils.Utils;

import org.json.JSONObject;

public class ConfigManager {

    private static final String TAG = "ENJOY_GAME";

    private static final String SDK_CONFIG_FILE = "obravan.json";

    private static JSONObject _config;

    public static JSONObject getConfig(Context context) {
        // The cache is set only after a successful parse; on failure it stays null, the error is
        // rethrown as IllegalArgumentException, and the next call retries the load.
        if (_config == null) {
            try {
                String json = Utils.getFromAssets(context, SDK_CONFIG_FILE);
                _config = new JSONObject(json);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG,"Load Config Error => " + e.getMessage());
                throw new IllegalArgumentException("Load Config Error!");
            }
        }

        return _config;
    }

    public static String getUpdateUrl(Context context) {
        try {
            JSONObject config = getConfig(context);
            // A missing UPDATE_URL key or a failed load is rethrown as IllegalArgumentException
            // with the cause's message appended.
            return config.getString("UPDATE_URL");
        } catch (Exception e) {
            String error = "CONFIG ERROR : UPDATE_URL NOT FOUND" + e.getMessage();
            Log.e(TAG, error);
            throw new IllegalArgumentException(error);
        }
    }

}
