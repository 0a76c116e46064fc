/*
 * Builds parameter maps for a login-validation request and for payment order requests, and hands
 * each map to an ApiAsyncTask started on a new thread together with an integer action code.
 * validate chooses a numeric login type, and decides how to read its trailing string arguments,
 * from the channel ID returned by BaseUtils.getCPID. getOrder uses the same channel ID to choose
 * its action, and both order methods start from the common map built by generateDefaultParams. The
 * game version is static state that validate reads, so setGameVersion must run before validate or
 * the version is sent as 0. Results reach the caller only through the ApiRequestListener passed to
 * ApiAsyncTask.
 */
package com.obravan.net;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.obravan.payment.GWConstants;
import com.obravan.sdk.common.net.ApiRequestListener;
import com.obravan.sdk.common.utils.BaseConstant;
import com.obravan.sdk.common.utils.BaseUtils;
import com.obravan.sdk.common.utils.GEOInfo;
import com.obravan.sdk.common.utils.GEOUtils;
import com.obravan.sdk.common.utils.PrefUtil;

import java.util.HashMap;
import java.util.Map;

public class Api {

    /**
     * Used only by the debug log line in the 360 validation branch.
     */
    private static final String TAG = "ENJOY_GAME";
    /**
     * Shared across all calls; validate sends it under v_g, and it stays 0 until setGameVersion is
     * called.
     */
    private static int _GAMEVERSION = 0;

    /**
     * Request keys. Several share a wire name: MONEY and PAY_MONEY are both "p", and PAYMENT_NAME
     * and PAY_NAME are both "pn", so putting both into one map keeps only the last value.
     */
    static final String DID = "did";
    public static final String CLIENT_ID = "cid";
    public static final String IP = "ip";
    public static final String MONEY = "p";
    public static final String ORDER_ID = "oid";
    public static final String OS = "os";
    /**
     * Order requests send the token under "at", while validate uses ACCESS_TOKEN ("t_token") for
     * channel tokens.
     */
    static final String PAY_ACCESS_TOKEN = "at";
    public static final String PAYMENT_ID = "pi";
    public static final String PAYMENT_NAME = "pn";
    public static final String PAY_DESC = "pd";
    public static final String PAY_MONEY = "p";

    public static final String PAY_NAME = "pn";
    static final String REFRESH_TOKEN = "refresh_token";
    /**
     * The 360 validation branch uses the literal key "SDK_VERSION" rather than this constant; only
     * the OPPO branch uses "t_version".
     */
    static final String SDK_VERSION = "t_version";
    static final String RENAME = "re";
    public static final String SIGN = "s";
    public static final String TIMESTAMP = "t_at";

    static final String ACCESS_TOKEN = "t_token";
    static final String TEST_MODE = "testmode";

    static final String MOBILE_BRAND = "mb";
    static final String MOBILE_MODELS = "mm";
    static final String VALIDATE_MODE = "t_m";
    static final String GAME_VERSION = "v_g";
    static final String CLIENT_VERSION = "v_c";
    static final String OTA_VERSION = "v_o";
    static final String THIRD_UID = "t_tuid";
    static final String THIRD_CHANNEL = "t_ch";

    static final String ALI_TYPE = "type";
    static final String APPID = "t_appId";
    static final String UID = "t_uid";
    static final String USER_NAME = "t_u";
    static final String USER_PASSWORD = "t_p";
    static final String TYPE = "t_from";
    static final String TIME_STAMP = "t_ts";
    static final String AUTH_CODE = "t_code";
    static final String EMAIL = "email";
    /**
     * Sent only by the OPPO-family validation branch, alongside OPPO_TOKEN_SECRET.
     */
    static final String OPPO_TOKEN = "access_token";
    static final String OPPO_TOKEN_SECRET = "token_secret";
    /**
     * validate sends the channel ID under "pid", while generateDefaultParams sends the same value
     * under CPID_PAY ("cpid").
     */
    static final String CPID = "pid";

