package com.obravan.permission;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseArray;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 运行时权限：先说明理由，再发起系统请求；结果由Activity.onRequestPermissionsResult交回，
 * 被拒绝的必需权限记入PENDING_PERMISSIONS并引导到应用设置。
 */
public class PermissionHelper {
    private static final String TAG = "ENJOY_GAME";

    // 游戏运行必需的权限（13起存储权限不再授予应用）
    public static final String[] NECESSARY_PERMISSIONS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? new String[]{Manifest.permission.READ_PHONE_STATE}
            : new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    // 被拒绝、待在应用设置中开启的必需权限
    public static String[] PENDING_PERMISSIONS = null;

    private static final SparseArray<Request> REQUESTS = new SparseArray<Request>();

    private static class Request {
        String rationale;
        String[] permissions;
        Action<List<String>> granted;
        Action<List<String>> denied;
    }

    /**
     * 6.0起权限须在运行时申请
     */
    public static boolean needRequestPermission(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static void requestPermissions(final Activity activity, String rationale, String[] permissions,
                                          Action<List<String>> granted, Action<List<String>> denied, final int requestCode) {
        final List<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (!AndPermission.hasPermissions(activity, new String[]{permission})) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            Log.d(TAG, "Permissions already granted => " + Arrays.toString(permissions));
            if (granted != null) {
                granted.onAction(Arrays.asList(permissions));
            }
            return;
        }

        Request request = new Request();
        request.rationale = rationale;
        request.permissions = missing.toArray(new String[0]);
        request.granted = granted;
        request.denied = denied;
        REQUESTS.put(requestCode, request);

        Log.d(TAG, "Request permissions => " + missing);
        new AlertDialog.Builder(activity)
                .setTitle("权限申请")
                .setMessage(rationale)
                .setCancelable(false)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.requestPermissions(missing.toArray(new String[0]), requestCode);
                    }
                })
                .show();
    }

    /**
     * 由Activity.onRequestPermissionsResult调用
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        Request request = REQUESTS.get(requestCode);
        if (request == null) {
            return;
        }
        REQUESTS.remove(requestCode);

        List<String> grantedList = new ArrayList<String>();
        List<String> deniedList = new ArrayList<String>();
        if (grantResults.length == 0) {
            // 请求被中断
            deniedList.addAll(Arrays.asList(request.permissions));
        }
        for (int i = 0; i < grantResults.length; i++) {
            (grantResults[i] == PackageManager.PERMISSION_GRANTED ? grantedList : deniedList).add(permissions[i]);
        }
        Log.d(TAG, "Permissions result => granted " + grantedList + ", denied " + deniedList);

        if (deniedList.isEmpty()) {
            if (request.granted != null) {
                request.granted.onAction(grantedList);
            }
            return;
        }
        if (request.denied != null) {
            request.denied.onAction(deniedList);
        }

        List<String> pending = new ArrayList<String>();
        for (String permission : NECESSARY_PERMISSIONS) {
            if (!AndPermission.hasPermissions(activity, new String[]{permission})) {
                pending.add(permission);
            }
        }
        if (!pending.isEmpty() && !Collections.disjoint(deniedList, pending)) {
            PENDING_PERMISSIONS = pending.toArray(new String[0]);
            openAppPermissionSetting(activity, request.rationale, requestCode);
        }
    }

    /**
     * 引导到应用详情设置页开启权限，返回时以requestCode交给onActivityResult
     */
    public static void openAppPermissionSetting(final Activity activity, String message, final int requestCode) {
        Log.d(TAG, "Open app permission setting => " + Arrays.toString(PENDING_PERMISSIONS));
        new AlertDialog.Builder(activity)
                .setTitle("权限设置")
                .setMessage(message)
                .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null));
                        try {
                            activity.startActivityForResult(intent, requestCode);
                        } catch (Exception e) {
                            Log.e(TAG, "Open app setting fail => " + e.getMessage());
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 启动系统安装器（8.0起未开启“安装未知应用”时由安装器引导开启，需在清单声明REQUEST_INSTALL_PACKAGES）
     */
    public static void installApk(Activity activity, File file) {
        if (activity == null || file == null || !file.exists()) {
            Log.e(TAG, "Install APK fail, file not found => " + file);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(AndPermission.getFileUri(activity, file), "application/vnd.android.package-archive");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
            Log.d(TAG, "Install unknown apps not allowed yet, the installer will ask for it");
        }
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "Install APK fail => " + e.getMessage());
        }
    }
}
