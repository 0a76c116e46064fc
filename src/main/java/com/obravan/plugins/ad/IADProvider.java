package com.obravan.plugins.ad;

import android.content.Context;
import android.os.Bundle;

import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;

import org.json.JSONObject;

public interface IADProvider {
    int getId();
    void onApplicationAttachBaseContext(GameApplication application, Context base, JSONObject config);
    void onApplicationCreate(GameApplication application);
    void onActivityCreate(GameActivity activity, Bundle arg);
    void onActivityResume(GameActivity activity);
    void onActivityPause(GameActivity activity);
    void onActivityDestroy(GameActivity activity);
    void onActivityStop(GameActivity activity);
    boolean onActivityBackPressed(GameActivity activity);
    int showFloatingAd(GameActivity activity);
    int hideFloatingAd(GameActivity activity);
    String getBannerAdSize(GameActivity activity);
    int showBannerAd(GameActivity activity, int align, int offsetX, int offsetY, int marginTop, int marginLeft, int marginBottom, int marginRight);
    int closeBannerAd(GameActivity activity, int closeButtonPosition);
    String getNativeAdSize(GameActivity activity);
    int showNativeAd(GameActivity activity, int align, int offsetX, int offsetY, int marginTop, int marginLeft, int marginBottom, int marginRight);
    int closeNativeAd(GameActivity activity, int closeButtonPosition);
    int showInterstitialAd(GameActivity activity);
    int hideInterstitialAd(GameActivity activity);
    int showRewardAd(GameActivity activity);
    int hideRewardAd(GameActivity activity);
    int isAdVisible(GameActivity activity, int adType, int position);
    int isAdAvailable(GameActivity activity, int adType);
    int showUserProtocol(GameActivity activity);
    String getUserProtocolStatus(GameActivity activity);
    int initAd(GameActivity activity, ADConfig config);
    int onUpdate(GameActivity activity);
}