    /**
     * Location keys are written only by validate, and only when the latest location reports a
     * positive type.
     */
    private static final String LOCATION_TYPE = "l_t";
    private static final String LOCATION_CITYCODE = "l_cc";
    private static final String LOCATION_LATITUDE = "l_la";
    private static final String LOCATION_LONGITUDE = "l_lo";
    private static final String LOCATION_CITY = "l_cn";
    private static final String LOCATION_PROVINCE = "l_pn";
    private static final String LOCATION_ADDRESS = "l_addr";

    static final String CPID_PAY = "cpid";

    /**
     * Action codes passed to ApiAsyncTask. ACTION_GET_IPAYNOW_ORDER is declared last but holds 25.
     * getOrder reaches it from its default api value of 24.
     */
    public static final int ACTION_VALIDATE = 0;
    public static final int ACTION_GET_MMY_ORDER = 1;
    public static final int ACTION_GET_OPPO_ORDER = 2;
    public static final int ACTION_GET_SKY_ORDER = 3;
    public static final int ACTION_GET_POP_ORDER = 4;
    public static final int ACTION_GET_PADA_ORDER = 5;
    public static final int ACTION_GET_ELU_ORDER = 6;
    public static final int ACTION_GET_LS_ORDER = 7;
    public static final int ACTION_GET_MM_ORDER = 8;
    public static final int ACTION_GET_WIYUN_ORDER = 9;
    public static final int ACTION_GET_DDYDJD_ORDER = 10;
    public static final int ACTION_GET_DDMM_ORDER = 11;
    public static final int ACTION_GET_DDDXAYX_ORDER = 12;
    public static final int ACTION_GET_ALIPAY_ORDER = 13;
    public static final int ACTION_GET_UPAY_ORDER = 14;
    public static final int ACTION_GET_AIWANQQ_ORDER = 15;
    public static final int ACTION_GET_CARRIER_ORDER = 16;
    public static final int ACTION_GET_360_ORDER = 17;
    public static final int ACTION_GET_TUYOO_ORDER = 18;
    public static final int ACTION_GET_SOHU_ORDER = 19;
    public static final int ACTION_GET_JINLI_ORDER = 20;
    public static final int ACTION_GET_BAIDU_ORDER = 21;
    public static final int ACTION_GET_VIVO_ORDER = 22;
    public static final int ACTION_GET_NUBIA_ORDER = 23;
    public static final int ACTION_GET_QQ_ORDER = 24;

    public static final int ACTION_GET_UC_ORDER = 26;
    public static final int ACTION_GET_VIVO_ORDER_V2 = 27;
    public static final int ACTION_GET_TTVOICE_ORDER = 28;
    public static final int ACTION_GET_MM_ORDER_V2 = 29;
    public static final int ACTION_GET_IPAYNOW_ORDER = 25;

    /**
     * Stores the version in the static field and does nothing else. A later call replaces the
     * earlier value.
     */
    public static void setGameVersion(int version) {
        _GAMEVERSION = version;
    }

