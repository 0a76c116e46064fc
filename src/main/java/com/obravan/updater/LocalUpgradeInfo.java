/*
 * Holds the record of a downloaded upgrade package (version code, file path, MD5, description and
 * an ignored flag) and keeps it in the "upgrade_info" preferences file. loadLatestUpgradeInfo
 * rebuilds the record from those keys, isReady compares it with an UpdateInfo to decide whether
 * the stored file can be used, and clearUpgradeInfo overwrites it with empty values. The same file
 * holds a separate "patch_failed_version" key, written by savePatchFailedVersion and read by
 * isPatchFailed.
 */
package com.obravan.updater;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

public class LocalUpgradeInfo {
	private static final String TAG = "ENJOY_GAME";
	private int versionCode = 0;
	private String fileName = null;
	private String md5 = null;
	private String desc = null;
	private boolean isIngored=false;
	
	public LocalUpgradeInfo(){
		
	}
	
	public LocalUpgradeInfo(int versionCode, String fileName, String md5, String desc, boolean isIngored){
		super();
		this.versionCode = versionCode;
		this.fileName = fileName;
		this.md5 = md5;
		this.desc = desc;
		this.isIngored = isIngored;
	}
	
	
	public boolean isIngored() {
		return isIngored;
	}

	public void setIngored(boolean isIngored) {
		this.isIngored = isIngored;
	}

	public int getVersionCode() {
		return versionCode;
	}
	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getMd5() {
		return md5;
	}
	public void setMd5(String md5) {
		this.md5 = md5;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	
	@Override
	public String toString() {
		return "VersionCode = " + versionCode + " / FileName = " + fileName + " / MD5 = " + md5 + " / ignored = " + isIngored;
	}
	
	/**
	 * Needs a positive version and a non-empty name and MD5; the values written by
	 * clearUpgradeInfo fail this check.
	 */
	private boolean isValid(){
		return versionCode > 0 && !TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(md5);
	}
	
	/**
	 * Checks run in this order, and each failure logs and returns false: validity, exact version
	 * match, file existence, then size and MD5 against the UpdateInfo's full-package values.
	 * updateInfo must not be null.
	 */
	public boolean isReady(UpdateInfo updateInfo){
		if(!isValid()){
			Log.d(TAG, "Local Update Info is invalid.");
			return false;
		}
		
		if(getVersionCode() != updateInfo.getLatestVersionCode()){
			Log.d(TAG, "Local Update Version is out of date");
			return false;
		}
		
		File file = new File(getFileName());
		if(!file.exists()){
			Log.d(TAG, "Local Update File is not Found");
			return false;
		}
		
		long localFileSize = file.length();
		
		Log.d(TAG, "Check for Local Update Package...");
		boolean validationFileSize=localFileSize == updateInfo.getFullpackSize();
		// Compares the stored MD5 string with the expected one, ignoring case; the file's contents
		// are not hashed here.
		boolean validationFileMD5=getMd5().equalsIgnoreCase(updateInfo.getFullpackMd5());
		Log.d(TAG, "File Size Validation : " + validationFileSize + " => " + localFileSize + " / " + updateInfo.getFullpackSize());
		Log.d(TAG, "File MD5  Validation : " + validationFileMD5 + " => " + getMd5() + " / " + updateInfo.getFullpackMd5());
		if(validationFileSize && validationFileMD5){
			Log.d(TAG, "Local Patch is Ready for service");
			return true;
		}else{
			Log.d(TAG, "File Validation Fail");
			return false;
		}
	}
	
	public static void clearUpgradeInfo(Context context){
		// Writes version 0 and empty strings instead of removing the keys, so a later load gives a
		// record that isValid rejects.
		LocalUpgradeInfo localUpgradeInfo = new LocalUpgradeInfo(0, "", "", "", false);
		saveUpgradeInfo(context, localUpgradeInfo);
	}
	
	public static void saveUpgradeInfo(Context context, LocalUpgradeInfo localUpgradeInfo){
		try {
			SharedPreferences settings = context.getSharedPreferences("upgrade_info", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("version_code", localUpgradeInfo.getVersionCode());
			editor.putString("file_name", localUpgradeInfo.getFileName());
			editor.putString("file_md5", localUpgradeInfo.getMd5());
			editor.putString("desc", localUpgradeInfo.getDesc());
			editor.putBoolean("ignored", localUpgradeInfo.isIngored());
			// commit() writes synchronously and returns only when done, unlike the apply() used
			// elsewhere.
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static LocalUpgradeInfo loadLatestUpgradeInfo(Context context){
		try {
			// Missing keys give version 0 and null strings, which isReady treats as invalid; null
			// is returned only when reading throws.
			LocalUpgradeInfo localUpgradeInfo = new LocalUpgradeInfo();
			SharedPreferences settings = context.getSharedPreferences("upgrade_info", Context.MODE_PRIVATE);
			localUpgradeInfo.setVersionCode(settings.getInt("version_code", 0));
			localUpgradeInfo.setFileName(settings.getString("file_name", null));
			localUpgradeInfo.setMd5(settings.getString("file_md5", null));
			localUpgradeInfo.setDesc(settings.getString("desc", null));
			localUpgradeInfo.setIngored(settings.getBoolean("ignored", false));
			
			Log.d(TAG, "Local Upgrade Info : " + localUpgradeInfo.toString());
			
			return localUpgradeInfo;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	public static boolean isPatchFailed(Context context, int versionCode){
		try {
			// 如果指定版本存在patch失败的记录则表示Patch失败
			SharedPreferences settings = context.getSharedPreferences("upgrade_info", Context.MODE_PRIVATE);
			// Only one failed version is remembered; with nothing saved, the default 0 matches
			// only a versionCode of 0.
			return settings.getInt("patch_failed_version", 0) == versionCode;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Load Download Info Error : " + e.getMessage());
		}
		return false;
	}
	
	public static void savePatchFailedVersion(Context context, int versionCode){
		try {
			// 记录patch失败的版本
			SharedPreferences settings = context.getSharedPreferences("upgrade_info", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// Replaces any version recorded before, so only the latest failure is kept.
			editor.putInt("patch_failed_version" , versionCode);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
