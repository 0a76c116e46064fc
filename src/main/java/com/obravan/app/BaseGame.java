/*
 * Bridges a Cocos2d-x Lua game to Android services and to the channel SDK that subclasses supply.
 * Public static methods take Lua function handles as ints. Pay, login, validate, image and toast
 * requests are posted to a main-looper Handler, which calls the abstract sdk* hooks or runs the UI
 * steps. Results go back to Lua on the GL thread through Cocos2dxLuaJavaBridge, and each handle is
 * released after use. State is shared through static fields: s_instance and myHandler, the session
 * fields filled by MyApiRequestListener, and the IMAGE_* fields carried across the avatar pick,
 * crop and upload chain. onCreate must have run before any static method that dereferences
 * s_instance or myHandler.
 */
package com.obravan.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.obravan.account.AccountInfo;
import com.obravan.account.AccountManager;
import com.obravan.config.ExConfigUpdater;
import com.obravan.net.Api;
import com.obravan.net.Hosts;
import com.obravan.payment.UserInfo;
import com.obravan.permission.Action;
import com.obravan.permission.AndPermission;
import com.obravan.permission.PermissionHelper;
import com.obravan.plugins.push.PushManager;
import com.obravan.sdk.common.net.ApiRequestListener;
import com.obravan.sdk.common.net.UploadUtils;
import com.obravan.sdk.common.plugin.manager.DownLoadManager;
import com.obravan.sdk.common.utils.BaseUtils;
import com.obravan.sdk.common.utils.DeviceID;
import com.obravan.sdk.common.utils.MobileNetworkOperators;
import com.obravan.sdk.common.utils.PrefUtil;
import com.obravan.sdk.common.utils.Utils;
import com.obravan.updater.UpdateAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract activity that keeps one static instance and one static handler, so static entry points
 * can reach it. Subclasses provide hosts, login, pay, validation, the game center and capability
 * answers.
 */
public abstract class BaseGame extends Cocos2dxActivity {
    /**
     * Set by setGameMode. When true, a successful validation also shows a toast.
     */
    public static boolean IS_DEBUG_MODE = false;

    /**
     * Number of extra validate attempts that MSG_RETRY_VALIDATE allows before the login callback
     * gets RESULT_FAIL. validateRetryTime counts them and is reset on success or once they run
     * out.
     */
    private static final int MAX_RETRY = 3;
	/**
	 * Delay in milliseconds before the handler delivers pay, login and validate messages. Because
	 * these are posted rather than called directly, the SDK hooks run on the main looper.
	 */
	private static final int SDK_CALL_DELAY = 100;
	
	/**
	 * Message codes switched on in initHandler. The values are not in order, but each must stay
	 * unique or two cases would collide.
	 */
	protected static final int MSG_VALIDATE = 1;
	protected static final int MSG_RETRY_VALIDATE = 3;
	protected static final int MSG_LAZY_LAUNCH = 2;
	protected static final int MSG_START_PAY = 4;
    protected static final int MSG_SDK_LOGIN = 9;
    protected static final int MSG_SELECT_IMAGE = 5;
    protected static final int MSG_IMAGE_UPLOAD = 6;
    protected static final int MSG_UPDATE = 7;
    protected static final int MSG_SHOW_TOAST = 99;

    /**
     * One request code for every permission request and for the app settings screen.
     * onActivityResult handles it even when the result is RESULT_CANCELED.
     */
    public static final int PERMISSION_ACTION_REQUEST = 81;

	/**
	 * Request codes for the avatar chain. A gallery pick or a camera capture both lead to a crop
	 * (ZOOM), and the crop result starts the upload.
	 */
	private static final int IMAGE_ACTION_PICK = 91;
	private static final int IMAGE_ACTION_CAPTURE = 92;
	private static final int IMAGE_ACTION_ZOOM = 93;

	/**
	 * File names inside IMAGE_PATH. The camera writes the first, the crop writes the second, and
	 * the re-encoded JPEG that gets uploaded goes to IMAGE_AVATAR.
	 */
	private static final String IMAGE_CAMERA_TMP = "tmp.jpg";
	private static final String IMAGE_CAMERA_TMP2 = "tmp2.jpg";
	private static final String IMAGE_AVATAR = "avatar.jpg";

	/**
	 * Hold one avatar selection from selectImage until onActivityResult. A second selection
	 * started before the first ends overwrites them. IMAGE_HEIGHT copies the default width only at
	 * class load; selectImage sets both.
	 */
	private static String IMAGE_PATH = "";
	private static int IMAGE_WIDTH = 88;
	private static int IMAGE_HEIGHT = IMAGE_WIDTH;
	private static String IMAGE_USERNAME = "";
	private static String IMAGE_MEMBERID = "";
	private static String IMAGE_TOKEN = "";

	/**
	 * Orders whose id starts with this prefix skip the user checks in startPay.
	 */
	private static final String SINGLE_PLAYER_ORDERID_PREFIX = "0";

	/**
	 * Assigned at the start of onCreate. Most static methods dereference it without a null check;
	 * only some of them test for null first.
	 */
	protected static BaseGame s_instance = null;
	/**
	 * Result codes sent to Lua as strings. RESULT_FAIL is used by the pay and login error
	 * callbacks, and RESULT_LOGIN_CANCEL is used when validation returns error 151.
	 */
	public static final int RESULT_SUCCESS = 1;
	public static final int RESULT_SUCCESS_NEED_NOTIFY = 0;
	public static final int RESULT_OFFLINE_LOGIN_SUCCESS = 2;
	public static final int RESULT_LOGIN_CANCEL = 3;
	public static final int RESULT_LOGIN_CANCEL_AND_CLEANUP = 4;

	public static final int RESULT_FAIL = -1;
	public static final int RESULT_FAIL_TOKEN = -2;
	public static final int RESULT_FAIL_LOGIN = -3;

	/**
	 * Session state. MyApiRequestListener.onSuccess fills it, and luaCallbackLogout(true) clears
	 * it.
	 */
	public static boolean s_isUserValidated = false;

	public static String s_uid = null;
	public static String s_uname = null;
    public static String s_refreshToken = null;
	public static String s_accessToken = null;
	public static boolean s_isReg = false;
	public static String s_thirdUid = null;
	public static String s_thirdUname = null;
	public static String s_thirdAvatar = null;

	public static String s_thirdUSex = null;
	public static String s_thirdUNick = null;

	/**
	 * Pending Lua function handles, where 0 means none. LuaCallback serves payments and
	 * LuaCallback_LOGIN serves login and the game center. Each handle is released right after the
	 * call that uses it.
	 */
	protected static int LuaCallback = 0;
	protected static int LuaCallback_LOGIN = 0;

	protected static final String TAG = "ENJOY_GAME";

	/**
	 * Created in onCreate on the main looper. The static posters assume it exists; only showToast
	 * checks it for null.
	 */
	protected static Handler myHandler = null;
	private static int validateRetryTime = 0;

	/**
	 * Created in onResume and unregistered in onPause. The battery receiver being non-null marks
	 * that both receivers are registered.
	 */
	private BroadcastReceiver mBatteryBroadcastReceiver = null;
	private BroadcastReceiver mWifiBroadcastReceiver = null;
	/**
	 * Cached storage root. An empty value means not yet found or the last check failed, so
	 * getSDCardPath checks again.
	 */
	private static String _sdcard_path = null;

	/**
	 * Battery percentage, which stays 100 until the first battery broadcast. wifiLevel holds 0 to
	 * 4 from calculateSignalLevel with five levels and starts at 1.
	 */
	private static int batteryLevel = 100;
	private static int wifiLevel = 1;

    // #############################################################################
    // 基类内部实现方法及成员
    // #############################################################################
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so static calls made during the engine's own setup
        // already find the instance.
        s_instance = this;
        super.onCreate(savedInstanceState);

        // The handler must exist before the delayed MSG_UPDATE below and before any static poster
        // can run.
        myHandler = initHandler(this);
        initHosts();

        Log.d(TAG, ">>> GAMEID        => " + BaseUtils.getGameID(this));
        Log.d(TAG, ">>> CPID          => " + BaseUtils.getCPID(this));
        Log.d(TAG, ">>> WO_CHANNEL    => " + BaseUtils.getWOChannelNumber(this));
        Log.d(TAG, ">>> EGAME_CHANNEL => " + BaseUtils.getEGameChannelNumber(this));
        Log.d(TAG, ">>> RELEASE_DATE  => " + BaseUtils.getReleaseDate(this));

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        setCutoutMode();

        // 定时检查更新
        myHandler.sendEmptyMessageDelayed(BaseGame.MSG_UPDATE, 5000);