    /**
     * Each branch reads the varargs at fixed positions without checking their count, except where
     * a length test is shown. The caller must pass at least as many values as the matching branch
     * reads, or an ArrayIndexOutOfBoundsException is thrown on the calling thread before any
     * request starts. When mode is 999, no varargs are read at all.
     */
    public static void validate(final Context context, final ApiRequestListener listener,
            final String userName, final String uid,
            final String password, final String appId, final int mode, final String... params) {
        // Values are Objects because t_from and re are stored as boxed Integers, while most other
        // values are Strings.
        HashMap<String, Object> stringParams = new HashMap<String, Object>();
        stringParams.put(USER_NAME, userName);
        stringParams.put(UID, uid);
        stringParams.put(USER_PASSWORD, password);
        stringParams.put(APPID, appId);
        stringParams.put(VALIDATE_MODE, String.valueOf(mode));
        stringParams.put(GAME_VERSION, String.valueOf(_GAMEVERSION));
        stringParams.put(CLIENT_VERSION, String.valueOf(BaseUtils.getVersionCode(context)));

        // The OTA version key is left out entirely when the value is null or empty.
        String otaVer = BaseUtils.getOTAVersion(context);
        if (!TextUtils.isEmpty(otaVer)) {
            stringParams.put(OTA_VERSION, otaVer);
        }

        // 999 is kept only when mode is 999, which skips the channel lookup, so t_from is sent as
        // 999.
        int type = 999;
        if (mode != 999) {
            // The first branch compares with the literal on the left, but later branches call
            // _cpid.equals, so a null channel ID passes the 360 test and then throws
            // NullPointerException. The first matching branch wins, so the order of the prefix
            // tests below matters.
            String _cpid = BaseUtils.getCPID(context);
            // channel-specific login parameters and validation type
            if ("ogdj360c_a".equals(_cpid) || "bwsdb360_a".equals(_cpid) || "360_a".equals(_cpid) || "pld360_a".equals(_cpid)
                    || "ycxsr360_a".equals(_cpid)) {
                Log.d(TAG, "Start 360 User Validation");
                stringParams.put(ACCESS_TOKEN, params[0]);
                // The key is the literal "SDK_VERSION", not the SDK_VERSION constant
                // ("t_version").
                stringParams.put("SDK_VERSION", params[1]);
                type = 360;
            } else if ("hyjjv_a".equals(_cpid) || "hyqmv_a".equals(_cpid) || "lzdjbv_a".equals(_cpid)
                    || "lzmsv_a".equals(_cpid) || "hdqv_a".equals(_cpid) || "lxxsrv_a".equals(_cpid)
                    || _cpid.equals("bwvivo_a") || _cpid.equals("ogxhlv_a") || _cpid.equals("cllwv_a")
                    || _cpid.equals("ecykxvivo_a")) {//vivo
                stringParams.put(ACCESS_TOKEN, params[0]);
                stringParams.put(THIRD_UID, params[1]);
                // Only the third value is optional here. It is sent as t_ch when present and
                // non-empty, so two values are enough for this branch.
                if (params.length > 2 && !TextUtils.isEmpty(params[2])) {
                    stringParams.put(THIRD_CHANNEL, params[2]);
                }
                type = 61;
            } else if (_cpid.equals("ogdjaz_a")) {
                // Needs three values: token, device ID and request URL.
                stringParams.put(ACCESS_TOKEN, params[0]);
                stringParams.put("device_id", params[1]);
                stringParams.put("request_url", params[2]);
                type = 62;
            } else if (_cpid.equals("cllwhx_a")) {
                stringParams.put(ACCESS_TOKEN, params[0]);
                stringParams.put(THIRD_UID, params[1]);
                type = 63;
            } else if (_cpid.equals("lxpptv_a")) {
                // Needs six values in this order: token, third-party uid, then the four pp_
                // fields.
                stringParams.put(ACCESS_TOKEN, params[0]);
                stringParams.put(THIRD_UID, params[1]);
                stringParams.put("pp_uname", params[2]);
                stringParams.put("pp_ext", params[3]);
                stringParams.put("pp_plat", params[4]);
                stringParams.put("pp_subplat", params[5]);
                type = 64;
            } else if (_cpid.equals("pldttv_a")) {
                stringParams.put(ACCESS_TOKEN, params[0]);
                stringParams.put(THIRD_UID, params[1]);
                type = 65;
            } else if (_cpid.equals("lxvp_a")) {
                stringParams.put(ACCESS_TOKEN, params[0]);
                stringParams.put(THIRD_UID, params[1]);
                stringParams.put("t_lts", params[2]);
                type = 66;
            } else if (_cpid.equals("lxlb_a")) {
                stringParams.put(ACCESS_TOKEN, params[0]);
                type = 67;
            } else if (_cpid.equals("hyjjnokia_a") || _cpid.equals("hyjjtg_a") || _cpid.equals("hyjjtyy_a") || _cpid.equals("hyjj2345_a")
                    || _cpid.startsWith("hyjjlhh")) {
                stringParams.put(ACCESS_TOKEN, params[0]);
                stringParams.put(THIRD_UID, params[1]);
                type = 68;
            } else if (_cpid.equals("tdk57_a")) {
                stringParams.put(ACCESS_TOKEN, params[0]);
                stringParams.put(THIRD_UID, params[1]);
                type = 69;
            } else if (_cpid.startsWith("joytdfh")) {
                stringParams.put(ACCESS_TOKEN, params[0]);
                stringParams.put(THIRD_UID, params[1]);
                type = 70;
            } else if (_cpid.equals("lxjgh_a")) {
                stringParams.put(ACCESS_TOKEN, params[0]);
                stringParams.put(THIRD_UID, params[1]);
                type = 71;
            } else if (_cpid.equals("hyjjmt_a")) {
                stringParams.put(ACCESS_TOKEN, params[0]);
                stringParams.put(THIRD_UID, params[1]);
                type = 72;
            } else if (_cpid.equals("joytdmeta_a")) {
                stringParams.put(ACCESS_TOKEN, params[0]);
                stringParams.put(THIRD_UID, params[1]);
                // testmode is added only for the exact string "1". Any other value, including
                // null, leaves the key out. This branch still needs three values.
                if ("1".equals(params[2])) {
                    stringParams.put(TEST_MODE, "1");
                }
                type = 73;
            } else if (_cpid.equals("joytdxl_a")) {
                // This branch and the two after it send an authorization code under t_code instead
                // of a token.
                stringParams.put(AUTH_CODE, params[0]);
                type = 74;
            } else if (_cpid.equals("hyjjmg_a")) {
                stringParams.put(AUTH_CODE, params[0]);
                stringParams.put(THIRD_UID, params[1]);
                type = 75;
            } else if (_cpid.equals("joytdzrrt_a")) {
                stringParams.put(AUTH_CODE, params[0]);
                stringParams.put("t_mode", params[1]);
                type = 76;
            } else if (_cpid.equals("lzdjqtt_a")) {
                // Sends only the third-party uid, with no token; one value is enough.
                stringParams.put(THIRD_UID, params[0]);
                type = 77;
            } else if (_cpid.equals("joytdsw_a")) {
                stringParams.put(THIRD_UID, params[0]);
                type = 78;
            } else if (_cpid.equals("hdqmi_a") || _cpid.equals("cllwmi_a") || _cpid.equals("clzrmi_a") ||
                    _cpid.equals("bwmi_a") || _cpid.equals("pldmi_a") || _cpid.equals("miol_a") ||
                    _cpid.equals("lxmi_a") || _cpid.equals("hyjjmi_a")) {
                stringParams.put(ACCESS_TOKEN, params[0]);
                stringParams.put(THIRD_UID, params[1]);
                type = 27;
            } else if ("bdo_a".equals(_cpid)) {
                stringParams.put(ACCESS_TOKEN, params[0]);
                stringParams.put(THIRD_UID, params[1]);
                type = 29;
            } else if ("lx_a".equals(_cpid) || "pldlx_a".equals(_cpid)) {
                stringParams.put(ACCESS_TOKEN, params[0]);
                type = 30;
            } else if ("tx_a".equals(_cpid)) {
                // The argument order differs from most branches: the uid comes first, then the
                // token under the literal "t_token", which is the same key as ACCESS_TOKEN, then
                // pf.
                stringParams.put(THIRD_UID, params[0]);
                stringParams.put("t_token", params[1]);
                stringParams.put("pf", params[2]);
                type = 31;
            } else if ("hw_a".equals(_cpid) || "pldhw_a".equals(_cpid) || "pldhw_1".equals(_cpid) || "tyhw_a".equals(_cpid)
                    || "lzdjbhw_a".equals(_cpid) || "hdqhw_a".equals(_cpid) || "hdqfyhw_a".equals(_cpid)
                    || "ogdjhw_a".equals(_cpid) || "bwhw_a".equals(_cpid) || "tkxhw_a".equals(_cpid)
                    || "hyjjhw_a".equals(_cpid) || "hyqmhw_a".equals(_cpid) || "lxxsrhw_a".equals(_cpid)
                    || "pldqlhw_a".equals(_cpid) || "xylwhw_a".equals(_cpid)) {
                // The argument count selects the layout. With 4 values, vmode is the fourth. With
                // 5 values, p_level is the fourth and vmode the fifth. Any other count sends only
                // the first value as a token, so at least one value is required.
                if (params.length == 4) {
                    stringParams.put(THIRD_UID, params[0]);
                    stringParams.put(TIME_STAMP, params[1]);
                    stringParams.put("game_auth_sign", params[2]);
                    stringParams.put("vmode", params[3]);
                } else if (params.length == 5) { //加上p_level字段
                    stringParams.put(THIRD_UID, params[0]);
                    stringParams.put(TIME_STAMP, params[1]);
                    stringParams.put("game_auth_sign", params[2]);
                    stringParams.put("p_level", params[3]);
                    stringParams.put("vmode", params[4]);
                } else {
                    stringParams.put(ACCESS_TOKEN, params[0]);
                }
                type = 28;
            } else if ("tykg_a".equals(_cpid)) {
                stringParams.put(ACCESS_TOKEN, params[0]);
                stringParams.put(THIRD_UID, params[1]);
                stringParams.put(TIME_STAMP, params[2]);
                type = 33;
            } else if ("4399_a".equals(_cpid)) {
                stringParams.put(ACCESS_TOKEN, params[0]);
                stringParams.put(THIRD_UID, params[1]);
                type = 35;
            } else if (_cpid.equals("tkx2345_a") || _cpid.equals("ty2345_a") || _cpid.equals("tyjs_a")
                    || _cpid.equals("tyqn_a") || _cpid.equals("tyky_a")
                    || _cpid.startsWith("tyc") || _cpid.startsWith("tkxc") || _cpid.equals("tkxxlj_a")) {
                stringParams.put(ACCESS_TOKEN, params[0]);
                type = 36;
            } else if (_cpid.equals("ogdjmz_a") || _cpid.equals("tymz_a")) {
                stringParams.put(ACCESS_TOKEN, params[0]);
                stringParams.put(THIRD_UID, params[1]);
                type = 38;
            } else if (_cpid.equals("clhluc_a") || _cpid.equals("tyuc_a")
                    || _cpid.equals("tywdj_a") || _cpid.equals("pldw_a")) {
                stringParams.put(ACCESS_TOKEN, params[0]);
                type = 39;
            } else if (_cpid.equals("ls_a") || _cpid.equals("lsddz_a")) {
                stringParams.put(ACCESS_TOKEN, params[0]);
                stringParams.put(THIRD_UID, params[1]);
                type = 7;
            } else if (_cpid.equals("pldpyw_a") || _cpid.equals("pyw_a") || _cpid.equals("tkxpyw_a")) {
                stringParams.put(ACCESS_TOKEN, params[0]);
                stringParams.put(THIRD_UID, params[1]);
                type = 41;
            } else if (_cpid.equals("pldbsj_a")) {
                stringParams.put(ACCESS_TOKEN, params[0]);
                stringParams.put(THIRD_UID, params[1]);
                type = 42;
            } else if (_cpid.equals("plddt_a")) {
                stringParams.put(ACCESS_TOKEN, params[0]);
                stringParams.put(THIRD_UID, params[1]);
                type = 44;
            } else if (_cpid.equals("bwnba_a") || _cpid.equals("pldnba_a")) {
                stringParams.put(ACCESS_TOKEN, params[0]);
                stringParams.put(THIRD_UID, params[1]);
                type = 45;
            } else if (_cpid.equals("nghky_a")) {
                stringParams.put(ACCESS_TOKEN, params[0]);
                stringParams.put(THIRD_UID, params[1]);
                stringParams.put("KY_CHANNEL", params[2]);
                type = 46;
            } else if (_cpid.equals("tddream_a") || _cpid.equals("joyyygh_a")) {
                stringParams.put(ACCESS_TOKEN, params[0]);
                stringParams.put(THIRD_UID, params[1]);
                stringParams.put("QCHANNEL", params[2]);
                type = 47;
            } else if (_cpid.equals("pldhtc_a")) {
                stringParams.put(THIRD_UID, params[0]);
                stringParams.put("htc_account", params[1]);
                stringParams.put("htc_account_sign", params[2]);
                type = 52;
            } else if (_cpid.equals("bwkp_a") || "cllwkp_a".equals(_cpid)) {
                stringParams.put("t_code", params[0]);
                type = 53;
            } else if (_cpid.equals("pdjayx_a")) {
                stringParams.put(ACCESS_TOKEN, params[0]);
                stringParams.put(THIRD_UID, params[1]);
                type = 54;
            } else if (_cpid.equals("pldtcl_a")) {
                stringParams.put(ACCESS_TOKEN, params[0]);
                stringParams.put(THIRD_UID, params[1]);
                type = 55;
            } else if (_cpid.equals(BaseConstant.RYQPS_CHANNEL_ID)) {
                stringParams.put(ACCESS_TOKEN, params[0]);
                stringParams.put(THIRD_UID, params[1]);
                type = 59;
            } else if (_cpid.startsWith("18")) {
                type = 22;
            } else if (_cpid.startsWith("13")) {
                // Channels starting with "13" send their first value under the literal "t_code",
                // the same key as AUTH_CODE.
                stringParams.put("t_code", params[0]);
                type = 21;
            } else if ("mmy_a".equals(_cpid)) {
                stringParams.put(ACCESS_TOKEN, params[0]);
                // The login type here is the value of ACTION_GET_MMY_ORDER, which is 1. The OPPO
                // branch below likewise uses the value of ACTION_GET_OPPO_ORDER, which is 2.
                type = ACTION_GET_MMY_ORDER;
            } else if ("hdqo_a".equals(_cpid) || "cllwo_a".equals(_cpid) || "bwxsro_a".equals(_cpid)
                    || "clzro_a".equals(_cpid) || "oppo_a".equals(_cpid) || "pklo_a".equals(_cpid)
                    || "pldo_a".equals(_cpid) || "hyjjo_a".equals(_cpid)) {
                // Needs three values: token, token secret, and the SDK version sent under
                // "t_version".
                stringParams.put(OPPO_TOKEN, params[0]);
                stringParams.put(OPPO_TOKEN_SECRET, params[1]);
                stringParams.put(SDK_VERSION, params[2]);
                type = ACTION_GET_OPPO_ORDER;
            } else {
                // Channel IDs that match no branch send type 0 and read no varargs.
                type = 0;
            }
        }
        // Stored as a boxed Integer, unlike mode, which was converted to a String.
        stringParams.put(TYPE, type);
        stringParams.put(RENAME, 0);
        // The channel ID is read again here and sent under "pid", including when mode is 999 and
        // no lookup was done.
        stringParams.put(CPID, BaseUtils.getCPID(context));
        stringParams.put(Api.DID, BaseUtils.getDid(context));
        stringParams.put(Api.CLIENT_ID, BaseUtils.getAppKey(context));
        stringParams.put(Api.MOBILE_BRAND, BaseUtils.getBrand());
        stringParams.put(Api.MOBILE_MODELS, BaseUtils.getModel());
        // A null result or a type of 0 or less adds no location keys. Otherwise each numeric field
        // is sent only if it is above zero, so a latitude or longitude of zero or below is left
        // out.
        GEOInfo _geoInfo = GEOUtils.getLatestLocation(context);
        if (_geoInfo != null) {
            if (_geoInfo.getGEOType() > 0) {
                stringParams.put(LOCATION_TYPE, String.valueOf(_geoInfo.getGEOType()));
                if (_geoInfo.getCityCode() > 0) {
                    stringParams.put(LOCATION_CITYCODE, String.valueOf(_geoInfo.getCityCode()));
                }
                if (_geoInfo.getLatitude() > 0) {
                    stringParams.put(LOCATION_LATITUDE, String.valueOf(_geoInfo.getLatitude()));
                }
                if (_geoInfo.getLongitude() > 0) {
                    stringParams.put(LOCATION_LONGITUDE, String.valueOf(_geoInfo.getLongitude()));
                }
                if (!TextUtils.isEmpty(_geoInfo.getCityName())) {
                    stringParams.put(LOCATION_CITY, _geoInfo.getCityName());
                }
                if (!TextUtils.isEmpty(_geoInfo.getProvinceName())) {
                    stringParams.put(LOCATION_PROVINCE, _geoInfo.getProvinceName());
                }
                if (!TextUtils.isEmpty(_geoInfo.getAddress())) {
                    stringParams.put(LOCATION_ADDRESS, _geoInfo.getAddress());
                }
            }
        }
        // Sends the fixed OS marker "a", the same one generateDefaultParams uses.
        stringParams.put(Api.OS, "a");
        // Each call starts its own thread and returns at once, so the map must not be changed
        // after this point.
        new Thread(new ApiAsyncTask(context, ACTION_VALIDATE, listener, stringParams)).start();
    }

