package com.obravan.net;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.obravan.app.GameActivity;
import com.obravan.sdk.common.utils.BaseUtils;

import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponseFactory {

    public static Object getResponse(Context context, int action,
            HttpResponse response, String baseUrl) {

        HashMap<String, Object> map = new HashMap<String, Object>();

        String content = BaseUtils.getStringResponse(response, context, map, action);

        if (GameActivity.IS_DEBUG_MODE) {
        	Log.d("ENJOY_GAME", "URS Response => " + content);
        }

        if (TextUtils.isEmpty(content)) {
        	// 无响应内容，直接返回
            return map;
        }

        switch (action) {
            case 0:
                parseLogin(map, content);
            	break;
            case 13:
            	parseGetAlipayOrder(map, content);
                break;
            case 15:
            	parseGetQQOrder(map, content);
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 14:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
                parseGetOrder(map, content);
                break;
        }

        return map;
    }

    private static void parseGetOrder(HashMap<String, Object> map, String content) {
        if (content == null) {
            return;
        }
        JSONObject jsonObject;
        try {
            if (!TextUtils.isEmpty(content)) {
                jsonObject = new JSONObject(content);

                map.put("oid", jsonObject.getString("oid"));
                map.put("data", jsonObject);
            }
        } catch (JSONException e) {
        }

    }

    private static void parseGetQQOrder(HashMap<String, Object> map, String content) {
        if (content == null) {
            return;
        }
        JSONObject jsonObject;
        try {
            if (!TextUtils.isEmpty(content)) {
                jsonObject = new JSONObject(content);

                map.put("oid", jsonObject.getString("oid"));
                map.put("url_params", jsonObject.getString("url_params"));
                map.put("token", jsonObject.getString("token"));
            }
        } catch (JSONException e) {
        }

    }

    private static void parseLogin(HashMap<String, Object> map, String content) {
        if (content == null) {
            return;
        }
        JSONObject jsonObject;
        try {
            if (!TextUtils.isEmpty(content)) {
                jsonObject = new JSONObject(content);

                map.put("uid", jsonObject.getString("uid"));
                map.put("u", jsonObject.getString("u"));
                map.put("access_token", jsonObject.getString("access_token"));
                map.put("refresh_token", jsonObject.getString("refresh_token"));

                if (jsonObject.has("isreg")) {
                    map.put("isreg", jsonObject.getString("isreg"));
                }
                if (jsonObject.has("t_uid")) {
                    map.put("t_uid", jsonObject.getString("t_uid"));
                }
                if (jsonObject.has("t_uname")) {
                    map.put("t_uname", jsonObject.getString("t_uname"));
                }
                if (jsonObject.has("t_uavatar")) {
                    map.put("t_uavatar", jsonObject.getString("t_uavatar"));
                }
                
                if (jsonObject.has("ext")) {
                	JSONObject extObj = jsonObject.getJSONObject("ext");
                	
                	map.put("ext", extObj.toString());
                }

                if (jsonObject.has("config")) {
                	JSONObject extObj = jsonObject.getJSONObject("config");
                	
                	map.put("config", extObj.toString());
                }
            }
        } catch (JSONException e) {
        }

    }

    private static void parseGetAlipayOrder(HashMap<String, Object> map, String content) {
        if (content == null) {
            return;
        }

        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(content);

            map.put("ap", jsonObject.getString("ap"));
            map.put("oid", jsonObject.getString("oid"));
        } catch (JSONException e) {
        }
    }
}
