/*
 * Fetches an extended configuration from the API server on a background thread, falls back to a
 * copy stored on disk, and hands the result to a Lua global function. A valid JSON response
 * replaces the in-memory copy and is saved. An empty or unparsable response uses getLocalConfig
 * instead. Both paths share the static LOCAL_CONFIG_DATA.
 */
package com.obravan.config;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.obravan.app.BaseGame;
import com.obravan.app.GameActivity;
import com.obravan.net.Hosts;
import com.obravan.sdk.common.net.HttpUtils;
import com.obravan.sdk.common.utils.Utils;

import java.util.Map;

import org.json.JSONObject;

public class ExConfigUpdater {

    private static final String TAG = "ENJOY_GAME";

    private static final String LOCAL_EX_CONFIG_FILENAME = "ex_config.json";

    /**
     * Holds the latest remote or on-disk config for the process; once it is non-empty,
     * getLocalConfig returns it without reading the file again.
     */
    private static String LOCAL_CONFIG_DATA = null;

    public static void checkUpdate(final BaseGame activity) {
        // A null activity skips the check entirely, and no callback is made.
        if (null == activity) return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = "https://" + Hosts.API_SERVER + "/exconfig/update";

                    if (GameActivity.IS_DEBUG_MODE)
                        Log.d(TAG, "Start ExConfig Update Check : " + url);

                    Map<String, String> param = ConfigUtils.getClientInfoMap(activity);
                    if (GameActivity.IS_DEBUG_MODE) {
                        for (String key : param.keySet()) {
                            String value = String.valueOf(param.get(key));
                            if (GameActivity.IS_DEBUG_MODE)
                                Log.d(TAG, "ExConfig Update Param => " + key + " : " + value);
                        }
                    }

                    String response = HttpUtils.doPost(activity, url, 3 * 1000, 5 * 1000, param);
                    if (GameActivity.IS_DEBUG_MODE)
                        Log.d(TAG, "ExConfig Update Response = " + response);

                    // After an earlier successful fetch in this process, an empty response reuses
                    // that in-memory string rather than the saved file.
                    if (TextUtils.isEmpty(response)) {
                        LOCAL_CONFIG_DATA = getLocalConfig(activity);
                    } else {
                        try {
                            // 校验响应格式
                            new JSONObject(response);

                            LOCAL_CONFIG_DATA = response;

                            // 保存为本地配置
                            Utils.saveLocalConfig(activity, LOCAL_EX_CONFIG_FILENAME, LOCAL_CONFIG_DATA);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG,"ExConfig Update Error : " + e.getMessage(), e);
                            LOCAL_CONFIG_DATA = getLocalConfig(activity);
                        }
                    }

                    // The Lua callback fires only with non-empty data; when neither the response
                    // nor getLocalConfig yields any, nothing is called.
                    if (!TextUtils.isEmpty(LOCAL_CONFIG_DATA)) {
                        BaseGame.callLuaGlobalFunction("offlineConfigUpdateCallback", LOCAL_CONFIG_DATA);
                    }
                } catch (Exception e) {
                    // Any other failure is logged and swallowed, which ends the thread without a
                    // callback.
                    Log.e(TAG, "Error When Update ExConfig => " + e.getMessage(), e);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 本地配置（如果远程配置获取不成功的情况下，使用本地配置）
     */
    public static String getLocalConfig(Context context) {
        if (TextUtils.isEmpty(LOCAL_CONFIG_DATA)) {
            LOCAL_CONFIG_DATA = Utils.loadLocalConfig(context, LOCAL_EX_CONFIG_FILENAME);
        }

        return LOCAL_CONFIG_DATA;
    }

}
