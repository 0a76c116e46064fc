/*
 * Lazy singleton that sets up and tracks the game's web views. init checks the process, the OS
 * level and the GAME_WEBVIEW config, then sets up GameWebViewManager, and only after that do the
 * other methods work; until then they log and return early. createGameWebView returns an id at
 * once and builds the view on the UI thread, storing it in a lock-guarded SparseArray by that id.
 * The back key and page script, through JSApi, can both remove a view. Removal destroys it,
 * returns focus to the Cocos2dx view and tells Lua with an event-3 callback.
 */
package com.obravan.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;
import com.obravan.config.ConfigManager;
import com.obravan.payment.OrderInfo;
import com.obravan.payment.PaymentManager;
import com.obravan.sdk.common.utils.BaseUtils;
import com.obravan.sdk.common.utils.PrefUtil;
import com.obravan.web.jsbridge.JSCallbackHandler;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONObject;

public class WebViewManager {

    private static final String TAG = "ENJOY_GAME";
    /**
     * Created the first time getInstance is called.
     */
    private static WebViewManager _instance;

    private boolean isInited = false;
    private boolean isEnabled = false;
    private boolean isDebugMode = false;
    /**
     * Stays 2 when the config block or its CACHE_MODE key is missing. 2 is above 1, so the
     * interceptor then uses forced caching.
     */
    private int cacheMode = 2;
    /**
     * Ids start at 1 and go up with each created view. -1 is returned only when web views are
     * disabled.
     */
    private int webViewIndex = 1;

    /**
     * Accessed only while synchronized on itself. It is created only when init succeeds, so every
     * method checks isEnabled before touching it.
     */
    private SparseArray<GameWebView> gameWebViews;

    public static WebViewManager getInstance() {
        if (_instance == null) {
            _instance = new WebViewManager();
        }
        return _instance;
    }

    public int init(GameApplication application) {

        if (application == null || isInited) {
            return 0;
        }

        // The flag is set before any check, so a failed init is never retried: that covers a
        // non-main process, an old OS, the config turning it off, or an exception. All of those
        // return 0.
        isInited = true;

        if (!BaseUtils.isMainProcess(application)) {
            Log.w(TAG, "GameWebView disabled => not main process");
            return 0;
        }

        // 23 is the Android API level; anything below it leaves web views disabled.
        if (BaseUtils.getOsVersion() < 23) {
            Log.w(TAG, "GameWebView disabled => too old os version: " + BaseUtils.getOsVersion());
            return 0;
        }

        Log.d(TAG, "GameWebView Initializing...");
        try {
            JSONObject config = ConfigManager.getConfig(application).optJSONObject("GAME_WEBVIEW");

            if (null != config) {
                // Values are read as strings, and only the exact string "0" turns the feature off.
                String enabled = config.optString("ENABLED", "1");
                if ("0".equals(enabled)) {
                    Log.w(TAG, "GameWebView disabled in config.");
                    return 0;
                }
                // A non-numeric CACHE_MODE throws NumberFormatException. That is caught below and
                // leaves the feature disabled.
                cacheMode = Integer.parseInt(config.optString("CACHE_MODE", "2"));
                isDebugMode = "1".equals(config.optString("DEBUG_MODE", "0"));
            } else {
                // Without a config block, debug mode follows GameActivity.IS_DEBUG_MODE and the
                // cache mode keeps its default of 2.
                isDebugMode = GameActivity.IS_DEBUG_MODE;
            }

            Log.d(TAG, "GameWebView Cache Mode => " + cacheMode);
            Log.d(TAG, "GameWebView Debug Mode => " + isDebugMode);

            GameWebViewManager.init(application, cacheMode, isDebugMode);

            gameWebViews = new SparseArray<>();

            // Set last, so any exception thrown earlier in this block leaves web views disabled.
            isEnabled = true;

        } catch (Throwable t) {
            Log.e(TAG, "GAME_WEBVIEW Init Error => " + t.getMessage(), t);
            t.printStackTrace();
        }

        Log.d(TAG, "GameWebView Init Finished => " + isEnabled);

        return isEnabled ? 1 : 0;
    }


    public boolean isEnabled() {
        return isEnabled;
    }

    public boolean isCacheEnabled() {
        return isEnabled && cacheMode > 0;
    }

    public boolean isDebugMode() {
        return isDebugMode;
    }


