/*
 * Computes a file's MD5 digest as lowercase hex and compares it, ignoring case, with an expected
 * hash string. getMD5 streams the file through MessageDigest in 8 KB chunks and formats the digest
 * with bytes2Hex. Both checkMd5 overloads end in the File version, which returns false when the
 * file is missing, the expected hash is empty or hashing yields nothing.
 */
package com.obravan.updater;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;

public class SignUtils {

    /**
     * Each byte is masked with 0xFF so negative bytes become 0..255, then left-padded to two
     * digits. For example, 0x0A gives "0a" rather than "a", so a 16-byte MD5 always yields 32
     * characters.
     */
    private static String bytes2Hex(byte[] bts) {
        String des = "";
        String tmp = null;
        for (int i = 0; i < bts.length; i++) {
            tmp = (Integer.toHexString(bts[i] & 0xFF));
            if (tmp.length() == 1) {
                des += "0";
            }
            des += tmp;
        }
        return des;
    }

    public static String getMD5(File file) {
        // A null, missing, non-regular or unreadable file returns null instead of throwing, and
        // any exception while reading also leaves null.
        if (null == file || !file.exists() || !file.isFile() || !file.canRead()) {
            return null;
        }
        String md5 = null;
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            MessageDigest digester = MessageDigest.getInstance("MD5");
            int len;
            while ((len = in.read(buffer)) > 0) {
                digester.update(buffer, 0, len);
            }
            md5 = bytes2Hex(digester.digest());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the stream even when reading or hashing threw.
            if (null != in) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return md5;
    }

    public static boolean checkMd5(File file, String md5) {
        if (!file.exists() || TextUtils.isEmpty(md5)) {
            return false;
        }
        String fileMd5 = getMD5(file);
        if (TextUtils.isEmpty(fileMd5)) {
            return false;
        } else {
            return md5.equalsIgnoreCase(fileMd5);
        }
    }

    public static boolean checkMd5(String filePath, String md5) {
        File file = new File(filePath);
        return checkMd5(file, md5);
    }
}
