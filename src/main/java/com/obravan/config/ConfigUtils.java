/*
 * Builds the string parameter map sent with API requests. It combines device and app identifiers,
 * SIM details, saved user statistics, a user tag and the last known location. The brand, model,
 * OS, package, id, version and three identifier keys are always put. The user, tag, OTA version
 * and location keys appear only when that data exists.
 */
package com.obravan.config;

import android.content.Context;
import android.text.TextUtils;

import com.obravan.payment.UserInfo;
import com.obravan.sdk.common.utils.BaseUtils;
import com.obravan.sdk.common.utils.GEOInfo;
import com.obravan.sdk.common.utils.GEOUtils;
import com.obravan.sdk.common.utils.MobileNetworkOperators;
import com.obravan.sdk.common.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class ConfigUtils {

    /**
     * api request client info
     */
    public static Map<String, String> getClientInfoMap(Context context) {
        Map<String, String> map = new HashMap<>();

        // SIM values come from MobileNetworkOperators, which BaseApplication initializes when the
        // base context is attached.
        String iccid = MobileNetworkOperators.getICCID();
        String imsi = MobileNetworkOperators.getIMSI();

        String imei = BaseUtils.getIMEI(context);

        // Client Basic Info
        map.put("mb", BaseUtils.getBrand());
        map.put("mm", BaseUtils.getModel());
        map.put("osv", String.valueOf(BaseUtils.getOsVersion()));
        map.put("pn", BaseUtils.getPackageName(context));
        map.put("cpid", BaseUtils.getCPID(context));
        map.put("id", BaseUtils.getGameID(context));
        map.put("vc", String.valueOf(BaseUtils.getVersionCode(context)));

        //ota version
        String version = BaseUtils.getOTAVersion(context);
        if (!TextUtils.isEmpty(version)) {
            map.put("vo", version);
        }

        // imei
        map.put("imei", TextUtils.isEmpty(imei) ? "0" : imei);

        // imsi
        map.put("imsi", TextUtils.isEmpty(imsi) ? "0" : imsi);

        // iccid
        map.put("iccid", TextUtils.isEmpty(iccid) ? "0" : iccid);

        // user info
        UserInfo userInfo = Utils.loadUserInfo(context);
        // With no saved user info, all six member keys from mid through mgr are left out rather
        // than sent with defaults.
        if (null != userInfo) {
            //mid
            map.put("mid", String.valueOf(userInfo.getMemberId()));

            //mexp
            map.put("mexp", String.valueOf(userInfo.getExp()));

            //mpay
            map.put("mpay", String.valueOf(userInfo.getPayAmount()));

            //mrd
            map.put("mrd", String.valueOf(userInfo.getRegisterDays()));

            //mld
            map.put("mld", String.valueOf(userInfo.getLoginDays()));

            //mgr
            map.put("mgr", String.valueOf(userInfo.getRounds()));

        }

        // user tag
        String userTag = Utils.loadUserTag(context);
        if (!TextUtils.isEmpty(userTag)) {
            map.put("tag", userTag);
        }

        // geo info
        GEOInfo geoInfo = GEOUtils.getLatestLocation(context);
        // Longitude and latitude are sent whenever a location exists; city and province names are
        // sent only when non-empty.
        if (null != geoInfo) {
            map.put("lo", String.valueOf(geoInfo.getLongitude()));
            map.put("la", String.valueOf(geoInfo.getLatitude()));
            // Negative city codes are left out; for example, -1 adds no citycode key, while 0 is
            // sent as "0".
            if (geoInfo.getCityCode() >= 0) {
                map.put("citycode", String.valueOf(geoInfo.getCityCode()));
            }
            if (!TextUtils.isEmpty(geoInfo.getCityName())) {
                map.put("city", geoInfo.getCityName());
            }
            if (!TextUtils.isEmpty(geoInfo.getProvinceName())) {
                map.put("province", geoInfo.getProvinceName());
            }
        }


        return map;
    }
}
