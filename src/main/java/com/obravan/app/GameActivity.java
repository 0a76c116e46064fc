/*
 * Connects an Android game activity to a set of singleton managers: OTA, analytics, account,
 * payment, push, ads, feedback and share. It forwards lifecycle, intent, activity-result,
 * permission and back-press events to them, and offers static entry points that script code
 * reaches through the shared s_instance. Those entry points delegate to a manager and turn its
 * answer into int or String codes. Payment outcomes return through paymentCallback. A one-second
 * main-thread timer drives ad updates between resume and pause. Exit runs through the account SDK,
 * an optional gateway exit step, account cleanup, finish and process exit.
 */
package com.obravan.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.obravan.ISimpleEventListener;
import com.obravan.account.AccountManager;
import com.obravan.account.GameUserProfile;
import com.obravan.account.RealNameManager;
import com.obravan.config.ConfigManager;
import com.obravan.net.Hosts;
import com.obravan.payment.GWConstants;
import com.obravan.payment.IPaymentCallback;
import com.obravan.payment.OrderInfo;
import com.obravan.payment.PaymentManager;
import com.obravan.permission.PermissionHelper;
import com.obravan.plugins.ad.ADManager;
import com.obravan.plugins.ad.ADProvider;
import com.obravan.plugins.analytics.AnalyticsManager;
import com.obravan.plugins.feedback.FeedbackManager;
import com.obravan.plugins.ota.OTAManager;
import com.obravan.plugins.push.PushManager;
import com.obravan.plugins.share.ShareManager;
import com.obravan.sdk.common.utils.BaseUtils;
import com.obravan.sdk.common.utils.GEOInfo;
import com.obravan.sdk.common.utils.GEOUtils;
import com.obravan.sdk.common.utils.MobileNetworkOperators;
import com.obravan.sdk.common.utils.Utils;
import com.obravan.updater.ApkUtils;
import com.obravan.updater.DownloadHelper;
import com.obravan.web.WebViewManager;

import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;

