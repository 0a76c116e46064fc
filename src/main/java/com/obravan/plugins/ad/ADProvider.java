/*
 * Base class for concrete ad providers: each lifecycle callback does nothing, each ad operation
 * returns -1 and the size and protocol queries return null, so a subclass overrides only what its
 * ad network supports. It keeps two configs: the raw JSON entry given when ADManager instantiates
 * it and the ADConfig given later by initAd. The is*Enabled checks read flags from that second
 * config, so they are valid only after initAd has run.
 */
package com.obravan.plugins.ad;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;

import org.json.JSONObject;

public abstract class ADProvider implements IADProvider {
    public static final String TAG = "ENJOY_AD";

    /////////////////////////////////////////////////////
    private JSONObject _config;
    /**
     * Set by initAd; stays null until then, and every is*Enabled method dereferences it.
     */
    private ADConfig _configOnline;

    @Override
    public void onApplicationAttachBaseContext(GameApplication application, Context base, JSONObject config) {
        // Subclasses that override this should call super, otherwise getConfig returns null.
        _config = config;
    }

    @Override
    public void onApplicationCreate(GameApplication application) {

    }

    @Override
    public void onActivityCreate(GameActivity activity, Bundle arg) {

    }

    @Override
    public void onActivityResume(GameActivity activity) {

    }

    @Override
    public void onActivityPause(GameActivity activity) {

    }

    @Override
    public void onActivityDestroy(GameActivity activity) {

    }

    @Override
    public void onActivityStop(GameActivity activity) {

    }

    @Override
    public boolean onActivityBackPressed(GameActivity activity) {
        // Returning false lets ADManager offer the back press to the next provider.
        return false;
    }

    @Override
    public int showFloatingAd(GameActivity activity) {
        // -1 marks an ad kind this provider does not support; ADManager passes it back to the
        // caller unchanged, and for floating ads it also means the provider is not remembered for
        // hide.
        return -1;
    }

    @Override
    public int hideFloatingAd(GameActivity activity) {
        return -1;
    }

    @Override
    public String getBannerAdSize(GameActivity activity) {
        // A null size makes ADManager's getBannerAdSize return null, although it has already
        // remembered this provider for showBannerAd.
        return null;
    }

    @Override
    public int showBannerAd(GameActivity activity, int align, int offsetX, int offsetY, int marginTop, int marginLeft, int marginBottom, int marginRight) {
        return -1;
    }

    @Override
    public int closeBannerAd(GameActivity activity, int closeButtonPosition) {
        return -1;
    }

    @Override
    public String getNativeAdSize(GameActivity activity) {
        return null;
    }

    @Override
    public int showNativeAd(GameActivity activity, int align, int offsetX, int offsetY, int marginTop, int marginLeft, int marginBottom, int marginRight) {
        return -1;
    }

    @Override
    public int closeNativeAd(GameActivity activity, int closeButtonPosition) {
        return -1;
    }

    @Override
    public int showInterstitialAd(GameActivity activity) {
        return -1;
    }

    @Override
    public int hideInterstitialAd(GameActivity activity) {
        return -1;
    }

    @Override
    public int showRewardAd(GameActivity activity) {
        return -1;
    }

    @Override
    public int hideRewardAd(GameActivity activity) {
        return -1;
    }

    @Override
    public int isAdVisible(GameActivity activity, int adType, int position) {
        return -1;
    }

    @Override
    public int isAdAvailable(GameActivity activity, int adType) {
        return -1;
    }

    @Override
    public int showUserProtocol(GameActivity activity) {
        return -1;
    }

    @Override
    public String getUserProtocolStatus(GameActivity activity) {
        return null;
    }

    @Override
    public int initAd(GameActivity activity, ADConfig config) {
        if (GameActivity.IS_DEBUG_MODE) {
            // Subclasses overriding this should call super so the config is stored; ADManager
            // reads isSplashEnabled right after this call.
            Log.d(TAG, "InitAd : " + this.getId() + " => " + config.toString());
        }
        // Replaced on each initAd call, so the latest config wins.
        _configOnline = config;
        return 1;
    }

    public JSONObject getConfig() {
        return _config;
    }

    public ADConfig getConfigOnline() {
        return _configOnline;
    }

    public boolean isFloatEnabled() {
        // Any flag above 0 counts as enabled; 0 or a negative value disables that ad kind.
        return _configOnline.getFloatFlag() > 0;
    }

    public boolean isBannerEnabled() {
        return _configOnline.getBannerFlag() > 0;
    }

    public boolean isNativeEnabled() {
        return _configOnline.getNativeFlag() > 0;
    }

    public boolean isSplashEnabled() {
        return _configOnline.getSplashFlag() > 0;
    }

    public boolean isInterstitialEnabled() {
        return _configOnline.getInterstitialFlag() > 0;
    }

    public boolean isRewardEnabled() {
        return _configOnline.getRewardFlag() > 0;
    }

    @Override
    public int onUpdate(GameActivity activity) {
        return -1;
    }

    ///////////////////////////////////////////////////////////////////////
    public static final int ALIGN_LEFT_TOP = 2;           //左上
    /**
     * Alignment codes passed as the align argument of showBannerAd and showNativeAd.
     */
    public static final int ALIGN_CENTER_TOP = 3;         //上中
    public static final int ALIGN_RIGHT_TOP = 4;          //右上
    public static final int ALIGN_LEFT_CENTER = 5;        //左中
    public static final int ALIGN_RIGHT_CENTER = 6;       //右中
    public static final int ALIGN_LEFT_BOTTOM = 7;        //左下
    public static final int ALIGN_RIGHT_BOTTOM = 8;       //右下
    public static final int ALIGN_CENTER_BOTTOM = 9;      //下中
    public static final int ALIGN_CENTER = 1;             //中
    /**
     * Event codes given to ADManager.onAdEvent; they appear in the "event" field sent to Lua, in
     * the "ad_<event>" log name and in the count keys.
     */
    public static final int EVENT_FAIL = 1;
    public static final int EVENT_READY = 2;              //readyToShow
    public static final int EVENT_SHOW = 3;
    public static final int EVENT_CLICK = 4;
    public static final int EVENT_CLOSE = 5;
    public static final int EVENT_REWARD = 6;             //视频奖励
    /**
     * Error codes for the "error" field of ADManager.logAdError.
     */
    public static final int ERROR_NO_AD = 1;
    public static final int ERROR_LOAD = 2;
    public static final int ERROR_PLAY = 3;
    ////////////////////////////////////////////////////广告类型
    public static final int TYPE_SPLASH = 1;
    /**
     * Ad type codes used as adType in election, visibility and availability queries, events and
     * count keys.
     */
    public static final int TYPE_FLOAT = 2;
    public static final int TYPE_INTERSTITIAL = 3;
    public static final int TYPE_BANNER = 4;
    public static final int TYPE_NATIVE = 5;
    public static final int TYPE_VIDEO = 6;
    public static final int TYPE_REWARD = 7;
}