    public int createGameWebView(final GameActivity gameActivity, ViewGroup rootContentView, int layout, final String url) {
        if (!isEnabled) {
            Log.e(TAG, "GameWebView Disabled.");
            return -1;
        }

        // The id is taken and returned on the calling thread, while the view is built later on the
        // UI thread. Until that runnable has run, getGameWebView(id) returns null.
        final int webViewId = webViewIndex++;
        final ViewGroup parent = rootContentView;

        gameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                final GameWebView webView = GameWebViewManager.createGameWebView(gameActivity, webViewId);
                synchronized (gameWebViews) {
                    gameWebViews.put(webViewId, webView);
                }

                Log.d(TAG, "Create webview => " + webView.getId());

                final View.OnKeyListener webViewKeyListener = new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // The back key is consumed on both press and release, but acts only on
                        // ACTION_DOWN, so one press causes one action. Other keys return false.
                        if (keyCode == KeyEvent.KEYCODE_BACK) { //表示按返回键 时的操作
                            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                // It goes back in page history when it can; only at the first page
                                // does it ask whether to close the view.
                                if (webView.canGoBack()) //表示按返回键时的操作
                                {
                                    webView.goBack(); //后退
                                } else {

                                    String[] items = new String[]{"确定", "取消"};//这个dialog事件选项
                                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(gameActivity);
                                    alertBuilder.setTitle("确定退出？");//设置提示标题
                                    alertBuilder.setItems(items, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int i) { // i是着items的index
                                            // Index 0 is the first item, "确定". Choosing "取消" just
                                            // closes the dialog and keeps the view.
                                            if (i == 0) {
                                                Log.d(TAG, "Remove WebView => " + webView.getId());
                                                removeGameWebView(gameActivity, webView.getId());
                                            }
                                        }
                                    });
                                    alertBuilder.create().show();
                                }
                            }
                            return true;
                        }
                        return false;
                    }
                };
                webView.setDispatchKeyListener(webViewKeyListener);
                webView.setOnKeyListener(webViewKeyListener);
                webView.setFocusable(true);
                webView.setFocusableInTouchMode(true);

                // Makes JSApi's @JavascriptInterface methods callable from page script.
                webView.addJavascriptObject(new JSApi(gameActivity, webView), null);

                // With a null parent the view is still registered and loads its URL, but it is
                // never attached. Layout 1 wraps its content, and any other value fills the
                // parent.
                if (parent != null) {
                    FrameLayout.LayoutParams layoutParams;
                    if (layout == 1) {
                        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    } else {
                        layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    }
                    parent.addView(webView, layoutParams);
                }

                // Goes through GameWebView.loadUrl, so it also feeds the cache interceptor when
                // caching is on.
                webView.loadUrl(url);
                webView.requestFocus();
            }
        });

        return webViewId;
    }


    public GameWebView getGameWebView(int webViewId) {
        if (!isEnabled) {
            Log.e(TAG, "GameWebView Disabled.");
            return null;
        }
        synchronized (gameWebViews) {
            return gameWebViews.get(webViewId);
        }
    }


    public void removeGameWebView(final Activity activity, final int webViewId) {
        if (!isEnabled) {
            Log.e(TAG, "GameWebView Disabled.");
            return;
        }

        final GameWebView webView;
        // The entry is removed while the lock is held, so a second removal of the same id finds
        // nothing and logs the remaining keys instead of destroying the view again.
        synchronized (gameWebViews) {
            webView = gameWebViews.get(webViewId);
            if (null == webView) {
                Log.e(TAG, "GameWebView is not exists => " + webViewId + " / " + gameWebViews.size());
                int size = gameWebViews.size();
                for (int i = 0; i < size; ++i) {
                    int key = gameWebViews.keyAt(i);
                    Log.e(TAG, "GameWebView => " + i + " : key = " + key + " " + (gameWebViews.get(key) != null));
                }
                return;
            }

            gameWebViews.delete(webViewId);
        }

        if (activity == null) {
            Log.e(TAG, "Activity is null => " + webViewId);
            return;
        }

        // The parent is read now, before the work is posted, and it is used on the UI thread
        // later.
        final ViewGroup parent = (ViewGroup) webView.getParent();

        if (parent == null) {
            Log.e(TAG, "GameWebView's Parent is null => " + webViewId);
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Teardown order: blank the page and stop loading, drop pending handler messages,
                // detach the view from its parent, clear its clients, and destroy it last. Focus
                // then goes back to the Cocos2dx view, and Lua gets, for id 2, {"id":2,"event":3}.
                webView.loadUrl("about:blank");
                webView.stopLoading();
                if (webView.getHandler() != null) {
                    webView.getHandler().removeCallbacksAndMessages(null);
                }
                webView.removeAllViews();

                if (parent != null) {
                    parent.removeView(webView);
                }
                webView.setWebChromeClient(null);
                webView.setWebViewClient(null);
                webView.setTag(null);
                webView.clearHistory();
                webView.destroy();
                Cocos2dxGLSurfaceView.getInstance().requestFocus();
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("id", webViewId);
                    jsonObject.put("event", 3);
                    GameActivity.callLuaGlobalFunction("webViewCallBack", jsonObject.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    public void removeAllGameWebViews(final Activity activity) {
        if (!isEnabled) {
            Log.e(TAG, "GameWebView Disabled.");
            return;
        }

        if (activity == null) {
            Log.e(TAG, "Activity is null!");
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Each registered view is detached and destroyed, and then the registry is
                // emptied. Unlike single removal, no Lua callback is sent.
                synchronized (gameWebViews) {
                    int size = gameWebViews.size();

                    try {

                        for (int i = 0; i < size; ++i) {
                            int key = gameWebViews.keyAt(i);
                            GameWebView webView = gameWebViews.get(key);
                            ViewGroup parent = (ViewGroup) webView.getParent();
                            if (parent == null) {
                                Log.w(TAG, "GameWebview's Parent is null => " + key);
                            } else {
                                parent.removeView(webView);
                            }
                            webView.destroy();
                        }
                        gameWebViews.clear();

                    } catch (Exception ex) {
                        Log.e(TAG, "GameWebView removeAllGameWebViews Error => " + ex.getMessage(), ex);
                        ex.printStackTrace();
                    }
                }
            }
        });

    }


    /**
     * Does nothing when caching is off, because GameWebViewManager checks isCacheEnabled.
     */
    public void clearCache() {
        GameWebViewManager.clearCache();
    }


    public void addPathToStaticCache(String path) {
        GameWebViewManager.addPathToStaticCache(path);
    }

    public void removePathFromStaticCache(String path) {
        GameWebViewManager.removePathFromStaticCache(path);
    }

    public void clearStaticCachePath() {
        GameWebViewManager.clearStaticCachePath();
    }


    /**
     * A non-static inner class, so it can call removeGameWebView through WebViewManager.this. Each
     * instance is tied to one activity and one web view.
     */
    class JSApi {
        private GameActivity gameActivity;
        private GameWebView webView;

        public JSApi(GameActivity activity, GameWebView webView) {
            gameActivity = activity;
            this.webView = webView;
        }

        @JavascriptInterface
        public String exitGame(Object obj) {
            Log.d(TAG, "exitGame called = " + obj);

            gameActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        WebViewManager.this.removeGameWebView(gameActivity, webView.getId());
                    } catch (Exception ex) {
                        Log.e(TAG, "GameWebView Handler Exit Error => " + ex.getMessage(), ex);
                        ex.printStackTrace();
                    }
                }
            });
            // Returns "1" at once, before the posted removal has run.
            return "1";
        }

        @JavascriptInterface
        public void startPay(Object obj, JSCallbackHandler callback) {
            // the payload carries an access token, so it is not logged
            Log.d(TAG, "startPay called");
            try {
                // obj is parsed from its string form. If order_id, uid, username, product_name,
                // product_id, amount or token is missing, the code jumps to the catch block, which
                // completes the callback with code 3.
                JSONObject json = new JSONObject(obj.toString());
                final OrderInfo orderInfo = new OrderInfo();
                orderInfo.isFastPay = false;
                orderInfo.orderId = json.getString("order_id");
                orderInfo.sdkUID = GameActivity.s_thirdUid;
                orderInfo.uidStr = json.getString("uid");
                orderInfo.unameStr = json.getString("username");
                orderInfo.itemName = json.getString("product_name");
                orderInfo.itemId = json.getString("product_id");
                orderInfo.payAmount = json.getDouble("amount");
                orderInfo.token = json.getString("token");
                orderInfo.isWebOrder = true;
                // The script callback is kept on the order so the payment flow can report its
                // result back to the page.
                orderInfo.webPaymentCallback = callback;
                // The token is stored before payment starts on the UI thread.
                PrefUtil.setAccessToken(gameActivity.getApplicationContext(), orderInfo.token);
                gameActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PaymentManager.getInstance().startPay(orderInfo);
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "GameWebView Handler startPay Error => " + e.getMessage(), e);
                e.printStackTrace();
                callback.complete("{\"code\":3}");
            }
        }

        @JavascriptInterface
        public String clearCache(Object obj) {
            Log.d(TAG, "clearCache called = " + obj);

            gameActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        GameWebViewManager.clearCache();
                        // Clears both the interceptor's cache and the WebView's own cache,
                        // including disk files. It returns "1" before either has run.
                        webView.clearCache(true);
                    } catch (Exception ex) {
                        Log.e(TAG, "GameWebView Handler clearCache Error => " + ex.getMessage(), ex);
                        ex.printStackTrace();
                    }
                }
            });
            return "1";
        }
    }


}
