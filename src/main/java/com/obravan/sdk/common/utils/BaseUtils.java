/*
 * Static helpers for an Android SDK, grouped around a few shared paths. Most configuration getters
 * read the application's manifest meta-data through getMetaDataInfo; getCPID and getGameID cache
 * their answer in static fields and fall back to ChannelUtil when the meta-data value is missing
 * or carries a marker suffix. Other helpers query device, network and package state, look up
 * generated resource ids by reflection, and unwrap HTTP responses, where getStringResponse
 * decrypts the "data" field through DESUtil. Review mode (derived from a release-date meta-data
 * entry) and user mode (stored in SharedPreferences) are each computed once and then kept in a
 * static field for the life of the process.
 */
package com.obravan.sdk.common.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.obravan.sdk.common.net.AndroidHttpClient;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static; the only mutable state is sCPID, sGAMEID, _userMode and reviewMode. Of
 * these, only setUserMode overwrites a value once it is set.
 */
public class BaseUtils {
    private static final String TAG = "Utils";
    /**
     * Names of manifest meta-data entries read by the getters below; each getter passes its key to
     * getMetaDataInfo's bundle.
     */
    public static final String META_CPID = "OBRAVAN_CPID";// META CHANNEL ID
    public static final String META_APPKEY = "OBRAVAN_APPKEY";// 游戏APPKEY
 
    public static final String META_GAME_ID = "GAME_ID";// META GAME ID
    public static final String META_OPPO_ID = "OPPO-id";
    public static final String META_OPPO_SECRET  = "OPPO-secret";
    public static final String META_POP_KEY="pop-key";
    public static final String META_EGAME_APP_ID = "EGAME_APP_ID";// META EGAME APP ID
    public static final String META_EGAME_CHANNEL_ID = "EGAME_CHANNEL";// META EGAME CHANNEL

    public static final String META_WO_APP_ID = "WO_APP_ID";// META WO_APP_ID
    public static final String META_WO_CHANNEL_ID = "WO_CHANNEL_ID";// META WO_CHANNEL_ID

    public static final String META_YDMM_APP_ID = "YDMM_APP_ID";// META YDMM_APP_ID
    public static final String META_YDMM_APP_KEY = "YDMM_APP_KEY";// META YDMM_APP_KEY

    public static final String META_RELEASE_DATE = "RELEASE_DATE";// 游戏上线时间

    private static final String META_UMENG_APP_CHANNEL = "UMENG_CHANNEL";
    private static final String META_UMENG_APP_KEY = "UMENG_APPKEY";

    /**
     * Process-wide caches for getCPID and getGameID. Once non-empty they are returned without
     * rereading meta-data or the channel, so a later change to either source is not seen until the
     * process restarts.
     */
    private static String sCPID;
    private static String sGAMEID;

    /**
     * Return values of getWifiStatus.
     */
    static final int USER_STATUS_OTHER = 0;
    static final int USER_STATUS_WIFI = 1;
    /**
     * Value of the "rc" field that getStringResponse treats as success; any other rc leaves its
     * result null.
     */
    static final int RESULT_OK = 100;

    private static final String ENCODING_UTF8 = "UTF-8";
    /**
     * -1 means not yet loaded. isGuestMode fills it from preferences on first use, and setUserMode
     * overwrites it, so the cache matches the stored value only while writes go through
     * setUserMode.
     */
    private static int _userMode = -1;
    // Cached review mode: -1 not yet computed, 1 before the release date, 0 otherwise.
    private static int reviewMode = -1;

    /**
     * Returns an empty array for null. Normally encodes with the platform UTF-8 charset; the catch
     * block is a fallback built on DataOutputStream.writeUTF.
     */
    public static byte[] getUTF8Bytes(String str) {
        if (str == null)
            return new byte[0];
        try {
            return str.getBytes(ENCODING_UTF8);
        } catch (UnsupportedEncodingException e) {
            try {
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                DataOutputStream dout = new DataOutputStream(byteStream);
                // writeUTF emits a two-byte big-endian length header followed by modified UTF-8 as
                // DataOutputStream defines it.
                dout.writeUTF(str);
                byte[] dstbuf = byteStream.toByteArray();
                byteStream.close();
                dout.close();
                // Drops the two-byte header. For "ab", dstbuf is 00 02 61 62, so len is 2 and
                // tmpbuf is 61 62.
                int len = dstbuf.length - 2;
                byte[] tmpbuf = new byte[len];
                System.arraycopy(dstbuf, 2, tmpbuf, 0, len);
                return tmpbuf;
            } catch (IOException e2) {
                return new byte[0];
            }
        }
    }

    /**
     * Null input gives "" without reaching the ranged overload; otherwise it decodes the whole
     * array.
     */
    public static String getUTF8String(byte[] buf) {
        if (buf == null)
            return "";
        return getUTF8String(buf, 0, buf.length);
    }

