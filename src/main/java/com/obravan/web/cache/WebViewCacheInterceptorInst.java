package com.obravan.web.cache;

import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

/**
 * The one cache interceptor the web code calls. Before init its calls do nothing and answer null
 * (a page's link is still loaded into its web view).
 */
public class WebViewCacheInterceptorInst {

    private static final String TAG = "WebViewCacheInterceptor";
    private static WebViewCacheInterceptorInst _instance;

    private volatile WebViewCacheInterceptor mInterceptor;

    public static synchronized WebViewCacheInterceptorInst getInstance() {
        if (_instance == null) {
            _instance = new WebViewCacheInterceptorInst();
        }
        return _instance;
    }

    public void init(WebViewCacheInterceptor.Builder builder) {
        if (builder != null) {
            mInterceptor = builder.build();
            Log.d(TAG, "Cache interceptor initialized.");
        }
    }

    public WebResourceResponse interceptRequest(WebResourceRequest request) {
        WebViewCacheInterceptor interceptor = mInterceptor;
        return interceptor == null ? null : interceptor.interceptRequest(request);
    }

    public WebResourceResponse interceptRequest(String url) {
        WebViewCacheInterceptor interceptor = mInterceptor;
        return interceptor == null ? null : interceptor.interceptRequest(url);
    }

    public void loadUrl(String url, String userAgent) {
        WebViewCacheInterceptor interceptor = mInterceptor;
        if (interceptor != null) {
            interceptor.loadUrl(url, userAgent);
        }
    }

    public void loadUrl(WebView webView, String url) {
        WebViewCacheInterceptor interceptor = mInterceptor;
        if (interceptor != null) {
            interceptor.loadUrl(webView, url);
        } else if (webView != null) {
            webView.loadUrl(url);
        }
    }

    public void clearCache() {
        WebViewCacheInterceptor interceptor = mInterceptor;
        if (interceptor != null) {
            interceptor.clearCache();
        }
    }

    public void enableForce(boolean force) {
        WebViewCacheInterceptor interceptor = mInterceptor;
        if (interceptor != null) {
            interceptor.enableForce(force);
        }
    }

    public void setAssetsCacheEnabled(boolean enabled) {
        WebViewCacheInterceptor interceptor = mInterceptor;
        if (interceptor != null) {
            interceptor.setAssetsCacheEnabled(enabled);
        }
    }
}
