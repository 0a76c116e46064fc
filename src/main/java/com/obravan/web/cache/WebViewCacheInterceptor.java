package com.obravan.web.cache;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.obravan.sdk.common.net.OkHttpCacheInterceptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Answers the web view's GETs of static resources (scripts, styles, images, fonts, by extension) from, in
 * order, the static search paths, the assets dir, then an okhttp disk cache; anything else, or any failure,
 * answers null so that the web view loads it itself.
 */
public class WebViewCacheInterceptor {

    private static final String TAG = "WebViewCacheInterceptor";
    private static final int FORCE_MAX_AGE_SECONDS = 365 * 24 * 3600;
    private static final Map<String, String> STATIC_TYPES = new HashMap<>();

    static {
        String[][] types = {{"js", "application/javascript"}, {"css", "text/css"}, {"png", "image/png"},
                {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"gif", "image/gif"}, {"webp", "image/webp"},
                {"bmp", "image/bmp"}, {"ico", "image/x-icon"}, {"svg", "image/svg+xml"}, {"woff", "font/woff"},
                {"woff2", "font/woff2"}, {"ttf", "font/ttf"}, {"otf", "font/otf"},
                {"eot", "application/vnd.ms-fontobject"}};
        for (String[] type : types) {
            STATIC_TYPES.put(type[0], type[1]);
        }
    }

    private final Context mContext;
    private final boolean mStaticCacheEnabled;
    private final String mAssetsDir;
    private final boolean mAssetsCopyEnabled;
    private final File mAssetsCopyDir;
    private final boolean mDebug;
    private final OkHttpClient mClient;

    private volatile CacheType mCacheType;
    private volatile boolean mAssetsCacheEnabled;
    private volatile String mUserAgent;
    private volatile String mReferer;

