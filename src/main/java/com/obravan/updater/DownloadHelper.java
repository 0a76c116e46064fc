/*
 * Downloads an APK into a local cache folder, checks its MD5 and starts installation, reporting
 * each stage to an optional listener as one of the EVENT_* codes. downloadAndInstallApp first
 * works out the target path, then reuses a cached file whose MD5 matches; otherwise it downloads
 * on a new background thread. The return value therefore reflects only the checks done before that
 * thread starts, and later outcomes arrive as listener events called from the thread. A cached or
 * downloaded file that fails the MD5 check is deleted.
 */
package com.obravan.updater;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.obravan.ISimpleEventListener;
import com.obravan.app.GameActivity;
import com.obravan.sdk.common.net.HttpUtils;
import com.obravan.sdk.common.net.ProgressListener;

import java.io.File;

public class DownloadHelper {
	private static final String TAG="ENJOY_GAME";
	public static final int EVENT_DOWNLOAD_ERROR = -1;					//下载出错
	public static final int EVENT_DOWNLOAD_VERIFY_FAIL = -2;			//下载文件校验错误
	public static final int EVENT_INSTALL_ERROR = -3;					//安装出错
	public static final int EVENT_DOWNLOAD_START = 1;					//开始下载
	public static final int EVENT_DOWNLOAD_PROGRESS = 2;				//下载进度 0-100
	public static final int EVENT_DOWNLOAD_SUCCESS = 3;					//下载成成功
	public static final int EVENT_INSTALL_START = 4;					//开始安装
	
