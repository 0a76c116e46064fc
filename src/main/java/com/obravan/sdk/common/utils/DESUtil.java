package com.obravan.sdk.common.utils;

import android.util.Base64;
import android.util.Log;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 接口数据加解密: Base64(DES(UTF-8 文本))
 */
public class DESUtil {
    private static final String TAG = "DESUtil";
    private static final String ALGORITHM = "DES/ECB/PKCS5Padding";
    private static final String DES_KEY = "0bR@v4nK";

    private static DESUtil _instance;

    private Key mKey;

    private DESUtil() {
        try {
            mKey = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(DES_KEY.getBytes("UTF-8")));
        } catch (Exception e) {
            Log.e(TAG, "DES Key Error => " + e.getMessage());
        }
    }

    public static synchronized DESUtil getInstance() {
        if (_instance == null) {
            _instance = new DESUtil();
        }
        return _instance;
    }

    /**
     * 加密并Base64编码, 出错时返回null
     */
    public String getEncAndBase64String(String text) {
        if (text == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, mKey);
            return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "Encrypt Error => " + e.getMessage());
            return null;
        }
    }

    /**
     * Base64解码并解密, 出错时返回null
     */
    public String getDesAndBase64String(String text) {
        if (text == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, mKey);
            return new String(cipher.doFinal(Base64.decode(text, Base64.DEFAULT)), "UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "Decrypt Error => " + e.getMessage());
            return null;
        }
    }
}