    private WebViewCacheInterceptor(Builder builder) {
        mContext = builder.mContext;
        mCacheType = builder.mCacheType;
        mStaticCacheEnabled = builder.mStaticCacheEnabled;
        mAssetsDir = builder.mAssetsDir;
        mAssetsCacheEnabled = builder.mAssetsCacheEnabled;
        mAssetsCopyEnabled = builder.mAssetsCopyEnabled;
        mAssetsCopyDir = new File(mContext.getFilesDir(), "web_assets");
        mDebug = builder.mDebug;

        final Interceptor forceCache = new OkHttpCacheInterceptor(FORCE_MAX_AGE_SECONDS);
        OkHttpClient.Builder client = new OkHttpClient.Builder()
                .connectTimeout(builder.mConnectTimeoutSecond, TimeUnit.SECONDS)
                .readTimeout(builder.mReadTimeoutSecond, TimeUnit.SECONDS)
                .addNetworkInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        return mCacheType == CacheType.FORCE ? forceCache.intercept(chain) : chain.proceed(chain.request());
                    }
                });
        if (builder.mCachePath != null) {
            client.cache(new Cache(builder.mCachePath, builder.mCacheSize));
        }
        mClient = client.build();

        if (mAssetsCopyEnabled && !TextUtils.isEmpty(mAssetsDir)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    copyAssets(mAssetsDir, mAssetsCopyDir);
                }
            }, "web-assets-copy").start();
        }
    }

    public WebResourceResponse interceptRequest(WebResourceRequest request) {
        if (request == null || !"GET".equalsIgnoreCase(request.getMethod())) {
            return null;
        }
        return interceptRequest(request.getUrl().toString(), request.getRequestHeaders());
    }

    public WebResourceResponse interceptRequest(String url) {
        return interceptRequest(url, null);
    }

    private WebResourceResponse interceptRequest(String url, Map<String, String> headers) {
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.US);
            String path = uri.getPath() == null ? "" : uri.getPath();
            int dot = path.lastIndexOf('.');
            String mimeType = dot < 0 ? null : STATIC_TYPES.get(path.substring(dot + 1).toLowerCase(Locale.US));
            if (mimeType == null || !(scheme.equals("http") || scheme.equals("https"))) {
                return null;
            }
            String relativePath = path.startsWith("/") ? path.substring(1) : path;

            if (mStaticCacheEnabled) {
                File file = StaticCacheLoader.getInstance().findFile(relativePath);
                if (file != null) {
                    debug("From search path => " + url + " : " + file);
                    return new WebResourceResponse(mimeType, "UTF-8", new FileInputStream(file));
                }
            }
            if (mAssetsCacheEnabled && !TextUtils.isEmpty(mAssetsDir) && !relativePath.contains("..")) {
                InputStream asset = openAsset(relativePath);
                if (asset != null) {
                    debug("From assets => " + url);
                    return new WebResourceResponse(mimeType, "UTF-8", asset);
                }
            }
            return fromHttpCache(url, headers, mimeType);
        } catch (Throwable t) {
            Log.e(TAG, "Intercept Error => " + url + " : " + t.getMessage());
            return null;
        }
    }

    private InputStream openAsset(String relativePath) {
        if (mAssetsCopyEnabled) {
            File copy = new File(mAssetsCopyDir, relativePath);
            if (copy.isFile()) {
                try {
                    return new FileInputStream(copy);
                } catch (IOException ignored) {
                }
            }
        }
        try {
            return mContext.getAssets().open(mAssetsDir + "/" + relativePath);
        } catch (IOException e) {
            return null;
        }
    }

    private WebResourceResponse fromHttpCache(String url, Map<String, String> headers, String mimeType) throws IOException {
        Request.Builder request = new Request.Builder().url(url).get();
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                String name = header.getKey();
                if (name == null || header.getValue() == null || name.equalsIgnoreCase("Accept-Encoding")
                        || (mCacheType == CacheType.FORCE && (name.equalsIgnoreCase("Cache-Control") || name.equalsIgnoreCase("Pragma")))) {
                    continue;
                }
                request.header(name, header.getValue());
            }
        }
        if (!TextUtils.isEmpty(mUserAgent) && (headers == null || !hasHeader(headers, "User-Agent"))) {
            request.header("User-Agent", mUserAgent);
        }
        if (!TextUtils.isEmpty(mReferer) && (headers == null || !hasHeader(headers, "Referer"))) {
            request.header("Referer", mReferer);
        }

        Response response = mClient.newCall(request.build()).execute();
        if (!response.isSuccessful() || response.body() == null) {
            debug("Http answered " + response.code() + " => " + url);
            response.close();
            return null;
        }
        debug((response.networkResponse() == null ? "From disk cache => " : "From network => ") + url);

        MediaType contentType = response.body().contentType();
        Charset charset = contentType == null ? null : contentType.charset();
        Map<String, String> responseHeaders = new HashMap<>();
        for (String name : response.headers().names()) {
            responseHeaders.put(name, TextUtils.join(",", response.headers(name)));
        }
        String reason = TextUtils.isEmpty(response.message()) ? "OK" : response.message();
        return new WebResourceResponse(mimeType, charset == null ? "UTF-8" : charset.name(), response.code(), reason,
                responseHeaders, response.body().byteStream());
    }

    private static boolean hasHeader(Map<String, String> headers, String name) {
        for (String key : headers.keySet()) {
            if (name.equalsIgnoreCase(key)) {
                return true;
            }
        }
        return false;
    }

    private void copyAssets(String assetPath, File target) {
        AssetManager assets = mContext.getAssets();
        try {
            String[] children = assets.list(assetPath);
            if (children != null && children.length > 0) {
                for (String child : children) {
                    copyAssets(assetPath + "/" + child, new File(target, child));
                }
                return;
            }
            File parent = target.getParentFile();
            if (target.exists() || (parent != null && !parent.exists() && !parent.mkdirs())) {
                return;
            }
            File temp = new File(target.getPath() + ".tmp");
            InputStream in = assets.open(assetPath);
            OutputStream out = null;
            try {
                out = new FileOutputStream(temp);
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            } finally {
                in.close();
                if (out != null) {
                    out.close();
                }
            }
            if (!temp.renameTo(target)) {
                Log.w(TAG, "Copy asset failed => " + assetPath);
            }
        } catch (IOException e) {
            debug("No asset => " + assetPath);
        }
    }

    public void clearCache() {
        try {
            if (mClient.cache() != null) {
                mClient.cache().evictAll();
            }
        } catch (IOException e) {
            Log.e(TAG, "Clear Cache Error => " + e.getMessage());
        }
    }

    public void enableForce(boolean force) {
        mCacheType = force ? CacheType.FORCE : CacheType.NORMAL;
    }

    public void setAssetsCacheEnabled(boolean enabled) {
        mAssetsCacheEnabled = enabled;
    }

    /** The page being loaded: its URL is the referer, and the user agent goes with the resource requests. */
    public void loadUrl(String url, String userAgent) {
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            return;
        }
        mReferer = url;
        mUserAgent = userAgent;
    }

    public void loadUrl(WebView webView, String url) {
        webView.loadUrl(url);
        loadUrl(url, webView.getSettings().getUserAgentString());
    }

    private void debug(String message) {
        if (mDebug) {
            Log.d(TAG, message);
        }
    }

    public static class Builder {
        private final Context mContext;
        private File mCachePath;
        private long mCacheSize = 100 * 1024 * 1024;
        private long mConnectTimeoutSecond = 20;
        private long mReadTimeoutSecond = 20;
        private CacheType mCacheType = CacheType.FORCE;
        private boolean mStaticCacheEnabled = false;
        private String mAssetsDir = null;
        private boolean mAssetsCacheEnabled = false;
        private boolean mAssetsCopyEnabled = false;
        private boolean mDebug = false;

        public Builder(Context context) {
            mContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
            mCachePath = new File(mContext.getCacheDir(), "web_cache");
        }

        public Builder setCachePath(File path) {
            if (path != null) {
                mCachePath = path;
            }
            return this;
        }

        public Builder setCacheSize(long size) {
            if (size > 1024) {
                mCacheSize = size;
            }
            return this;
        }

        public Builder setConnectTimeoutSecond(long seconds) {
            if (seconds >= 0) {
                mConnectTimeoutSecond = seconds;
            }
            return this;
        }

        public Builder setReadTimeoutSecond(long seconds) {
            if (seconds >= 0) {
                mReadTimeoutSecond = seconds;
            }
            return this;
        }

        public Builder setCacheType(CacheType cacheType) {
            if (cacheType != null) {
                mCacheType = cacheType;
            }
            return this;
        }

        public Builder setStaticCacheEnabled(boolean enabled) {
            mStaticCacheEnabled = enabled;
            return this;
        }

        public Builder setAssetsDir(String dir) {
            mAssetsDir = dir;
            return this;
        }

        public Builder setAssetsCacheEnabled(boolean enabled) {
            mAssetsCacheEnabled = enabled;
            return this;
        }

        public Builder setAssetsCopyEnabled(boolean enabled) {
            mAssetsCopyEnabled = enabled;
            return this;
        }

        public Builder setDebug(boolean debug) {
            mDebug = debug;
            return this;
        }

        public WebViewCacheInterceptor build() {
            return new WebViewCacheInterceptor(this);
        }
    }
}
