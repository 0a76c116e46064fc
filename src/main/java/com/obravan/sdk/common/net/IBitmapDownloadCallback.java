package com.obravan.sdk.common.net;

import android.graphics.Bitmap;

/**
 * 远程图片异步获取回调 (在非UI线程回调)
 */
public interface IBitmapDownloadCallback {

    void onSuccess(String url, Bitmap bitmap, boolean fromCache, long costMillis);

    void onError(int code, String message);
}
