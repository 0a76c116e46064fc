package com.obravan.sdk.common.net;

/**
 * 共用的 HttpClient
 */
public class HttpClientFactory {

    private static HttpClientFactory _instance;

    private AndroidHttpClient mSDKHttpClient;

    private HttpClientFactory() {
    }

    public static synchronized HttpClientFactory get() {
        if (_instance == null) {
            _instance = new HttpClientFactory();
        }
        return _instance;
    }

    public synchronized AndroidHttpClient getSDKHttpClient(String userAgent) {
        if (mSDKHttpClient == null) {
            mSDKHttpClient = AndroidHttpClient.newInstance(userAgent);
        }
        return mSDKHttpClient;
    }
}
