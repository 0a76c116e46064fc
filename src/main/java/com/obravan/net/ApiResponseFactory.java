/*
 * Turns the body of a 200 reply into a HashMap for ApiAsyncTask. BaseUtils reads the body as text
 * and receives the same map; the action then picks a parser that copies named JSON fields into the
 * map. Login, Alipay and the QQ order behind Api.ACTION_GET_AIWANQQ_ORDER have their own field
 * sets, and the many other order actions share parseGetOrder. The map is returned even when
 * parsing fails, so getResponse never gives null. ApiAsyncTask then decides success from its "rc"
 * entry, which none of these parsers adds.
 */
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

        // The map is passed in so that any entries getStringResponse adds stay in the returned
        // result.
        String content = BaseUtils.getStringResponse(response, context, map, action);

        // The raw body is logged only in debug mode, under the tag ENJOY_GAME.
        if (GameActivity.IS_DEBUG_MODE) {
        	Log.d("ENJOY_GAME", "URS Response => " + content);
        }

        // Null or empty content returns the map holding only what getStringResponse put in it; no
        // parser runs.
        if (TextUtils.isEmpty(content)) {
        	// 无响应内容，直接返回
            return map;
        }

        // An action without a case here gets the map back unparsed.
        switch (action) {
            case Api.ACTION_VALIDATE:
                parseLogin(map, content);
            	break;
            case Api.ACTION_GET_ALIPAY_ORDER:
            	parseGetAlipayOrder(map, content);
                break;
            case Api.ACTION_GET_AIWANQQ_ORDER:
            	parseGetQQOrder(map, content);
                break;
            case Api.ACTION_GET_MMY_ORDER:
            case Api.ACTION_GET_OPPO_ORDER:
            case Api.ACTION_GET_SKY_ORDER:
            case Api.ACTION_GET_POP_ORDER:
            case Api.ACTION_GET_PADA_ORDER:
            case Api.ACTION_GET_LS_ORDER:
            case Api.ACTION_GET_MM_ORDER:
            case Api.ACTION_GET_WIYUN_ORDER:
            case Api.ACTION_GET_DDYDJD_ORDER:
            case Api.ACTION_GET_DDMM_ORDER:
            case Api.ACTION_GET_DDDXAYX_ORDER:
            case Api.ACTION_GET_UPAY_ORDER:
            case Api.ACTION_GET_CARRIER_ORDER:
            case Api.ACTION_GET_360_ORDER:
            case Api.ACTION_GET_TUYOO_ORDER:
            case Api.ACTION_GET_SOHU_ORDER:
            case Api.ACTION_GET_JINLI_ORDER:
            case Api.ACTION_GET_BAIDU_ORDER:
            case Api.ACTION_GET_VIVO_ORDER:
            case Api.ACTION_GET_NUBIA_ORDER:
            case Api.ACTION_GET_QQ_ORDER:
            case Api.ACTION_GET_IPAYNOW_ORDER:
            case Api.ACTION_GET_UC_ORDER:
            case Api.ACTION_GET_VIVO_ORDER_V2:
            case Api.ACTION_GET_TTVOICE_ORDER:
            case Api.ACTION_GET_MM_ORDER_V2:
                parseGetOrder(map, content);
                break;
        }

        return map;
    }

    /**
     * Stores the order id and the whole parsed JSONObject under "data". A reply without "oid"
     * leaves the map untouched, because the exception is swallowed before either put.
     */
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

    /**
     * All three string fields are needed. They are put in the order oid, url_params, token, so a
     * reply missing url_params keeps only oid.
     */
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

    /**
     * The four required fields are put first, and a missing one stops parsing at that point; for
     * example, a reply with no access_token leaves uid and u in the map and none of the optional
     * fields.
     */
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
                
                // ext and config must be JSON objects and are stored as their JSON text. If ext is
                // some other type, the JSONException ends parsing, so config is left unset as
                // well.
                if (jsonObject.has("ext")) {
                	JSONObject extObj = jsonObject.getJSONObject("ext");
                	
                	map.put("ext", extObj.toString());
                }

                if (jsonObject.has("config")) {
                	JSONObject configObj = jsonObject.getJSONObject("config");
                	
                	map.put("config", configObj.toString());
                }
            }
        } catch (JSONException e) {
        }

    }

    /**
     * There is no empty-text check here, since getResponse already returns early on empty content.
     * ap is put before oid, so a reply missing oid keeps ap alone.
     */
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
