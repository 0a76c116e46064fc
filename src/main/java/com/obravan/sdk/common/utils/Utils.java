/*
 * Static helpers for app-private storage and debug logging: reading text assets, writing and
 * reading whole files in the app's private storage, and keeping user fields and string values in
 * SharedPreferences. The user record and the user tag share the "member_info" preferences file
 * under different keys, so saveUserInfo/loadUserInfo and saveUserTag/loadUserTag work on one store
 * without overwriting each other. Most methods catch their exceptions, print the stack trace and
 * return null or do nothing, so callers see a failure only as a null or missing value.
 */
package com.obravan.sdk.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.obravan.app.GameActivity;
import com.obravan.payment.UserInfo;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

/**
 * 工具集合
 */
public class Utils {

    /**
     * 读取Assets目录下指定文件名的文本内容
     *
     * @param filename
     * @return
     */
    public static String getFromAssets(Context context, String filename) {
        // Both readers are closed by try-with-resources, whether the loop finishes or an exception
        // is thrown.
        try (InputStreamReader inputReader = new InputStreamReader(context.getResources().getAssets().open(filename));
             BufferedReader bufReader = new BufferedReader(inputReader)) {
            String line = null;
            StringBuilder sb = new StringBuilder();
            // Each line is appended with "\n", so the line endings come out the same and the
            // result ends with a newline; e.g. "a\r\nb" becomes "a\nb\n".
            while ((line = bufReader.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception, such as a missing asset; an empty asset returns ""
        // instead.
        return null;
    }

    /**
     * 保存本地文件
     *
     * @param context
     * @param fileName
     * @param configData
     */
    public static void saveLocalConfig(Context context, String fileName, String configData) {
        // Empty or null name or data returns before the file is opened, so this method never
        // truncates an existing file to empty.
        if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(configData))
            return;

        FileOutputStream outputStream = null;
        try {
            // MODE_PRIVATE replaces any existing file of that name instead of appending to it.
            outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            // getBytes() uses the platform default charset, the same one loadLocalConfig decodes
            // with through toString().
            outputStream.write(configData.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The null check is needed because openFileOutput may have thrown before the stream
            // was assigned.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * 读取本地文件
     *
     * @param context
     * @param fileName
     * @return
     */
    public static String loadLocalConfig(Context context, String fileName) {
        FileInputStream inputStream = null;
        String result = null;
        ByteArrayOutputStream outStream = null;
        try {
            // Reads from the same app-private directory that saveLocalConfig writes to; a missing
            // file throws here and result stays null.
            inputStream = context.openFileInput(fileName);
            outStream = new ByteArrayOutputStream();
            byte buff[] = new byte[1024];
            int length = 0;
            // Copies in 1024-byte chunks until read returns -1, so the whole file ends up in
            // memory.
            while ((length = inputStream.read(buff)) != -1) {
                outStream.write(buff, 0, length);
            }
            // Assigned only after the full read succeeds, so a read that fails partway still
            // returns null.
            result = outStream.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (outStream != null) {
                try {
                    outStream.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * 保存用户信息
     *
     * @param context
     * @param userInfo
     */
    public static void saveUserInfo(Context context, UserInfo userInfo) {
        if (userInfo == null)
            return;

        try {
            SharedPreferences settings = context.getSharedPreferences("member_info", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // These keys must match the ones read in loadUserInfo; the pay amount is kept as a
            // float.
            editor.putInt("member_id", userInfo.getMemberId());
            editor.putInt("member_exp", userInfo.getExp());
            editor.putFloat("member_pay", userInfo.getPayAmount());
            editor.putInt("member_reg_days", userInfo.getRegisterDays());
            editor.putInt("member_login_days", userInfo.getLoginDays());
            editor.putInt("member_rounds", userInfo.getRounds());
            // apply() writes in the background and reports no error, so the catch covers only
            // failures before this call.
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 读取用户信息
     *
     * @param context
     * @return
     */
    public static UserInfo loadUserInfo(Context context) {
        if (context == null)
            return null;

        UserInfo userInfo = null;
        try {
            SharedPreferences settings = context.getSharedPreferences("member_info", Context.MODE_PRIVATE);
            int mid = settings.getInt("member_id", 0);
            // Only ids above 10000 count as a saved user; with nothing saved the default 0 fails
            // this test, and a stored id of exactly 10000 also yields null.
            if (mid > 10000) {
                userInfo = new UserInfo(mid, settings.getInt("member_exp", 0),
                        settings.getFloat("member_pay", 0.0f), settings.getInt("member_reg_days", 0),
                        settings.getInt("member_login_days", 0), settings.getInt("member_rounds", 0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userInfo;

    }

    /**
     * @param context 上下文
     * @param key     配置项名称
     * @param value   内容
     */
    public static void savePreference(Context context, String preferenceName, String key, String value) {
        try {
            SharedPreferences sp = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            // A null value is stored as "", so readPreference then returns "" and not null; null
            // from readPreference means the key was never saved, was removed, or the read threw.
            editor.putString(key, value == null ? "" : value);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 移除偏好设置
     *
     * @param context 上下文
     * @param key     配置项名称
     */
    public static void removePreference(Context context, String preferenceName, String key) {
        try {
            SharedPreferences sp = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.remove(key);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 读取配置的值
     *
     * @param context 上下文
     * @param key     配置项名称
     * @return
     */
    public static String readPreference(Context context, String preferenceName, String key) {
        try {
            SharedPreferences sp = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
            return sp.getString(key, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * @param context 上下文
     * @param tag     用户tag信息
     */
    public static void saveUserTag(Context context, String tag) {
        savePreference(context, "member_info", "member_tag", tag);
    }

    /**
     * 读取用户tag
     *
     * @param context
     * @return
     */
    public static String loadUserTag(Context context) {
        return readPreference(context, "member_info", "member_tag");
    }

    /**
     * 调试模式下打印日志
     *
     * @param message
     */
    public static void debugLog(String message) {
        debugLog("ENJOY_GAME", message);
    }

    public static void debugLog(String tag, String message) {
        // Logs only while GameActivity's debug flag is set; otherwise the message is dropped.
        if (GameActivity.IS_DEBUG_MODE)
            Log.d(tag, message);
    }
}
