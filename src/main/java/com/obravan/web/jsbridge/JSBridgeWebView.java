package com.obravan.web.jsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A WebView whose page can call the @JavascriptInterface methods of the objects given to
 * addJavascriptObject, all through one JavaScript interface, window._jsbridge:
 * <pre>
 *   var result = _jsbridge.call("exitGame", JSON.stringify({data: arg}));
 *   window.onPay = function (value) { ... };
 *   _jsbridge.call("startPay", JSON.stringify({data: arg, _jscbstub: "onPay"}));
 * </pre>
 * A method taking (Object) answers its string result at once; a method taking (Object, JSCallbackHandler)
 * answers later: complete(value) calls window[_jscbstub](value) on the UI thread, once.
 * A method of an object added under a namespace is called as "namespace.method".
 */
public class JSBridgeWebView extends WebView {

    private static final String TAG = "JSBridgeWebView";

    public static final String BRIDGE_NAME = "_jsbridge";
    public static final String CALLBACK_KEY = "_jscbstub";

    private final Map<String, Object> javascriptObjects = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public JSBridgeWebView(Context context) {
        super(context);
        init();
    }

    public JSBridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void init() {
        getSettings().setJavaScriptEnabled(true);
        super.addJavascriptInterface(new Bridge(), BRIDGE_NAME);
    }

    public void addJavascriptObject(Object object, String namespace) {
        if (object == null) {
            return;
        }
        javascriptObjects.put(namespace == null ? "" : namespace, object);
    }

    private String call(String name, String argJson) {
        String namespace = "";
        String methodName = name;
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            namespace = name.substring(0, dot);
            methodName = name.substring(dot + 1);
        }
        Object target = javascriptObjects.get(namespace);
        if (target == null) {
            Log.e(TAG, "No object for namespace => " + name);
            return null;
        }
        try {
            JSONObject args = (argJson == null || argJson.isEmpty()) ? new JSONObject() : new JSONObject(argJson);
            Object arg = args.isNull("data") ? null : args.get("data");
            String callback = args.optString(CALLBACK_KEY, "");
            for (Method method : target.getClass().getMethods()) {
                if (!method.getName().equals(methodName) || !method.isAnnotationPresent(JavascriptInterface.class)) {
                    continue;
                }
                Class<?>[] types = method.getParameterTypes();
                method.setAccessible(true);
                if (types.length == 2 && types[1] == JSCallbackHandler.class) {
                    method.invoke(target, arg, new PageCallback(callback));
                    return "";
                }
                if (types.length == 1) {
                    Object result = method.invoke(target, arg);
                    return result == null ? "" : result.toString();
                }
            }
            Log.e(TAG, "No JavascriptInterface method => " + name);
        } catch (Throwable t) {
            Log.e(TAG, "Call Error => " + name + " : " + t.getMessage(), t);
        }
        return null;
    }

    private class PageCallback implements JSCallbackHandler {
        private final String callback;
        private boolean completed = false;

        PageCallback(String callback) {
            this.callback = callback;
        }

        @Override
        public void complete(final String value) {
            synchronized (this) {
                if (completed) {
                    return;
                }
                completed = true;
            }
            if (callback.isEmpty()) {
                Log.w(TAG, "No page callback for the answer.");
                return;
            }
            final String script = "window[" + JSONObject.quote(callback) + "](" + JSONObject.quote(value) + ");"
                    + "delete window[" + JSONObject.quote(callback) + "];";
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    evaluateJavascript(script, null);
                }
            });
        }
    }

    private class Bridge {
        @JavascriptInterface
        public String call(String name, String argJson) {
            return JSBridgeWebView.this.call(name, argJson);
        }
    }
}
