package com.obravan.sdk.common.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 读取打包时写入APK META-INF 的渠道号与游戏ID:
 * META-INF/channel_渠道号, META-INF/gameid_游戏ID
 */
public class ChannelUtil {
    private static final String TAG = "ChannelUtil";
    private static final String CHANNEL_PREFIX = "META-INF/channel_";
    private static final String GAMEID_PREFIX = "META-INF/gameid_";

    /**
     * 渠道号, 没有时返回 defaultChannel
     */
    public static String getChannel(Context context, String defaultChannel) {
        String channel = readStamp(context, CHANNEL_PREFIX);
        return TextUtils.isEmpty(channel) ? defaultChannel : channel;
    }

    /**
     * 游戏ID, 没有时返回 defaultGameId
     */
    public static String getGAMEID(Context context, String defaultGameId) {
        String gameId = readStamp(context, GAMEID_PREFIX);
        return TextUtils.isEmpty(gameId) ? defaultGameId : gameId;
    }

    private static String readStamp(Context context, String prefix) {
        if (context == null || context.getApplicationInfo() == null) {
            return null;
        }
        String apkPath = context.getApplicationInfo().sourceDir;
        if (TextUtils.isEmpty(apkPath)) {
            return null;
        }
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(apkPath);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                if (name.startsWith(prefix) && name.length() > prefix.length()) {
                    Log.d(TAG, "APK Stamp => " + name);
                    return name.substring(prefix.length());
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "APK Stamp not readable => " + apkPath + " : " + e.getMessage());
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (Exception e) {
                }
            }
        }
        return null;
    }
}
