/*
 * Builds the POST request for an API action. The caller's parameters plus an OS marker are packed
 * into one JSON object, encrypted and Base64-encoded by DESUtil, and sent as a UTF-8 form with the
 * fields data, issdk and cid. ApiAsyncTask calls getRequestEntity first and then hands its result
 * to getRequest.
 */
package com.obravan.net;

import android.content.Context;

import com.obravan.sdk.common.utils.BaseUtils;
import com.obravan.sdk.common.utils.DESUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequestFactory {

    public static final int NOT_ONE_KEY = 0;
    public static final int ONE_KEY = 1;

    private static final String DATA = "data";
    private static final String IS_SDK = "issdk";
    private static final String OS = "os";
    private static final String CLIENT_ID = "cid";

    /**
     * Every action is sent as a POST to api; the action and context arguments are not read.
     */
    public static HttpUriRequest getRequest(String api, int action, HttpEntity entity,
            Context context) throws IOException {
        HttpPost request = new HttpPost(api);
        request.setEntity(entity);
        return request;
    }

    /**
     * parameter must be a non-null HashMap, since map.size() is read straight away; each value is
     * stored as its toString text.
     */
    public static HttpEntity getRequestEntity(String api, Context context, int action,
            Object parameter) throws UnsupportedEncodingException {
        // 获取参数
        HashMap<String, String> map = (HashMap<String, String>) parameter;
        List<NameValuePair> nvps = new ArrayList<NameValuePair>(map.size());

        //加密参数
        JSONObject object = new JSONObject();
        Iterator<String> iterator = map.keySet().iterator();
        while (iterator.hasNext()) {
            final String key = iterator.next();
            Object obj = map.get(key);
            // Null values are skipped, so {name=x, n=null} gives JSON holding only name before os
            // is added.
            if (obj != null) {
                final String value = obj.toString();
                try {
                    object.put(key, value);
                } catch (JSONException e) {
                    continue;
                }
            }
        }
        //标识操作系统类型
        try {
            // This is put after the caller's keys, so it overwrites any "os" entry they passed.
            object.put(OS, "a");
        } catch (JSONException e1) {
        }
        DESUtil des = DESUtil.getInstance();
        String data = des.getEncAndBase64String(object.toString());
        nvps.add(new BasicNameValuePair(DATA, data));

        // 标识是否是SDK
        nvps.add(new BasicNameValuePair(IS_SDK, "c2Rr"));
        // 客户端应用标识
        nvps.add(new BasicNameValuePair(CLIENT_ID, BaseUtils.getAppKey(context)));
        // 设置utf－8字符集
        return new UrlEncodedFormEntity(nvps, HTTP.UTF_8);
    }

}
