/*
 * Static, one-time setup for the game web views. init records the application, the cache mode and
 * the debug flag, and when the cache mode is above zero it builds the shared cache interceptor.
 * Every cache operation here is then gated on isCacheEnabled, so with mode 0 those calls do
 * nothing. Static cache path calls go straight to StaticCacheLoader without that gate.
 */
package com.obravan.web;

import android.app.Activity;
import android.app.Application;

import com.obravan.web.cache.CacheType;
import com.obravan.web.cache.StaticCacheLoader;
import com.obravan.web.cache.WebViewCacheInterceptor;
import com.obravan.web.cache.WebViewCacheInterceptorInst;

import java.io.File;

public class GameWebViewManager {

    private static Application _application;

    /**
     * 0 means no caching, 1 means normal caching, and any higher value means forced caching.
     */
    private static int _cacheMode = 0;
    public static boolean isDebugMode = false;

    private static boolean _isInited = false;
    private static int _x5CoreFlag = 0;

    public static void init(final Application application, int cacheMode, boolean debugMode) {

        // A null application is ignored without marking setup as done, so a later call can still
        // succeed. Any call after the first successful one is ignored.
        if (application == null || _isInited) {
            return;
        }

        _isInited = true;
        _application = application;
        _cacheMode = cacheMode;
        isDebugMode = debugMode;

        if (_cacheMode > 0) {
            WebViewCacheInterceptor.Builder builder = new WebViewCacheInterceptor.Builder(application);
            // 256 * 1024 * 1024 is 268,435,456 bytes, which still fits in an int. Example: mode 1
            // selects CacheType.NORMAL, and mode 2 selects CacheType.FORCE.
            builder.setCachePath(new File(application.getCacheDir(), "game_web_cache"))
                    .setCacheSize(256 * 1024 * 1024)
                    .setConnectTimeoutSecond(5)
                    .setReadTimeoutSecond(30)
                    .setCacheType(_cacheMode > 1 ? CacheType.FORCE : CacheType.NORMAL)
                    .setStaticCacheEnabled(true).setAssetsDir("webres").setAssetsCacheEnabled(false).setAssetsCopyEnabled(false)
                    .setDebug(isDebugMode);
            WebViewCacheInterceptorInst.getInstance().init(builder);

        }

        GameWebViewLog.d("Android WebView Inited : CacheMode = " + _cacheMode + " DebugMode = " + isDebugMode);

    }

    public static GameWebView createGameWebView(Activity context, int id) {
        GameWebView webView = new GameWebView(context, id);
        // Attaching the client here is what routes the new view's requests through the cache
        // interceptor.
        webView.setWebViewClient(new GameWebViewClient(webView));
        return webView;
    }

    public static void addPathToStaticCache(String path) {
        StaticCacheLoader.getInstance().addPath(path);
    }

    public static void removePathFromStaticCache(String path) {
        StaticCacheLoader.getInstance().removePath(path);
    }

    public static void clearStaticCachePath() {
        StaticCacheLoader.getInstance().clearPath();
    }

    public static void clearCache() {
        if (isCacheEnabled()) {
            WebViewCacheInterceptorInst.getInstance().clearCache();
        }
    }

    public static void forceCache(boolean enabled) {
        if (isCacheEnabled()) {
            WebViewCacheInterceptorInst.getInstance().enableForce(enabled);
        }
    }

    public static void setAssetsCacheEnabled(boolean enabled) {
        if (isCacheEnabled()) {
            WebViewCacheInterceptorInst.getInstance().setAssetsCacheEnabled(enabled);
        }
    }

    public static boolean isInited() {
        return _isInited;
    }

    public static Application getApplication() {
        return _application;
    }

    /**
     * Returns the stored flag as it is, with 0 as its starting value.
     */
    public static int getX5CoreStatus() {
        return _x5CoreFlag;
    }

    public static boolean isCacheEnabled() {
        return _cacheMode > 0;
    }

}
