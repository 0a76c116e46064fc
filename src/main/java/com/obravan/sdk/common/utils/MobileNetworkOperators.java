package com.obravan.sdk.common.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

/**
 * 根据IMSI来判定SIM卡所属运营商
 */
public class MobileNetworkOperators {

    public static final int Carrier_10086 = 1;
    public static final int Carrier_10010 = 2;
    public static final int Carrier_10000 = 3;
    public static final int Carrier_10050 = 4;
    public static final int Carrier_Unknown = 0;

    private static Context s_Context;
    private static SIMCard s_SimCard;
    private static int s_Carrier = -1;

    public static void init(Context context) {
        s_Context = context;
    }

    public static void setCurrentCarrier(int carrier) {
        s_Carrier = carrier;
    }

    /**
     * 获取SIM卡的运营商
     */
    public static int getCurrentCarrier() {
        if (s_Carrier < 0) {
            s_Carrier = getCarrierByIMSI(getSimCard().getIMSI());
        }

        return s_Carrier;
    }

    /**
     * 根据IMSI取得运营商相关信息
     */
    private static int getCarrierByIMSI(String imsi) {
        if (!TextUtils.isEmpty(imsi)) {
            if (imsi.startsWith("46000") || imsi.startsWith("46002") || imsi.startsWith("46007")) {
                Log.d("SIM", "中国移动 IMSI => " + imsi);
                return Carrier_10086;
            } else if (imsi.startsWith("46001") || imsi.startsWith("46006") || imsi.startsWith("46009")) {
                Log.d("SIM", "中国联通 IMSI => " + imsi);
                return Carrier_10010;
            } else if (imsi.startsWith("46003") || imsi.startsWith("46005") || imsi.startsWith("46011")) {
                Log.d("SIM", "中国电信 IMSI => " + imsi);
                return Carrier_10000;
            } else if (imsi.startsWith("46020")) {
                Log.d("SIM", "中国铁通 IMSI => " + imsi);
                return Carrier_10050;
            }
        }

        return Carrier_Unknown;
    }

    /**
     * 从IMSI中获取国际移网编码
     */
    public static String getIssuerCodeFromIMSI(String imsi) {
        if (!TextUtils.isEmpty(imsi) && imsi.length() >= 10 && imsi.startsWith("460")) {
            return imsi.substring(3, 5);
        }

        return null;
    }

    /**
     * 从ICCID中获取发卡行代码
     */
    public static String getIssuerCodeFromICCID(String iccid) {
        if (!TextUtils.isEmpty(iccid) && iccid.length() >= 12 && iccid.startsWith("8986")) {
            return iccid.substring(4, 6);
        }

        return null;
    }

    public static String getNativePhoneNumber(Context appContext) {
        try {
            TelephonyManager phoneMgr = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
            return phoneMgr.getLine1Number();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    private static synchronized SIMCard readDefaultSimInfo(Context appContext) {
        SIMCard sim = new SIMCard();
        final String SIMTag = "SIM";
        try {
            TelephonyManager phoneMgr = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);

            String imsi = phoneMgr.getSubscriberId();
            String iccid = phoneMgr.getSimSerialNumber();
            String imei = BaseUtils.getIMEI(s_Context);

            Log.d(SIMTag, "IMSI (Single Card) => " + imsi);
            Log.d(SIMTag, "ICCID (Single Card) => " + iccid);
            Log.d(SIMTag, "IMEI  =>  " + imei);

            if (!TextUtils.isEmpty(imsi)) {
                sim.setIMSI(imsi);
                sim.setICCID(iccid);
            }

            sim.setIMEI(imei);
        } catch (Throwable ignored) {
        }

        return sim;
    }

    public static String getICCID() {
        return getSimCard().getICCID();
    }

    public static String getIMSI() {
        return getSimCard().getIMSI();
    }

    public static String getIMSCode() {
        return getIMSCodeByBaseStation();
    }

    public static String getIMEI() {
        return getSimCard().getIMEI();
    }

    private static SIMCard getSimCard() {
        if (s_SimCard == null) {
            s_SimCard = readDefaultSimInfo(s_Context);
        }

        return s_SimCard;
    }

    private static String getIMSCodeByBaseStation() {
        try {
            TelephonyManager manager = (TelephonyManager) s_Context.getSystemService(Context.TELEPHONY_SERVICE);
            String operator = manager.getNetworkOperator();
            Log.d("SIM", "IMS Code => " + operator);
            return operator;
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * 判定是否是移动电话号码
     */
    public static boolean isMobileNum(String mobile) {
        if (TextUtils.isEmpty(mobile))
            return false;

        return mobile.matches("[1][3-9]\\d{9}");
    }

}
