/*
 * Builds and drives a priority-ordered list of payment gateways for the game. The first
 * application hook reads the "PAYMENT" section of the bundled config, which fixes the enabled-ID
 * filter, the gateway definitions and the initializers. onActivityCreate then takes a gateway ID
 * list from the review config, from the bundled default, or from a remote config fetched on a
 * worker thread. The main-looper Handler applies the fetched or cached result and instantiates the
 * gateways into a map. startPay walks the list through doPay, and the internal callback moves on
 * to the next gateway after a code 3 failure, with delayed retries, and remembers the last
 * successful gateway so it can be promoted on a later start. Activity lifecycle events are
 * forwarded to each instantiated gateway.
 */
package com.obravan.payment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.obravan.account.RealNameSubmitCallback;
import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;
import com.obravan.app.IExitCallback;
import com.obravan.config.ConfigManager;
import com.obravan.config.ConfigUtils;
import com.obravan.net.Hosts;
import com.obravan.plugins.analytics.AnalyticsManager;
import com.obravan.sdk.common.utils.BaseUtils;
import com.obravan.sdk.common.utils.GEOUtils;
import com.obravan.sdk.common.utils.MobileNetworkOperators;
import com.obravan.sdk.common.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared instance reached through getInstance. All state sits in instance fields, and the
 * handler-driven steps run on the activity's main looper.
 */
public class PaymentManager {
	
	private static final String TAG = "ENJOY_PAY";
	
	/**
	 * These three codes are what the main-looper handler dispatches on: location via the map key,
	 * IP-based location, and a delayed payment retry whose msg.obj is the OrderInfo.
	 */
	private static final int MSG_UPDATE_LOCATION = 800;
	private static final int MSG_UPDATE_LOCATION_IP = 801;
	private static final int MSG_PAYMENT_RETRY = 10;
	
	/**
	 * START begins the remote fetch. FINISH carries the response body in msg.obj. ERROR loads the
	 * cached config instead, and it is also posted as the timeout deadline.
	 */
	private static final int MSG_UPDATE_REMOTE_CONFIG_START = 1;
	private static final int MSG_UPDATE_REMOTE_CONFIG_FINISH = 200;
	private static final int MSG_UPDATE_REMOTE_CONFIG_ERROR = 404;
	
	/**
	 * Used in milliseconds as both the socket and the connect timeout for both HTTP posts. Plus
	 * 300 ms, it is the deadline at which startRemoteConfigUpdate forces the ERROR path.
	 */
	private static final int UPDATE_REMOTE_CONFIG_TIMEOUT = 5000;
	
	private static final PaymentManager _instance = new PaymentManager();	
	private GameActivity _activity;	
	private GameApplication _application;
	private IPaymentCallback _paymentCallback;
	/**
	 * Gateway IDs in the order they are tried, indexed by currentGatewayIndex. It can hold IDs
	 * with no map entry when their init failed, and it stays null until a config has been applied.
	 */
	private List<Integer> _active_gateway_list;				// 本次开启的支付方式列表
	/**
	 * Holds only the gateways that initGateway returned, keyed by config ID. The lifecycle methods
	 * iterate this map, not the ordered list.
	 */
	private Map<Integer, IPaymentGateway> _active_gateway_map = new HashMap<Integer, IPaymentGateway>();		// 本次开启支付方式	
	
	private Handler _messageHandler;
	
	/**
	 * After initPaymentManager this holds only the "PAYMENT" sub-object, and initGateway reads its
	 * "GATEWAY" array from it.
	 */
	private JSONObject PAYMENT_CONFIG;		// 支付配置
	private JSONObject DEFAULT_PAYMENT_CONFIG;	// 当前默认的正式配置
	private JSONObject REVIEW_PAYMENT_CONFIG;	// 当前默认的送审支付配置
	
	/**
	 * Every ID from the GATEWAY array, enabled or not. The remote request filters it again through
	 * isGatewayEnabled.
	 */
	private final List<Integer> BUILTIN_GATEWAYS = new ArrayList<Integer>(); // 内置的支付方式
	private final List<IPaymentGatewayInitializer> GATEWAY_INITIALIZERS = new ArrayList<IPaymentGatewayInitializer>();	// 需要初始化的支付方式
	
	/**
	 * Makes only the first of FINISH or ERROR take effect. This matters because a timeout ERROR is
	 * queued next to every fetch.
	 */
	private boolean IS_CONFIG_UPDATED = false;
	/**
	 * Overwritten by the bundled "SMART_MODE" key and again by each loadPaymentConfig call that
	 * finds the key.
	 */
	private boolean SMART_MODE = true;
	/**
	 * Both fallback values are set by loadPaymentConfig from "fb" and "fbamt". A value of -1 turns
	 * the large-amount shortcut in startPayment off.
	 */
	private int FALLBACK_GATEWAY = -1;
	private double AMOUNT_TO_FALLBACK_GATEWAY = -1;	// 当支付金额达到该值时直接使用FALLBACK_GATEWAY的设置进行支付
	
	private String REMOTE_CONFIG_URL = null;	// 远程配置URL
	private String BAIDU_MAP_APP_KEY = null;
	
	/**
	 * Reset to 0 by startPayment. doPay advances it past unusable gateways, and a code 3 result
	 * advances it past the failed one.
	 */
	private int currentGatewayIndex = 0; // 当前正在尝试的Gateway
	/**
	 * Counts code 3 retries for one order. Because retryAfterDelay increments before it compares
	 * with RETRY_MAX of 3, at most two retries are scheduled.
	 */
	private int retryCount = 0; // 重试次数
	private final int RETRY_MAX = 3; // 最多重试次数
	
	private String _channel_id = null;	
	/**
	 * Once true, initPaymentManager returns at once, and the forwarding methods start acting on
	 * the map.
	 */
	private boolean PAYMENTMANAGER_INITED = false;
	/**
	 * When null or empty, isGatewayEnabled treats every ID as enabled.
	 */
	private int[] ENABLED_GATEWAYS = null;
	/**
	 * Written only by initPaymentConfig, so it stays null in review mode and on the plain default
	 * path.
	 */
	private JSONObject _current_payment_config = null;
	
	public static PaymentManager getInstance() {
		return _instance;
	}
	
	public PaymentManager() {
		super();		
	}
	
