/*
 * Produces a persistent device identifier by checking a file on external storage first, then
 * shared preferences, and otherwise building one from device identifiers. A newly built value is
 * written back to both stores, so later calls find it in the file or in preferences. Before the
 * file is read or written, checkStorageFolder must confirm or create the folder named by dataDir
 * under the external storage root.
 */
package com.obravan.sdk.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.UUID;

public class DeviceID {
    private static final String PREFS_FILE = "device_id.xml";
    private static final String PREFS_DEVICE_ID = "device_id";
    private static final String DATA_FILE = "device.dat";

    /**
     * Returns the first non-empty stored id, and a file value is returned as read, untrimmed.
     * Otherwise the id is the IMEI, a hyphen and the IMSI, with the MAC used when the IMSI is
     * empty; for example, IMEI "123" and IMSI "456" give "123-456", while a missing IMEI with IMSI
     * "456" gives "-456".
     */
    public static String getUDID(Context context, String dataDir) {
        String id = readFromStorage(context, dataDir);
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        id = readFromSharedPreferences(context);
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        String imei = BaseUtils.getIMEI(context);
        if (imei == null) {
            imei = "";
        } else {
            imei = imei.trim();
        }
        String sub = MobileNetworkOperators.getIMSI();
        if (TextUtils.isEmpty(sub)) {
            sub = BaseUtils.getMAC(context);
        }
        if (sub != null) {
            sub = "-" + sub.trim();
        } else {
            sub = "";
        }
        id = imei + sub;
        // The Android ID is tried only when both parts are absent and only below Android Q; on Q
        // and later the id stays empty, so a random UUID is used.
        if (TextUtils.isEmpty(id)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            // "9774d56d682e549c" is an Android ID shared by many devices, so it is not usable
            if (TextUtils.isEmpty(id) || "9774d56d682e549c".equals(id)) {
                id = "UUID" + UUID.randomUUID().toString();
            } else {
                id = "AID" + id;
            }
        }
        // Caps the id at 60 characters, so a long IMEI-plus-MAC value keeps only its first 60.
        id = id.trim();
        if (id.length() > 60) {
            id = id.substring(0, 60);
        }

        // Both stores are written, and saveToStorage's result is ignored, so a failed file write
        // leaves the id only in preferences.
        saveToSharedPreferences(context, id);
        saveToStorage(context, id, dataDir);
        return id;
    }

    private static void saveToSharedPreferences(Context context, String id) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // commit writes synchronously, so the value is stored before getUDID returns.
        editor.putString(PREFS_DEVICE_ID, id).commit();
    }

    private static String readFromSharedPreferences(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return settings.getString(PREFS_DEVICE_ID, null);
    }

    private static String readFromStorage(Context context, String dataDir) {
        if (!checkStorageFolder(dataDir)) {
            return null;
        }
        String id = null;
        FileInputStream inDevice = null;
        try {
            File device = new File(Environment.getExternalStorageDirectory(), dataDir + "/" + DATA_FILE);
            if (!device.exists()) {
                return null;
            }
            inDevice = new FileInputStream(device);
            // Sizes the buffer by available() and reads once, and the bytes are decoded with the
            // platform default charset.
            byte[] bs = new byte[inDevice.available()];
            inDevice.read(bs);
            id = new String(bs);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inDevice != null) {
                    inDevice.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return id;
    }

    private static boolean saveToStorage(Context context, String id, String dataDir) {
        if (!checkStorageFolder(dataDir)) {
            return false;
        }
        boolean ok = false;
        BufferedWriter bw = null;
        try {
            File device = new File(Environment.getExternalStorageDirectory(), dataDir + "/" + DATA_FILE);
            // Passing false overwrites the file instead of appending, so it holds only the latest
            // id.
            bw = new BufferedWriter(new FileWriter(device, false));
            bw.write(id);
            bw.flush();
            ok =  true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (bw != null) {
                    bw.close();
                }
            } catch (IOException e) {
            }
        }

        return ok;
    }

    private static boolean checkStorageFolder(String dataDir) {
        // Storage counts as usable only in the MEDIA_MOUNTED state, which excludes read-only
        // mounts.
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            return false;
        }
        boolean supportSdCard = true;
        try {
            String dpath = Environment.getExternalStorageDirectory().getPath()
                    + dataDir;
            File dataFile = new File(dpath);
            if (!dataFile.exists() || !dataFile.isDirectory()) {
                // mkdir creates only the last path element, so this fails if a parent is missing;
                // an existing directory counts as success.
                supportSdCard = dataFile.mkdir();
            }
        } catch (Exception e) {
            supportSdCard = false;
            e.printStackTrace();
        }
        return supportSdCard;
    }
}
