package com.obravan.sdk.common.utils;

import java.util.Random;

/**
 * 虚拟IMEI生成器
 */
public class IMEIUtils {
    public static String genIMEI() {
        String[] imeiPrefix = new String[]{"86141303", "86863303", "86804903", "86184403", "86693403", "86091603",
                "86974003"};
        int prefixCount = imeiPrefix.length;
        int imeiIndex = new Random().nextInt(prefixCount);
        String imei = null;
        try {
            imei = imeiPrefix[imeiIndex] + String.valueOf((int) ((1 + Math.random() * 9) * 100000));
            imei = imei + genVerifyCode(imei);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return imei;
    }

    public static String genVerifyCode(String imei) {
        char[] imeiChar = imei.toCharArray();
        int resultInt = 0;
        int sum1 = 0;
        int sum2 = 0;
        for (int i = 0; i < imeiChar.length; ++i) {
            int tInt = 0;
            tInt = imeiChar[i] - '0';
            if (i % 2 == 0) {
                // 偶数位，直接相加
                sum1 += tInt;
            } else {
                // 奇数位，相乘后拆开相加
                tInt = tInt * 2;
                if (tInt < 10) {
                    sum2 += tInt;
                } else {
                    sum2 = sum2 + tInt + 1 - 10;
                }
            }
        }
        resultInt = (sum1 + sum2) % 10;
        if (resultInt == 0) {
            return "0";
        } else {
            return "" + (10 - resultInt);
        }
    }
}