	/**
	 * The first call with a non-null application loads the config. The try wraps the whole loop,
	 * so a throw from one initializer skips the initializers after it.
	 */
	public void onApplicationAttachBaseContext(GameApplication application, Context baseContext) {
		if (!initPaymentManager(application)) {
			return;
		}
		try {
			final int len = this.GATEWAY_INITIALIZERS.size();			
			for (int index = 0; index < len; index++) {
				this.GATEWAY_INITIALIZERS.get(index).onApplicationAttachBaseContext(this._application, baseContext);
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
			Log.e(TAG, "Payment Initializer Error => " + ex.getMessage());
		}
	}
	
	/**
	 * Same pattern as the attach hook: initializer setup on the first call, then each
	 * initializer's onApplicationCreate until one throws.
	 */
	public void onApplicationCreate(GameApplication application) {
		if (!initPaymentManager(application)) {
			return;
		}
		try {
			final int len = this.GATEWAY_INITIALIZERS.size();			
			for (int index = 0; index < len; index++) {
				this.GATEWAY_INITIALIZERS.get(index).onApplicationCreate(this._application);
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
			Log.e(TAG, "Payment Initializer Error => " + ex.getMessage());
		}
	}
	
	/**
	 * 判断给定的支付方式是否开启
	 */
	private boolean isGatewayEnabled(int id) {
		
		// For example, with ENABLED_GATEWAYS {3, 8}, id 8 returns true, while id 5 is logged and
		// returns false.
		if (this.ENABLED_GATEWAYS == null) {
			return true;
		}
		final int len = this.ENABLED_GATEWAYS.length;
		if (len < 1) {
			return true;
		}
		
		for (int index = 0; index < len; index++) {
			if (this.ENABLED_GATEWAYS[index] == id) {
				return true;
			}
		}
		
		Log.d(TAG, "Gateway Disabled => " + id);
		return false;
	}
	
	/**
	 * 加载配置，初始化PaymentManager
	 */
	private boolean initPaymentManager(GameApplication application) {
		// A null application returns false, so the caller does nothing. onActivityCreate passes
		// the stored _application, so an application hook must have run first.
		if (application == null) {
			return false;
		}
		
		if (this.PAYMENTMANAGER_INITED == true) {
			return true;
		}
		
		// The flag is set before parsing, so any later call returns straight away without
		// reloading.
		this.PAYMENTMANAGER_INITED = true;		
		this._application = application;
		
		try {						
			this.BUILTIN_GATEWAYS.clear();
			this.GATEWAY_INITIALIZERS.clear();
						
			// The whole config is replaced by its "PAYMENT" section, and the keys below are read
			// from that section.
			this.PAYMENT_CONFIG = ConfigManager.getConfig(this._application);			
			final JSONObject PAYMENT_CONFIG = this.PAYMENT_CONFIG.getJSONObject("PAYMENT");
			this.PAYMENT_CONFIG = PAYMENT_CONFIG;
			
			// An empty URL means no remote fetch in onActivityCreate. BDMAP_APP_KEY, DEFAULT and
			// REVIEW are read with getters that throw when the key is missing, so they are
			// required.
			this.REMOTE_CONFIG_URL = PAYMENT_CONFIG.optString("URL", "");
			this.BAIDU_MAP_APP_KEY = PAYMENT_CONFIG.getString("BDMAP_APP_KEY");
			
			DEFAULT_PAYMENT_CONFIG = PAYMENT_CONFIG.getJSONObject("DEFAULT");
			REVIEW_PAYMENT_CONFIG = PAYMENT_CONFIG.getJSONObject("REVIEW");
			
			// 位置更新间隔,默认为7
			GEOUtils.setUpdateInterval(PAYMENT_CONFIG.optInt("LUI", GEOUtils.DEFAULT_LOCATION_UPDATE_INTERVAL));
			
			// 是否开启智能模式
			if (PAYMENT_CONFIG.has("SMART_MODE")) {
				SMART_MODE = PAYMENT_CONFIG.getBoolean("SMART_MODE");
				Log.d(TAG, "SMART_MODE switched on : " + SMART_MODE);
			}
			
			// 加载开启列表
			final String gatewayIDsString = PAYMENT_CONFIG.getString("ENABLED");
			// ENABLED must be a comma list of integers. An empty string splits to one empty
			// element, and parseInt throws, which lands in the catch below.
			final String[] gatewayIDs = gatewayIDsString.split(",");
			final int gatewayCount = gatewayIDs.length;
			String loggerString = "";
			ENABLED_GATEWAYS = new int[gatewayCount];
			for (int index = 0; index < gatewayCount; index++) {
				ENABLED_GATEWAYS[index] = Integer.parseInt(gatewayIDs[index]);
				loggerString += ENABLED_GATEWAYS[index] + ",";
			}
			Log.d(TAG, "Default Enabled Gateways = " + loggerString);
			
			
			// 加载支付方式配置
			JSONArray gatewayArray = PAYMENT_CONFIG.getJSONArray("GATEWAY");
			final int len = gatewayArray.length();			
			// Each entry's ID goes into BUILTIN_GATEWAYS before the enabled check. An initializer
			// is built only for enabled entries that have INIT_CLASS, reflectively through a
			// no-argument constructor. A failed initializer is logged and the loop goes on.
			for (int index = 0; index < len; index++) {
				JSONObject config = gatewayArray.getJSONObject(index);
				final Integer id = config.getInt("ID");
				this.BUILTIN_GATEWAYS.add(id);
				// 判断支付方式是否可用
				if (!isGatewayEnabled(id)) {
					continue;
				}
				// 初始化支付参数
				if (config.has("INIT_CLASS")) {
					final String className = config.getString("INIT_CLASS");
					try {
						final Class<?> clazz = Class.forName(className);
						IPaymentGatewayInitializer creator = (IPaymentGatewayInitializer)clazz.newInstance();
						if (creator != null) {
							creator.setConfig(config.getJSONObject("CONFIG"));
							this.GATEWAY_INITIALIZERS.add(creator);
						}
					} catch (Throwable ex) {
						ex.printStackTrace();
						Log.e(TAG, "Gateway Initialize Error: " + id + " => " + ex.getMessage());
					}
				}
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
			Log.e(TAG, "Payment Config Error => " + ex.getMessage());
			AnalyticsManager.getInstance().reportError(this._application, "Payment Config Error => " + ex.getMessage());
			throw new IllegalArgumentException("Payment Config Error!");
		}
		
		// A cached remote config can then replace ENABLED_GATEWAYS. The initializers were already
		// chosen from the bundled list.
		this.loadEnabledGateways();
		
		return true;
	}
	
	/**
	 * 加载远程更新过的设置
	 */
	private void loadEnabledGateways() {		
		// The cache file name includes the app version code, so a cache written by another version
		// is not read.
		String configString = Utils.loadLocalConfig(this._application, this.getLocalGatewayConfigFileName(this._application));
		if (TextUtils.isEmpty(configString)) {
			Log.d(TAG, "Remote Config Enabled Gateways Not Exists In Local Cache");
			return;
		}
		
		try {
			final JSONObject PAYMENT_CONFIG = new JSONObject(configString);
			
			// 位置更新间隔,默认为7
			GEOUtils.setUpdateInterval(PAYMENT_CONFIG.optInt("LUI", GEOUtils.DEFAULT_LOCATION_UPDATE_INTERVAL));
		
			// 加载开启列表
			if (PAYMENT_CONFIG.has("ENABLED") == false) {
				return;
			}
			final String gatewayIDsString = PAYMENT_CONFIG.getString("ENABLED");
			final String[] gatewayIDs = gatewayIDsString.split(",");
			final int gatewayCount = gatewayIDs.length;
			// This is only reached when ENABLED is made only of commas, since split then returns
			// zero elements.
			if (gatewayCount < 1) {
				Log.d(TAG, "Remote Config Enabled Gateways is Empty");
				return;
			}
			String loggerString = "";
			int[] ENABLED_GATEWAYS = new int[gatewayCount];
			for (int index = 0; index < gatewayCount; index++) {
				ENABLED_GATEWAYS[index] = Integer.parseInt(gatewayIDs[index]);
				loggerString += ENABLED_GATEWAYS[index] + ",";
			}
			Log.d(TAG, "Remote Config Enabled Gateways = " + loggerString);
			// The field is assigned only after every ID has parsed, so a bad entry leaves the
			// bundled list in place because the catch swallows it.
			this.ENABLED_GATEWAYS = ENABLED_GATEWAYS;			
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}
	
	public void onApplicationExit() {
		if (this.PAYMENTMANAGER_INITED == false) {
			return;
		}
		final Iterator<Entry<Integer, IPaymentGateway>> iter = this._active_gateway_map.entrySet().iterator(); 		
		while (iter.hasNext()) {			
			final Entry<Integer, IPaymentGateway> entry = iter.next();
			// 支付方式8通过ydbaseExit退出
			if (entry.getKey() != GWConstants.GW_YDBASE) {
				entry.getValue().exit();
			}
		}
	}
	
	/**
	 * True only for IDs whose gateway was instantiated and stored in the map.
	 */
	public boolean isGatewayAvailable(int id) {
		if (this.PAYMENTMANAGER_INITED == false) {
			return false;
		}
		return this._active_gateway_map.containsKey(id);
	}
	
	public void ydbaseExit(IExitCallback callback) {
		if (this.PAYMENTMANAGER_INITED == false) {
			return;
		}
		IPaymentGateway gateway = this._active_gateway_map.get(GWConstants.GW_YDBASE);
		if (gateway != null) {
			gateway.exitWithUI(callback);
		}
	}
	
	/**
	 * _application must already be set by an application hook, or the method returns without
	 * storing the activity or callback.
	 */
	public void onActivityCreate(GameActivity activity, Bundle bundle, IPaymentCallback callback, String channelID, final boolean reviewMode) {
		
		if (!initPaymentManager(this._application)) {
			return;
		}
		
		this._activity = activity;
		this._paymentCallback = callback;
		this._channel_id = channelID;
		
		// Bound to the main looper, so config application, gateway creation and retries run there
		// even when the worker thread posts the message.
		this._messageHandler = new Handler(this._activity.getMainLooper()) {

			@Override
			public void handleMessage(Message msg) {
				if (MSG_UPDATE_LOCATION == msg.what) {
					// A result of 2 starts the IP-based lookup at once. An IP lookup is also
					// scheduled separately at 10 s.
					if (GEOUtils.updateCurrentLocation(_activity, BAIDU_MAP_APP_KEY) == 2) {
						// 如果定位失败了，启动基于IP的地理位置获取
						GEOUtils.updateCurrentLocationWithIP(_activity, BAIDU_MAP_APP_KEY);
					}
				} else if (MSG_UPDATE_LOCATION_IP == msg.what) {
					GEOUtils.updateCurrentLocationWithIP(_activity, BAIDU_MAP_APP_KEY);
				} else if (MSG_UPDATE_REMOTE_CONFIG_START == msg.what) {
					startRemoteConfigUpdate();
				} else if (MSG_UPDATE_REMOTE_CONFIG_FINISH == msg.what) {
					// Whichever of FINISH or ERROR is handled first wins. After a success, the
					// queued timeout ERROR returns here, and a reply that arrives after the
					// timeout is dropped the same way.
					if (IS_CONFIG_UPDATED) {
						return;
					}
					IS_CONFIG_UPDATED = true;
					final String configString =  (String)msg.obj;
					Log.d(TAG, "Loading Remote Payment Config => " + configString);
					initPaymentConfig(configString, true);
					initGateways();
				} else if (MSG_UPDATE_REMOTE_CONFIG_ERROR == msg.what) {
					if (IS_CONFIG_UPDATED) {
						return;
					}
					IS_CONFIG_UPDATED = true;
					// Tries the last remote config saved to the cache. initPaymentConfig then
					// falls back to DEFAULT if the cache is empty or unusable.
					String configString = Utils.loadLocalConfig(_activity, getLocalGatewayConfigFileName(_activity));
					Log.d(TAG, "Remote Update Fail, Fallback to Local Payment Config => " + configString);
					initPaymentConfig(configString, false);
					initGateways();
				} else if (MSG_PAYMENT_RETRY == msg.what) {
					// currentGatewayIndex was already advanced by the callback, so doPay resumes
					// at the gateway after the one that failed.
					OrderInfo orderInfo = (OrderInfo)msg.obj;
					doPay(orderInfo);
				}
			}
			
		};
		
		
		// Initializers get onActivityCreate before any gateway is created.
		try {
			final int len = this.GATEWAY_INITIALIZERS.size();			
			for (int index = 0; index < len; index++) {
				this.GATEWAY_INITIALIZERS.get(index).onActivityCreate(activity, bundle);
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
			Log.e(TAG, "Payment Initializer Error => " + ex.getMessage());
		}
		
		// Review mode applies the REVIEW config at once and skips both location updates and the
		// remote fetch.
		if (reviewMode) {			
			Log.d(TAG, "Running in Review Mode, Using Review Payment Config => " + this.REVIEW_PAYMENT_CONFIG.toString());
			this._active_gateway_list = loadPaymentConfig(REVIEW_PAYMENT_CONFIG);
			// A null list means the config could not be parsed. The list is set to empty before
			// the throw, so later list reads see an empty list rather than null.
			if (this._active_gateway_list == null) {
				Log.e(TAG, "Default Payment Config Error!!");
				_active_gateway_list = new ArrayList<Integer>();
				throw new IllegalArgumentException("Default Payment Config Error!");
			}
			initGateways();
		} else {
			Log.d(TAG, "Running in Production Mode");
			// 开启LBS
			_messageHandler.sendEmptyMessageDelayed(MSG_UPDATE_LOCATION, 100);
			_messageHandler.sendEmptyMessageDelayed(MSG_UPDATE_LOCATION_IP, 10 * 1000);
			// 初始化正常的Gateway
			if (TextUtils.isEmpty(this.REMOTE_CONFIG_URL)) {
				// 本地默认的支付列表
				Log.d(TAG, "Using Default Payment Config => " + this.DEFAULT_PAYMENT_CONFIG.toString());
				this._active_gateway_list = loadPaymentConfig(DEFAULT_PAYMENT_CONFIG);
				if (this._active_gateway_list == null) {
					Log.e(TAG, "Default Payment Config Error!!");
					_active_gateway_list = new ArrayList<Integer>();
					throw new IllegalArgumentException("Default Payment Config Error!");
				}
				initGateways();
			} else {
				// Until FINISH or ERROR is handled, _active_gateway_list is null and the map is
				// empty. A startPay in that window reaches doPay with a count of 0 and reports
				// code 3.
				_messageHandler.sendEmptyMessageDelayed(MSG_UPDATE_REMOTE_CONFIG_START, 500);
			}
		}
	}
	
	private void initGateways() {
		final int len = this._active_gateway_list.size();
		for (int index = 0; index < len; index++) {
			final int gwID = this._active_gateway_list.get(index);
			// IDs of 0 or below are ignored. A duplicate ID creates a second instance that
			// replaces the first in the map.
			if (gwID <= 0) {
				continue;
			}
			final IPaymentGateway gateway = initGateway(gwID);
			if (gateway != null) {
				Log.d(TAG, "Gateway inited => "  + gwID);
				this._active_gateway_map.put(gwID, gateway);
			} else {
				Log.e(TAG, "Gateway init failed => "  + gwID);
			}
		}
		// 加载上次成功支付的Gateway
		if (this.SMART_MODE && (this._active_gateway_list.size() > 1)) {
			int lastGatewayID = this.loadLastPaymentGateway();
			Log.d(TAG, "SMART_MODE Checking for Last Payment Gateway => " + lastGatewayID);
			if (lastGatewayID > 0) {
				final IPaymentGateway gateway = this._active_gateway_map.get(lastGatewayID);
				if ((gateway != null) && (gateway.getType() == 2)
						&& this.isGatewayEnabled(lastGatewayID)) {
					final int gatewayCount = this._active_gateway_list.size();
					for (int index = 0; index < gatewayCount; index++) {
						if (this._active_gateway_list.get(index) == lastGatewayID) {
							// index is an int, so this removes by position, not by value.
							this._active_gateway_list.remove(index);
							this._active_gateway_list.add(0, Integer.valueOf(lastGatewayID));
							Log.d(TAG, "Smart Gateway => " + lastGatewayID);
							break;
						}
					}
				}
			}
		}
		debugGatewayList();		
	}
	
	/**
	 * Scans the GATEWAY array for entries whose ID matches. If one entry's class fails or reports
	 * itself unavailable, later entries with the same ID are still tried. If none succeeds, the
	 * result is null.
	 */
	private IPaymentGateway initGateway(final int id) {
		
		try {			
			JSONArray gatewayArray = PAYMENT_CONFIG.getJSONArray("GATEWAY");
			final int len = gatewayArray.length();
			
			for (int index = 0; index < len; index++) {
				final JSONObject config = gatewayArray.getJSONObject(index);
				final int cid = config.getInt("ID");
				if (id != cid) {
					continue;
				}
				IPaymentGateway gateway = null;
				// These three reads sit outside the inner try. A matching entry without TYPE,
				// CLASS or CONFIG throws out as IllegalArgumentException instead of being skipped.
				final Integer type = config.getInt("TYPE");
				final String clsName = config.getString("CLASS");
				final JSONObject gatewayConfig = config.getJSONObject("CONFIG");
				try {
					final Class<?> cls = Class.forName(clsName);
					gateway = (IPaymentGateway)cls.newInstance();
					if ((gateway != null) && gateway.isPaymentGatewayAvailable(gatewayConfig)) {
						// Gateways report to _gatewayCallback, not to the game's callback, so
						// retries and logging happen before the game is told.
						gateway.init(_application, _activity, type, gatewayConfig, this._gatewayCallback);
						return gateway;
					} else {
						Log.e(TAG, "Payment Gateway Not available => " + cid);
					}
				} catch (Throwable ex) {
					ex.printStackTrace();
					Log.e(TAG, "Gateway instance create error: " + cid + " => " + ex.getMessage());				
					AnalyticsManager.getInstance().reportError(this._application, "Gateway instance create error: " + cid + ex.getMessage());
				}
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
			Log.e(TAG, "Payment Config Error => " + ex.getMessage());
			AnalyticsManager.getInstance().reportError(this._application, "Payment Config Error => " + ex.getMessage());
			throw new IllegalArgumentException("Payment Config Error!");
		}
		return null;
	}
	
	/**
	 * Each forwarding method returns until init has run, then calls every instantiated gateway in
	 * HashMap order, not in list priority.
	 */
	public void onPause() {
		if (PAYMENTMANAGER_INITED == false) {
			return;
		}
		final Iterator<Entry<Integer, IPaymentGateway>> iter = this._active_gateway_map.entrySet().iterator(); 		
		while (iter.hasNext()) {			
			final Entry<Integer, IPaymentGateway> entry = iter.next();
			entry.getValue().onPause();
		}
	}
	
	public void onResume() {
		if (PAYMENTMANAGER_INITED == false) {
			return;
		}
		final Iterator<Entry<Integer, IPaymentGateway>> iter = this._active_gateway_map.entrySet().iterator(); 		
		while (iter.hasNext()) {			
			final Entry<Integer, IPaymentGateway> entry = iter.next();
			entry.getValue().onResume();
		}
	}
	
	public void onNewIntent(GameActivity activity, Intent intent) {
		if (PAYMENTMANAGER_INITED == false) {
			return;
		}
		final Iterator<Entry<Integer, IPaymentGateway>> iter = this._active_gateway_map.entrySet().iterator(); 		
		while (iter.hasNext()) {			
			final Entry<Integer, IPaymentGateway> entry = iter.next();
			entry.getValue().onNewIntent(intent);
		}
	}
	
	public void onAttachedToWindow(GameActivity activity) {
		if (PAYMENTMANAGER_INITED == false) {
			return;
		}
		final Iterator<Entry<Integer, IPaymentGateway>> iter = this._active_gateway_map.entrySet().iterator(); 		
		while (iter.hasNext()) {			
			final Entry<Integer, IPaymentGateway> entry = iter.next();
			entry.getValue().onAttachedToWindow();
		}
	}
	
	/**
	 * Each gateway receives every activity result and must ignore the request codes that are not
	 * its own.
	 */
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		if (PAYMENTMANAGER_INITED == false) {
			return;
		}
		final Iterator<Entry<Integer, IPaymentGateway>> iter = this._active_gateway_map.entrySet().iterator(); 		
		while (iter.hasNext()) {			
			final Entry<Integer, IPaymentGateway> entry = iter.next();
			entry.getValue().onActivityResult(reqCode, resultCode, data);
		}
	}
	
	public void onDestroy() {
		if (PAYMENTMANAGER_INITED == false) {
			return;
		}
		final Iterator<Entry<Integer, IPaymentGateway>> iter = this._active_gateway_map.entrySet().iterator(); 		
		while (iter.hasNext()) {			
			final Entry<Integer, IPaymentGateway> entry = iter.next();
			entry.getValue().onDestroy();
		}
	}
	
	/**
	 * Logs the ordered ID list and then the IDs of the instantiated gateways, so a gap between
	 * them shows which inits failed.
	 */
	private void debugGatewayList() {
		
		String gatewayIDs = "";
		
		final int gatewayCount = this._active_gateway_list.size();
		for (int index = 0; index < gatewayCount; index++) {
			gatewayIDs += String.valueOf(this._active_gateway_list.get(index)) + ", ";
		}
		Log.d(TAG, "Current Active Gateway IDs = " + gatewayIDs);
		
		String gatewayInstanceIDs = "";
		final Iterator<Entry<Integer, IPaymentGateway>> iter = this._active_gateway_map.entrySet().iterator(); 		
		while (iter.hasNext()) {			
			final Entry<Integer, IPaymentGateway> entry = iter.next();
			gatewayInstanceIDs += entry.getValue().getID() + ", ";
		}
		Log.d(TAG, "Current Active Gateway Instances = " + gatewayInstanceIDs);
	}
	
	private final IPaymentCallback _gatewayCallback = new IPaymentCallback() {

		@Override
		public void onFinished(int code, int gatewayID, OrderInfo orderInfo) {
			// Codes 1 and 5 both save the gateway as the last successful one and log a result of
			// 0. Code 2 logs 1, and a final code 3 logs 2. Any other code goes to the game without
			// being logged.
			if ((code == 1) || (code == 5)) {
				// 支付成功
				postPayment();
				saveLastPaymentGateway(gatewayID);
				_paymentCallback.onFinished(code, gatewayID, orderInfo);
				PaymentLogger.logPayEnd(_activity, orderInfo, gatewayID, getChannelId(), 0);
			} else if (code == 2) {
				postPayment();
				_paymentCallback.onFinished(code, gatewayID, orderInfo);
				PaymentLogger.logPayEnd(_activity, orderInfo, gatewayID, getChannelId(), 1);
			} else if (code == 3) {
				// 支付失败，尝试下一个Gateway
				currentGatewayIndex++;
				// For example, with list [8, 5, 3], a failure on 8 gives index 1 and retryCount 1,
				// so 5 is retried after 300 ms. A failure on 5 gives index 2 and count 2, so 3 is
				// retried. A failure on 3 gives index 3, which reaches the size, so code 3 is
				// reported. With four gateways, the third failure reports once count reaches 3,
				// even though a gateway is left.
				if (currentGatewayIndex >= _active_gateway_list.size() || !retryAfterDelay(orderInfo, 300)) {
					postPayment();
					_paymentCallback.onFinished(code, gatewayID, orderInfo);
					PaymentLogger.logPayEnd(_activity, orderInfo, gatewayID, getChannelId(), 2);
				}
			} else {
				_paymentCallback.onFinished(code, gatewayID, orderInfo);
			}
		}
		
	};
	
	/**
	 * 从远程服务器获取最新的支付配置
	 */
	private class UpdateRemoteConfigRunnable implements Runnable {
		
		@Override
		public void run() {
			HttpClient httpClient = null;
			try {				
				HttpPost post = new HttpPost(REMOTE_CONFIG_URL);	
				HttpParams paras = new BasicHttpParams();
				HttpConnectionParams.setSoTimeout(paras, UPDATE_REMOTE_CONFIG_TIMEOUT);
				HttpConnectionParams.setConnectionTimeout(paras, UPDATE_REMOTE_CONFIG_TIMEOUT);
				HttpProtocolParams.setVersion(paras, HttpVersion.HTTP_1_1);  
		        HttpProtocolParams.setContentCharset(paras, HTTP.UTF_8);  
		        HttpProtocolParams.setUseExpectContinue(paras, false);
		        post.setParams(paras);
		        String gatewayIDs = "";
		        // Builds "gws" from the enabled built-in IDs. For example, BUILTIN [3, 5, 8] with
		        // {3, 8} enabled gives "3,8".
		        for (int index = 0, len  = BUILTIN_GATEWAYS.size(); index < len; index++) {
		        	if (isGatewayEnabled(BUILTIN_GATEWAYS.get(index))) {
		        		if (!TextUtils.isEmpty(gatewayIDs)) {
		        			gatewayIDs += ",";
		        		}
		        		gatewayIDs += String.valueOf(BUILTIN_GATEWAYS.get(index));
		        	}
		        }
		        List<NameValuePair> params = new ArrayList<NameValuePair>();
		        params.add(new BasicNameValuePair("gws", gatewayIDs));
		        // Each entry of the client info map is added as one more form field alongside gws.
		        Map<String, String> clientInfo = ConfigUtils.getClientInfoMap(_activity);
		        Iterator<Entry<String, String>> iter = clientInfo.entrySet().iterator();
		        while (iter.hasNext()) {
		        	Entry<String, String> entry = iter.next();
		        	params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		        }
		        
		        HttpEntity httpEntity = new UrlEncodedFormEntity(params, HTTP.UTF_8);		
				post.setEntity(httpEntity);
				
				
				httpClient = new DefaultHttpClient(paras);  
	            HttpResponse httpResponse = httpClient.execute(post);
	            final int response_code = httpResponse.getStatusLine().getStatusCode();
	            if (response_code == HttpStatus.SC_OK) {
	            	final String content = EntityUtils.toString(httpResponse.getEntity());
	            	Message msg = _messageHandler.obtainMessage();
	            	msg.what = MSG_UPDATE_REMOTE_CONFIG_FINISH;
	            	msg.obj = content;
	            	_messageHandler.sendMessage(msg);
	            } else {
	            	_messageHandler.sendEmptyMessage(MSG_UPDATE_REMOTE_CONFIG_ERROR);
	            	Log.e(TAG, "Read Config Error => " + response_code);
	              }
			} catch (Throwable ex) {
				_messageHandler.sendEmptyMessage(MSG_UPDATE_REMOTE_CONFIG_ERROR);
				Log.e(TAG, "Exception When Read Config => " + ex.getMessage());
			} finally {
				// The connection manager is shut down on every path, so the worker thread does not
				// keep connections open.
				if (httpClient != null) httpClient.getConnectionManager().shutdown();
			}
		}
	};
	
	public void startPay(final OrderInfo orderInfo) {
		// If the activity requires a real-name check and the binding status is not 1, payment
		// waits for the submit callback. When submission is forced and its code is not 1, the game
		// gets code 3 with gateway 0.
		if (this._activity.needCheckRealName()) {
			if (this._activity.getRealNameManager().getRealNameBindingStatus() != 1) {
				this._activity.getRealNameManager().launchRealNameSubmit(new RealNameSubmitCallback(){

					@Override
					public void callback(int code, String msg) {
						if (_activity.getRealNameManager().isForce() && (code != 1)) {
							_paymentCallback.onFinished(3, 0, orderInfo);
						} else {
							startPayment(orderInfo);
						}
					}
				});
				return;
			}
		}
		
		startPayment(orderInfo);
	}
		
	/**
	 * 开始支付
	 */
	private void startPayment(final OrderInfo orderInfo) {		
		// Before init, the game gets code 3 with gateway 0, if a callback has been set.
		if (PAYMENTMANAGER_INITED == false) {
			if (this._paymentCallback != null) {
				this._paymentCallback.onFinished(3, 0, orderInfo);
			}
			return;
		}
				
		// Per-order state is reset so each order starts at the front of the list with a fresh
		// retry budget.
		this.currentGatewayIndex = 0;
		this.retryCount = 0;
		
		// 达到某个金额时直接采用指定的Gateway进行支付
		if ((orderInfo.gwId <= 0) && (this.AMOUNT_TO_FALLBACK_GATEWAY >= 0.0)
			&& (this.FALLBACK_GATEWAY > 0) && (orderInfo.payAmount >= AMOUNT_TO_FALLBACK_GATEWAY)) {
			// 满足条件，使用大额支付方式支付
			IPaymentGateway gateway = this._active_gateway_map.get(FALLBACK_GATEWAY);
			if (gateway != null) {
				Log.d(TAG, "Start Pay with Fallback Gateway => " + gateway.getID());
				Log.d(TAG, "StartPay Running on Main Thread = " + (Looper.myLooper() == Looper.getMainLooper()));
				PaymentLogger.logPayStart(_activity, orderInfo, getChannelId(), gateway.getID());
				gateway.startPay(orderInfo);
				return;
			}
		}
		// 正常的按照优先级支付
		doPay(orderInfo);
	}
	
	/**
	 * 按当前Gateway顺序开始支付
	 */
	private void doPay(final OrderInfo orderInfo) {
		IPaymentGateway gateway = null;
		final int gatewayCount = (this._active_gateway_list == null) ? 0 : this._active_gateway_list.size();
		
		// An explicit gwId bypasses the list order and the type check, and a missing map entry
		// leads to failure. A code 3 retry of such an order asks the same gateway again.
		if (orderInfo.gwId > 0) {
			gateway = this._active_gateway_map.get(orderInfo.gwId);
		} else {
			try {
				while (currentGatewayIndex < gatewayCount) {
					final int id =  this._active_gateway_list.get(currentGatewayIndex);
					gateway = this._active_gateway_map.get(id);
					// 判断快速充值
					if (gateway == null || (!orderInfo.isFastPay && gateway.getType() != 2)) {
						Log.d(TAG, "Unavailable Gateway: " + id + " index = " + currentGatewayIndex);
						gateway = null;
						currentGatewayIndex++;
					} else {
						break;
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				gateway = null;
			}
		}
		
		if (gateway == null) {
			Log.e(TAG, "NO Payment gateway available: isFastPay = " + orderInfo.isFastPay + " itemId = " + orderInfo.itemId + " gwId = " + orderInfo.gwId);
			// This failure goes directly to the game, bypassing _gatewayCallback, so no retry or
			// logPayEnd follows. The report carries the carrier, the item, the index, the ID list
			// and the instance IDs.
			_paymentCallback.onFinished(3, 0, orderInfo);
			String gatewayDebugInfo = "none";
			String gatewayInstanceDebugInfo = "none";
			if (gatewayCount > 0) {
				gatewayDebugInfo = "";
				for (int index = 0; index < gatewayCount; index++) {
					gatewayDebugInfo += String.valueOf(this._active_gateway_list.get(index)) + ",";
				}
				gatewayInstanceDebugInfo = "";
				final Iterator<Entry<Integer, IPaymentGateway>> iter = this._active_gateway_map.entrySet().iterator(); 		
				while (iter.hasNext()) {			
					final Entry<Integer, IPaymentGateway> entry = iter.next();
					gatewayInstanceDebugInfo += entry.getValue().getID() + ",";
				}
			}
			AnalyticsManager.getInstance().reportError(this._application, "NO Payment gateway available => " + MobileNetworkOperators.getCurrentCarrier() + "," + orderInfo.itemId + " , " + this.currentGatewayIndex + " / " + gatewayDebugInfo + " / " + gatewayInstanceDebugInfo);
			return;
		}
		
		Log.d(TAG, "Start Pay with Gateway => " + gateway.getID() 
				+ " Type = " + gateway.getType() + " Index = " + currentGatewayIndex);
		Log.d(TAG, "Network Available, Start Payment..");
		Log.d(TAG, "StartPay Running on Main Thread = " + (Looper.myLooper() == Looper.getMainLooper()));
		PaymentLogger.logPayStart(_activity, orderInfo, getChannelId(), gateway.getID());
		// The outcome arrives later through _gatewayCallback, which may call doPay again through
		// the handler.
		gateway.startPay(orderInfo);
	}
	
	private boolean retryAfterDelay(final OrderInfo orderInfo, final int delay) {
		// The count is incremented before the check, so calls 1 and 2 schedule a retry and call 3
		// returns false. The message goes through the main-looper handler after delay
		// milliseconds.
		this.retryCount++;
		if (this.retryCount < this.RETRY_MAX) {
			Message msg = new Message();
			msg.what = MSG_PAYMENT_RETRY;
			msg.obj = orderInfo;
			_messageHandler.sendMessageDelayed(msg, delay);
			return true;
		}
		return false;
	}
	
	private void postPayment() {
	}
	
	private void initPaymentConfig(final String config, final boolean isRemote) {
		List<Integer> gateways = null;
		JSONObject jsonConfig = null;
		// An empty string, bad JSON or a null list from loadPaymentConfig all fall back to
		// DEFAULT_PAYMENT_CONFIG. Only a usable remote string is written to the local cache.
		if (!TextUtils.isEmpty(config)) {
			try {
				jsonConfig = new JSONObject(config);
				gateways = this.loadPaymentConfig(jsonConfig);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		if ((jsonConfig == null) || (gateways == null)) {
			Log.e(TAG, "Config File Error, Fallback to Default => " + this.DEFAULT_PAYMENT_CONFIG.toString());
			this._active_gateway_list = loadPaymentConfig(this.DEFAULT_PAYMENT_CONFIG);
			this._current_payment_config = this.DEFAULT_PAYMENT_CONFIG;
		} else {
			this._active_gateway_list = gateways;
			this._current_payment_config = jsonConfig;
			if (isRemote) {
				Utils.saveLocalConfig(this._activity, this.getLocalGatewayConfigFileName(this._activity), config);
			}
		}
	}
	
	/**
	 * 根据提供的配置加载支付列表
	 */
	private List<Integer> loadPaymentConfig(final JSONObject config) {
		// Sets SMART_MODE and the fallback fields as side effects before the list is parsed, so
		// they change even when null is returned later.
		try {
			// 是否开启智能模式
			if (config.has("SMART_MODE")) {
				SMART_MODE = config.getBoolean("SMART_MODE");
				Log.d(TAG, "SMART_MODE switched on : " + SMART_MODE);
			}
			// 加载默认
			String gatewayIDs = config.getString("default");
			Log.d(TAG, "Default Global Payment Gateway Setting => " + gatewayIDs);			
			this.AMOUNT_TO_FALLBACK_GATEWAY = config.optDouble("fbamt", -1);
			this.FALLBACK_GATEWAY = config.optInt("fb", -1);
			Log.d(TAG, "Switch to fallback Gateway : " + this.FALLBACK_GATEWAY + " when Amount >= " + this.AMOUNT_TO_FALLBACK_GATEWAY);
			
			// 加载运营商
			final String carrierKey = "c" + MobileNetworkOperators.getCurrentCarrier();
			Log.d("ENJOY_GAME", "Current Carrier  => " +  MobileNetworkOperators.getCurrentCarrier());
			try {
				if (config.has(carrierKey)) {
					gatewayIDs = config.getString(carrierKey);
					Log.d(TAG, "Carrier Payment Gateway => [ c" +  MobileNetworkOperators.getCurrentCarrier() + " ] = "  + gatewayIDs);
				} else {
					Log.d(TAG, "Carrier Payment Gateway Config => [ c" +  MobileNetworkOperators.getCurrentCarrier() + " ] NOT FOUND ");
				}
			} catch (Exception ex) {
				Log.e(TAG, "Payment Gateway Config Error =>" + ex.getMessage());
			}
			
			// A NumberFormatException from parseGateways is caught below and turns the whole
			// result into null.
			return parseGateways(gatewayIDs);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	private List<Integer> parseGateways(String gatewayIDs) {
		// 解析
		final String[] gatewayIDArray = gatewayIDs.split(",");
		if (gatewayIDArray.length < 1) {
			return null;
		}
		
		final int gatewayCount = gatewayIDArray.length;
		List<Integer> gateways = new ArrayList<Integer>();
		for (int index = 0; index < gatewayCount; index++) {
			final int id = Integer.parseInt(gatewayIDArray[index]);
			// 过滤禁用的支付方式
			if (isGatewayEnabled(id)) {
				gateways.add(Integer.valueOf(id));
			}
		}
		
		return gateways;
	}
	
	private void startRemoteConfigUpdate() {		
		// Starts the fetch thread and queues the timeout ERROR for 5300 ms. IS_CONFIG_UPDATED
		// decides which of the two takes effect.
		Log.d(TAG, "Updating Payment Config => " + REMOTE_CONFIG_URL);
		new Thread(new UpdateRemoteConfigRunnable()).start();
		_messageHandler.sendEmptyMessageDelayed(MSG_UPDATE_REMOTE_CONFIG_ERROR, UPDATE_REMOTE_CONFIG_TIMEOUT + 300);
	}
	
	public String getChannelId() {
		// If the channel passed in is empty, this falls back once to the CP ID from the
		// application and caches it.
		if (TextUtils.isEmpty(this._channel_id)) {
			this._channel_id = BaseUtils.getCPID(this._application);
		}
		return this._channel_id;
	}
	
	/**
	 * 存储最后一次支付成功的支付方式
	 */
	private void saveLastPaymentGateway(int gatewayId) {
		try {
			// Stored in the private "payment_info" preferences. commit writes synchronously, and
			// errors are only printed.
			SharedPreferences settings = _activity.getSharedPreferences("payment_info", Context.MODE_PRIVATE);		
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("last_gateway", gatewayId);
			editor.commit();
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * 加载最后一次支付成功的支付方式
	 */
	public int loadLastPaymentGateway() {
		// Returns 0 when nothing is stored or the read fails. initGateways treats 0 as no saved
		// gateway.
		int gatewayId = 0;
		try {
			SharedPreferences settings = _activity.getSharedPreferences("payment_info", Context.MODE_PRIVATE);
			gatewayId = settings.getInt("last_gateway", 0);
		} catch (Throwable ex) {
			gatewayId = 0;
			ex.printStackTrace();
		}		
		return gatewayId;
	}
	
	public int getCurrentPayConfirmMode() {
		// Only the first listed gateway is consulted. The result is 0 if the list is empty or that
		// gateway was not instantiated, and later entries are not checked.
		if ((this._active_gateway_list == null) || (this._active_gateway_list.size() == 0)) {
			return 0;
		}
		int gatewayId = this._active_gateway_list.get(0);
		IPaymentGateway gateway = this._active_gateway_map.get(gatewayId);
		if (gateway == null) {
			return 0;
		}
		return gateway.getPayConfirmMode();
	}
	
	public int supportOnlinePayment() {
		// Returns 1 if any instantiated gateway in the list has type 2, and 0 otherwise.
		// supportSmsPayment does the same check for type 1.
		if ((this._active_gateway_list == null) || (this._active_gateway_list.size() == 0)) {			
			return 0;
		}
		final int gatewayCount = this._active_gateway_list.size();
		for (int i = 0; i < gatewayCount; i++) {
			int gatewayID = this._active_gateway_list.get(i);
			IPaymentGateway gateway = this._active_gateway_map.get(gatewayID);
			if (gateway == null) {
				Log.e(TAG, "Online Payment Check: Gateway not found = " + gatewayID); 
				continue;
			}
			if (gateway.getType() == 2) {
				return 1;
			}
		}		
		return 0;
	}
	
	public int supportSmsPayment() {
		if ((this._active_gateway_list == null) || (this._active_gateway_list.size() == 0)) {
			return 0;
		}
		final int gatewayCount = this._active_gateway_list.size();
		for (int i = 0; i < gatewayCount; i++) {
			int gatewayID = this._active_gateway_list.get(i);
			IPaymentGateway gateway = this._active_gateway_map.get(gatewayID);
			if (gateway == null) {
				Log.e(TAG, "SMS Payment Check: Gateway not found = " + gatewayID); 
				continue;
			}
			if (gateway.getType() == 1) {
				return 1;
			}
		}		
		return 0;
	}
	
	private String getLocalGatewayConfigFileName(final Context context) {
		// For example, a version code of 12 gives "gateway_config_v12".
		return "gateway_config_v" + BaseUtils.getVersionCode(context);
	}
	
	/**
	 * 获取当前使用的Payment Config
	 */
	public JSONObject getCurrentPaymentConfig() {
		return this._current_payment_config;
	}
	
	/**
	 * 查询订单
	 */
	public void queryOrder(final String gameOrderID) {
		// Posts gameorderid on a new thread. On HTTP 200 the body is passed to orderQueryCallback
		// on that worker thread. Other statuses and exceptions are only logged, and the activity
		// is not called back.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				HttpClient httpClient = null;
				try {
					final String url = Hosts.getOrderQueryUrl();
					Log.d(TAG, "Start Order Query => " + gameOrderID + " : " + url);
					HttpPost post = new HttpPost(url);
					
					HttpParams paras = new BasicHttpParams();
					HttpConnectionParams.setSoTimeout(paras, UPDATE_REMOTE_CONFIG_TIMEOUT);
					HttpConnectionParams.setConnectionTimeout(paras, UPDATE_REMOTE_CONFIG_TIMEOUT);
					HttpProtocolParams.setVersion(paras, HttpVersion.HTTP_1_1);  
			        HttpProtocolParams.setContentCharset(paras, HTTP.UTF_8);  
			        HttpProtocolParams.setUseExpectContinue(paras, false);
			        post.setParams(paras);
			       
			        List<NameValuePair> params = new ArrayList<NameValuePair>();
			        params.add(new BasicNameValuePair("gameorderid", gameOrderID));

			        HttpEntity httpEntity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
					post.setEntity(httpEntity);
					
					httpClient = new DefaultHttpClient(paras);  
		            HttpResponse httpResponse = httpClient.execute(post); 
		            final int code = httpResponse.getStatusLine().getStatusCode();
		            if (code == HttpStatus.SC_OK) {
		            	final String result =  EntityUtils.toString(httpResponse.getEntity());
		            	_activity.orderQueryCallback(result);
		            } else {
		            	Log.e(TAG, "Order Query Error => " + gameOrderID + httpResponse.getStatusLine().getStatusCode());
		              }
				} catch (Throwable ex) {					
					Log.e(TAG, "Exception When Query Order => " + ex.getMessage());
				} finally {
					if (httpClient != null) httpClient.getConnectionManager().shutdown();
				}
			}
		}).start();
	}
	
	/**
	 * 对于短代支付，检测短代暗号是否可用
	 */
	public int checkPayCode(final String message) {
		// Returns the answer of the first instantiated gateway in list order. The result is -1 if
		// the list is empty or none is instantiated.
		if ((this._active_gateway_list == null) || (this._active_gateway_list.size() == 0)) {
			Log.e(TAG, "No Available Payment Gateway");
			return -1;
		}
		final int gatewayCount = this._active_gateway_list.size();
		for (int i = 0; i < gatewayCount; i++) {
			int gatewayID = this._active_gateway_list.get(i);
			IPaymentGateway gateway = this._active_gateway_map.get(gatewayID);
			if (gateway == null) {
				Log.e(TAG, "SMS Payment Check: Gateway not found = " + gatewayID); 
				continue;
			}
			return gateway.checkPayCode(message);
		}
		return -1;
	}
	
	public JSONObject getOfflinePaymentConfig(final String gatewayId) {
		// Returns the object under "payment" and then under gatewayId. The result is null if the
		// config is empty, unparsable or missing either key.
		try {
			String offlineConfig = GameActivity.getOfflineConfig();
			if (TextUtils.isEmpty(offlineConfig)) {
				return null;
			}
			JSONObject config = new JSONObject(offlineConfig);
			JSONObject paymentConfig = config.optJSONObject("payment");
			if (paymentConfig != null) {
				return paymentConfig.optJSONObject(gatewayId);
			}
		} catch (Exception ex) {
		}		
		return null;
	}
}