        // Asks at startup for the permission set PermissionHelper needs, using
        // PERMISSION_ACTION_REQUEST, with no granted or denied action.
        if(PermissionHelper.needRequestPermission(this)){
            PermissionHelper.requestPermissions(
                    this, "为保障正常运行，请赐予所需权限",
                    PermissionHelper.NECESSARY_PERMISSIONS,
                    null, null, PERMISSION_ACTION_REQUEST);
        }
    }

    /**
     * Builds the welcome text from the subclass's service phone and QQ hooks.
     */
    protected String getFeedBackWelcomInfo(){
        return "客服电话" + getServiceTel() + "客服QQ:" + getServiceQQ();
    }

    /**
     * Called in onCreate after the handler is created and before the first update check is posted.
     */
    protected abstract void initHosts();

	/**
	 * The four public pay variants all funnel into the protected startPay. The fast flag picks
	 * sdkFastPay in the handler, and gwid defaults to 0.
	 */
	public static void startPay(String orderId, String chargePoint, String uid, String uname, String goodName,
			String token, String goodNum, int callback){
		startPay(orderId, chargePoint, uid, uname, goodName, token, goodNum, callback, false, 0);
	}

	public static void startPay(int gwid, String orderId, String chargePoint, String uid, String uname, String goodName,
							  String token, String goodNum, int callback){
		startPay(orderId, chargePoint, uid, uname, goodName, token, goodNum, callback, false, gwid);
	}

	public static void startFastPay(String orderId, String chargePoint, String uid, String uname, String goodName,
				String token, String goodNum, int callback){
		startPay(orderId, chargePoint, uid, uname, goodName, token, goodNum, callback, true, 0);
	}

	public static void startFastPay(int gwid, String orderId, String chargePoint, String uid, String uname, String goodName,
								String token, String goodNum, int callback){
		startPay(orderId, chargePoint, uid, uname, goodName, token, goodNum, callback, true, gwid);
	}

	/**
	 * Checks the request, packs it into a MSG_START_PAY bundle and posts it. If a check fails, the
	 * callback receives "-1" at once and LuaCallback is cleared.
	 */
	protected static void startPay(String orderId, String chargePoint, String uid, String uname, String goodName,
									String token, String goodNum, int callback, boolean fast, int gwid) {

		Log.d(TAG, "开始购买........................");

		// The token is stored before any check, so it is updated even when the order is then
		// rejected.
		PrefUtil.setAccessToken(s_instance.getApplicationContext(), token);
		LuaCallback = callback;
		// For example, "6" passes, while "0", "-1", "abc" or an empty string show a toast and
		// fail.
		if (!checkPayMoney(chargePoint)) {
			setLuaCallbackError();
			return;
		}
		// An order id starting with "0" skips the user checks. A null orderId would throw inside
		// startsWith.
		if (!isSinglePayOrder(orderId) && !checkUserParam(uid, uname, token)) {
			setLuaCallbackError();
			return;
		}

		Message msg = new Message();
		msg.what = MSG_START_PAY;
		Bundle bundle = new Bundle();
		bundle.putString("orderid", orderId);
		// This parse cannot throw here, because checkPayMoney has already parsed the same string.
		bundle.putDouble("amount", Double.parseDouble(chargePoint));
		bundle.putString("uid", uid);
		bundle.putString("uname", uname);
		bundle.putString("itemid", goodNum);
		bundle.putString("itemname", goodName);
		bundle.putString("token", token);
		bundle.putBoolean("isfast", fast);
		bundle.putInt("gwid", gwid);
		msg.setData(bundle);
		// Delivered to the MSG_START_PAY case on the main looper after SDK_CALL_DELAY.
		myHandler.sendMessageDelayed(msg, SDK_CALL_DELAY);
	}

	/**
	 * Returns false, with a toast, for an empty, non-numeric or non-positive amount.
	 */
	static boolean checkPayMoney(String price) {
		if (TextUtils.isEmpty(price)) {
			Toast.makeText(BaseGame.s_instance, "亲,你肯定没有填支付金额啊!", Toast.LENGTH_SHORT).show();
			return false;
		}
		try {
			double money = Double.parseDouble(price);
			if (money <= 0) {
				Toast.makeText(BaseGame.s_instance, "亲,支付金额必须大于0吧!", Toast.LENGTH_SHORT).show();
				return false;
			}
		} catch (NumberFormatException e) {
			Toast.makeText(BaseGame.s_instance, "亲,支付金额填写有误!", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/**
	 * userid must parse as a positive int; for example "12345" passes, while "0", "abc", null or a
	 * value beyond int range fail. userName and userToken must be non-empty. Every failure shows
	 * the same re-login toast.
	 */
	static boolean checkUserParam(String userid, String userName, String userToken) {
		int uid;
		try {
			uid = Integer.parseInt(userid);
		} catch (Exception e) {
			Toast.makeText(BaseGame.s_instance, "亲,请重新登录!", Toast.LENGTH_SHORT).show();
			return false;
		}
		if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(userToken) || uid <= 0) {
			Toast.makeText(BaseGame.s_instance, "亲,请重新登录!", Toast.LENGTH_SHORT).show();
			System.out.println("USERNAME:" + userName);
			System.out.println("TOKEN EMPTY:" + TextUtils.isEmpty(userToken));
			return false;
		}
		return true;
	}

	protected static boolean isSinglePayOrder(String orderId) {
		return orderId.startsWith(SINGLE_PLAYER_ORDERID_PREFIX);
	}

	/**
	 * Stores the login callback, then posts the trimmed credentials to MSG_SDK_LOGIN. A null
	 * argument throws at trim before anything is posted. The result reaches Lua later through
	 * luaCallbackLogin.
	 */
	public static void startLogin(String memberId, String userName, String password, int loginMode, int callback) {
		Log.d(TAG, "***********startLogin****************");
		LuaCallback_LOGIN = callback;
		Message msg = new Message();
		msg.what = MSG_SDK_LOGIN;
		Bundle bundle = new Bundle();
		bundle.putString("memberid", memberId.trim());
		bundle.putString("username", userName.trim());
		bundle.putString("password", password.trim());
		bundle.putInt("loginmode", loginMode);
		msg.setData(bundle);
		myHandler.sendMessageDelayed(msg, SDK_CALL_DELAY);
	}

	/**
	 * Sets the login callback and calls the subclass's game center on the UI thread. The center's
	 * outcome then goes through the same login callback path.
	 */
	public static void showCenter(final int callback) {
		s_instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LuaCallback_LOGIN = callback;
				s_instance.sdkGameCenter();
			}

		});
	}

	public static void setMemberId(String memberId) {
		BaseGame.s_uid = memberId;
	}

    // 启动版本检查
    public static void forceUpdate(){
        Log.d(TAG, "***********Check Update****************");
        // Runs the updater with no parameters and false. The MSG_UPDATE posted five seconds after
        // onCreate also ends here.
        UpdateAgent.getInstance().checkUpdate(s_instance, null, false, null);
    }

    // 更新离线配置
    public static void updateOfflineConfig(){
        Log.d(TAG, "***********OfflineConfig Update****************");
        ExConfigUpdater.checkUpdate(s_instance);
    }

    public static String getOfflineConfig(){
        // A missing local config is returned to the caller as an empty string.
        String config = ExConfigUpdater.getLocalConfig(s_instance);
        if(config == null){
            config = "";
        }
        return config;
    }

    /**
     * If param is not valid JSON, obj stays null and the update check still runs, passing null and
     * true.
     */
    public static void checkNewVersion(String param){
        Log.d(TAG, "========== Check New Version => " + param);
        JSONObject obj = null;
        try {
            obj = new JSONObject(param);
        }catch (Exception e){
            Log.e(TAG, "checkNewVersion param error => " + e.getMessage());
            e.printStackTrace();
        }
        UpdateAgent.getInstance().checkUpdate(s_instance, obj, true, null);
    }

	public static String getCPID(){
		return BaseUtils.getCPID(s_instance.getApplicationContext());
	}
	
	/**
	 * These delegate to the subclass hooks that report pay confirm mode, online and SMS payment
	 * support, and the app name.
	 */
	public static int getPayConfirmMode() {
		return s_instance.getCurrentPayConfirmMode();
	}

	public static int isSupportOnlinePayment(){
		return s_instance.supportOnlinePayment();
	}

	public static int isSupportSmsPayment(){
		return s_instance.supportSmsPayment();
	}

	public static String getGameName(){
		return s_instance.getAppName();
	}

	/**
	 * notifyExit only finishes the activity. exitProcess stops background music and effects first,
	 * then ends the process.
	 */
	public static void notifyExit() {
		Log.d(TAG, "***************Bye****************");
		s_instance.finish();
	}

	public static void exitProcess() {
		Log.d(TAG, "***************Stop Music****************");
		Cocos2dxHelper.stopBackgroundMusic();
		Cocos2dxHelper.stopAllEffects();

		Log.d(TAG, "***************TerminateProcess****************");
		Cocos2dxHelper.terminateProcess();
	}

	public static String getVersionName() {
		return BaseUtils.getVersionName(s_instance.getApplicationContext());
	}

	public static String getVersionCode() {
		return String.valueOf(BaseUtils.getVersionCode(s_instance.getApplicationContext()));
	}

	public static String getAppMeta(String key) {
		// Any meta value is returned through toString, and a missing one as an empty string.
		Object value = BaseUtils.getAppMeta(s_instance, key);
		if (value != null)
			return value.toString();
		return "";
	}

	public static int getOSVersion() {
		return BaseUtils.getOsVersion();
	}

	public static String getGameID() {
		String id = BaseUtils.getGameID(s_instance);

		return id == null ? "" : id;
	}

	public static String getICCID() {
		String iccid = MobileNetworkOperators.getICCID();
		// A null ICCID is reported as "0".
		return iccid == null ? "0" : iccid;
	}

	public static String getChannelID() {
		String channelId = s_instance.getCurrentChannelID();

		return channelId == null ? "unknown" : channelId;
	}

	/**
	 * Any failure is swallowed, such as a missing vibrator service or a denied permission.
	 */
	public static void doVibrate(int milliseconds) {
		try {
			Vibrator vibrator = (Vibrator) s_instance.getApplicationContext().getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(milliseconds);
		} catch (Exception e) {
		}
	}

	/**
	 * Registers both receivers once per resume. The null check stops a double registration.
	 * Battery-changed is a sticky broadcast, so the current level arrives as soon as the receiver
	 * is registered.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (mBatteryBroadcastReceiver == null) {
			try {
				mBatteryBroadcastReceiver = newBatteryBroadcastReceiver();
				mWifiBroadcastReceiver = newWifiBroadcastReceiver();
				registerReceiver(mBatteryBroadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
				registerReceiver(mWifiBroadcastReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Each unregister is tried on its own, so a failure in one does not skip the other. Setting
	 * the fields to null lets the next onResume register again. The levels keep their last values
	 * while paused.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (mBatteryBroadcastReceiver != null) {
			try {
				unregisterReceiver(mBatteryBroadcastReceiver);
			} catch (Throwable e) {
			}
			try {
				unregisterReceiver(mWifiBroadcastReceiver);
			} catch (Throwable e) {
			}
			mBatteryBroadcastReceiver = null;
			mWifiBroadcastReceiver = null;
		}
	}

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // Replaces the stored intent, so getLaunchSchema reads the URI of the newest launch rather
        // than the first one.
        setIntent(intent);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

	/**
	 * Returns false, and does nothing, for a handle of 0 or less. Otherwise it posts to the GL
	 * thread, calls the Lua function with the string, then releases it, so the handle must not be
	 * used again.
	 */
	protected static boolean luaCallback(final int function, final String result) {
		if (function <= 0) {
			Log.e(TAG, " callback is null");
			return false;
		}
		s_instance.runOnGLThread(new Runnable() {
			public void run() {
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(function, result);
				Cocos2dxLuaJavaBridge.releaseLuaFunction(function);
			}

		});
		return true;
	}

	/**
	 * Clears LuaCallback only when the call was dispatched. All callers pass LuaCallback itself.
	 */
	protected static void setLuaCallback(int function, String result) {
		Log.d(TAG, "setLuaCallback ========" + result);
		if (luaCallback(function, result)) {
			LuaCallback = 0;
		}
	}

	public static void luaCallbackLoginError() {
	    luaCallbackLoginError(RESULT_FAIL);
	}

	/**
	 * Sends {"result":"<code>"} through luaCallbackLogin; for example, the no-argument form sends
	 * "-1".
	 */
	public static void luaCallbackLoginError(int errCode){
	    JSONObject json = new JSONObject();
        try {
            json.put("result", String.valueOf(errCode));
            luaCallbackLogin(json.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
	}

	/**
	 * Reads and clears LuaCallback_LOGIN before dispatching, so a second call for the same login
	 * finds 0 and only logs.
	 */
	public static void luaCallbackLogin(String result) {
		Log.d(TAG, "setLuaCallbackLogin ========" + result);
		final int function = LuaCallback_LOGIN;
		if (function <= 0) {
			Log.e(TAG, " callback login is null");
			return;
		}
		LuaCallback_LOGIN = 0;
		luaCallback(function, result);
	}
	
	/**
	 * Drops a pending login callback without calling it, releasing the handle on the GL thread.
	 */
	public static void luaCallbackLoginRelease() {
		final int function = LuaCallback_LOGIN;
		if(function <= 0){
			return;
		}
		LuaCallback_LOGIN = 0;
		s_instance.runOnGLThread(new Runnable() {
			public void run() {
				Cocos2dxLuaJavaBridge.releaseLuaFunction(function);
			}
		});
	}

	/**
	 * On success, clears every session field. Either way, on the GL thread it releases any pending
	 * login callback, then calls the global Lua function SDKLogout with "1" or "0".
	 */
	public static void luaCallbackLogout(final boolean success) {
	    if (success) {
	        // 清除会话状态
	        s_isUserValidated=false;
            s_thirdUid = null;
            s_thirdUname = null;
            s_thirdAvatar = null;
            s_uid = null;
            s_uname = null;
            s_accessToken = null;
            s_refreshToken = null;
        }
		s_instance.runOnGLThread(new Runnable() {
			public void run() {
				if (LuaCallback_LOGIN > 0) {
					int callback = LuaCallback_LOGIN;
					LuaCallback_LOGIN = 0;
					Cocos2dxLuaJavaBridge.releaseLuaFunction(callback);
				}
				Log.d(TAG, "SDK Logout.");
				Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("SDKLogout", success ? "1" : "0");
			}
		});
	}

	public static void callLuaGlobalFunction(final String name, final String param){
		 // Quietly does nothing when the activity does not exist yet.
		 if(s_instance == null) return;

		 s_instance.runOnGLThread(
		 		new Runnable() {
		 	public void run() {
		 		Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(name, param);
		 	}
		 });
	}

	/**
	 * The pay results Lua receives are "-1", "1" or "1,<orderId>"; for example, order 0123 gives
	 * "1,0123".
	 */
	protected static void setLuaCallbackError() {
		setLuaCallback(LuaCallback, String.valueOf(BaseGame.RESULT_FAIL));
	}

	protected static void setLuaCallbackSuccess() {
		setLuaCallback(LuaCallback, String.valueOf(BaseGame.RESULT_SUCCESS));
	}

	protected static void setLuaCallbackPaySuccess(String orderId){
		String result = BaseGame.RESULT_SUCCESS + "," + orderId;
		setLuaCallback(LuaCallback, result);
	}

	/**
	 * Calls a global Lua function by name. No handle is involved, so nothing is released.
	 */
	protected static void setGlobalLuaCallback(final String name, final String result){
		Log.d(TAG, "setGlobalLuaCallback ========>> name : " + name + ", result : " + result);
		s_instance.runOnGLThread(
                new Runnable() {
                    public void run() {
                        Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(name, result);
                    }
                }
        );
	}

	/**
	 * Builds the main-looper handler that every posted request goes through. Each case unpacks the
	 * bundle keys that its poster wrote.
	 */
	private Handler initHandler(Activity activity) {

		return new Handler(activity.getMainLooper()) {
																@Override
																public void handleMessage(Message msg) {
																	super.handleMessage(msg);
																	switch (msg.what) {
																	case MSG_VALIDATE:
																		s_instance.validate();
																		break;
																	case MSG_START_PAY:
														                   final String orderId = msg.getData().getString("orderid");
														                   final double amount = msg.getData().getDouble("amount");
														                   final String uid = msg.getData().getString("uid");
														                   final String uname = msg.getData().getString("uname");
														                   final String goodid = msg.getData().getString("itemid");
														                   final String goodname = msg.getData().getString("itemname");
														                   final String token = msg.getData().getString("token");
														                   final boolean fastpay = msg.getData().getBoolean("isfast");
														                   final int gwid = msg.getData().getInt("gwid");
														                   if(fastpay){
                                                                               Log.d(TAG, "********Start SDKFastPay********");
                                                                               s_instance.sdkFastPay(orderId, amount, uid, uname, goodname, token, goodid, gwid);
                                                                           } else {
                                                                               Log.d(TAG, "********Start SDKPay********");
                                                                               s_instance.sdkPay(orderId, amount, uid, uname, goodname, token, goodid, gwid);
                                                                           }
														                   break;
														               // Each message makes one validate attempt while the
														               // counter is below MAX_RETRY. With MAX_RETRY 3, the
														               // first three retries call validate and raise the
														               // counter to 1, 2 and 3; the fourth sends
														               // RESULT_FAIL to the login callback and resets the
														               // counter.
														               case MSG_RETRY_VALIDATE:
														                   if (validateRetryTime < MAX_RETRY) {
														                	   s_instance.validate();
														                	   validateRetryTime++;
														                	   Log.d(TAG, "********验证用户, 正在进行第" + validateRetryTime + "次尝试*********");
														                   } else {
														                	   Log.e(TAG, "********验证用户失败，" + validateRetryTime + "次尝试完成*********");
														                	   BaseGame.luaCallbackLoginError();
														                	   validateRetryTime = 0;
														                   }
														                   break;
														               case MSG_SDK_LOGIN:
														                   final String loginMemberId = msg.getData().getString("memberid");
														                   final String loginUname = msg.getData().getString("username");
														                   final String loginPassword = msg.getData().getString("password");
														                   final int loginMode = msg.getData().getInt("loginmode");
														                   // A failing sdkLogin only shows a toast here; the
														                   // login callback stays pending.
														                   try {
														                   s_instance.sdkLogin(loginMemberId, loginUname, loginPassword, loginMode);
														                   } catch (Exception e) {
														                       Toast.makeText(BaseGame.s_instance, "登录失败", Toast.LENGTH_SHORT).show();
														                   }

														                   break;

														               // Dialog items are index 0 gallery, 1 camera and 2
														               // cancel. Cancel returns without starting anything.
														               case MSG_SELECT_IMAGE:
														                   final String[] items = new String[]{"相 册", "拍 照", "取消"};
														                   AlertDialog.Builder builder = new AlertDialog.Builder(s_instance);
																	         builder.setTitle("头像设定：");
																	         builder.setItems(items, new DialogInterface.OnClickListener() { 
																	             public void onClick(DialogInterface dialog, int which) {
																                   if(which==2){
                                                                                    return;
                                                                                }
																                   int requestCode;
																	               Intent intent;
																	               if(which==0){
																	                   requestCode = IMAGE_ACTION_PICK;
																	                   intent = new Intent(Intent.ACTION_PICK, null);
																		               intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
																	               } else {
                                                                                       requestCode = IMAGE_ACTION_CAPTURE;
                                                                                       intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                                                                       // 指定调用相机拍照后照片的储存路径
                                                                                       intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(
                                                                                               IMAGE_PATH, IMAGE_CAMERA_TMP)));
                                                                                   }
                                                                                   // A missing gallery or camera app is caught here, so
                                                                                   // the dialog just closes.
                                                                                   try{
                                                                                       s_instance.startActivityForResult(intent,requestCode);
                                                                                   }catch(Throwable e){
                                                                                       e.printStackTrace();
                                                                                   }
																	             }
																	         });
																	         AlertDialog alertDialog = builder.create();
																	         alertDialog.show();
														                   break;
														               // Posted by the crop result in onActivityResult,
														               // with the path of the re-encoded avatar.
														               case MSG_IMAGE_UPLOAD:
														                    final String imageUploadMemberId = msg.getData().getString("memberid");
																	        final String imageUploadUname = msg.getData().getString("username");
																	        final String imageUploadToken = msg.getData().getString("token");
																	        final String imageUploadPath = msg.getData().getString("filepath");
																		    uploadImage(imageUploadMemberId, imageUploadUname, imageUploadToken, imageUploadPath);
														                    break;
                                                                        case MSG_UPDATE:
                                                                            Log.d(TAG, "== Start Auto Version Check...");
                                                                            forceUpdate();
                                                                            break;
														               case MSG_SHOW_TOAST:
														                   Bundle b = msg.getData();
														                   String text = b.getString("text");
														                   int lenthType = b.getInt("mode");
														                   // A mode of 1 or less gives a short toast and
														                   // anything larger a long one; the internal callers
														                   // pass 2, which gives long.
														                   Toast.makeText(BaseGame.s_instance, text, lenthType <=1 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
														                   break;
	                              									}

																}
															};

	}
	
	/**
	 * Returns true on the first call, then writes the flag, so later calls return false until the
	 * app data is cleared. If the preferences fail, it returns true.
	 */
	public boolean isFirstRun(){
		boolean firstRun = true;
		try{
		    SharedPreferences  sharedPreferences = getSharedPreferences("user", MODE_PRIVATE);
		    firstRun = sharedPreferences.getBoolean("firstrunV2", true);
		    Log.d(TAG, "First run " + firstRun);
		    if (firstRun ){  
		    	SharedPreferences.Editor editor = sharedPreferences.edit();
		        editor.putBoolean("firstrunV2", false);
		        editor.commit();
		    }
		} catch(Throwable e){
			e.printStackTrace();
		}
		return firstRun;
	}
	
	/**
	 * Removes any shortcut that points at this activity class, then broadcasts an install with
	 * duplicates off. A null or empty appClass targets this class. An unknown class name is caught
	 * and logged, and no shortcut is made.
	 */
	public void installShortcut(int iconRes, String appName, String appClass) {
		uninstallShortcut(appName, this.getClass());
		try {
			Class clazz = appClass == null || appClass.length() <= 0 ?
					this.getClass() : Class.forName(appClass);
			Intent shortcutIntent = new Intent();
			shortcutIntent.setClass(this.getApplicationContext(), clazz);

			shortcutIntent.setAction(Intent.ACTION_MAIN);
			shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);

			Intent intent = new Intent(
					"com.android.launcher.action.INSTALL_SHORTCUT");

			Intent.ShortcutIconResource iconRef = Intent.ShortcutIconResource
					.fromContext(this, iconRes);
			intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
			intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			intent.putExtra("duplicate", false);
			intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRef);
			this.sendBroadcast(intent);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void uninstallShortcut(String appName, Class curClass) {
		try {
			Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
			shortcutIntent.setClass(getApplicationContext(), curClass);
			shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			Intent intent = new Intent(
					"com.android.launcher.action.UNINSTALL_SHORTCUT");
			intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
			intent.putExtra("duplicate", false);
			sendBroadcast(intent);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public static Object getActivityInstance() {
		return s_instance;
	}

	/**
	 * Schedules the launch intent one second ahead with AlarmManager, then ends the process, so
	 * the app starts again fresh. FLAG_CANCEL_CURRENT replaces an earlier pending restart with the
	 * same request code. Nothing happens if there is no package manager or launch intent.
	 */
	public static void restartApp() {
		try {
			PackageManager pm = s_instance.getPackageManager();
			if (pm == null)
				return;
			Intent intent = pm.getLaunchIntentForPackage(s_instance.getPackageName());
			if (intent == null)
				return;
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent restartIntent = PendingIntent.getActivity(s_instance, 1588665188,
		    		  intent, PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager mgr = (AlarmManager)s_instance.getApplicationContext()
					.getSystemService(Context.ALARM_SERVICE);
			mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent);
			Log.d(TAG, "Restarting...");
			exitProcess();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 电量广播接收器
	 */
	private BroadcastReceiver newBatteryBroadcastReceiver() {
		// Converts the battery extras to a percentage with integer division; for example, level 45
		// with scale 50 gives 90. A missing level extra counts as 0, and a non-positive scale
		// leaves the old value.
		return new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
					int level = intent.getIntExtra("level", 0);
					int scale = intent.getIntExtra("scale", 100);

					if (level >= 0 && scale > 0) {
						batteryLevel = (level * 100 / scale);
					}
				}
			}
		};
	}

	/**
	 * 获取电池电量
	 * 
	 * @return [0, 100]
	 */
	public static int getBatteryLevel() {
		return batteryLevel;
	}

	/**
	 * Wifi广播接收器
	 */
	private BroadcastReceiver newWifiBroadcastReceiver() {
		// Ignores the broadcast's extras and asks WifiManager for the current connection's RSSI,
		// which it maps into five levels, 0 to 4.
		return new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try{
					WifiManager wifiManager = (WifiManager) s_instance.getApplicationContext().getSystemService(
							Context.WIFI_SERVICE);

					if (wifiManager != null) {
						WifiInfo info = wifiManager.getConnectionInfo();
						if (info != null) {
							wifiLevel = WifiManager.calculateSignalLevel(info.getRssi(), 5);
						}
					}
					Log.d(TAG, "WIFI Level : " + wifiLevel);
				}catch(Throwable e){
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * 获取Wifi信号量
	 */
	public static int getWIFILevel() {
		return wifiLevel;
	}

	/**
	 * 判断网络连接是否存在
	 * 
	 * @return int 否:0; 是：1
	 */
	public static int isNetworkAvailable() {
		// Booleans go back to the caller as 1 or 0 ints.
		return BaseUtils.isNetworkAvailable(s_instance) ? 1 : 0;
	}

	/**
	 * 获得网络状态
	 * 
	 * @return 1--手机网络 2--其他网络
	 */
	public static int getNetworkType() {
		// Any network that is not mobile, as BaseUtils judges it, is reported as 2.
		return BaseUtils.isMobileNetwork(s_instance) ? 1 : 2;
	}

	/**
	 * 开关Wifi
	 */
	public static void toggleWifi(int open) {
		BaseUtils.toggleWifi(s_instance, open);
	}

    // #############################################################################
    // Toast 文本提示
    // mode <= 1 = Short Text, otherwise Long Text
    // #############################################################################
	public static void showToast(String text, int lenth) {
		// Empty text, or a handler that does not exist yet, is silently dropped. Posting lets
		// background threads, such as the avatar upload, show toasts on the main looper.
		if (!TextUtils.isEmpty(text) && myHandler != null) {
			Message msg = new Message();
			msg.what = BaseGame.MSG_SHOW_TOAST;
			Bundle bundle = new Bundle();
			bundle.putString("text", text);
			bundle.putInt("mode", lenth);
			msg.setData(bundle);
			myHandler.sendMessage(msg);
		}
	}
	
	
	/**
	 * sdkGameCenter is called on the UI thread by showCenter. sdkLogin, sdkPay, sdkFastPay and
	 * validate are called from myHandler on the main looper.
	 */
	public abstract void sdkGameCenter();
	public abstract void sdkLogin(String memberId, String userName, String password,
                                  int loginMode);
	public abstract void sdkPay(String orderId, double amount, String uid ,String uname, String itemName, String token, String itemId, int gwid);
	public abstract void sdkFastPay(String orderId, double amount, String uid ,String uname, String itemName, String token, String itemId, int gwid);
	public abstract void validate();
	
	/**
	 * Capability hooks returned to Lua by getPayConfirmMode, isSupportOnlinePayment,
	 * isSupportSmsPayment and getChannelID; a null channel becomes "unknown".
	 */
	protected abstract int getCurrentPayConfirmMode();
    protected abstract int supportOnlinePayment();
    protected abstract int supportSmsPayment();
    protected abstract String getCurrentChannelID();


    /**
     * Default contact values that subclasses can override. getServiceQQ, getServiceTel and the
     * feedback welcome text read them.
     */
    protected String getCustomerServiceQQ(){
        return "123456789";
    }

    protected String getCustomerServiceTel(){
        return "01000000000";
    }

    /**
     * Any isDebug above 0 turns on debug mode.
     */
    public static void setGameMode(int gameVersion, int isDebug){
        Api.setGameVersion(gameVersion);
        IS_DEBUG_MODE = isDebug > 0;

        Log.d(BaseGame.TAG, "Current Game Version = " + gameVersion + ", Running in "
                + (IS_DEBUG_MODE ? "Debug Mode" : "Production Mode"));
    }

    public static void setUserInfo(int level, int coin, float money){
        s_uid = String.valueOf(level);
        // The short overload fills days, continuous days and rounds with 0.
        Utils.saveUserInfo(s_instance, new UserInfo(level, coin,  money, 0, 0, 0));
    }

    public static void setUserInfo(int level, int coin, float money, int days, int continuousDays, int rounds){
        Log.d(TAG, "== Current User State => "
                + level
                + " exp = " + coin
                + " pay = " + money
                + " register_days = " + days
                + " login_days = " + continuousDays
                + " rounds = " + rounds
        );

        s_uid = String.valueOf(level);
        Utils.saveUserInfo(s_instance, new UserInfo(level, coin, money, days, continuousDays, rounds));
    }
	
	public static void savePreference(String key, String name, String value){
		Utils.savePreference(s_instance, key, name, value);
	}
	
	public static void removePreference(String key, String name){
		Utils.removePreference(s_instance, key, name);
	}
	
	/**
	 * A missing preference is returned as an empty string.
	 */
	public static String readPreference(String key, String name){
		String ret = Utils.readPreference(s_instance, key, name);
		if(ret == null){
			ret = "";
		}
		return ret;
	}
	
	/**
	 * URL-encodes the device id derived with "/" plus the game id. If that throws, it falls back
	 * to the IMEI, and an empty result becomes "NA".
	 */
	public static String getUDID() {
		String udid;
		try {
			udid = URLEncoder.encode(DeviceID.getUDID(s_instance, "/" + getGameID()), "UTF-8");
		} catch (Exception e) {
			udid = BaseUtils.getIMEI(s_instance);
		}
		return TextUtils.isEmpty(udid) ? "NA" : udid;
	}
	
	public static String getModel() {
		// An empty model or brand is reported as "NA".
		String model = BaseUtils.getModel();
		return TextUtils.isEmpty(model) ? "NA" : model;
	}
	
	public static String getBrand() {
		String brand = BaseUtils.getBrand();
		return TextUtils.isEmpty(brand) ? "NA" : brand;
	}
	

	public static int isMoreGamesOn() {
		return s_instance.isMoreGamesEnabled() ? 1 : 0;
	}
	
	/**
	 * Defaults to off. isMoreGamesOn reports the hook as 1 or 0.
	 */
	protected boolean isMoreGamesEnabled() {
		return false;
	}

	protected String getAppName() {
		return BaseUtils.getAppName(this);
	}
	
	/**
	 * Returns the cached root when one is set. Otherwise it checks that <root>/<gameID>/ can be
	 * created, read and written before caching. Any failure returns an empty string and leaves the
	 * cache empty for a later retry.
	 */
	public static String getSDCardPath() {
		
	    if(!TextUtils.isEmpty(_sdcard_path)){
	        return _sdcard_path;
	    }

	    // Reset first, so every early return below reports an empty string.
	    _sdcard_path = "";
	    
	    try{	    	
		    boolean sdCardExist = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		    // Goes on when the storage is mounted, or when it is built in and cannot be removed.
		    if (sdCardExist || !Environment.isExternalStorageRemovable()) {
		        String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		        Log.d(TAG, "External Storge Path = " + sdPath);
		        	        
		        if(TextUtils.isEmpty(sdPath)){
		            return _sdcard_path;
		        }
		        
		    	sdPath += File.separator + getGameID() +File.separator;
		    	Log.d(TAG, "Game Data Path = " + sdPath);
                File path = new File(sdPath);
    	        if(!path.exists() && !path.mkdirs()){
    	        	Log.e(TAG, "External Storge Path Check Fail!");
    	        	return _sdcard_path;
    	        }
    	        if(!path.canRead() || !path.canWrite()){
                    return _sdcard_path;
                }
		    	Log.d(TAG, "External Storge Path Check OK !");
    	        // The cached value is the storage root itself, not the game directory that was
    	        // just checked.
    	        _sdcard_path = Environment.getExternalStorageDirectory().getAbsolutePath();
		    }
        } catch(Throwable e) {
        	Log.e(TAG, "Get External Storage Path Failed : " + e.getMessage());
        }
		
		return _sdcard_path;
	}
	
	public static String getAppCachePath() {
		// Returns an empty string before the activity exists.
		if(s_instance == null) return "";
		String path = s_instance.getApplication().getCacheDir().getAbsolutePath();
		Utils.debugLog("APP CACHE PATH => " + path);
		return path == null ? "" : path;
	}

	/**
	 * The granted action sets IMAGE_PATH to <root>/<gameID>/images, stores the member, token and
	 * crop size, and posts MSG_SELECT_IMAGE. It runs directly when no runtime permission is
	 * needed; otherwise it runs after storage and camera access are granted. A denial does
	 * nothing.
	 */
	public static void selectImage(final String memberid,
			final String username, final String token, final int width, final int height) {

	    Action<List<String>> granted = new Action<List<String>>() {
               @Override
               public void onAction(List<String> permissions) {
                   IMAGE_PATH = Environment.getExternalStorageDirectory() + File.separator
                   + getGameID() + File.separator + "images";
                   File temp = new File(IMAGE_PATH);
                   if (!temp.exists()) {
                        try {
                            // If the image directory cannot be made, a toast is shown and the
                            // earlier IMAGE_* values are left as they were.
                            if (!temp.mkdirs()) throw new IOException("mkdirs failed: " + IMAGE_PATH);
                        } catch (Exception e) {
                            showToast("SD卡读写失败。", 2);
                            return;
                        }
                   }

                   IMAGE_MEMBERID = memberid;
                   IMAGE_USERNAME = username;
                   IMAGE_TOKEN = token;
                   IMAGE_WIDTH = width;
                   IMAGE_HEIGHT = height;


                   Message msg = new Message();
                   msg.what = MSG_SELECT_IMAGE;
                   myHandler.sendMessage(msg);

               }
           };

        if(!PermissionHelper.needRequestPermission(s_instance)){
            granted.onAction(null);
        }else{
            String[] permissions = new String[] {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
            };
            Action<List<String>> denied = new Action<List<String>>() {
                @Override
                public void onAction(List<String> permissions) {
                    // nothing
                }
            };
            PermissionHelper.requestPermissions(s_instance,
                    "请开启必要的权限哦", permissions, granted, denied, PERMISSION_ACTION_REQUEST);
        }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult RequestCode = " + requestCode);
		Log.d(TAG, "onActivityResult ResultCode  = " + resultCode);
		// Cancelled results are passed straight to super, except for the permission code;
		// returning from the settings screen by back is then still checked.
		if(resultCode == RESULT_CANCELED && requestCode != PERMISSION_ACTION_REQUEST){
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		switch (requestCode) {
		case PERMISSION_ACTION_REQUEST:
            // While any pending permission is still missing, the settings screen is opened again
            // with the same code, so this repeats until the permissions are granted. Once they are
            // all granted, the pending list is cleared.
            if (PermissionHelper.PENDING_PERMISSIONS != null && PermissionHelper.PENDING_PERMISSIONS.length > 0 && !AndPermission.hasPermissions(this, PermissionHelper.PENDING_PERMISSIONS)) {
                PermissionHelper.openAppPermissionSetting(this, "请开启权限管理中心，授予必须权限哦", PERMISSION_ACTION_REQUEST);
            }else{
                PermissionHelper.PENDING_PERMISSIONS = null;
            }
            break;
		// A picked gallery image is cropped into tmp2.jpg.
		case IMAGE_ACTION_PICK:
            if (data != null && data.getData() != null) {
                Log.d(TAG, "IMAGE PICK Finished, start zoom");
                startPhotoZoom(data.getData(), Uri.fromFile(new File(IMAGE_PATH,
                        IMAGE_CAMERA_TMP2)));
            }
            break;
        case IMAGE_ACTION_CAPTURE:
            // The photo the camera wrote to tmp.jpg is cropped into tmp2.jpg.
            startPhotoZoom(Uri.fromFile(new File(IMAGE_PATH, IMAGE_CAMERA_TMP)),
                    Uri.fromFile(new File(IMAGE_PATH, IMAGE_CAMERA_TMP2)));
            break;
		// The crop writes to tmp2.jpg, because startPhotoZoom sets return-data to false. The file
		// is decoded and re-encoded as JPEG at quality 80 into avatar.jpg, and an upload is posted
		// with the stored IMAGE_* values. The case needs non-null extras on data.
		case IMAGE_ACTION_ZOOM:
			if (data != null && data.getExtras() != null) {
				try {
					String resultPath = IMAGE_PATH + File.separator
							+ IMAGE_CAMERA_TMP2;
					Log.d(TAG, "IMAGE Zoom Finished, try to load result file => " + resultPath);
					File resultFile = new File(resultPath);
					if (resultFile.exists() && resultFile.canRead()) {
						String imgPath = IMAGE_PATH + File.separator
								+ IMAGE_AVATAR;

						File imgFile = new File(imgPath);
						FileInputStream fis = null;
						FileOutputStream fos = null;

						try {
							fis = new FileInputStream(resultFile);
							Bitmap photo = BitmapFactory.decodeStream(fis);
							if (photo != null) {
								fos = new FileOutputStream(imgFile);
								photo.compress(Bitmap.CompressFormat.JPEG, 80, fos);

								final Message msg = new Message();
								msg.what = MSG_IMAGE_UPLOAD;
								Bundle bundle = new Bundle();
								bundle.putString("memberid", IMAGE_MEMBERID);
								bundle.putString("username", IMAGE_USERNAME);
								bundle.putString("token", IMAGE_TOKEN);
								bundle.putString("filepath", imgPath);
								msg.setData(bundle);
								myHandler.sendMessage(msg);
							}
						} catch (Exception error) {
							error.printStackTrace();
						} finally {
							if (null!= fis) {
								fis.close();
							}
							if (null!= fos) {
								fos.close();
							}
						}

						// Both temporary files are deleted even if decoding failed. avatar.jpg
						// stays until the upload deletes it.
						resultFile.delete();
						File cameraTmp = new File(IMAGE_PATH, IMAGE_CAMERA_TMP);
						if(cameraTmp.exists()){
							cameraTmp.delete();
						}
					} else {
						Log.e(TAG, "IMAGE Zoom Finished, but result file not found => " + resultPath);
					}
				} catch (Throwable e) {
					e.printStackTrace();
					Log.e(TAG, "Image ZOOM exception = > " + e);
				}
			}
			break;
		}
		// Handled codes also reach super, as cancelled ones do above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Asks a crop activity for a 1:1 crop scaled to IMAGE_WIDTH by IMAGE_HEIGHT, written as JPEG
	 * to output rather than returned in the intent. A null URI or a missing crop app leaves the
	 * chain stopped.
	 */
	protected void startPhotoZoom(Uri source, Uri output) {
		if (source == null)
			return;

		if (output == null)
			return;

		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(source, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", IMAGE_WIDTH);
		intent.putExtra("outputY", IMAGE_HEIGHT);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		intent.putExtra("output", output);
		intent.putExtra("outputFormat",
				Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", false);
		try {
			startActivityForResult(intent, IMAGE_ACTION_ZOOM);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows a progress dialog, then uploads on a new thread with the signed member fields. An
	 * empty result shows a failure toast. Otherwise the global Lua function updateUserAvatar
	 * receives JSON with result 1, memberid, the local path and the server's reply.
	 */
	private static void uploadImage(final String memberid, final String username, final String token, final String filepath) {
		Log.d(TAG, "Uploading Avatar => " + memberid + " / " + username + " / " + filepath);
		final ProgressDialog pd = ProgressDialog.show(s_instance, "提示", "正在上传头像，请稍候...");
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = null;
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("memberid", memberid);
					params.put("username", username);
					params.put("token", token);
					// The sign is the MD5 of memberid, username, token and a fixed suffix joined
					// in that order, so the server must join them the same way.
					String sign = BaseUtils.md5Digest(memberid + username + token + "YOUR_SIGN_SALT");
					params.put("sign", sign);
					
					result = UploadUtils.uploadFile(Hosts.AVATAR_UPLOAD_URL, filepath, params, 5000, 15000);
					Log.d(TAG, "Avatar Upload Finished => " + result);
					
					// The local avatar is deleted only if uploadFile returned without throwing.
					new File(filepath).delete();
				}catch(Exception e) {
					e.printStackTrace();
					Log.e(TAG, "Avatar Upload Error : " + e);
				}
				
				if(TextUtils.isEmpty(result)) {
					showToast("上传失败，请稍后再试...", 2);
				}else {
					JSONObject json = new JSONObject();
					try {
						json.put("result", RESULT_SUCCESS);
						json.put("memberid", memberid);
						json.put("local", filepath);
						json.put("remote", result);
						Log.d(TAG, "Game Callback [updateUserAvatar] => " + json.toString());
						setGlobalLuaCallback("updateUserAvatar", json.toString());
					} catch (JSONException e) {
						Log.e(TAG, "updateUserAvatar callback json error : " + e);
					}
				}
				pd.dismiss();
			}
		}).start();
	}

	/**
	 * Asks for the call permission if needed, then shows a confirm dialog before dialing. The
	 * granted action posts the dialog to the UI thread again, so it is built there whichever
	 * thread runs the action.
	 */
	public static void callPhone(final String number) {
		s_instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
                Action<List<String>> granted = new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> permissions) {
                        s_instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new AlertDialog.Builder(s_instance)
                                        .setTitle("提示")
                                        .setMessage("拨打电话 ： " + number + "，是否继续？")
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                BaseUtils.callPhone(s_instance, number);
                                            }
                                        })
                                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {

                                            }
                                        })
                                        .show();
                            }
                        });
                    }
                };

                if(!PermissionHelper.needRequestPermission(s_instance)){
                    granted.onAction(null);
                }else{
                    String[] permissions = new String[] {
                            Manifest.permission.CALL_PHONE
                    };
                    Action<List<String>> denied = new Action<List<String>>() {
                        @Override
                        public void onAction(List<String> permissions) {
                            // nothing
                        }
                    };
                    PermissionHelper.requestPermissions(s_instance,
                            "请开启电话呼叫权限，以便接通专属客服。", permissions, granted, denied, PERMISSION_ACTION_REQUEST);
                }

            }
		});
	}

	public static String getServiceQQ() { return s_instance.getCustomerServiceQQ(); }

	public static String getServiceTel() { return s_instance.getCustomerServiceTel(); }

	public static String getReleaseDate(){
	    // Formats the release date as yyyyMMdd, or returns a fixed value when none can be read.
	    Date d = BaseUtils.getReleaseDate(s_instance);
	    if(d != null){
	        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            return sdf.format(d);
	    }
        return "20191231";
    }

	public static int getRunningMode() {
	    // Review mode is reported as 1, anything else as 0.
	    return BaseUtils.isReviewMode(s_instance) ? 1 : 0;
	}

	public static void startValidate(){
		// Starts validation on the main looper. Its result comes back through
		// MyApiRequestListener, whose onError may post retries.
		myHandler.sendEmptyMessageDelayed(BaseGame.MSG_VALIDATE, SDK_CALL_DELAY);
	}

	public static void openBrowser(String url){
	    // An empty URL is ignored, and a missing browser is caught and logged.
	    if(TextUtils.isEmpty(url)){
            return ;
        }
	    Uri uri = Uri.parse(url);
	    Intent intent= new Intent(Intent.ACTION_VIEW, uri);
	    try {
	    	s_instance.startActivity(intent);
	    }catch(Throwable e){
	    	e.printStackTrace();
	    }
	}

	public static void feedback(){
	}

	public static BaseGame getInstance(){
		return s_instance;
	}

	/**
	 * 检查指定App的版本代码
	 *
	 * @param packageName
	 * @return 版本Code
	 */
	public static int checkAppVersion(String packageName){
		try {
			int code = s_instance.getPackageManager().getPackageInfo(packageName, 0).versionCode;
			Log.d(TAG, "APP Version Check Result : " + packageName + " >> " + code);
			return code;
		}catch (Throwable e){
			Log.e(TAG, "APP Version Check Error : " + e.getMessage());
		}

		return 0;
	}

	/**
	 * One callback for a single download at a time; a new call overwrites a pending one.
	 */
	private static int downloadAndInstallCallback = 0;
	/**
	 * Needs a usable storage path, or the callback gets "0" at once. Otherwise a horizontal
	 * progress dialog is shown on the UI thread, and a background thread downloads, waits one
	 * second and starts the install. Any exception sends "0".
	 */
	public static void downloadAndInstall(final String url, final String packageName, int callback){
        Log.d(TAG, "Download And Install => " + url + " >> " + packageName);
		downloadAndInstallCallback = callback;

		if(TextUtils.isEmpty(BaseGame.getSDCardPath())){
			luaCallback(downloadAndInstallCallback, "0");
			downloadAndInstallCallback = 0;
			return;
		}

		s_instance.runOnUiThread(new Runnable() {
		@Override
		public void run() {
			final ProgressDialog pd = new ProgressDialog(s_instance);
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pd.setMessage("正在下载");
			pd.show();

			new Thread() {
				public void run() {
					try {
						File file = DownLoadManager.getFileFromServer(url, pd);
						sleep(1000);
						installApk(file, packageName);
						pd.dismiss();
					} catch (Exception e) {
						luaCallback(downloadAndInstallCallback, "0");
						downloadAndInstallCallback = 0;
						pd.dismiss();
					}
				}
			}.start();
		}
		});
	}
	/**
	 * Registers a package receiver, then opens the system installer. The callback gets "1" for a
	 * new install and "2" for a replacement of packageName. Events for other packages are ignored.
	 * A null file sends "0".
	 */
	protected static void installApk(File file, final String packageName){
		if(file == null){
			Log.e(TAG, "Install File Error");
			luaCallback(downloadAndInstallCallback, "0");
			downloadAndInstallCallback = 0;
			return;
		}

		BroadcastReceiver mReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				String pkgName = intent.getData().getSchemeSpecificPart();
				Log.d(TAG, "Package Broadcast onReceive : " + intent.getAction() + " >>> " + pkgName + " [ " + packageName + " ] ");
				if(pkgName == null || !pkgName.equals(packageName)){
					return;
				}
				// During a replacement, ADDED arrives with EXTRA_REPLACING true and is skipped, so
				// only REPLACED reports "2". REMOVED is in the filter but no branch acts on it.
				if(Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)){
					Log.d(TAG, "Package Added => " + pkgName);
					luaCallback(downloadAndInstallCallback, "1");
					downloadAndInstallCallback = 0;
					s_instance.unregisterReceiver(this);
					return;
				}
				if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
					Log.d(TAG, "Package Added => " + pkgName);
					luaCallback(downloadAndInstallCallback, "2");
					downloadAndInstallCallback = 0;
					s_instance.unregisterReceiver(this);
				}
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		filter.addDataScheme("package");
		s_instance.registerReceiver(mReceiver, filter);

		Log.d(TAG, "Start App install => " + file.getAbsolutePath() + " => " + packageName);
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		try {
			s_instance.startActivity(intent);
		} catch (RuntimeException e) {
			// If no installer can start, the receiver is removed and the error is rethrown, so the
			// downloading thread's catch sends "0".
			s_instance.unregisterReceiver(mReceiver);
			throw e;
		}
	}

	/**
	 * Launches the given component in a new task. A missing or unexported activity is caught and
	 * logged.
	 */
	public static void openApp(String packageName, String className){
		Log.d(TAG, "Start App  => " + packageName + " : " + className);
		try {
			Intent intent = new Intent();
			ComponentName cn = new ComponentName(packageName, className);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setComponent(cn);
			s_instance.startActivity(intent);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns 1 from KitKat on and 0 below Jelly Bean MR1. Between them, it makes a throwaway
	 * WebView and returns 0 when its user agent holds the version token checked below.
	 */
	public static int isSupportWebGL(){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			return 1;
		}
		else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			return 0;
		}

		WebView webView = new WebView(s_instance);
		String ua = webView.getSettings().getUserAgentString();
		webView.destroy();
		return ua.indexOf("534.30") != -1 ? 0 : 1;
	}

	public static String getLaunchSchema(int part){
		Intent intent = s_instance.getIntent();
		Uri uri = intent == null ? null : intent.getData();
		if(uri == null)
		{
			Log.w(TAG, "getLaunchSchema Fail: Empty URI");
			return "";
		}
		String part_value = null;
		switch(part)
		{
		case 0:
			part_value = uri.toString();
			break;
		case 1:
			part_value = uri.getScheme();
			break;
		case 2:
			part_value = uri.getHost();
			break;
		case 3:
			StringBuffer sb = new StringBuffer();
			List<String> pathSegment = uri.getPathSegments();
			for(int i=0; pathSegment != null && i < pathSegment.size(); i++)
				sb.append("/" + pathSegment.get(i));
			part_value = sb.toString();
			break;
		case 4:
			part_value = uri.getQuery();
			break;
		}
		Log.w(TAG, "getLaunchSchema => " + part + " : " + part_value);
		return part_value == null ? "" : part_value;
	}

	/**
	 * Returns 1 as soon as the copy is posted to the UI thread, before it runs. A failing copy is
	 * only logged.
	 */
	public static int copyToClipboard(final String str) {
		if(s_instance == null || TextUtils.isEmpty(str))
		{
			return 0;
		}
		s_instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ClipboardManager clipboard = (ClipboardManager) s_instance.getSystemService(CLIPBOARD_SERVICE);
                    clipboard.setText(str);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
		return 1;
	}
	
	public static void setUserMode(int mode) {
		Log.d(TAG, "setUserMode => " + mode);
		BaseUtils.setUserMode(s_instance, mode);
	}
	
	public static int getUserMode() {
		// Guest mode always reports 999, whatever mode is stored.
		if (AccountManager.getInstance().isGuestMode()) {
			return 999;
		}
		return BaseUtils.getUserMode(s_instance);
	}

	/**
	 * Returns -1 for an empty name, 1 when an installed package matches, and 0 when none does or
	 * the lookup fails.
	 */
	public static int isAppInstalled(String packageName) {
		if (TextUtils.isEmpty(packageName)) {
			return -1;
		}
		try {
			List<PackageInfo> packageInfos = s_instance.getPackageManager().getInstalledPackages(0);
			if(packageInfos != null)
			{
				for (int i = 0; i < packageInfos.size(); i++) {
					if (packageName.equals(packageInfos.get(i).packageName)) {
						return 1;
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return 0;
	}

	public static int isVoiceEnabled(){
		// 默认不启用语音功能
		return 0;
	}
	
	/**
	 * Inserts the file into MediaStore, then connects a scanner that scans the returned URI string
	 * and disconnects when the scan completes. It returns 1 once the connection is requested,
	 * before scanning ends; empty arguments, a missing file or a failed insert return 0.
	 */
	public static int saveImgToGallery(final String imgPath, final String title, final String description) {
		if(s_instance == null || TextUtils.isEmpty(imgPath) || TextUtils.isEmpty(title) || TextUtils.isEmpty(description)) {
			return 0;
		}
		try {
			File imgFile = new File(imgPath);
			if(!imgFile.exists()) {
				Log.e(TAG, "saveImgToGallery error, file not exists : " + imgPath);
				return 0;
			}
			final String insertImage = MediaStore.Images.Media.insertImage(s_instance.getContentResolver(),
					imgFile.getAbsolutePath(), title, description);
			Log.d(TAG, "saveImgToGallery insert url : " + insertImage);

			if (TextUtils.isEmpty(insertImage)) {
				Log.d(TAG, "saveImgToGallery insert fail.");
				return 0;
			}

			// The callbacks read the static mediaScanner field, so they act on whichever
			// connection was stored last.
			mediaScanner = new MediaScannerConnection(s_instance, new MediaScannerConnection.MediaScannerConnectionClient() {
				public void onMediaScannerConnected() {
					try {
						mediaScanner.scanFile(insertImage, null);
					} catch(Exception e){
						e.printStackTrace();
					}
				}

				public void onScanCompleted(String path, Uri uri) {
					try{
						mediaScanner.disconnect();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});

			mediaScanner.connect();

			return 1;
		} catch(Throwable e) {
			e.printStackTrace();
			return 0;
		}
	}

	private static MediaScannerConnection mediaScanner = null;

	/**
	 * True when at least one activity can handle the intent, which is checked before each settings
	 * launch.
	 */
	private static boolean isIntentAvailable(Intent i){
		return s_instance.getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
	}

	/**
	 * Type 2 tries the app's notification settings first, with both the extra keys named here and
	 * the Settings keys. Every type then falls back to the app details screen. Returns 1 when a
	 * screen opened and 0 otherwise.
	 */
	public static int launchAppSettings(int type){
		if(s_instance == null) return 0;
		Log.d(TAG, "launchAppSettings => " + type);
		if(type == 2) {
			try {
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra("app_package", s_instance.getPackageName());
				intent.putExtra("app_uid", s_instance.getApplicationInfo().uid);
				intent.putExtra(Settings.EXTRA_APP_PACKAGE, s_instance.getPackageName());
				intent.putExtra(Settings.EXTRA_CHANNEL_ID, s_instance.getApplicationInfo().uid);

				if (isIntentAvailable(intent)) {
					s_instance.startActivity(intent);
					return 1;
				}
			} catch(Exception e){
				Log.e(TAG, "launchAppDetailsSettings Exception => " + e.getMessage(), e);
			}
		}
		try{
				Intent intent = new Intent();
				intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
				intent.setData(Uri.fromParts("package", s_instance.getPackageName(), null));
				if (isIntentAvailable(intent)) {
					s_instance.startActivity(intent);
					return 1;
				}
		} catch(Exception e){
			Log.e(TAG, "launchAppDetailsSettings Exception => " + e.getMessage(), e);
		}
		return 0;
	}
	
	public static int hasPushPlugin(){
		boolean hasPlugin = PushManager.getInstance().isEnabled();
		Log.d(TAG, "hasPushPlugin => " + hasPlugin);
		return hasPlugin ? 1 : 0;
	}

	public static int isNotificationEnabled() {
		// Without the push plugin, this reports 0 even when notifications are allowed.
		if(s_instance == null || hasPushPlugin() != 1) return 0;
		boolean enabled = NotificationManagerCompat.from(s_instance).areNotificationsEnabled();
		Log.d(TAG, "isNotificationEnabled => " + enabled);
		return enabled ? 1 : 0;
	}

	public static void resetFocus(){
		if(BaseGame.s_instance == null) return;
		// Sets the hasFocus field inherited from the engine activity.
		s_instance.hasFocus = true;
	}

	public static int getVersionCodeOfPackage(String pkg){
		return BaseUtils.getVersionCode(s_instance.getApplicationContext(), pkg);
	}

	/**
	 * From API 28 on, lets the window extend into a short-edge display cutout.
	 */
	private void setCutoutMode(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = this.getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            this.getWindow().setAttributes(lp);
        }
    }

	/**
	 * Handles API results for the validate action. A wrapped listener gets the first chance, and
	 * when it returns true, this class does nothing more. Both methods return true in every other
	 * case.
	 */
	public static class MyApiRequestListener implements ApiRequestListener
	{
		private ApiRequestListener callbackListener = null;

		public MyApiRequestListener()
		{
			callbackListener = null;   
		}

		public MyApiRequestListener(ApiRequestListener listener){
			callbackListener = listener;
		}

		public boolean onSuccess(int action, Object result) {
			if(callbackListener != null && callbackListener.onSuccess(action, result)){
				return true;
			}
			// Results for actions other than validate are acknowledged without any processing.
			if(action != Api.ACTION_VALIDATE){
				return true;
			}
			// The validate result is a map that may hold uid, access_token, refresh_token, u,
			// isreg, config and t_* keys; missing keys read as null.
			HashMap<String, String> userinfo = (HashMap<String, String>) result;
			String userId = userinfo.get("uid");
			String accessToken = userinfo.get("access_token");
            String refreshToken = userinfo.get("refresh_token");

			PrefUtil.setAccessToken(s_instance.getApplicationContext(), accessToken);
            PrefUtil.setRefreshToken(s_instance.getApplicationContext(), refreshToken);

			String uname = userinfo.get("u");
			String isReg = userinfo.get("isreg");
			s_isReg = isReg != null && isReg.equals("1");

			// Worked out before the fields are overwritten below. It is true only when all four
			// session values were already set and each equals the new one.
			boolean sameUserLoggedIn = !TextUtils.isEmpty(s_uid) && !TextUtils.isEmpty(s_uname)
					&& !TextUtils.isEmpty(s_accessToken)
                    && !TextUtils.isEmpty(s_refreshToken)
					&& TextUtils.equals(s_uid, userId)
					&& TextUtils.equals(s_uname, uname)
					&& TextUtils.equals(s_accessToken, accessToken)
                    && TextUtils.equals(s_refreshToken, refreshToken);
					
			s_isUserValidated = true;
			s_uid = userId;
			s_uname = uname;
			s_accessToken = accessToken;
            s_refreshToken = refreshToken;

			// 处理SDK返回的帐号信息
			AccountInfo accountInfo = AccountManager.getInstance().getSDKAccountInfo();
			// SDK account info from AccountManager takes priority over the t_* fields the server
			// sent.
			if (accountInfo != null) {
				s_thirdUid = accountInfo.getId();
				s_thirdUname = accountInfo.getName();
				s_thirdAvatar = accountInfo.getAvatarUrl();
				s_thirdUSex = String.valueOf(accountInfo.getSex());
				s_thirdUNick = accountInfo.getNickname();
			}else{
				s_thirdUid = userinfo.get("t_uid");
				s_thirdUname = userinfo.get("t_uname");
				s_thirdAvatar = userinfo.get("t_uavatar");
				s_thirdUSex = userinfo.get("t_usex");
				s_thirdUNick = userinfo.get("t_unick");
			}
			
			// 通知cocos2d-x
			String gameConfig = userinfo.get("config");
			// Builds the login result, for example
			// {"result":"1","uid":...,"token":...,"uname":...}. A config that parses is nested as
			// an object, and a bad one is logged and left out. The SDK identity fields are
			// URL-encoded, and sex is added as it is.
			JSONObject json = new JSONObject();
			try {
				json.put("result", String.valueOf(RESULT_SUCCESS));
				json.put("uid", userId);
				json.put("token", accessToken);
				json.put("uname", uname);
				if(!TextUtils.isEmpty(gameConfig)){
					try{
						JSONObject jObj = new JSONObject(gameConfig);
						json.put("config", jObj);
					}catch(JSONException e){
						Log.e(TAG, "Game Config Data Format Error => " + e);
					}
				}
				if(!TextUtils.isEmpty(s_thirdUid)){
					try {
						json.put("sdkuid", URLEncoder.encode(s_thirdUid, "UTF-8"));
					} catch (UnsupportedEncodingException e) {
					}
				}
				if(!TextUtils.isEmpty(s_thirdUname)){
					try {
						json.put("sdkuname", URLEncoder.encode(s_thirdUname, "UTF-8"));
					} catch (UnsupportedEncodingException e) {
					}
				}
				if(!TextUtils.isEmpty(s_thirdUSex)){
					json.put("sdkusex", s_thirdUSex);
				}
				if(!TextUtils.isEmpty(s_thirdAvatar)){
					try {
						json.put("sdkuavatar", URLEncoder.encode(s_thirdAvatar, "UTF-8"));
					} catch (UnsupportedEncodingException e) {
					}
				}
				if(!TextUtils.isEmpty(s_thirdUNick)){
					try {
						json.put("sdkunick", URLEncoder.encode(s_thirdUNick, "UTF-8"));
					} catch (UnsupportedEncodingException e) {
					}
				}
			} catch (JSONException e) {
				Log.e(TAG, "Validate Result Data Format Error => " + e);
			}
			Log.d(TAG, "********验证用户成功，" + (validateRetryTime + 1) + "次尝试*********");
			if(BaseGame.IS_DEBUG_MODE) {
				BaseGame.showToast("用户验证成功", 2);
			}
			validateRetryTime = 0;
			// A pending login callback gets the JSON. With no callback, a repeat validation of the
			// same user is not reported. Any other case goes to the global Lua function
			// SDKShowCenterCallBack.
			if (LuaCallback_LOGIN > 0) {
				BaseGame.luaCallbackLogin(json.toString());
			}else if(sameUserLoggedIn){
				Log.d(TAG, "********重复用户验证，无需通知游戏");
			}else{
				BaseGame.setGlobalLuaCallback("SDKShowCenterCallBack", json.toString());
			}
			BaseGame.setMemberId(BaseGame.s_uid);
			return true;
		}

		/**
		 * Only validate errors are handled. Code 150 is ignored, code 151 sends
		 * RESULT_LOGIN_CANCEL to the login callback, and any other code marks the user unvalidated
		 * and posts a retry one second later.
		 */
		public boolean onError(int request, int errorcode) {
			if(callbackListener != null && callbackListener.onError(request, errorcode)){
				return true;
			}
			Log.e(TAG, "********MyApiRequestListener onError, statusCode = " + errorcode);

			// 验证失败，本地处理（150 不处理）
			if(request == Api.ACTION_VALIDATE && errorcode != 150){
			    if(errorcode == 151){
			        // 如果是账号异常无效，直接通知游戏登录失败
                    BaseGame.s_isUserValidated = false;
                    BaseGame.luaCallbackLoginError(BaseGame.RESULT_LOGIN_CANCEL);
                }else{
                    // 其他错误，1秒后重试
                    BaseGame.s_isUserValidated = false;
                    myHandler.sendEmptyMessageDelayed(BaseGame.MSG_RETRY_VALIDATE, 1000);
                }
			}
			return true;
		}
	}

}
