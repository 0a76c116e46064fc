/*
 * Sends the web view's resource requests through the shared cache interceptor while
 * GameWebViewManager reports caching enabled, and otherwise falls back to default WebView
 * handling. It also takes over every URL navigation.
 */
package com.obravan.web;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obravan.web.cache.WebViewCacheInterceptorInst;

public class GameWebViewClient extends WebViewClient {

    private GameWebView mGameWebView;

    public GameWebViewClient(GameWebView view) {
        mGameWebView = view;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

        // This string-URL overload covers the older callback, and the request-based overload below
        // covers newer ones. Both are gated the same way.
        if (GameWebViewManager.isCacheEnabled()) {
            return WebViewCacheInterceptorInst.getInstance().interceptRequest(url);
        }

        return super.shouldInterceptRequest(view, url);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

        if (GameWebViewManager.isCacheEnabled()) {
            return WebViewCacheInterceptorInst.getInstance().interceptRequest(request);
        }

        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Every navigation is passed to the interceptor whether or not caching is enabled.
        // Returning true tells the WebView not to load the URL itself.
        WebViewCacheInterceptorInst.getInstance().loadUrl(view, url);
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // default handling cancels the load on certificate errors
        super.onReceivedSslError(view, handler, error);
    }
}
