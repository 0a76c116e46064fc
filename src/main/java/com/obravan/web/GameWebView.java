/*
 * Adds three things to the bridge web view: a caller-given integer id, an optional key listener
 * that takes over key dispatch, and a loadUrl that also hands the URL to the cache interceptor
 * when caching is on.
 */
package com.obravan.web;

import android.app.Activity;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import com.obravan.web.cache.WebViewCacheInterceptorInst;
import com.obravan.web.jsbridge.JSBridgeWebView;

public class GameWebView extends JSBridgeWebView {

    private int _id = 0;

    View.OnKeyListener myDispatchKeyListener = null;

    public GameWebView(Activity context, int id) {
        super(context);
        _id = id;
    }

    public GameWebView(Activity context, AttributeSet attrs, int id) {
        super(context, attrs);
        _id = id;
    }

    /**
     * Overrides View.getId, so it returns the id passed to the constructor, and setId does not
     * change what this returns.
     */
    public int getId() {
        return _id;
    }

    public View.OnKeyListener getDispatchKeyListener() {
        return myDispatchKeyListener;
    }

    public void setDispatchKeyListener(View.OnKeyListener listener) {
        myDispatchKeyListener = listener;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // When a listener is set, its return value replaces normal dispatch completely, and the
        // superclass never sees the event.
        if (myDispatchKeyListener != null) {
            return myDispatchKeyListener.onKey(this, event.getKeyCode(), event);
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void loadUrl(String url) {
        super.loadUrl(url);

        if (GameWebViewManager.isCacheEnabled()) {
            // This runs after the normal load, and it passes the web view's own user agent so the
            // interceptor can make matching requests.
            WebViewCacheInterceptorInst.getInstance().loadUrl(url, getSettings().getUserAgentString());
        }

    }
}