public abstract class GameActivity extends BaseGame {
    /**
     * Bound to the main looper so every timer tick runs on the UI thread. Created in onCreate and
     * set to null in onDestroy, which is why the lifecycle methods check it for null before use.
     */
    private Handler _timerHandler;
    private static final int TIMER_INTERVAL_MS = 1000;
    /**
     * Set only by onTrimMemory when the UI is hidden and cleared in onResume; hasHideForSeconds
     * reads the timestamp only while this is true.
     */
    private boolean mUIHidden = false;
    /**
     * Long.MAX_VALUE acts as the "not hidden" value. It is restored on every resume, so background
     * time is always measured from the most recent hide.
     */
    private long mUIHiddenTimeStamp = Long.MAX_VALUE;
    /**
     * Holds the order whose payment returned result 4 (expired login), so that code running after
     * the forced relogin can reach it; this class only assigns it.
     */
    protected OrderInfo orderAfterLogin = null;
    /**
     * Each run reposts itself, so ADManager.onUpdate repeats about once per TIMER_INTERVAL_MS
     * until the handler's callbacks are removed in onPause or onDestroy.
     */
    private final Runnable timerRunnable = new Runnable() {
        public void run() {
            try {
                ADManager.getInstance().onUpdate(GameActivity.this);
            } catch (Exception e) {
                // The exception is logged rather than rethrown, so one failed ad update does not
                // escape into the main looper.
                Log.e(TAG, "Update Timer Exception => " + e.getMessage(), e);
            }
            // The repost sits outside the try, so the chain continues even when onUpdate throws.
            // onDestroy removes pending posts before nulling the handler, so no queued run is left
            // to reach this line afterwards.
            _timerHandler.postDelayed(timerRunnable, TIMER_INTERVAL_MS);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class's onCreate runs before any manager is initialised. The payment manager
        // also receives paymentCallback, the channel ID and the review-mode flag here, and
        // paymentCallback is how every later payment result comes back.
        super.onCreate(savedInstanceState);
        OTAManager.getInstance().onActivityCreate(this, savedInstanceState);
        AnalyticsManager.getInstance().onActivityCreate(this, savedInstanceState);
        AccountManager.getInstance().onActivityCreate(this, savedInstanceState);
        PaymentManager.getInstance().onActivityCreate(this, savedInstanceState, paymentCallback, getChannelID(), BaseUtils.isReviewMode(this));
        PushManager.getInstance().onActivityCreate(this, savedInstanceState);
        ADManager.getInstance().onActivityCreate(this, savedInstanceState);
        FeedbackManager.getInstance().onActivityCreate(this, savedInstanceState);
        ShareManager.getInstance().onActivityCreate(this, savedInstanceState);
        // The handler is only created here; the first tick is posted in onResume, so no ad update
        // runs before the activity is resumed.
        _timerHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only the account manager is told about start; the other managers hear about resume
        // instead.
        AccountManager.getInstance().onActivityStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        AccountManager.getInstance().onActivityRestart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stop is forwarded to account, ad, OTA, feedback and share; analytics, payment and push
        // are not called here.
        AccountManager.getInstance().onActivityStop(this);
        ADManager.getInstance().onActivityStop(this);
        OTAManager.getInstance().onActivityStop(this);
        FeedbackManager.getInstance().onActivityStop(this);
        ShareManager.getInstance().onActivityStop(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back to the foreground resets the hidden-state tracking before the managers are
        // told, so a later trim-memory check never sees a stale hide time.
        mUIHidden = false;
        mUIHiddenTimeStamp = Long.MAX_VALUE;
        AnalyticsManager.getInstance().onActivityResume(this);
        AccountManager.getInstance().onActivityResume(this);
        ADManager.getInstance().onActivityResume(this);
        PaymentManager.getInstance().onResume();
        OTAManager.getInstance().onActivityResume(this);
        FeedbackManager.getInstance().onActivityResume(this);
        ShareManager.getInstance().onActivityResume(this);
        if (_timerHandler != null) {
            // Clearing every pending post before adding one keeps a single timer chain; otherwise
            // a resume without a matching pause would start a second chain and double the update
            // rate.
            _timerHandler.removeCallbacksAndMessages(null);
            _timerHandler.postDelayed(timerRunnable, TIMER_INTERVAL_MS);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsManager.getInstance().onActivityPause(this);
        AccountManager.getInstance().onActivityPause(this);
        ADManager.getInstance().onActivityPause(this);
        // Payment uses its own parameterless onPause and onResume, unlike the other managers,
        // which receive the activity.
        PaymentManager.getInstance().onPause();
        OTAManager.getInstance().onActivityPause(this);
        FeedbackManager.getInstance().onActivityPause(this);
        ShareManager.getInstance().onActivityPause(this);
        if (_timerHandler != null) {
            // With the timer stopped here, ad updates only run while the activity is in the
            // foreground.
            _timerHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Tells onDestroy whether finish already ran the exit cleanup, so the manager shutdown calls
     * in onDestroy are skipped and the process ends through terminateProcess instead.
     */
    private boolean hasFinished = false;
    @Override
    public void finish() {
        // Set before any cleanup runs, so that even if a manager triggers destruction during
        // cleanup, onDestroy takes the already-finished branch.
        hasFinished = true;
        // Throwable is caught so that an error in analytics, payment or account teardown cannot
        // stop closeConnections and process exit from running.
        try {
            AnalyticsManager.getInstance().onAppExit(this);
            PaymentManager.getInstance().onDestroy();
            AccountManager.getInstance().onActivityDestroy(this);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        Log.i(TAG, "Game CleanUp.");
        // Blocks the calling thread for about 100 ms after posting the script call, so the GL
        // thread gets a chance to close connections before the activity finishes.
        closeConnections();
        Log.i(TAG, "Game Finish.");
        // super.finish runs before exitProcess, so the activity is marked finishing before the
        // process is torn down.
        super.finish();
        exitProcess();
    }

    @Override
    protected void onDestroy() {
        // Logs whether destruction follows this class's own finish or came about by another route.
        Log.w(TAG, "Game onDestroy => " + hasFinished);
        if (_timerHandler != null) {
            // Pending ticks are removed before the handler is cleared, so no queued timerRunnable
            // can fire after destruction.
            _timerHandler.removeCallbacksAndMessages(null);
            _timerHandler = null;
        }
        // When finish did not run first, this branch does the full shutdown itself. It covers
        // everything finish does plus ad, OTA, feedback and share destruction, and then calls
        // exitProcess.
        if (!hasFinished) {
            try {
                AnalyticsManager.getInstance().onAppExit(this);
                PaymentManager.getInstance().onDestroy();
                AccountManager.getInstance().onActivityDestroy(this);
                ADManager.getInstance().onActivityDestroy(this);
                OTAManager.getInstance().onActivityDestroy(this);
                FeedbackManager.getInstance().onActivityDestroy(this);
                ShareManager.getInstance().onActivityDestroy(this);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            super.onDestroy();
            exitProcess();
        } else {
            super.onDestroy();
            // After finish, the managers have already been handled, so only the base destruction
            // and terminateProcess remain.
            Cocos2dxHelper.terminateProcess();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent reaches the account manager before the payment manager.
        AccountManager.getInstance().onNewIntent(this, intent);
        PaymentManager.getInstance().onNewIntent(this, intent);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        AccountManager.getInstance().onAttachedToWindow(this);
        PaymentManager.getInstance().onAttachedToWindow(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Activity results go to payment first and then to account; both receive every result
        // whatever its request code.
        PaymentManager.getInstance().onActivityResult(requestCode, resultCode, data);
        AccountManager.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AccountManager.getInstance().onActivityConfigurationChanged(this, newConfig);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AccountManager.getInstance().onActivitySaveInstanceState(this, outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        AccountManager.getInstance().onActivityRestoreInstanceState(this, savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // The account manager gets the first chance to consume the back press and the ad manager
        // the second. The default back behaviour runs only when both return false.
        if (!AccountManager.getInstance().onActivityBackPressed(this)) {
            if (!ADManager.getInstance().onActivityBackPressed(this)) {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results go both to the account manager and to PermissionHelper, in that
        // order.
        AccountManager.getInstance().onActivityRequestPermissionsResult(this, requestCode, permissions, grantResults);
        PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    /**
     * Runs the whole exit flow on the UI thread. The account SDK's exit handling comes first. On
     * its onExit, after a 300 ms delay, the YDBASE gateway's exit step runs when that gateway is
     * available; otherwise the game goes straight to payment exit and account cleanup. The game
     * finishes only when cleanUp returns 0.
     */
    public static void gameExit(int luaFunc) {
        // A positive value is a script function reference; it is released at once because the exit
        // flow below never calls it.
        if (luaFunc > 0) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(luaFunc);
        }
        s_instance.runOnUiThread(new Runnable() {
            public void run() {
                IExitCallback sdkExitCallback = new IExitCallback() {
                    public void onExit(final boolean needTerminate) {
                        Log.d(TAG, "SDK Exit...");
                        // The payment-side exit is posted on BaseGame.myHandler with a 300 ms
                        // delay rather than run inside the account SDK's callback.
                        BaseGame.myHandler.postDelayed(new Runnable() {
                            public void run() {
                                if (PaymentManager.getInstance().isGatewayAvailable(GWConstants.GW_YDBASE)) {
                                    PaymentManager.getInstance().ydbaseExit(new IExitCallback() {
                                        public void onExit(boolean cleanFlag) {
                                            Log.d(TAG, "YDBASE Exit");
                                            PaymentManager.getInstance().onApplicationExit();
                                            // Finishing depends on cleanUp returning 0; any other
                                            // value leaves the activity running after the payment
                                            // exit notice has already been sent.
                                            if (AccountManager.getInstance().cleanUp() == 0) {
                                                s_instance.finish();
                                            }
                                        }

                                        @Override
                                        public void onCancel() {
                                            Log.d(TAG, "YDBASE Exit Cancel");
                                            // needTerminate comes from the account SDK's onExit.
                                            // If it is true, cancelling the gateway exit still
                                            // cleans up and finishes; if false, the game keeps
                                            // running. This path skips onApplicationExit.
                                            if (needTerminate) {
                                                if (AccountManager.getInstance().cleanUp() == 0) {
                                                    s_instance.finish();
                                                }
                                            }
                                        }
                                    });
                                } else {
                                    Log.d(TAG, "Start Game Exit Progress without YDBASE");
                                    PaymentManager.getInstance().onApplicationExit();
                                    if (AccountManager.getInstance().cleanUp() == 0) {
                                        s_instance.finish();
                                    }
                                }
                            }
                        }, 300);
                    }

                    public void onCancel() {
                        // Cancelling at the account SDK step leaves the game running; no payment
                        // or cleanup call is made.
                        Log.d(TAG, "SDK Exit Cancel");
                    }
                };
                AccountManager.getInstance().doGameExit((GameActivity) BaseGame.s_instance, sdkExitCallback);
            }
        });
    }

    /**
     * Builds a fast-pay order and hands it to PaymentManager.startPay. sdkUID is read from
     * s_thirdUid at call time, and isSinglePayOrder derives the single-player flag from the order
     * ID. Only isFastPay differs from sdkPay.
     */
    public void sdkFastPay(String orderId, double payAmount, String uidStr, String unameStr, String itemName, String token, String itemId, int gwId) {
        boolean isSinglePlayerOrder = isSinglePayOrder(orderId);
        OrderInfo orderInfo = new OrderInfo();
        orderInfo.isFastPay = true;
        orderInfo.orderId = orderId;
        orderInfo.uidStr = uidStr;
        orderInfo.sdkUID = s_thirdUid;
        orderInfo.unameStr = unameStr;
        orderInfo.itemName = itemName;
        orderInfo.itemId = itemId;
        orderInfo.payAmount = payAmount;
        orderInfo.token = token;
        orderInfo.isSinglePlayerOrder = isSinglePlayerOrder;
        orderInfo.gwId = gwId;
        PaymentManager.getInstance().startPay(orderInfo);
    }

    /**
     * Same as sdkFastPay except that isFastPay is false.
     */
    public void sdkPay(String orderId, double payAmount, String uidStr, String unameStr, String itemName, String token, String itemId, int gwId) {
        boolean isSinglePlayerOrder = isSinglePayOrder(orderId);
        OrderInfo orderInfo = new OrderInfo();
        orderInfo.isFastPay = false;
        orderInfo.orderId = orderId;
        orderInfo.uidStr = uidStr;
        orderInfo.sdkUID = s_thirdUid;
        orderInfo.unameStr = unameStr;
        orderInfo.itemName = itemName;
        orderInfo.itemId = itemId;
        orderInfo.payAmount = payAmount;
        orderInfo.token = token;
        orderInfo.isSinglePlayerOrder = isSinglePlayerOrder;
        orderInfo.gwId = gwId;
        PaymentManager.getInstance().startPay(orderInfo);
    }

    /**
     * Handed to PaymentManager in onCreate. A web order that carries a webPaymentCallback is
     * answered on the UI thread with JSON; for example, order "A1" with result 1 yields
     * {"order_id":"A1","code":1}. Every other order goes to onPaymentCallback.
     */
    final IPaymentCallback paymentCallback = new IPaymentCallback() {
        @Override
        public void onFinished(int result, int gwID, final OrderInfo orderInfo) {
            if (orderInfo.isWebOrder && orderInfo.webPaymentCallback != null) {
                final int finalResult = result;
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("order_id", orderInfo.orderId);
                            jsonObject.put("code", finalResult);
                            orderInfo.webPaymentCallback.complete(jsonObject.toString());
                        } catch (Throwable t) {
                            // Errors while building or delivering the JSON are only logged, so the
                            // web side gets no answer in that case.
                            Log.e(TAG, "WebPayment Callback Error => " + t.getMessage(), t);
                            t.printStackTrace();
                        }
                    }
                });
            } else {
                GameActivity.this.onPaymentCallback(result, gwID, orderInfo);
            }
        }
    };

    /**
     * Maps payment result codes to script callbacks. Codes 1 and 5 send "1,orderId,itemId,gwID";
     * for example, order "A1", item "gem10" and gateway 3 give "1,A1,gem10,3". Code 2 sends "-9",
     * 3 sends the error callback, -3 sends "-3", and 4 forces a relogin. Any other code produces
     * no callback.
     */
    protected void onPaymentCallback(int result, int gwID, final OrderInfo orderInfo) {
        if (result == 1 || result == 5) {
            String resultStr = "1,"+ orderInfo.orderId +","+ orderInfo.itemId +","+ gwID;
            setLuaCallback(LuaCallback, resultStr);
        } else if (result == 2) {
            setLuaCallback(LuaCallback, "-9");
        } else if (result == 3) {
            setLuaCallbackError();
        } else if (result == -3) {
            setLuaCallback(LuaCallback, "-3");
        } else if (result == 4) {
            // The toast tells the user the login has expired and asks them to log in again; the
            // global forceRelogin script call then starts the relogin.
            showToast("用户登录信息已过期，请重新登录。",1);
            setGlobalLuaCallback("forceRelogin", "");
            orderAfterLogin = orderInfo;
        }
    }

    public void validate() {
        AccountManager.getInstance().validate(this);
    }

    public void sdkLogin(String memberId, String userName, String password, int loginMode) {
        AccountManager.getInstance().startLogin(this, memberId, userName, password, loginMode);
    }

    public void sdkGameCenter() {
        AccountManager.getInstance().startGameCenter(this);
    }

    /**
     * The channel ID reported here is the CPID.
     */
    protected String getCurrentChannelID() {
        return getCPID();
    }

    protected int getCurrentPayConfirmMode() {
        return PaymentManager.getInstance().getCurrentPayConfirmMode();
    }

    protected int supportOnlinePayment() {
        return PaymentManager.getInstance().supportOnlinePayment();
    }

    protected int supportSmsPayment() {
        return PaymentManager.getInstance().supportSmsPayment();
    }

    /**
     * Copies five server URLs from the SERVER config object into static Hosts fields. A missing
     * SERVER object or key becomes an IllegalArgumentException. Fields assigned before the failing
     * key keep their new values; if only PATCH is missing, API, PAY and GAME are set while PATCH
     * and AVATAR are not.
     */
    protected void initHosts() {
        try {
            JSONObject host = ConfigManager.getConfig(this).getJSONObject("SERVER");
            Hosts.API_SERVER = host.getString("API");
            Hosts.PAY_SERVER = host.getString("PAY");
            Hosts.GAME_SERVER = host.getString("GAME");
            Hosts.PATCH_SERVER = host.getString("PATCH");
            Hosts.AVATAR_UPLOAD_URL = host.getString("AVATAR");
        } catch (Exception exception) {
            exception.printStackTrace();
            Log.e(TAG, "Config Not Found : SERVER");
            throw new IllegalArgumentException("Config Not Found : SERVER");
        }
    }

    /**
     * Returns the latest location as a JSON string, or an empty string when there is no location,
     * the city code is negative, or the JSON conversion gives null.
     */
    public static String getUserLocation() {
        GEOInfo geoInfo = GEOUtils.getLatestLocation(s_instance);
        String location = "";
        if (geoInfo != null && geoInfo.getCityCode() >= 0) {
            String locstr = geoInfo.toJSONStr();
            if (locstr != null) {
                location = locstr;
            }
        }
        return location;
    }

    @Override
    protected String getCustomerServiceQQ() {
        // A SERVICE_QQ config value overrides the base class's value, and optString falls back to
        // that value when the key is absent.
        return ConfigManager.getConfig(this).optString("SERVICE_QQ", super.getCustomerServiceQQ());
    }

    @Override
    protected String getCustomerServiceTel() {
        // SERVICE_TEL follows the same rule, overriding the base value only when present in
        // config.
        return ConfigManager.getConfig(this).optString("SERVICE_TEL", super.getCustomerServiceTel());
    }

    public static void share(final String title, final String text, final String shareUrl, final String imagePath, final String feedName) {
        AccountManager.getInstance().share(title, text, shareUrl, imagePath, feedName);
    }

    public static int getCurrentCarrier() {
        return MobileNetworkOperators.getCurrentCarrier();
    }

    public static int isPaymentGatewayAvailable(int gwId) {
        // The boolean is turned into 1 or 0 for the script bridge.
        int res = PaymentManager.getInstance().isGatewayAvailable(gwId) ? 1 : 0;
        Log.d(TAG, "Check Availablity for Gateway : " + gwId + " => " + res);
        return res;
    }

    /**
     * Reports sign-in to analytics, then sets the push user info with the CPID, then forwards the
     * full role details to the account manager.
     */
    public static void callExtendInfoSubmit(final String uid, final String uname, final String gameLevel, final String serverUid, final String serverName, final String roleid) {
        AnalyticsManager.getInstance().onAccountSignIn(uid, serverUid);
        PushManager.getInstance().setUserInfo(s_instance, BaseGame.getCPID(), uid, serverUid);
        AccountManager.getInstance().callExtendInfoSubmit((GameActivity) s_instance, uid, uname, gameLevel, serverUid, serverName, roleid);
    }

    public static void reportUserInfo(String jsonData) {
        // The raw JSON is logged only in debug mode.
        if (IS_DEBUG_MODE) {
            Log.d(TAG, "Game reportUserInfo => " + jsonData);
        }
        // The shared user profile is updated from the JSON before the account manager receives the
        // same raw string.
        GameUserProfile.parseAndUpdate(jsonData);
        AccountManager.getInstance().reportUserInfo((GameActivity) s_instance, jsonData);
    }

    @Override
    protected boolean isMoreGamesEnabled() {
        return AccountManager.getInstance().isMoreGamesEnabled();
    }

    public static void viewMoreGames() {
        // The call is posted to the UI thread, so the caller gets no result and the work runs
        // later.
        s_instance.runOnUiThread(new Runnable() {
            public void run() {
                AccountManager.getInstance().viewMoreGames((GameActivity) BaseGame.s_instance);
            }
        });
    }

    /**
     * The logging helpers in this group pass s_instance and their arguments directly to
     * AnalyticsManager without a null check or any change to the values.
     */
    public static void logEvent(String eventId) {
        AnalyticsManager.getInstance().onEvent(s_instance, eventId);
    }

    public static void logEventWithParam(String eventId, String param) {
        AnalyticsManager.getInstance().onEvent(s_instance, eventId, param);
    }

    public static void logEventWithParam(String eventId, Map<String, String> args) {
        AnalyticsManager.getInstance().onEvent(s_instance, eventId, args);
    }

    public static void logRewards(String itemId, int itemNum, float coinNum, int coinType) {
        AnalyticsManager.getInstance().bonus(s_instance, itemId, itemNum, coinNum, coinType);
    }

    public static void logItemUse(String itemId, int itemNum, float coinNum) {
        AnalyticsManager.getInstance().use(s_instance, itemId, itemNum, coinNum);
    }

    public static void logItemBuy(String itemId, int itemNum, float coinNum) {
        AnalyticsManager.getInstance().buy(s_instance, itemId, itemNum, coinNum);
    }

    public static void logStartLevelEvent(String level) {
        AnalyticsManager.getInstance().startLevel(s_instance, level);
    }

    public static void logFinishLevelEvent(String level) {
        AnalyticsManager.getInstance().finishLevel(s_instance, level);
    }

    public static void logFailLevelEvent(String level) {
        AnalyticsManager.getInstance().failLevel(s_instance, level);
    }

    /**
     * Returns true only while hidden and when more than seconds*1000 ms have passed since the
     * hide. Hidden at time T and checked at T+601000 ms with 600, it compares 601000 > 600000 and
     * returns true; exactly 600000 returns false.
     */
    public boolean hasHideForSeconds(int seconds) {
        if (mUIHidden) {
            long tmp = System.currentTimeMillis();
            tmp -= mUIHiddenTimeStamp;
            // The logged value is whole seconds, truncated by the integer division.
            Log.w(TAG, "UI HIDDEN TIME => " + tmp / 1000);
            if (tmp > seconds * 1000) {
                return true;
            }
        }
        return false;
    }

    /**
     * The script call is posted to the GL thread and not awaited. The 100 ms sleep on the calling
     * thread is the only delay before the caller continues.
     */
    private void closeConnections() {
        runOnGLThread(new Runnable() {
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("closeConnections", "1");
            }
        });
        try {
            Thread.sleep(100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.w(TAG, "onTrimMemory => " + level);
        // TRIM_MEMORY_UI_HIDDEN starts the background clock. Because it is lower than
        // TRIM_MEMORY_MODERATE, the else branch never sees that level.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            mUIHidden = true;
            mUIHiddenTimeStamp = System.currentTimeMillis();
            Log.w(TAG, "UI HIDDEN => " + mUIHiddenTimeStamp);
        } else if (level >= TRIM_MEMORY_MODERATE && hasHideForSeconds(600)) {
            Log.w(TAG, "onTrimMemory => Force Exit In Background.");
            Cocos2dxHelper.terminateProcess();
        }
    }
    /****************************************
     *  Begin of Section - Ad
     ****************************************/
    public static int showFloatingAd(int providerId) {
        // All ad entry points share one pattern: -9 when there is no activity, -3 when the manager
        // throws, and otherwise the manager's own code. The int overloads pass a null profile with
        // an explicit provider; the String overloads parse a profile and pass provider -1.
        if (s_instance == null) {
            return -9;
        }
        int result = -3;
        try {
            // A null profile with a concrete providerId targets that one provider.
            result = ADManager.getInstance().showFloatingAd((GameActivity) s_instance, null, providerId);
        } catch (Exception e) {
            Log.e(ADProvider.TAG, "AD Exception => " + e.getMessage(), e);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * userInfo is parsed into a GameUserProfile and passed with provider -1.
     */
    public static int showFloatingAd(String userInfo) {
        if (s_instance == null) {
            return -9;
        }
        int result = -3;
        try {
            // A parse failure is caught by the same handler, so bad userInfo also returns -3.
            GameUserProfile p = GameUserProfile.parseAndUpdate(userInfo);
            result = ADManager.getInstance().showFloatingAd((GameActivity) s_instance, p, -1);
        } catch (Exception e) {
            Log.e(ADProvider.TAG, "AD Exception => " + e.getMessage(), e);
            e.printStackTrace();
        }
        return result;
    }

    public static int hideFloatingAd(int providerId) {
        if (s_instance == null) {
            return -9;
        }
        int result = -3;
        try {
            result = ADManager.getInstance().hideFloatingAd((GameActivity) s_instance, null, providerId);
        } catch (Exception e) {
            Log.e(ADProvider.TAG, "AD Exception => " + e.getMessage(), e);
            e.printStackTrace();
        }
        return result;
    }

    public static int hideFloatingAd(String userInfo) {
        if (s_instance == null) {
            return -9;
        }
        int result = -3;
        try {
            GameUserProfile p = GameUserProfile.parseAndUpdate(userInfo);
            result = ADManager.getInstance().hideFloatingAd((GameActivity) s_instance, p, -1);
        } catch (Exception e) {
            Log.e(ADProvider.TAG, "AD Exception => " + e.getMessage(), e);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Size queries return strings, so "no activity", a null answer and an exception all show up as
     * "" and cannot be told apart.
     */
    public static String getBannerAdSize(int providerId) {
        if (s_instance == null) {
            return "";
        }
        String result = "";
        try {
            String tmp = ADManager.getInstance().getBannerAdSize((GameActivity) s_instance, null, providerId);
            if (tmp != null) {
                result = tmp;
            }
        } catch (Exception e) {
            Log.e(ADProvider.TAG, "AD Exception => " + e.getMessage(), e);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same as the int overload, but the provider is chosen from the parsed profile with -1.
     */
    public static String getBannerAdSize(String userInfo) {
        if (s_instance == null) {
            return "";
        }
        String result = "";
        try {
            GameUserProfile p = GameUserProfile.parseAndUpdate(userInfo);
            String tmp = ADManager.getInstance().getBannerAdSize((GameActivity) s_instance, p, -1);
            if (tmp != null) {
                result = tmp;
            }
        } catch (Exception e) {
            Log.e(ADProvider.TAG, "AD Exception => " + e.getMessage(), e);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Alignment, offsets and the four margins are passed to the ad manager unchanged; no range
     * checks are made here.
     */
    public static int showBannerAd(int providerId, int align, int offsetX, int offsetY, int marginTop, int marginLeft, int marginBottom, int marginRight) {
        if (s_instance == null) {
            return -9;
        }
        int result = -3;
        try {
            result = ADManager.getInstance().showBannerAd((GameActivity) s_instance, null, providerId, align, offsetX, offsetY, marginTop, marginLeft, marginBottom, marginRight);
        } catch (Exception e) {
            Log.e(ADProvider.TAG, "AD Exception => " + e.getMessage(), e);
            e.printStackTrace();
        }
        return result;
    }

    public static int showBannerAd(String userInfo, int align, int offsetX, int offsetY, int marginTop, int marginLeft, int marginBottom, int marginRight) {
        if (s_instance == null) {
            return -9;
        }
        int result = -3;
        try {
            GameUserProfile p = GameUserProfile.parseAndUpdate(userInfo);
            result = ADManager.getInstance().showBannerAd((GameActivity) s_instance, p, -1, align, offsetX, offsetY, marginTop, marginLeft, marginBottom, marginRight);
        } catch (Exception e) {
            Log.e(ADProvider.TAG, "AD Exception => " + e.getMessage(), e);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * closeButtonPosition is passed through unchanged.
     */
    public static int closeBannerAd(int providerId, int closeButtonPosition) {
        if (s_instance == null) {
            return -9;
        }
        int result = -3;
        try {
            result = ADManager.getInstance().closeBannerAd((GameActivity) s_instance, null, providerId, closeButtonPosition);
        } catch (Exception e) {
            Log.e(ADProvider.TAG, "AD Exception => " + e.getMessage(), e);
            e.printStackTrace();
        }
        return result;
    }

    public static int closeBannerAd(String userInfo, int closeButtonPosition) {
        if (s_instance == null) {
            return -9;
        }
        int result = -3;
        try {
            GameUserProfile p = GameUserProfile.parseAndUpdate(userInfo);
            result = ADManager.getInstance().closeBannerAd((GameActivity) s_instance, p, -1, closeButtonPosition);
        } catch (Exception e) {
            Log.e(ADProvider.TAG, "AD Exception => " + e.getMessage(), e);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Visibility comes back as the manager's int code, with -9 and -3 reserved for the wrapper's
     * own failures.
     */
    public static int isAdVisible(int providerId, int adType, int position) {
        if (s_instance == null) {
            return -9;
        }
        int result = -3;
        try {
            result = ADManager.getInstance().isAdVisible((GameActivity) s_instance, null, providerId, adType, position);
        } catch (Exception e) {
            Log.e(ADProvider.TAG, "AD Exception => " + e.getMessage(), e);
            e.printStackTrace();
        }
        return result;
    }

    public static int isAdVisible(String userInfo, int adType, int position) {
        if (s_instance == null) {
            return -9;
        }
        int result = -3;
        try {
            GameUserProfile p = GameUserProfile.parseAndUpdate(userInfo);
            result = ADManager.getInstance().isAdVisible((GameActivity) s_instance, p, -1, adType, position);
        } catch (Exception e) {
            Log.e(ADProvider.TAG, "AD Exception => " + e.getMessage(), e);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Follows the banner size rule: "" for every failure case.
     */
    public static String getNativeAdSize(int providerId) {
        if (s_instance == null) {
            return "";
        }
        String result = "";
        try {
            String tmp = ADManager.getInstance().getNativeAdSize((GameActivity) s_instance, null, providerId);
            if (tmp != null) {
                result = tmp;
            }
        } catch (Exception e) {
            Log.e(ADProvider.TAG, "AD Exception => " + e.getMessage(), e);
            e.printStackTrace();
        }
        return result;
    }

    public static String getNativeAdSize(String userInfo) {
        if (s_instance == null) {
            return "";
        }
        String result = "";
        try {
            GameUserProfile p = GameUserProfile.parseAndUpdate(userInfo);
            String tmp = ADManager.getInstance().getNativeAdSize((GameActivity) s_instance, p, -1);
            if (tmp != null) {
                result = tmp;
            }
        } catch (Exception e) {
            Log.e(ADProvider.TAG, "AD Exception => " + e.getMessage(), e);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same argument handling as showBannerAd, routed to native ads.
     */
    public static int showNativeAd(int providerId, int align, int offsetX, int offsetY, int marginTop, int marginLeft, int marginBottom, int marginRight) {
        if (s_instance == null) {
            return -9;
        }
        int result = -3;
        try {
            result = ADManager.getInstance().showNativeAd((GameActivity) s_instance, null, providerId, align, offsetX, offsetY, marginTop, marginLeft, marginBottom, marginRight);
        } catch (Exception e) {
            Log.e(ADProvider.TAG, "AD Exception => " + e.getMessage(), e);
            e.printStackTrace();
        }
        return result;
    }

    public static int showNativeAd(String userInfo, int align, int offsetX, int offsetY, int marginTop, int marginLeft, int marginBottom, int marginRight) {
        if (s_instance == null) {
            return -9;
        }
        int result = -3;
        try {
            GameUserProfile p = GameUserProfile.parseAndUpdate(userInfo);
            result = ADManager.getInstance().showNativeAd((GameActivity) s_instance, p, -1, align, offsetX, offsetY, marginTop, marginLeft, marginBottom, marginRight);
        } catch (Exception e) {
            Log.e(ADProvider.TAG, "AD Exception => " + e.getMessage(), e);
            e.printStackTrace();
        }
        return result;
    }

    public static int closeNativeAd(int providerId, int closeButtonPosition) {
        if (s_instance == null) {
            return -9;
        }
        int result = -3;
        try {
            result = ADManager.getInstance().closeNativeAd((GameActivity) s_instance, null, providerId, closeButtonPosition);
        } catch (Exception e) {
            Log.e(ADProvider.TAG, "AD Exception => " + e.getMessage(), e);
            e.printStackTrace();
        }
        return result;
    }

    public static int closeNativeAd(String userInfo, int closeButtonPosition) {
        if (s_instance == null) {
            return -9;
        }
        int result = -3;
        try {
            GameUserProfile p = GameUserProfile.parseAndUpdate(userInfo);
            result = ADManager.getInstance().closeNativeAd((GameActivity) s_instance, p, -1, closeButtonPosition);
        } catch (Exception e) {
            Log.e(ADProvider.TAG, "AD Exception => " + e.getMessage(), e);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Interstitial, reward and their hide calls below follow the same wrapper pattern with no
     * extra arguments.
     */
    public static int showInterstitialAd(int providerId) {
        if (s_instance == null) {
            return -9;
        }
        int result = -3;
        try {
            result = ADManager.getInstance().showInterstitialAd((GameActivity) s_instance, null, providerId);
        } catch (Exception e) {
            Log.e(ADProvider.TAG, "AD Exception => " + e.getMessage(), e);
            e.printStackTrace();
        }
        return result;
    }

    public static int showInterstitialAd(String userInfo) {
        if (s_instance == null) {
            return -9;
        }
        int result = -3;
        try {
            GameUserProfile p = GameUserProfile.parseAndUpdate(userInfo);
            result = ADManager.getInstance().showInterstitialAd((GameActivity) s_instance, p, -1);
        } catch (Exception e) {
            Log.e(ADProvider.TAG, "AD Exception => " + e.getMessage(), e);
            e.printStackTrace();
        }
        return result;
    }

    public static int hideInterstitialAd(int providerId) {
        if (s_instance == null) {
            return -9;
        }
        int result = -3;
        try {
            result = ADManager.getInstance().hideInterstitialAd((GameActivity) s_instance, null, providerId);
        } catch (Exception e) {
            Log.e(ADProvider.TAG, "AD Exception => " + e.getMessage(), e);
            e.printStackTrace();
        }
        return result;
    }

    public static int hideInterstitialAd(String userInfo) {
        if (s_instance == null) {
            return -9;
        }
        int result = -3;
        try {
            GameUserProfile p = GameUserProfile.parseAndUpdate(userInfo);
            result = ADManager.getInstance().hideInterstitialAd((GameActivity) s_instance, p, -1);
        } catch (Exception e) {
            Log.e(ADProvider.TAG, "AD Exception => " + e.getMessage(), e);
            e.printStackTrace();
        }
        return result;
    }

    public static int showRewardAd(int providerId) {
        if (s_instance == null) {
            return -9;
        }
        int result = -3;
        try {
            result = ADManager.getInstance().showRewardAd((GameActivity) s_instance, null, providerId);
        } catch (Exception e) {
            Log.e(ADProvider.TAG, "AD Exception => " + e.getMessage(), e);
            e.printStackTrace();
        }
        return result;
    }

    public static int showRewardAd(String userInfo) {
        if (s_instance == null) {
            return -9;
        }
        int result = -3;
        try {
            GameUserProfile p = GameUserProfile.parseAndUpdate(userInfo);
            result = ADManager.getInstance().showRewardAd((GameActivity) s_instance, p, -1);
        } catch (Exception e) {
            Log.e(ADProvider.TAG, "AD Exception => " + e.getMessage(), e);
            e.printStackTrace();
        }
        return result;
    }

    public static int hideRewardAd(int providerId) {
        if (s_instance == null) {
            return -9;
        }
        int result = -3;
        try {
            result = ADManager.getInstance().hideRewardAd((GameActivity) s_instance, null, providerId);
        } catch (Exception e) {
            Log.e(ADProvider.TAG, "AD Exception => " + e.getMessage(), e);
            e.printStackTrace();
        }
        return result;
    }

    public static int hideRewardAd(String userInfo) {
        if (s_instance == null) {
            return -9;
        }
        int result = -3;
        try {
            GameUserProfile p = GameUserProfile.parseAndUpdate(userInfo);
            result = ADManager.getInstance().hideRewardAd((GameActivity) s_instance, p, -1);
        } catch (Exception e) {
            Log.e(ADProvider.TAG, "AD Exception => " + e.getMessage(), e);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The result is logged together with the ad type so that availability checks can be traced.
     */
    public static int isAdAvailable(int providerId, int adType) {
        if (s_instance == null) {
            return -9;
        }
        int result = -3;
        try {
            result = ADManager.getInstance().isAdAvailable((GameActivity) s_instance, null, providerId, adType);
            Log.d(TAG, "isAdAvailable => " + adType + " : " + result);
        } catch (Exception e) {
            Log.e(ADProvider.TAG, "AD Exception => " + e.getMessage(), e);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The log line uses TAG, while failures use ADProvider.TAG, so the two go to different log
     * tags.
     */
    public static int isAdAvailable(String userInfo, int adType) {
        if (s_instance == null) {
            return -9;
        }
        int result = -3;
        try {
            GameUserProfile p = GameUserProfile.parseAndUpdate(userInfo);
            result = ADManager.getInstance().isAdAvailable((GameActivity) s_instance, p, -1, adType);
            Log.d(TAG, "isAdAvailable => " + adType + " : " + result);
        } catch (Exception e) {
            Log.e(ADProvider.TAG, "AD Exception => " + e.getMessage(), e);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * With this overload the global config is null; only the provider config is used.
     */
    public static int initAd(String providerConfig) {
        if (s_instance == null) {
            return -9;
        }
        // Config strings are logged only in debug mode.
        if (IS_DEBUG_MODE) {
            Log.d(TAG, "Provider Config => " + providerConfig);
        }
        int result;
        try {
            result = ADManager.getInstance().initAd((GameActivity) s_instance, null, providerConfig);
        } catch (Exception e) {
            Log.e(ADProvider.TAG, "AD Exception => " + e.getMessage(), e);
            e.printStackTrace();
            // Here result is set in the catch rather than preset, so -3 is returned only when
            // initAd throws.
            result = -3;
        }
        return result;
    }

    public static int initAd(String globalConfig, String providerConfig) {
        if (s_instance == null) {
            return -9;
        }
        if (IS_DEBUG_MODE) {
            Log.d(TAG, "Global Config => " + globalConfig);
            Log.d(TAG, "Provider Config => " + providerConfig);
        }
        int result;
        try {
            result = ADManager.getInstance().initAd((GameActivity) s_instance, globalConfig, providerConfig);
        } catch (Exception e) {
            Log.e(ADProvider.TAG, "AD Exception => " + e.getMessage(), e);
            e.printStackTrace();
            result = -3;
        }
        return result;
    }

    /**
     * The user protocol calls take no profile, so there is no String overload for them.
     */
    public static int showAdUserProtocol(int providerId) {
        if (s_instance == null) {
            return -9;
        }
        int result = -3;
        try {
            result = ADManager.getInstance().showUserProtocol((GameActivity) s_instance, providerId);
        } catch (Exception e) {
            Log.e(ADProvider.TAG, "AD Exception => " + e.getMessage(), e);
            e.printStackTrace();
        }
        return result;
    }

    public static String getAdUserProtocolStatus(int providerId) {
        if (s_instance == null) {
            return "";
        }
        String result = "";
        try {
            // A null status is turned into an empty string, like the size queries.
            String tmp = ADManager.getInstance().getUserProtocolStatus((GameActivity) s_instance, providerId);
            if (tmp != null) {
                result = tmp;
            }
        } catch (Exception e) {
            Log.e(ADProvider.TAG, "AD Exception => " + e.getMessage(), e);
            e.printStackTrace();
        }
        return result;
    }
    /****************************************
     *  End of Section - Ad
     ****************************************/

    private RealNameManager realNameManager = null;
    /**
     * Stays false until checkRealNameBindingStatus first runs; nothing in this class sets it back
     * to false.
     */
    private boolean isNeedCheckRealName = false;

    public boolean needCheckRealName() {return isNeedCheckRealName;}

    /**
     * The RealNameManager is created on first use and then reused for the activity's lifetime; the
     * check and the assignment are not synchronized.
     */
    public RealNameManager getRealNameManager() {
        if (realNameManager == null) {
            realNameManager = new RealNameManager();
        }
        return realNameManager;
    }

    /**
     * Does nothing without an activity. force equal to 1 means a forced check, and any other value
     * means not forced. The flag is set before the check is delegated.
     */
    public static void checkRealNameBindingStatus(final String playerID, final int force) {
        if (s_instance == null) {
            return;
        }
        GameActivity activity = (GameActivity) s_instance;
        activity.isNeedCheckRealName = true;
        final boolean isForce = (force == 1);
        activity.getRealNameManager().checkRealNameBindingStatus(playerID, isForce);
    }

    public static void queryOrder(String orderId) {
        PaymentManager.getInstance().queryOrder(orderId);
    }

    /**
     * The input is parsed into a JSONObject and serialized again, so only valid JSON reaches the
     * script. Malformed input throws, is printed, and no callback is made. Whitespace and key
     * order may differ from the input.
     */
    public void orderQueryCallback(String orderJson) {
        Log.d(TAG, "Order Query Callback => " + orderJson);
        final String param;
        try {
            JSONObject jsonObject = new JSONObject(orderJson);
			param = jsonObject.toString();
            // The script function is called on the GL thread, not on the thread that delivered the
            // query result.
            s_instance.runOnGLThread(new Runnable() {
                public void run() {
                    Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("QueryOrderCallback", param);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int checkPayCode(String gwIdList) {
        return PaymentManager.getInstance().checkPayCode(gwIdList);
    }

    public static int checkForUpdate(String userTag) {
        Log.d(TAG, "Checking for Update => [" + userTag + "]");
        // The user tag is saved before the update check starts, so the stored tag matches the one
        // sent to OTA.
        Utils.saveUserTag(s_instance, userTag);
        return OTAManager.getInstance().checkForUpdate((GameActivity) s_instance, userTag);
    }

    /**
     * Returns -1 when web views are disabled; otherwise it returns whatever createGameWebView
     * returns for the new view, which is placed in mFrameLayout.
     */
    public int openWebView(String url, int layout) {
        if (!WebViewManager.getInstance().isEnabled()) {
            Log.e(TAG, "GameWebView Disabled.");
            return -1;
        }
        return WebViewManager.getInstance().createGameWebView(this, mFrameLayout, layout, url);
    }

    public void closeWebView(int viewId) {
        if (!WebViewManager.getInstance().isEnabled()) {
            Log.e(TAG, "GameWebView Disabled.");
            return;
        }
        // Zero or a negative ID removes every game web view; a positive ID removes only that one.
        // For example, 0 clears all, and 3 removes view 3.
        if (viewId <= 0) {
            WebViewManager.getInstance().removeAllGameWebViews(this);
        } else {
            WebViewManager.getInstance().removeGameWebView(this, viewId);
        }
    }

    /**
     * Returns 1 as soon as the init is posted, before it runs on the UI thread, so
     * isGameWebViewEnabled may still report 0 straight after.
     */
    public static int initGameWebView() {
        if (s_instance == null) {
            return -1;
        }
        s_instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Initialization uses the application context rather than the activity.
                WebViewManager.getInstance().init(GameApplication.getInstance());
            }
        });
        return 1;
    }

    /**
     * -1 means no activity; otherwise 1 or 0 for the enabled state.
     */
    public static int isGameWebViewEnabled() {
        if (s_instance == null) {
            return -1;
        }
        return (WebViewManager.getInstance().isEnabled() ? 1 : 0);
    }

    public static int launchWebView(String url, int layout) {
        if (s_instance == null) {
            return -1;
        }
        // Runs openWebView on the caller's thread; no switch to the UI thread is made here.
        return ((GameActivity) s_instance).openWebView(url, layout);
    }

    public static void removeWebView(int viewId) {
        if (s_instance == null) {
            return;
        }
        ((GameActivity) s_instance).closeWebView(viewId);
    }

    public static void addSearchPathToWebViewCache(String path) {
        Log.d(TAG, "addSearchPathToWebViewCache => " + path);
        // The static cache path calls are logged and forwarded without checking for an activity.
        WebViewManager.getInstance().addPathToStaticCache(path);
    }

    public static void removeSearchPathFromWebViewCache(String path) {
        Log.d(TAG, "removeSearchPathFromWebViewCache => " + path);
        WebViewManager.getInstance().removePathFromStaticCache(path);
    }

    public static void clearWebViewSearchPath() {
        Log.d(TAG, "clearWebViewSearchPath");
        WebViewManager.getInstance().clearStaticCachePath();
    }

    public static void clearWebCache() {
        if (s_instance == null) {
            return;
        }
        s_instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The manager's own cache is cleared only when caching is enabled. The
                    // temporary WebView then clears the platform WebView cache, including disk
                    // files, which is shared by every WebView in the app, and is destroyed at
                    // once.
                    if (WebViewManager.getInstance().isCacheEnabled()) {
                        WebViewManager.getInstance().clearCache();
                    }
                    WebView webView = new WebView(s_instance);
                    webView.clearCache(true);
                    webView.destroy();
                } catch (Throwable t) {
                    // Any error is only logged, and the caller, already returned, is not told.
                    Log.e(TAG, "clearWebCache error => " + t.getMessage(), t);
                }
            }
        });
    }

    /**
     * -1 means no activity; otherwise 1 or 0.
     */
    public static int isFeedbackEnabled() {
        if (s_instance == null) {
            return -1;
        }
        return FeedbackManager.getInstance().isEnabled() ? 1 : 0;
    }

    public static int launchFeedback(String playerName, String playerId, String playerServer, String playerVIPLevel) {
        if (s_instance == null) {
            return -1;
        }
        // The manager receives the player ID, server, name and VIP level in that order, which
        // differs from this method's own parameter order.
        return FeedbackManager.getInstance().launchFeedback((GameActivity) s_instance, playerId, playerServer, playerName, playerVIPLevel);
    }

    public static int getFeedbackUnreadCount() {
        if (s_instance == null) {
            return -1;
        }
        return FeedbackManager.getInstance().getUnreadMessageCount((GameActivity) s_instance);
    }

    public static void updateFeedbackUnreadCount(int count) {
        // The count is sent to the script as a decimal string.
        callLuaGlobalFunction("updateFeedbackUnreadCount", String.valueOf(count));
    }

    public static int isShareEnabled() {
        if (s_instance == null) {
            return -1;
        }
        // Same -1, 1 or 0 convention as the feedback check.
        return ShareManager.getInstance().isEnabled() ? 1 : 0;
    }

    public static int launchShare(String imageUrl, String title, String text, String url) {
        if (s_instance == null) {
            return -1;
        }
        // -1 means no activity; otherwise the share manager's own code is returned.
        return ShareManager.getInstance().launchShare((GameActivity) s_instance, imageUrl, title, text, url);
    }

    public static int checkForChannelUpdate() {
        if (s_instance == null) {
            return -1;
        }
        // Always returns 1 once the check is started; the outcome is not reported here.
        AccountManager.getInstance().checkForUpdate((GameActivity) s_instance);
        return 1;
    }

    /**
     * Returns -1 without an activity or with an empty URL or save path; cacheFilePath is not
     * checked. Only callbackType 1 reports progress to the script; any other value passes a null
     * listener. Otherwise it returns DownloadHelper's result.
     */
    public static int downloadAndInstallApp(String url, final String saveFilePath, final String cacheFilePath, int callbackType) {
        int result = -1;
        if (s_instance == null || TextUtils.isEmpty(url) || TextUtils.isEmpty(saveFilePath)) {
            return result;
        }
        final GameActivity activity = (GameActivity) s_instance;
        ISimpleEventListener listener = null;
        if (callbackType == 1) {
            listener = new ISimpleEventListener() {
                public void onEvent(int event, String param) {
                    // Builds "savePath,event" and appends ",param" when param is not empty. For
                    // example, "game.apk", event 2 and "50" give "game.apk,2,50". This local
                    // result hides the outer variable.
                    String result = saveFilePath + "," + String.valueOf(event);
                    if (!TextUtils.isEmpty(param)) {
                        result += ("," + param);
                    }
                    callLuaGlobalFunction("downloadAndInstallAppCallback", result);
                }
            };
        }
        result = DownloadHelper.downloadAndInstallApp(activity, url, saveFilePath, cacheFilePath, listener);
        return result;
    }

    public static int installApp(String apkFilePath) {
        if (s_instance == null || TextUtils.isEmpty(apkFilePath)) {
            return -1;
        }
        // -1 for missing input; otherwise 1 or 0 from the installer's boolean.
        return ApkUtils.installApk(s_instance, apkFilePath) ? 1 : 0;
    }

    public static int unInstallApp(String packageName) {
        if (s_instance == null || TextUtils.isEmpty(packageName)) {
            return -1;
        }
        // Same convention as installApp: -1 for missing input, 1 or 0 otherwise.
        return ApkUtils.unInstallApp(s_instance, packageName) ? 1 : 0;
    }

    public FrameLayout getFrameLayout() {
        // The same frame layout that openWebView adds game web views to.
        return mFrameLayout;
    }

    public static int checkRealNameAuth(String authData) {
        // Passes s_instance and the raw auth data to the account manager and returns its code
        // unchanged.
        return AccountManager.getInstance().checkRealNameAuth((GameActivity) s_instance, authData);
    }

    public static int startRealNameAuth(String playerId) {
        // Forwards playerId to the account manager and returns its code unchanged.
        return AccountManager.getInstance().startRealNameAuth((GameActivity) s_instance, playerId);
    }
}
