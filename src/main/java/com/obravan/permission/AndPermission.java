package com.obravan.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.io.File;

public class AndPermission {
    private static final String TAG = "ENJOY_GAME";

    /**
     * 是否已拥有全部权限（6.0以下安装时即授予）
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || permissions == null) {
            return true;
        }
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 供其他应用（安装器等）读取的文件Uri：7.0起不允许file://，改用本应用的FileUriProvider
     */
    public static Uri getFileUri(Context context, File file) {
        if (context == null || file == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return Uri.fromFile(file);
        }
        return FileUriProvider.getUri(context, file);
    }
}
