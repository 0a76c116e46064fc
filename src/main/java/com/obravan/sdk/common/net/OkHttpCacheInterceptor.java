package com.obravan.sdk.common.net;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * 网络拦截器: 成功的响应改为可缓存 cacheLife 秒
 */
public class OkHttpCacheInterceptor implements Interceptor {

    private final int mCacheLife;

    public OkHttpCacheInterceptor(int cacheLife) {
        mCacheLife = cacheLife;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        if (!response.isSuccessful()) {
            return response;
        }
        return response.newBuilder()
                .removeHeader("Pragma")
                .header("Cache-Control", "public, max-age=" + mCacheLife)
                .build();
    }
}