	/**
	 * 
	 * @param url
	 * @param fileName
	 * @param eventListener
	 * 返回值
	 * 			-1  		出错
	 * 			-2			本地文件校验错误
	 * 			1(成功)		正常流程
	 */
	public static int downloadAndInstallApp(final GameActivity activity, final String url, final String fileName, final String md5Code, final ISimpleEventListener eventListener){
		if(activity == null || TextUtils.isEmpty(url) || TextUtils.isEmpty(fileName))
			return EVENT_DOWNLOAD_ERROR;
		
		// A null path (no usable cache directory, or the folder could not be created) returns
		// EVENT_DOWNLOAD_VERIFY_FAIL, the same code used for a checksum mismatch.
		final String localFilePath = getLocalFilePath(activity, fileName);
		if(TextUtils.isEmpty(localFilePath))
			return EVENT_DOWNLOAD_VERIFY_FAIL;
		
		// With no md5Code, checkLocalFile returns null, so the file is downloaded every time.
		File localFile = checkLocalFile(localFilePath, md5Code);
		if(localFile != null){
			Log.d(TAG, "Local File is Ready for install => " + url + " => " + localFilePath);
			
			if(eventListener != null){
				eventListener.onEvent(EVENT_INSTALL_START, null);
			}
			// The result of installApk is not checked on this path, and 1 is returned either way.
			ApkUtils.installApk(activity, localFile.getAbsolutePath());
			return 1;
		}
		
		// The download runs off the caller's thread, so listener callbacks come from this thread,
		// not the UI thread.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					Log.d(TAG, "Start Download => " + url + " => " + localFilePath);
					
					if(eventListener != null){
						eventListener.onEvent(EVENT_DOWNLOAD_START, null);
					}
					
					String filePath = HttpUtils.downloadFile(activity, url, localFilePath, new ProgressListener() {
						// The last percentage reported, kept separately for each download.
						private int progress = 0;
						
						@Override
						public void onReadyToInstall(LocalUpgradeInfo upgradeInfo) {}
						
						@Override
						public void onDownloadProgress(long downloadSize, long totalSize) {
							if(eventListener != null && downloadSize > 0 && totalSize > 0){
								// The percentage is computed in long arithmetic before the cast,
								// e.g. 3,500,000 of 10,000,000 bytes gives 35. It is reported only
								// after a rise of 10 points or at 100: after 30, 35 is skipped and
								// 41 is sent.
								int curProgress = (int)(100 * downloadSize / totalSize);
								if(curProgress - progress >= 10 || curProgress == 100){
									eventListener.onEvent(EVENT_DOWNLOAD_PROGRESS, String.valueOf(curProgress));
									progress = curProgress;
								}
							}
						}
						
						@Override
						public void onDownloadFinished() {}
						
						@Override
						public void onDownloadFailed() {}
						
						@Override
						public void onValidationFailed() {}
						
						@Override
						public void onMergeFailed() {}
					});
					
					Log.d(TAG, "Download Finished => " + filePath);
					if(TextUtils.isEmpty(filePath)){
						if(eventListener != null)
							eventListener.onEvent(EVENT_DOWNLOAD_ERROR, null);
						return;
					}
					File localFile = new File(filePath);
					if(!localFile.exists() || !localFile.isFile() || !localFile.canRead()){
						Log.e(TAG, "Download File Error => " + filePath);
						if(eventListener != null)
							eventListener.onEvent(EVENT_DOWNLOAD_ERROR, null);
						return;
					}
					
					//Validation
					if(!TextUtils.isEmpty(md5Code)){
						String downloadFileMD5 = SignUtils.getMD5(localFile);
						if(TextUtils.isEmpty(downloadFileMD5) || !downloadFileMD5.equalsIgnoreCase(md5Code)){
							Log.e(TAG, "Download Verify Fail : " + downloadFileMD5 + " <> " + md5Code);
							if(eventListener != null)
								eventListener.onEvent(EVENT_DOWNLOAD_VERIFY_FAIL, null);
							//删除文件
							localFile.delete();
							return;
						}
					}
					
					// SUCCESS and then INSTALL_START are sent in that order, before installApk is
					// called.
					if(eventListener != null){
						eventListener.onEvent(EVENT_DOWNLOAD_SUCCESS, null);
						eventListener.onEvent(EVENT_INSTALL_START, null);
					}
					
					if(!ApkUtils.installApk(activity, filePath)){
						if(eventListener != null)
							eventListener.onEvent(EVENT_INSTALL_ERROR, null);
					}
				} catch (Exception e) {
					Log.e(TAG, "downloadAndInstall Error => " + e.getMessage(), e);
					if(eventListener != null)
						eventListener.onEvent(EVENT_DOWNLOAD_ERROR, null);
				}
				
			}
		}).start();
		
		return 1;
	}
	
	/**
	 * 检查本地是否有校验相符的文件
	 * 
	 * @param filePath
	 * @param md5Code
	 * @return
	 */
	private static File checkLocalFile(String filePath, String md5Code){
		// Needs both a path and an MD5; a readable file whose hash is empty or different is
		// deleted, so the next download starts from nothing.
		if(!TextUtils.isEmpty(filePath) && !TextUtils.isEmpty(md5Code)){
			File localFile = new File(filePath);
			if(localFile.exists() && localFile.isFile() && localFile.canRead()){
				String localFileMD5 = SignUtils.getMD5(localFile);
				if(!TextUtils.isEmpty(localFileMD5) && localFileMD5.equalsIgnoreCase(md5Code)){
					return localFile;
				}
				
				localFile.delete();
			}
		}
		
		return null;
	}
	
	private static String getLocalFilePath(GameActivity activity, String fileName){
		String cacheLocaldir = null;
		// External storage is used when mounted or not removable: the app's external cache is
		// tried first, then the public Downloads directory if that is null (the
		// NullPointerException is caught). Otherwise the internal cache is used.
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()){
			try {
				cacheLocaldir = activity.getExternalCacheDir().getAbsolutePath();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if(TextUtils.isEmpty(cacheLocaldir)){
				try {
					cacheLocaldir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}else{
			try {
				cacheLocaldir = activity.getCacheDir().getAbsolutePath();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if(TextUtils.isEmpty(cacheLocaldir)){
			Log.e(TAG, "Local File Cache Path Not accessable.");
			return null;
		}
		
		// Files go in an "obravan" subfolder created on demand, e.g. "<cache>/obravan/game.apk".
		String localDir = cacheLocaldir + File.separator + "obravan";
		try {
			File dirFile = new File(localDir);
			if(!dirFile.exists() && !dirFile.mkdirs()){
				Log.e(TAG, "Local FilePath Create Error => " + localDir);
				return null;
			}
		} catch (Exception e) {
			Log.e(TAG, "Create local cache fold failed => " + localDir + " : " + e.getMessage());
			return null;
		}
		
		return localDir + File.separator + fileName;
	}
}