    public static void getOrder(final Context context, final int paymentId,
            final ApiRequestListener listener, final String orderId, final String paymentCode,
            final String paymentName, final double money, final HashMap<String, String> params) {
        // The token comes from PrefUtil's stored value, so a successful login must have saved it
        // for this request to carry one.
        HashMap<String, Object> stringParams = generateDefaultParams(context, PrefUtil.getAccessToken(context));
        stringParams.put(Api.ORDER_ID, orderId);
        stringParams.put(Api.PAYMENT_ID, paymentCode);
        stringParams.put(Api.PAYMENT_NAME, paymentName);
        // The amount is stored as a boxed Double under "p".
        stringParams.put(Api.PAY_MONEY, money);

        // the action sent is api + 1
        int api = 24;
        if (paymentId != GWConstants.GW_IPAYNOW) {
            String _cpid = BaseUtils.getCPID(context);
            // The "12" prefix test runs first, so any ID starting with "12" takes this action even
            // if it matches a later exact ID. ACTION_GET_AIWANQQ_ORDER is 15, so action 16 is
            // sent.
            if (_cpid.startsWith("12")) {
                api = ACTION_GET_AIWANQQ_ORDER;
            } else if ("mmy_a".equals(_cpid)) {
                // Example: api 0 sends action 1, ACTION_GET_MMY_ORDER. Likewise api 1 sends 2 and
                // api 16 sends 17.
                api = 0;
            } else if ("oppo_a".equals(_cpid)) {
                api = 1;
            } else if ("360_a".equals(_cpid)) {
                api = 16;
            } else if ("sohu_a".equals(_cpid)) {
                api = 18;
            } else if ("jinli_a".equals(_cpid)) {
                api = 19;
            } else if ("b1_a".equals(_cpid) || "b3_a".equals(_cpid) || "b2_a".equals(_cpid) || "b4_a".equals(_cpid)
                    || "pldb1_a".equals(_cpid) || "pldb3_a".equals(_cpid) || "pldb2_a".equals(_cpid) || "pldb4_a".equals(_cpid)
                    || "bwxsrb3_a".equals(_cpid) || "bwxsrb1_a".equals(_cpid) || "bwxsrb2_a".equals(_cpid) || "bwxsrb4_a".equals(_cpid)
                    || "ogdjb3_a".equals(_cpid) || "ogdjb1_a".equals(_cpid) || "ogdjb2_a".equals(_cpid) || "ogdjb4_a".equals(_cpid)
                    || "hdqb1_a".equals(_cpid) || "hdqb2_a".equals(_cpid)) {
                // Every listed ID gets api 20, so action 21 is sent.
                api = 20;
            } else if ("bwnba_a".equals(_cpid) || "pldnba_a".equals(_cpid)) {
                api = ACTION_GET_VIVO_ORDER;
            } else if ("ogttq1_a".equals(_cpid) || "ogttq2_a".equals(_cpid) || "ogttq3_a".equals(_cpid)
                    || "bwxsrq1_a".equals(_cpid) || "bwxsrq4_a".equals(_cpid) || "bwxsrq5_a".equals(_cpid)
                    || "bwxsrq3_a".equals(_cpid) || "bwxsrq2_a".equals(_cpid)
                    || "lxxsrq1_a".equals(_cpid) || "lxxsrq2_a".equals(_cpid) || "lxxsrq3_a".equals(_cpid)
                    || "hyklq1_a".equals(_cpid) || "hyklq2_a".equals(_cpid) || "hyklq3_a".equals(_cpid)) {
                api = ACTION_GET_NUBIA_ORDER;
            } else if ("ogxhlkd_a".equals(_cpid)) {
                // keeps the default api
            } else if ("clhluc_a".equals(_cpid) || "tyuc_a".equals(_cpid) || "tywdj_a".equals(_cpid)) {
                api = 25;
            } else if ("hdqv_a".equals(_cpid) || "bwvivo_a".equals(_cpid) || "ogxhlv_a".equals(_cpid)
                    || "cllwv_a".equals(_cpid) || "pldv_a".equals(_cpid) || "clzrv2_a".equals(_cpid)
                    || "tkxv_a".equals(_cpid) || "hyjjv_a".equals(_cpid)) {
                api = 26;
            } else if ("pldttv_a".equals(_cpid)) {
                // Here api 27 sends action 28.
                api = 27;
            } else if (_cpid.startsWith("hyjjmm") || _cpid.startsWith("joytdmm") || _cpid.startsWith("joytdzrmm")) {
                // These are prefix matches, so any channel ID starting with one of the three
                // strings gets api 28, and action 29 is sent.
                api = 28;
            } else {
                // Unmatched channel IDs fall back to 15, sending action 16, the same as the "12"
                // prefix.
                api = ACTION_GET_AIWANQQ_ORDER;
            }
        }

        // Caller entries are copied last, so they overwrite any default or order key with the same
        // name. A null map adds nothing.
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                stringParams.put(entry.getKey(), entry.getValue());
            }
        }
        new Thread(new ApiAsyncTask(context, api + 1, listener, stringParams)).start();
    }

    /**
     * Unlike getOrder, the access token is passed in by the caller rather than read from PrefUtil,
     * and the action is fixed.
     */
    public static void getAliPayOrder(final Context context, String appId,
            final String accessToken, final ApiRequestListener listener,
            final String orderId, double money, String pn, String pd, String cpPayId) {
        HashMap<String, Object> stringParams = generateDefaultParams(context, accessToken);
        // A non-empty cpPayId replaces the channel ID that generateDefaultParams stored under the
        // same "cpid" key.
        if (!TextUtils.isEmpty(cpPayId)) {
            stringParams.put(CPID_PAY, cpPayId);
        }
        stringParams.put(ORDER_ID, orderId);
        stringParams.put(PAY_MONEY, money);
        // PAY_NAME shares the key "pn" with PAYMENT_NAME.
        stringParams.put(PAY_NAME, pn);
        stringParams.put(PAY_DESC, pd);
        stringParams.put(APPID, appId);

        // The action constant is passed as is, with no +1 offset, so 13 is sent.
        new Thread(new ApiAsyncTask(context, ACTION_GET_ALIPAY_ORDER, listener, stringParams)).start();
    }

    /**
     * Returns a new map on each call, holding the channel ID under "cpid", device and client
     * identifiers, brand, model, the OS marker and the given token under "at". Unlike validate, it
     * adds no location, version or type fields. A null token is stored as a null value.
     */
    private static HashMap<String, Object> generateDefaultParams(final Context context, final String accessToken) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(CPID_PAY, BaseUtils.getCPID(context));
        params.put(DID, BaseUtils.getDid(context));
        params.put(CLIENT_ID, BaseUtils.getAppKey(context));
        params.put(MOBILE_BRAND, BaseUtils.getBrand());
        params.put(MOBILE_MODELS, BaseUtils.getModel());
        params.put(OS, "a");
        params.put(PAY_ACCESS_TOKEN, accessToken);
        return params;
    }
}