    /**
     * Only an unknown charset is caught and turns into "". An offset or count outside the array
     * makes the String constructor throw, and that exception reaches the caller.
     */
    public static String getUTF8String(byte[] buf, int offset, int count) {
        if (buf == null) {
            return "";
        }
        String result = "";
        try {
            result = new String(buf, offset, count, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        return result;
    }

    /**
     * Null, empty or unparsable text gives 0. Input is trimmed and parsed in base 10, so " 42 "
     * gives 42, while "3000000000" overflows int, throws NumberFormatException, and also gives 0.
     */
    public static int getInt(String s) {
        if (TextUtils.isEmpty(s)) {
            return 0;
        }
        try {
            return Integer.parseInt(s.trim(), 10);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Only null is checked up front; "" and other bad text reach parseFloat, fail, and leave the
     * 0.0f default. Float syntax such as "1e3" is accepted and gives 1000.0.
     */
    public static float getFloat(String value) {
        float ret = 0.0f;
        if (value == null) {
            return ret;
        }
        try {
            ret = Float.parseFloat(value.trim());
        } catch (NumberFormatException e) {
        }
        return ret;
    }

    /**
     * Same pattern as getFloat: null and unparsable text give 0, and values beyond the long range
     * fail the parse and also give 0.
     */
    public static long getLong(String value) {
        long ret = 0;
        if (value == null) {
            return ret;
        }
        try {
            ret = Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
        }
        return ret;
    }

    /**
     * 网络是否能用
     */
    public static boolean isNetworkAvailable(Context context) {
        // True only when the system reports an active network and that network is connected. A
        // missing service or no active network gives false.
        final ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            final NetworkInfo netWorkInfo = connectivityManager
                    .getActiveNetworkInfo();
            if (netWorkInfo != null) {
                return netWorkInfo.isConnected();
            }
        }
        return false;
    }
    
    /**
     * True only when an active network exists, reports itself available, and is of type
     * TYPE_MOBILE. Wi-Fi and other connection types fall through to false.
     */
    public static boolean isMobileNetwork(Context context) {
    	ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    	 
    	if (connectivityManager != null) {
             NetworkInfo networkInfo = connectivityManager
                     .getActiveNetworkInfo();
             if (networkInfo == null) {
                 return false;
             }
             if (networkInfo.isAvailable()) {
             	// 获取移动网络的类型
                 int type = networkInfo.getType();
                 if (type == ConnectivityManager.TYPE_MOBILE) {
                     return true;
                 }
             } else {
                 return false;
             }
         }
    	 
    	return false;
     }

    /**
     * 返回 WifiInfo;
     */
    public static WifiInfo getWifiInfo(Context context) {
        // Fetches WifiManager from the application context rather than the passed one. Returns
        // null when the service is unavailable.
        WifiManager wifiManager = (WifiManager) context
                .getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = null;
        if (wifiManager != null) {
            wifiInfo = wifiManager.getConnectionInfo();
        }
        return wifiInfo;
    }

    /**
     * 返回当前连接的 wifi BSSID, 无连接信息时为 null
     */
    public static String getWifiBSSID(Context context) {
        // Delegates to getWifiInfo, so it is null whenever there is no WifiManager.
        WifiInfo info = getWifiInfo(context);
        return info == null ? null : info.getBSSID();
    }

    /**
     * 返回 wifi是否可用 0是不可用 1是可用
     */
    public static int getWifiStatus(Context context) {
        // Only WIFI_STATE_ENABLED maps to USER_STATUS_WIFI; enabling, disabling and unknown states
        // all give USER_STATUS_OTHER. The manager is used without a null check.
        final WifiManager wifi = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        return (wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED) ? USER_STATUS_WIFI
                : USER_STATUS_OTHER;
    }

    /**
     * 开启 (enabled > 0) 或关闭 wifi
     */
    public static void toggleWifi(Context context, int enabled) {
        // Any positive value turns Wi-Fi on; zero or a negative value turns it off.
        boolean wifiEnabled = enabled > 0;

        WifiManager wifi = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        wifi.setWifiEnabled(wifiEnabled);
    }

    /**
     * A mounted read-only card reports a different state from MEDIA_MOUNTED, so it gives false.
     */
    public static boolean isSdcardWritable() {

        if (Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState())) {
            return true;
        }

        return false;
    }

    /**
     * 拼接IMEI和MAC, 都不存在时返回 "NA"
     */
    public static String getDid(Context context) {
        // Result is the trimmed IMEI followed directly by the trimmed MAC, with no separator. If
        // only one is present, only that one is used.
        final String unknown = "NA";

        String imei = getIMEI(context);
        String mac = getMAC(context);

        if (imei == null && mac == null) {
            return unknown;
        }

        StringBuilder sb = new StringBuilder();

        sb.append((imei == null) ? "" : imei.trim());
        sb.append((mac == null) ? "" : mac.trim());

        String result = sb.toString();
        // Also covers both values being whitespace only: trimming leaves "", and "NA" is returned.
        return !TextUtils.isEmpty(result) ? result : unknown;
    }

    /**
     * 获取META
     */
    public static Bundle getMetaDataInfo(Context context) {
        // Returns null both when the package lookup fails and when the application declares no
        // meta-data. Every meta-data getter in this class relies on that null to choose its
        // fallback.
        ApplicationInfo appInfo;
        try {
            appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (Exception e) {
            return null;
        }

        if (null != appInfo && null != appInfo.metaData) {
            return appInfo.metaData;
        }

        return null;
    }

    /**
     * 获取 Umeng App Key
     */
    public static String getUmengAppKey(Context context) {
        // The value is turned into text with toString, so numeric meta-data comes back as its
        // decimal form. Missing or empty values give null.
        Bundle meta = getMetaDataInfo(context);
        if (null != meta && null != meta.get(META_UMENG_APP_KEY)) {
            String appKey = meta.get(META_UMENG_APP_KEY).toString();
            if (!TextUtils.isEmpty(appKey)) {
                return appKey;
            }
        }
        return null;
    }

    /**
     * 获取 Umeng Channel
     */
    public static String getUmengAppChannel(Context context) {
        // Same lookup as getUmengAppKey under the channel key; missing or empty gives null.
        Bundle meta = getMetaDataInfo(context);
        if (null != meta && null != meta.get(META_UMENG_APP_CHANNEL)) {
            String channel = meta.get(META_UMENG_APP_CHANNEL).toString();
            if (!TextUtils.isEmpty(channel)) {
                return channel;
            }
        }
        return null;
    }

    /**
     * 获取 OPPO APP ID
     */
    public static String getOPPOid(Context context) {
        // Unlike the getters above, a missing or empty value gives "" rather than null.
        Bundle meta = getMetaDataInfo(context);
        if (null != meta && null != meta.get(META_OPPO_ID)) {
            String id = meta.get(META_OPPO_ID).toString();
            if (!TextUtils.isEmpty(id)) {
                return id;
            }
        }
        return "";
    }
    /**
     * Same rule as getOPPOid: an absent or empty value gives "".
     */
    public static String getOPPOsecret(Context context) {
        Bundle meta = getMetaDataInfo(context);
        if (null != meta && null != meta.get(META_OPPO_SECRET)) {
            String secret = meta.get(META_OPPO_SECRET).toString();
            if (!TextUtils.isEmpty(secret)) {
                return secret;
            }
        }
        return "";
    }
    /**
     * Same rule as getOPPOid: an absent or empty value gives "".
     */
    public static String getPOPkey(Context context) {
        Bundle meta = getMetaDataInfo(context);
        if (null != meta && null != meta.get(META_POP_KEY)) {
            String key = meta.get(META_POP_KEY).toString();
            if (!TextUtils.isEmpty(key)) {
                return key;
            }
        }
        return "";
    }
    /**
     * 获取 CPID
     */
    public static String getCPID(Context context) {
        // A cached value is returned at once, even one ending in "cps_a" that was stored because
        // the channel lookup came back empty.
        if (!TextUtils.isEmpty(sCPID)) {
            return sCPID;
        }
        Bundle meta = getMetaDataInfo(context);
        if (null != meta && null != meta.get(META_CPID)) {
            String cpid = meta.get(META_CPID).toString();
            if (!TextUtils.isEmpty(cpid)) {
                sCPID = cpid;
            }
        }
        // An empty value or one ending in "cps_a" is replaced by the channel from ChannelUtil. If
        // that channel is empty, the meta-data value stays: with "100cps_a" in meta-data and an
        // empty channel, the result is "100cps_a".
        if (TextUtils.isEmpty(sCPID) || sCPID.endsWith("cps_a")) {
            String channel = ChannelUtil.getChannel(context, null);
            if (!TextUtils.isEmpty(channel)) {
                sCPID = channel;
            }
        }
        if (TextUtils.isEmpty(sCPID)) {
            // Unchecked, so any caller that does not catch it fails whenever neither meta-data nor
            // channel supplies a value.
            throw new IllegalArgumentException("CPID NOT SET!");
        }
        return sCPID;
    }

    /**
     * 获取 GAMEID
     */
    public static String getGameID(Context context) {
        if (!TextUtils.isEmpty(sGAMEID)) {
            return sGAMEID;
        }
        Bundle meta = getMetaDataInfo(context);
        if (null != meta && null != meta.get(META_GAME_ID)) {
            // Unlike getCPID, the meta-data value is stored even when empty. The emptiness check
            // below then decides whether to ask ChannelUtil.
            sGAMEID = meta.get(META_GAME_ID).toString();
        }

        // The marker suffix here is "cps", not "cps_a". A value such as "12cps" is replaced by
        // ChannelUtil's game id when that id is non-empty.
        if (TextUtils.isEmpty(sGAMEID) || sGAMEID.endsWith("cps")) {
            String gameId = ChannelUtil.getGAMEID(context, null);
            if (!TextUtils.isEmpty(gameId)) {
                sGAMEID = gameId;
            }
        }

        if (TextUtils.isEmpty(sGAMEID)) {
            throw new IllegalArgumentException("GAMEID NOT SET!");
        }
        return sGAMEID;
    }

    /**
     * 获取 APPKEY
     */
    public static String getAppKey(Context context) {
        // Nothing is cached, and only absence throws. An empty meta-data value is returned as "".
        Bundle meta = getMetaDataInfo(context);
        if (null == meta || null == meta.get(META_APPKEY)) {
            throw new IllegalArgumentException("must set the appKey");
        }
        return meta.get(META_APPKEY).toString();
    }

    /**
     * Returns the text after the last dot, lower-cased: "a.b.PNG" gives "png", "file." gives "",
     * and a name without a dot gives "". A null argument throws.
     */
    public static String getSuffix(String str) {
        if (str.contains(".")) {
            String suffix = str.substring(str.lastIndexOf(".") + 1,
                    str.length());
            return suffix.toLowerCase(Locale.CHINESE);
        } else {
            return "";
        }
    }

    /**
     * 判断byte[] 是否相等
     */
    public static boolean isEqual(byte[] a, byte[] b) {
        // Two nulls count as equal, and exactly one null counts as unequal. Otherwise the lengths
        // must match and the bytes are compared in order, stopping at the first difference.
        if (a == null || b == null) {
            return a == b;
        }

        if (a.length != b.length) {
            return false;
        }

        boolean result = true;
        for (int i = 0; i < b.length; ++i) {
            if (a[i] != b[i]) {
                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * 转义URL中的 空格 [ ] |
     */
    public static String escapeSpecialCharForUrlSegments(String param) {
        // Only these four characters are escaped, and other reserved characters pass through: "a
        // b|c" becomes "a%20b%7Cc". A null param throws.
        String converted = param;
        converted = converted.replace(" ", "%20");
        converted = converted.replace("[", "%5B");
        converted = converted.replace("]", "%5D");
        converted = converted.replace("|", "%7C");
        return converted;
    }

    /**
     * 获取设备型号
     */
    public static String getModel() {
        // The model is form-URL-encoded, so a space becomes "+": "Pixel 4" gives "Pixel+4". If
        // encoding fails, the raw model is returned.
        String result = Build.MODEL;
        try {
            result = URLEncoder.encode(result, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return result;
    }

    /**
     * 获取厂商型号
     */
    public static String getBrand() {
        // Encoded the same way as getModel.
        String result = Build.BRAND;
        try {
            result = URLEncoder.encode(result, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return result;
    }

    /**
     * The value must match the pattern "yyyy-MM-dd HH:mm:ss" and is read in the device's default
     * time zone. A missing, empty or unparsable value gives null.
     */
    public static Date getReleaseDate(Context context) {
        Date releaseDate = null;
        Bundle meta = getMetaDataInfo(context);
        if (meta != null && meta.containsKey(META_RELEASE_DATE)) {
            String dateString = meta.get(META_RELEASE_DATE).toString();
            if (!TextUtils.isEmpty(dateString)) {
                // A new formatter is built on every call rather than shared, so concurrent callers
                // never use one instance together.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    releaseDate = format.parse(dateString);
                } catch (Exception ignored) {
                }
            }
        }
        return releaseDate;
    }


    public static boolean isReviewMode(Context context) {
        // Computed once per process. If the app starts before the release time, 1 stays cached
        // after that time passes, until the process restarts. No release date means not in review
        // mode.
        if (reviewMode < 0) {
            Date current = new Date();
            Date releaseDate = getReleaseDate(context);

            boolean isReviewMode = false;
            if (releaseDate != null) {
                Log.d(TAG, "Current Date : " + current);
                Log.d(TAG, "Release Date : " + releaseDate);
                isReviewMode = current.before(releaseDate);
            }
            Log.d(TAG, "Is Review Mode => " + isReviewMode);
            reviewMode = isReviewMode ? 1 : 0;
        }
        return reviewMode == 1;
    }

    /**
     * 获取 EGAME AppId
     */
    public static String getEGameId(Context context) {
        // Bundle.getString returns null when the entry holds a non-string type, so a value the
        // manifest stored as a number gives null here.
        Bundle meta = getMetaDataInfo(context);
        if (null != meta && null != meta.getString(META_EGAME_APP_ID)) {
            return meta.getString(META_EGAME_APP_ID);
        }
        return null;
    }

    /**
     * 获取 WO AppId
     */
    public static String getWOAppId(Context context) {
        // Same string-only lookup as getEGameId.
        Bundle meta = getMetaDataInfo(context);
        if (null != meta && null != meta.getString(META_WO_APP_ID)) {
            return meta.getString(META_WO_APP_ID);
        }
        return null;
    }

    /**
     * 获取 WO ChannelId (字符串)
     */
    public static String getWOChannelId(Context context) {
        // String form of the WO channel entry. A numerically typed entry gives null here; use
        // getWOChannelNumber for that case.
        Bundle meta = getMetaDataInfo(context);
        if (null != meta && null != meta.getString(META_WO_CHANNEL_ID)) {
            return meta.getString(META_WO_CHANNEL_ID);
        }
        return null;
    }

    /**
     * 获取 WO ChannelId (整数)
     */
    public static String getWOChannelNumber(Context context) {
        // Reads the entry as an int. Bundle.getInt falls back to 0 when the stored value is not an
        // int, so a string-typed entry yields "0" rather than null.
        Bundle meta = getMetaDataInfo(context);
        if (null != meta && meta.containsKey(META_WO_CHANNEL_ID)) {
            return String.valueOf(meta.getInt(META_WO_CHANNEL_ID));
        }
        return null;
    }


    /**
     * 获取 EGAME 渠道号
     */
    public static String getEGameChannelNumber(Context context) {
        // Same int lookup as getWOChannelNumber, so a non-int entry yields "0".
        Bundle meta = getMetaDataInfo(context);
        if (null != meta && meta.containsKey(META_EGAME_CHANNEL_ID)) {
            return String.valueOf(meta.getInt(META_EGAME_CHANNEL_ID));
        }
        return null;
    }



    /**
     * 获取移动MM AppId
     */
    public static String getYDMMAppId(Context context) {
        // String-only lookup: null when the entry is absent or not a string.
        Bundle meta = getMetaDataInfo(context);
        if (null != meta && null != meta.getString(META_YDMM_APP_ID)) {
            return meta.getString(META_YDMM_APP_ID);
        }
        return null;
    }

    /**
     * 获取移动MM AppKey
     */
    public static String getYDMMAppKey(Context context) {
        // String-only lookup: null when the entry is absent or not a string.
        Bundle meta = getMetaDataInfo(context);
        if (null != meta && null != meta.getString(META_YDMM_APP_KEY)) {
            return meta.getString(META_YDMM_APP_KEY);
        }
        return null;
    }

    /**
     * Returns -1 when the own-package lookup fails.
     */
    public static int getVersionCode(Context context) {
        int versionCode = -1;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (Exception ignored) {
        }
        return versionCode;
    }

    /**
     * Returns "" when the lookup fails.
     */
    public static String getVersionName(Context context) {
        String versionName = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (Exception ignored) {
        }
        return versionName;
    }

    public static int getOsVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Returns -1 when the lookup fails.
     */
    public static int getTargetSdkVersion(Context context) {
        int targetSdkVersion = -1;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            targetSdkVersion = packageInfo.applicationInfo.targetSdkVersion;
        } catch (Exception ignored) {
        }
        return targetSdkVersion;
    }

    public static String getIMEI(Context context) {
        //Android Q NOT allow
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return null;
        }

        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Any Throwable in this block, such as a SecurityException when the phone-state
            // permission is missing, is caught and ends in null.
            String deviceId = manager.getDeviceId();
            // Only ids of 15 to 17 characters are accepted; a shorter or null id moves on to the
            // reflective query.
            if (deviceId != null && deviceId.length() >= 15 && deviceId.length() <= 17) {
                Log.d(TAG, "IMEI/DeviceId = " + deviceId);
                return deviceId;
            } else {
                Log.w(TAG, "IMEI Query Failed (getDeviceId) => " + deviceId);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // On Lollipop and later, the declared getImei method is called by reflection.
                    // The same 15-to-17 length rule applies, and anything else gives null.
                    Method getImei = manager.getClass().getDeclaredMethod("getImei");
                    getImei.setAccessible(true);

                    String imei = (String) getImei.invoke(manager);
                    if (imei != null && imei.length() >= 15 && imei.length() <= 17) {
                        Log.d(TAG, "IMEI / getImei = " + imei);
                        return imei;
                    } else {
                        Log.w(TAG, "IMEI Query Failed (getImei) => " + imei);
                    }
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return null;
    }

    /**
     * create fake IMEI in case of IMEI not available.
     */
    public static String getIMEI2(Context context) {
        // An empty or null real IMEI is replaced by the value from IMEIUtils.genIMEI. Whether
        // repeated calls return the same value depends on that method.
        String imei = getIMEI(context);
        if (TextUtils.isEmpty(imei)) {
            imei = IMEIUtils.genIMEI();
            Log.d(TAG, "getIMEI2 = " + imei);
        }
        return imei;
    }

    /**
     * Any exception, including a null manager or connection info, gives null.
     */
    public static String getMAC(Context context) {
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wm.getConnectionInfo();
            String mac = wifiInfo.getMacAddress();
            // An empty MAC, or one containing "00:00:00", gives null.
            return !TextUtils.isEmpty(mac) && !mac.contains("00:00:00") ? mac : null;
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Label from the package manager for this application, converted to a String. No exception is
     * caught here.
     */
    public static String getAppName(Context context) {
        String appName = "";
        ApplicationInfo applictionInfo = context.getApplicationInfo();
        PackageManager pm = context.getPackageManager();
        appName = pm.getApplicationLabel(applictionInfo).toString();
        return appName;
    }

    /**
     * Returns "" when the package manager cannot find the package, after printing the stack trace.
     */
    public static String getPackageName( Context context) {
        String pkName = "";

        PackageManager manager = context.getPackageManager();

        try {
            PackageInfo info = manager.getPackageInfo(
                    context.getPackageName(), 0);
            pkName = info.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pkName;
    }

    /**
     * Reflects on the class "<package name>.R$id" and reads the public static field with that
     * name. The class is found only when the runtime package name matches the package the R class
     * was generated in. Any lookup failure gives 0.
     */
    public static int get_R_id(Context context, String name) {
        try {
            Class rClass = Class
                    .forName(context.getPackageName() + ".R$id");
            Field field = rClass.getField(name);
            return ((Integer) field.get(rClass)).intValue();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Same lookup against R$string, but failures are swallowed without a stack trace; 0 still
     * means not found.
     */
    public static int get_R_String(Context context,
            String name) {
        int id = 0;
        try {
            Class rClass = Class
                    .forName(context.getPackageName() + ".R$string");
            Field field = rClass.getField(name);
            id = ((Integer) field.get(rClass)).intValue();
            return id;
        } catch (SecurityException e) {
        } catch (IllegalArgumentException e) {
        } catch (ClassNotFoundException e) {
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        }
        return id;
    }

    /**
     * R$drawable lookup; 0 when the class or field is missing.
     */
    public static int get_R_Drawable(Context context,
            String name) {
        try {
            Class rClass = Class.forName(context.getPackageName()
                    + ".R$drawable");
            Field field = rClass.getField(name);
            return ((Integer) field.get(rClass)).intValue();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * R$color lookup; 0 when the class or field is missing.
     */
    public static int get_R_Color(Context context,
            String name) {
        try {
            Class rClass = Class.forName(context.getPackageName()
                    + ".R$color");
            Field field = rClass.getField(name);
            return ((Integer) field.get(rClass)).intValue();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * R$raw lookup; 0 when the class or field is missing.
     */
    public static int get_R_Raw(Context context,
            String name) {
        try {
            Class rClass = Class.forName(context.getPackageName()
                    + ".R$raw");
            Field field = rClass.getField(name);
            return ((Integer) field.get(rClass)).intValue();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * R$layout lookup; 0 when the class or field is missing.
     */
    public static int get_R_Layout(Context context,
            String name) {
        try {
            Class rClass = Class.forName(context.getPackageName()
                    + ".R$layout");
            Field field = rClass.getField(name);
            return ((Integer) field.get(rClass)).intValue();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * R$style lookup; 0 when the class or field is missing.
     */
    public static int get_R_Style(Context context,
            String name) {
        try {
            Class rClass = Class.forName(context.getPackageName()
                    + ".R$style");
            Field field = rClass.getField(name);
            return ((Integer) field.get(rClass)).intValue();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns what the remote page reports as the caller's address, not a local interface address.
     * The request runs on the calling thread; on the main thread Android throws there, and the
     * catch sends it to the stored fallback.
     */
    public static String getLocalIpAddress(Context context) {
        String ipQueryUrl = "http://iframe.ip138.com/ic.asp";
        URL infoUrl = null;
        String ret = "127.0.0.1";
        HttpURLConnection httpConnection = null;
        try {
            infoUrl = new URL(ipQueryUrl);
            URLConnection connection = infoUrl.openConnection();
            httpConnection = (HttpURLConnection) connection;
            int responseCode = httpConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inStream = httpConnection.getInputStream();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(inStream, "utf-8"));
                StringBuilder strber = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    strber.append(line + "\n");
                }
                inStream.close();
                // 从反馈的结果中提取出IP地址
                int start = strber.indexOf("[");
                int end = strber.indexOf("]", start + 1);
                line = strber.substring(start + 1, end);
                ret = line;
                // 把IP地址存入本地共享参数，以便下次直接使用
                PrefUtil.setIP(context, ret);
                return ret;
            }
        } catch (Exception e) {
        } finally {
            if (httpConnection != null) httpConnection.disconnect();
        }

        String saveedIPAddr = PrefUtil.getIP(context);
        if (!TextUtils.isEmpty(saveedIPAddr)) {
            ret = saveedIPAddr;
        }
        return ret;
    }

    /**
     * Reads the body as text and expects JSON carrying an integer "rc". The rc is always put into
     * map once parsed; the result is non-null only when rc equals RESULT_OK and "data" is
     * non-empty, in which case "data" is decrypted by DESUtil. An empty body, invalid JSON or a
     * missing rc gives null.
     */
    public static String getStringResponse(HttpResponse response,
            Context context, HashMap<String, Object> map, int statusCode) {
        HttpEntity httpEntity = response.getEntity();
        String result = null;
        String jsonstr = null;
        try {
            jsonstr = (httpEntity == null) ? null : EntityUtils
                    .toString(response.getEntity());
            if (TextUtils.isEmpty(jsonstr)) {
                return null;
            }
            try {
                JSONObject jsonObject = new JSONObject(jsonstr);
                int rc = jsonObject.getInt("rc");
                // A null map throws here; that is not a JSONException, so the outer catch returns
                // null.
                map.put("rc", rc);
                if (RESULT_OK == rc && jsonObject.has("data")) {
                    String encodeStr = jsonObject.getString("data");
                    if (!TextUtils.isEmpty(encodeStr)) {
                        result = DESUtil.getInstance().getDesAndBase64String(encodeStr);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Returns the entity content through AndroidHttpClient.getUngzippedContent, or null when there
     * is no entity or that call throws. The caller closes the stream.
     */
    public static InputStream getInputStreamResponse(HttpResponse response) {
        HttpEntity httpEntity = response.getEntity();
        if (httpEntity == null) {
            return null;
        }
        try {
            return AndroidHttpClient.getUngzippedContent(httpEntity);
        } catch (Exception e) {

        }
        return null;

    }

    /**
     * Left-pads with '0' up to num characters: ("ab", 4) gives "00ab". Strings already at least
     * num long are returned unchanged; null throws.
     */
    public static String prefixZero(String str, int num) {
        int size = str.length();
        if (size >= num) {
            return str;
        } else {
            StringBuffer strBuffer = new StringBuffer(str);
            for (int i = num - size; i > 0; i--) {
                strBuffer.insert(0, '0');
            }
            return strBuffer.toString();
        }
    }

    /**
     * Returns null for anything that is not a regular file, or on any read or digest error, after
     * closing the stream if it was opened.
     */
    public static String getFileMD5(File file) {
        if (!file.isFile()) {
            return null;
        }
        MessageDigest digest = null;
        FileInputStream in = null;
        byte buffer[] = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (in != null) in.close();
            } catch (IOException ignored) {
            }
            return null;
        }
        // The signum of 1 keeps the digest positive. toString(16) drops leading zero nibbles, so
        // prefixZero pads back to 32 lowercase hex characters: a digest starting 0x0a prints as
        // "a..." and is restored to "0a...".
        BigInteger bigInt = new BigInteger(1, digest.digest());
        return prefixZero(bigInt.toString(16), 32);
    }

    /**
     * Read the application metadata.
     *
     * @param context The context.
     * @param key The metadata key.
     * @return The metadata value.
     */
    public static String getAppMeta(Context context, String key) {
        // Any value type is turned into text with toString. A missing key or no meta-data gives
        // null.
        Bundle meta = getMetaDataInfo(context);
        if (null != meta && meta.containsKey(key)) {
            return meta.get(key).toString();
        }
        return null;
    }

    public static String getOTAVersion(Context context) {
        // Reads a fixed meta-data key through getAppMeta, so an absent key gives null.
        return getAppMeta(context, "LEBIAN_VERCODE");
    }

    /**
     * Digest of the UTF-8 bytes as lowercase hex. Each byte is masked to 0..255, and values below
     * 0x10 get a leading '0', so byte 0x0a yields "0a" and the output is always 32 characters. Any
     * failure, including null input, gives null.
     */
    public static String md5Digest(String  s) {
    	try {
    		MessageDigest digest = MessageDigest.getInstance("MD5"); 
    		digest.update(s.getBytes("UTF-8"));
    		byte[] result = digest.digest();
    		StringBuilder sb = new StringBuilder(result.length * 2);
    		for (byte b : result) {
    			int i = b & 0xff;
    			if (i < 0x10) sb.append('0');
    			sb.append(Integer.toHexString(i));
    		}
    		return sb.toString();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return null;
    }
    
    /**
     * Scans the running app processes for this process's pid. Returns null when none matches, or
     * when the list or manager is null, since the resulting exception is caught.
     */
    public static String getCurrentProcessName(Context context) {
        try {
        	int pid = android.os.Process.myPid();
        	ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        	for (android.app.ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
        		if (process.pid == pid) 
        			return process.processName;
        	}
        } catch (Throwable th) {
        	th.printStackTrace();
        }
        return null; 
    }
    
    /**
     * True only when both names are non-empty and the trimmed process name equals the trimmed
     * package name. A secondary process named like "pkg:remote" gives false.
     */
    public static boolean isMainProcess(Context context) {
    	 try {
    		 String packageName = context.getPackageName();
    		 if (packageName != null) packageName = packageName.trim();
			 
    		 String process = getCurrentProcessName(context);
    		 if (process != null) process = process.trim();
    		 
    		 if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(process)) {
    			 return packageName.equals(process);
    		 }
    	} catch (Throwable th) {
    		th.printStackTrace();
    	}
    	return false; 
    }
    
    /**
     * ACTION_DIAL opens the dialer with the number filled in; it does not place the call. A
     * failure to start the activity is caught and printed.
     */
    public static void callPhone(Context context, String phoneNumber) {
    	try {
    	   	Intent intent = new Intent();
        	intent.setAction(Intent.ACTION_DIAL);
        	intent.setData(Uri.parse("tel:" +  phoneNumber));
        	context.startActivity(intent);
    	} catch (Throwable th) {
    		th.printStackTrace();
    	}
    }
    
    /**
     * commit writes synchronously before the in-memory cache is updated, and the cache changes
     * whatever commit returns. A null context does nothing.
     */
    public static void setUserMode(Context context, int userMode) {
    	if (context == null) return;
    	SharedPreferences preference = null;
    	try {
    		preference = context.getSharedPreferences("account_info",Context.MODE_PRIVATE);
        	SharedPreferences.Editor editor=preference.edit();  
        	editor.putInt("user_mode", userMode);
            editor.commit();
            _userMode = userMode;
    	} catch (Throwable th) {
    		th.printStackTrace();
    	}
    }
    
    /**
     * Always reads the stored value, bypassing _userMode; missing data, a null context or a
     * failure gives 0.
     */
    public static int getUserMode(Context context) {
    	if (context == null) return 0;
    	SharedPreferences preference = null;
    	try {
    		preference = context.getSharedPreferences("account_info",Context.MODE_PRIVATE);
    		return preference.getInt("user_mode", 0);
    	} catch (Throwable th) {
    		th.printStackTrace();
    	}
    	return 0;
    }
    
    /**
     * Guest mode is user mode 999. After the first read, the cached value is used, so a value
     * written without setUserMode is not seen in this process.
     */
    public static boolean isGuestMode(Context context) {
    	if (_userMode < 0) {
    		_userMode = getUserMode(context);
    	}
    	return _userMode == 999;
    }
    
    /**
     * Logs in chunks of at most 3072 characters, recursing on the rest: 7000 characters become
     * 3072, 3072 and 856. Null content throws.
     */
    public static void largeLog(String tag, String content) {
        if (content.length() > 3072) {  
            Log.d(tag, content.substring(0, 3072));  
            largeLog(tag, content.substring(3072));  
        } else {  
        	Log.d(tag, content);  
        }  
    }

    /**
     * Walks the ContextWrapper chain through getBaseContext until it reaches an Activity. A view
     * whose context chain holds no Activity, or a null view, gives null.
     */
    public static Activity getActivityFromView(View view) {
        if (null != view) {
            Context context = view.getContext();
            while (context instanceof ContextWrapper) {
                if (context instanceof Activity) {
                    return (Activity)context;
                }
                context = ((ContextWrapper)context).getBaseContext();
            }
        }
        return null;
    }
    
    /**
     * Resolves the package's launch intent and returns the first matching activity's class name.
     * An empty result list or a null launch intent throws inside the try and gives null.
     */
    public static String getLauncherActivityName(Context context) {
		try {
	        PackageManager pm = context.getPackageManager();
	        Intent intent = pm.getLaunchIntentForPackage(context.getPackageName());
	        List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);
	        if(infos != null){
	            return infos.get(0).activityInfo.name;
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        return null;
    }

    /**
     * Null and finishing activities are invalid; isDestroyed is checked only from API 17, the
     * level where it exists.
     */
    public static boolean isValidActivity(final Activity activity) {
        boolean valid = activity != null && !activity.isFinishing();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (valid && activity.isDestroyed()) {
                valid = false;
            }
        }
        return valid;
    }
    
    /**
     * True when the calling thread's Looper is the main Looper; threads without a Looper give
     * false.
     */
    public static boolean isOnMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Version code of any installed package; -1 when it is not installed or the lookup fails.
     */
    public static int getVersionCode(Context context, String pkg) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkg, 0);
            return packageInfo.versionCode;
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        return -1;
    }

    /**
     * Uses the system resources' density, not the context's own. The cast truncates: 10 dp at
     * density 2.75 gives 27 px.
     */
    public static int dpToPx(final Context ctx, final int dp) {
        return (int) (dp * ctx.getResources().getSystem().getDisplayMetrics().density);
    }

    /**
     * Truncates as well, so a round trip can lose a unit: 27 px at density 2.75 is 9.8 and becomes
     * 9 dp.
     */
    public static int pxToDp(final Context ctx, final int px) {
        return (int) (px / ctx.getResources().getSystem().getDisplayMetrics().density);
    }

    /**
     * 获取Activity 的显示尺寸
     */
    public static DisplayMetrics getActivitySize(final Activity activity) {
        // Fills a new DisplayMetrics from the activity window's default display; the activity must
        // be non-null.
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm;
    }
}
