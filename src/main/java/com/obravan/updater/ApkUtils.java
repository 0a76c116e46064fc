/*
 * Starts installs and uninstalls through the system package installer, and tracks which packages
 * are installed now or were seen before. installApk either hands the file to PermissionHelper when
 * a permission step is needed, or builds a VIEW intent with a readable file Uri and starts it only
 * when some activity resolves it; unInstallApp uses the same resolve-then-start check with a
 * DELETE intent. isAppInListInstalled checks a comma-separated list and records the first hit
 * through updateAppInstallHistory in the "apk_install_history" file, which isAppInstalledInHistory
 * reads back, so a package stays recorded after it is removed.
 */
package com.obravan.updater;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.obravan.app.GameActivity;
import com.obravan.permission.AndPermission;
import com.obravan.permission.PermissionHelper;

import java.io.File;
import java.util.List;

public class ApkUtils {
	private static final String TAG = "ENJOY_GAME";
	
	/**
	 * 安装app
	 * 
	 * @param file
	 *            apk文件
	 */
	private static Intent getInstallAppIntent(Activity activity, File file) {
		if (activity == null || file == null)
			return null;

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Lets the activity that handles the intent read the content Uri set below.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		// A null Uri means no Uri could be made for the file; installApk treats the null intent as
		// a failure.
		Uri data = AndPermission.getFileUri(activity, file);
		if (data == null) {
			return null;
		}

		Log.d(TAG, "Data Uri = > " + data.toString());
		activity.grantUriPermission(activity.getPackageName(), data, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setDataAndType(data, "application/vnd.android.package-archive");
		return intent;
	}
	
	public static boolean installApk(Activity activity, String apkfilepath){
		boolean result = false;
		// In this branch true only means the request was handed to PermissionHelper, not that
		// installation started; the file is not checked here.
		if(PermissionHelper.needRequestPermission(activity)){
			File file  = new File(apkfilepath);
			PermissionHelper.installApk(activity, file);
			result = true;
		}else{
			try {
				Intent intent = getInstallAppIntent(activity, new File(apkfilepath));
				if(intent == null){
					Log.e(TAG, "getInstallAppIntent Fail.");
					return false;
				}
				// Resolving first avoids an ActivityNotFoundException from startActivity; when
				// nothing handles the intent, result stays false.
				List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(intent, 0);
				if(resInfoList == null || resInfoList.size() <= 0){
					Log.e(TAG, "getUninstallAppIntent Intent Query Fail.");
				}else{
				    activity.startActivity(intent);
				    
				    result = true;
				}
			} catch (Exception e) {
				Log.e(TAG, "Install App Fail => " + e.getMessage());
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	/**
	 * 卸载app
	 * 
	 * @param packageName
	 *            apk包名称
	 */
	private static Intent getUninstallAppIntent(String packageName) {
		Intent intent = new Intent(Intent.ACTION_DELETE);
		// The data Uri has the form "package:<name>" and names the app to remove.
		intent.setData(Uri.parse("package:" + packageName));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	/**
	 * 卸载App
	 * 
	 * @param activity
	 * @param packageName
	 *            包名
	 */
	public static boolean unInstallApp(Activity activity, String packageName) {
		boolean result = false;
		try {
			Intent intent = getUninstallAppIntent(packageName);
			List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(intent, 0);
			if(resInfoList == null || resInfoList.size() <= 0){
				Log.e(TAG, "getUninstallAppIntent Intent Query Fail.");
			}else{
			    activity.startActivity(intent);
				
			    result = true;
			}
		} catch (Exception e) {
			Log.e(TAG, "UnInstall App Fail => " + e.getMessage());
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * 判断app是否已经安装
	 * 
	 * @return
	 */
	public static boolean isAppInstalled(Context context, String packageName) {
		if (context == null || TextUtils.isEmpty(packageName))
			return false;
		
		try {
			boolean hasInstalled = false;
			PackageManager pm = context.getPackageManager();
			// getApplicationInfo throws for a package that is not installed, which ends in the
			// catch and returns false, so the next line runs only for installed packages.
			ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
			hasInstalled = true;
			Log.i(TAG, "APP Info : " + packageName + " => " + appInfo.loadLabel(pm));
			return hasInstalled;
		} catch (Exception e) {
			// 抛出异常说明没有安装
		}
		
		return false;
	}

	/**
	 * 判断列表中的app是否有已经安装了
	 * @param context			上下文
	 * @param appList			包名称列表使用','分割
	 * @return
	 */
	public static boolean isAppInListInstalled(Context context, String appList) {
		if (context == null || TextUtils.isEmpty(appList))
			return false;
		
		boolean hasInstalled = false;
		// For "a.b, c.d" the parts are "a.b" and " c.d"; each is trimmed before the check, and the
		// loop stops at the first installed package.
		String[] packageArr = appList.split(",");
		for (String appName : packageArr) {
			if (isAppInstalled(context, appName.trim())) {
				hasInstalled = true;
				
				// Records the time only if the package has no entry yet, so the history keeps when
				// it was first seen.
				updateAppInstallHistory(context, appName);
				
				break;
			}
		}
		
		if (GameActivity.IS_DEBUG_MODE)
			Log.i(TAG, "Is AppInList Installed  => " + hasInstalled + " : " + appList);
		 
		return hasInstalled;
	}
	
	/**
	 * 检查app是否存在安装记录
	 * 
	 * @param context
	 * @param appList			包名列表使用','分割
	 * @return
	 */
	public static boolean isAppInstalledInHistory(Context context, String appList) {
		boolean result = false;
		
		if(context == null || TextUtils.isEmpty(appList))
			return false;
		
		try {
			SharedPreferences settings = context.getSharedPreferences("apk_install_history", Context.MODE_PRIVATE);
		
			String[] packageArr = appList.split(",");
			
			for (String appPackageName: packageArr) {
				// A stored time above 0 marks a package as seen; absent keys read as 0, and the
				// loop stops at the first match.
				if (settings.getLong(appPackageName, 0) > 0L) {
					result = true;
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	public static void updateAppInstallHistory(Context context, String appPackageName) {
		if(context == null || TextUtils.isEmpty(appPackageName))
			return;
		
		try {
			SharedPreferences settings = context.getSharedPreferences("apk_install_history", Context.MODE_PRIVATE);
			// An existing entry is kept, so the stored time stays the first moment the package was
			// seen installed.
			if (settings.getLong(appPackageName, 0) > 0L) {
				//已经有记录
				return;
			}
			SharedPreferences.Editor editor = settings.edit();
			long time = System.currentTimeMillis();
			
			editor.putLong(appPackageName, time);
			editor.apply();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
