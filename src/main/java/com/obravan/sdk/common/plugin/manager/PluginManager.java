/*
 * Checks a server for a newer version of a plugin app, asks the user, then downloads and installs
 * it and reports the outcome to an IPluginInstallCallback. checkPluginForUpdate records the
 * installed version and starts CheckVersionTask on a new thread. That task stores the parsed
 * server info in plugInfo and posts a message to a main-thread Handler, which shows the update
 * dialog or an error toast. Choosing the positive button runs startDownload, whose worker thread
 * downloads through DownLoadManager and calls installApk; installApk listens for package
 * broadcasts before it launches the system installer. plugInfo is assigned before the message is
 * posted, so the dialog and the receiver read the server info from the latest check.
 */
package com.obravan.sdk.common.plugin.manager;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PluginManager {
	
	private static final String TAG = "ddzplugin";

    //更新版本的状态
    private final int PLUGIN_UPDATE_NONE = 0;//不更新
    private final int PLUGIN_UPDATE_CLIENT = 1;//更新版本

    private final int PLUGIN_UPDATE_GETINFO_ERROR = 2;//获取服务器信息失败
    
    private final int PLUGIN_UPDATE_SDCARD_ERROR = 3;//SDCard不可用
    
    private final int PLUGIN_UPDATE_DOWNLOAD_ERROR = 4;//下载新版本失败
    
    private UpdataInfo plugInfo;
    
    /**
     * Set by checkPluginForUpdate before the check thread starts, so the task compares against the
     * version installed at that moment.
     */
    private int localVersionCode = 0;//本地当前版本信息
    private Context mContext = null;
    
    private String mPluginCheckUrl = null;
    
    private IPluginInstallCallback mCallback = null;
    
    private Handler handler = null;
    
    public PluginManager(Context ctx, String pluginCheckUrl, IPluginInstallCallback callback) {
    	mContext = ctx;
    	mPluginCheckUrl = pluginCheckUrl;
    	mCallback = callback;
    	
    	// Bound to the main looper so messages posted from the check and download threads show
    	// dialogs and toasts on the UI thread; PLUGIN_UPDATE_NONE is ignored.
    	handler = new Handler(ctx.getMainLooper()){
    		@Override  
            public void handleMessage(Message msg) {  
                super.handleMessage(msg);               
                switch(msg.what){
                	case PLUGIN_UPDATE_NONE:
                		break;
	                case PLUGIN_UPDATE_CLIENT:
	                	//对话框通知用户升级程序
	                	showUpdateDialog();
	                	break;
	                case PLUGIN_UPDATE_GETINFO_ERROR:
	                // All three error codes share one toast.
	                case PLUGIN_UPDATE_SDCARD_ERROR:
	                case PLUGIN_UPDATE_DOWNLOAD_ERROR:
	                	Toast.makeText(mContext, "插件下载出错，请稍后再试!", Toast.LENGTH_LONG).show();
	                	break;
                }
            }
    	};
    }
    
    /** 
     * 返回插件的版本号 
     */  
    public int getPluginVersionCode(String pkg) {  
        // Any failure, including the package not being installed, leaves 0. A missing plugin
        // therefore counts as version 0, and any server version of 1 or more offers an update.
        int versionCode = 0;  
        try {  
            // ---get the package info---  
            PackageManager pm = mContext.getPackageManager();  
            PackageInfo pi = pm.getPackageInfo(pkg, 0);              
            versionCode = pi.versionCode;  
            
        } catch (Exception e) {  
        }
        
        return versionCode;  
    }  
    
    /*
     * 弹出对话框通知用户更新程序
     * 弹出对话框的步骤：
     *  1.创建alertDialog的builder.
     *  2.要给builder设置属性, 对话框的内容,样式,按钮
     *  3.通过builder 创建一个对话框
     *  4.对话框show()出来  
     */  
    protected void showUpdateDialog() {
        // Reads plugInfo, which CheckVersionTask assigned before posting PLUGIN_UPDATE_CLIENT.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("发现新插件");
        builder.setMessage(plugInfo.getDescription());
        //当点确定按钮时从服务器上下载 新的apk 然后安装   
        builder.setPositiveButton("开始", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startDownload();
            }
        });
        //当点取消按钮时不做处理
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    
    /*
     * 开始下载
     * 
     *  1.创建一个下载对话框
     *  2.确定SD卡存在
     *  3.显示对话框
     *  4.开启分线程下载
     *  5.睡眠一秒
     *  6.安装apk
     *  7.关闭对话框
     */
    protected void startDownload() {
        final ProgressDialog pd;
        pd = new ProgressDialog(mContext);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMessage("正在下载");
        //判断SD卡是否可用
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            // Without mounted storage, the progress dialog is never shown and the error toast
            // appears instead.
            Message msg = new Message();
            msg.what = PLUGIN_UPDATE_SDCARD_ERROR;
            handler.sendMessage(msg);
            return;
        }
        
        pd.show();
        // Download and install run off the UI thread. Any exception, including one rethrown by
        // installApk when no activity can open the package, dismisses the dialog and posts the
        // download error.
        new Thread(){
            @Override
            public void run() {
                try {
                	File file = DownLoadManager.getFileFromServer(plugInfo.getUrl(), pd);
                    sleep(1000);
                    installApk(file, mCallback);
                    pd.dismiss(); //结束掉进度条对话框
                } catch (Exception e) {
                	pd.dismiss(); //结束掉进度条对话框
                    Message msg = new Message();
                    msg.what = PLUGIN_UPDATE_DOWNLOAD_ERROR;
                    handler.sendMessage(msg);
                    e.printStackTrace();
                }
            }}.start();
    }
    
    protected void installApk(File file, final IPluginInstallCallback callback) {
    	
    	// Registered before the installer starts, so the broadcast cannot arrive before the
    	// listener exists. It acts only on broadcasts for callback.getPackageName() and
    	// unregisters after the first one it acts on; broadcasts for other packages leave it
    	// registered.
    	BroadcastReceiver mReceiver = new BroadcastReceiver() {
			  @Override
			  public void onReceive(Context context, Intent intent) {
				  Uri mUri = intent.getData();
				  // For a package: URI, the scheme-specific part is the package name.
				  String pname = mUri.getSchemeSpecificPart();
				  Log.d(TAG, "Package Broadcast onReceive : " + intent.getAction() + " >>> " + pname + " [ " + callback.getPackageName() + " ] ");
				  
				  if (!pname.equals(callback.getPackageName())){
					  return;
				  }

				  // an update is removed and added before it is replaced: only the replaced broadcast counts
				  if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false) && !Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
					  return;
				  }

				  // A fresh install arrives as ADDED without EXTRA_REPLACING and triggers onAdded.
				  // An update arrives as REMOVED and ADDED with EXTRA_REPLACING, both skipped
				  // above, and then as REPLACED, which triggers onReplaced.
				  if(Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())){
					  Log.d(TAG, "Package Added => " + pname);
					  if(callback != null) callback.onAdded(plugInfo.isNeedRestart());
				  }
				  
				  if(Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())){
					  Log.d(TAG, "Package Removed => " + pname);
					  if(callback != null) callback.onRemoved(plugInfo.isNeedRestart());
				  }

				  if(Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())){
					  Log.d(TAG, "Package Replaced => " + pname);
					  if(callback != null) callback.onReplaced(plugInfo.isNeedRestart());
				  }

				  mContext.unregisterReceiver(this);
			  }
    	};
        
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		// Package broadcasts carry a package: data URI, so the filter needs this scheme to match
		// them.
		filter.addDataScheme("package");
		mContext.registerReceiver(mReceiver, filter);
		
		Log.d(TAG, "Start Plugin install => " + file.getAbsolutePath());
    	
        Intent intent = new Intent();
        //执行动作
        intent.setAction(Intent.ACTION_VIEW);
        //执行的数据类型
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        try {
            mContext.startActivity(intent);
        } catch (RuntimeException e) {
            // Removes the listener when the installer cannot be launched, then rethrows so
            // startDownload reports a download error.
            mContext.unregisterReceiver(mReceiver);
            throw e;
        }
    }
    
    
	/**
	 * Inner class, so it can write plugInfo and read localVersionCode and mPluginCheckUrl of its
	 * PluginManager; it blocks on the network, so it is started on its own thread.
	 */
	public class CheckVersionTask implements Runnable{
	    
        public void run() {
            try {  
                //插件检查地址
                String path = mPluginCheckUrl;
                
                URL url = new URL(path);
                //创建连接
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(5 * 1000);                 

                //获取服务器传过来的xml文件资源
                InputStream is =conn.getInputStream();
                //将xml的流解析成我们的工具类的服务器版本对象供我们使用
                plugInfo = UpdataInfoParser.getUpdateInfo(is);
                //服务器版本和本地版本进行比较, 服务器版本 > 本地版本时提示更新
                if (plugInfo.getVersion() <= localVersionCode){
                    // A server version not above the local one, e.g. 3 against an installed 3,
                    // posts NONE; 4 against 3 takes the else branch and posts CLIENT.
                    Message msg = new Message();
                    msg.what = PLUGIN_UPDATE_NONE;
                    handler.sendMessage(msg);
                } else{
                    Message msg = new Message();
                	msg.what = PLUGIN_UPDATE_CLIENT;
                	handler.sendMessage(msg);
                }
                } catch (Exception e) {
                    // Any failure in the check, from a bad URL to a network or parse error,
                    // becomes the same GETINFO_ERROR toast.
                    Message msg = new Message();
                    msg.what = PLUGIN_UPDATE_GETINFO_ERROR;
                    handler.sendMessage(msg);
                    e.printStackTrace();
                }
            }
	}
    
    /*
     * 检测插件更新
     */
    public void checkPluginForUpdate(String pkg) {
    	/* 
    	 * 获取本地插件版本信息
         */  
    	localVersionCode = getPluginVersionCode(pkg);
    	
    	Log.d(TAG, "Plugin Version Code = " + localVersionCode);
        
    	/* 
         * 从服务器获取版本信息并提示升级
         */ 
        CheckVersionTask cv = new CheckVersionTask();
        // Each call starts a new check thread, and its result comes back through handler.
        new Thread(cv).start();
    }

}
