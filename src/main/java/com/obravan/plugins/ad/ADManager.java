/*
 * Loads ad providers by reflection from the app's "AD" config, passes every lifecycle callback to
 * them, and routes each ad request either to the provider with the given ID or to one chosen by
 * ADHelper.electProvider. Calls must come in order: onApplicationAttachBaseContext fills the
 * registry and sets the active flag, and while that flag is false every other entry point returns
 * early. For each ad kind it remembers the provider that last served a show or size request, so a
 * later hide or close with ID 0 reaches the same provider. onAdEvent counts each event in
 * SharedPreferences that reset after an expiry window, records its last time in memory, and
 * forwards it to Lua and to event logging.
 */
package com.obravan.plugins.ad;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.obravan.account.GameUserProfile;
import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;
import com.obravan.config.ConfigManager;
import com.obravan.sdk.common.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ADManager {
    public static final int GAME_DESIGN_WIDTH = 1334;
    public static final int GAME_DESIGN_HEIGHT = 750;
    /**
     * Built when the class loads, so every caller shares one provider registry, one global config
     * and one set of remembered providers.
     */
    private static final ADManager _instance = new ADManager();

    public static ADManager getInstance() {
        return _instance;
    }

    private static final String TAG = "ENJOY_AD";

    /////////////////////////////////////////////////////////////////////////
    private boolean _isActive = false;
    /**
     * Maps the integer ID from each config entry to its provider; SparseArray keeps keys sorted,
     * so every loop below visits providers in ascending ID order.
     */
    private SparseArray<ADProvider> _PROVIDERS = new SparseArray<>();
    /**
     * Each cur* field holds the provider that last handled a show or size request of its ad kind,
     * so a hide or close with providerId 0 goes to that provider; hide and close reset it to null.
     */
    private IADProvider curFloatingAdProvider;
    private IADProvider curBannerAdProvider;
    private IADProvider curNativeAdProvider;
    private IADProvider curInterstitialAdProvider;
    private IADProvider curRewardAdProvider;
    /**
     * Stays null until initAd gets a non-empty global config string; it is passed to provider
     * election, sets the preference expiry window and overrides the splash flag.
     */
    private ADConfig _globalConfig = null;

    // Activity Life
    public void onApplicationAttachBaseContext(GameApplication application, Context base) {
        try {
            // Expects an object with an "AD" object holding a "PROVIDERS" array whose entries each
            // have an int "ID" and a class name "CLASS"; if "AD" is absent the manager stays
            // inactive.
            JSONObject main = ConfigManager.getConfig(application);
            if (!main.has("AD")) {
                return;
            }
            JSONObject AD = main.getJSONObject("AD");
            JSONArray providers = AD.getJSONArray("PROVIDERS");
            final int size = providers.length();
            for (int i = 0; i < size; i++) {
                JSONObject providerConfig = providers.getJSONObject(i);
                final int id = providerConfig.getInt("ID");
                String clsName = providerConfig.getString("CLASS");
                Log.d(TAG, "AD Provider Initializing => " + clsName);
                ADProvider adProvider = null;
                try {
                    // Each class needs a public no-arg constructor and must extend ADProvider, or
                    // the cast throws; that entry is logged and skipped and the rest still load.
                    Class<?> cls = Class.forName(clsName);
                    adProvider = (ADProvider) cls.newInstance();
                    adProvider.onApplicationAttachBaseContext(application, base, providerConfig);
                    // A second entry with the same ID replaces the first in the SparseArray.
                    _PROVIDERS.put(id, adProvider);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "AdProvider Init Error => " + e.getMessage(), e);
                }
            }
            // Set only after the whole loop ends, and true only when at least one provider was
            // registered.
            _isActive = _PROVIDERS.size() > 0;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Config Error => " + e.getMessage(), e);
        }
    }

    public void onApplicationCreate(GameApplication application) {
        if (!_isActive || application == null) {
            return;
        }
        // Each provider gets the callback in ascending ID order; the same loop shape repeats for
        // every lifecycle callback below.
        for (int i = 0; i < _PROVIDERS.size(); i++) {
            final int key = _PROVIDERS.keyAt(i);
            final ADProvider provider = _PROVIDERS.get(key);
            provider.onApplicationCreate(application);
        }
    }

    public void onActivityCreate(GameActivity activity, Bundle arg) {
        if (!_isActive || activity == null) {
            return;
        }
        for (int i = 0; i < _PROVIDERS.size(); i++) {
            final int key = _PROVIDERS.keyAt(i);
            final ADProvider provider = _PROVIDERS.get(key);
            provider.onActivityCreate(activity, arg);
        }
    }

    public void onActivityResume(GameActivity activity) {
        if (!_isActive || activity == null) {
            return;
        }
        for (int i = 0; i < _PROVIDERS.size(); i++) {
            final int key = _PROVIDERS.keyAt(i);
            final ADProvider provider = _PROVIDERS.get(key);
            provider.onActivityResume(activity);
        }
    }

    public void onActivityPause(GameActivity activity) {
        if (!_isActive || activity == null) {
            return;
        }
        for (int i = 0; i < _PROVIDERS.size(); i++) {
            final int key = _PROVIDERS.keyAt(i);
            final ADProvider provider = _PROVIDERS.get(key);
            provider.onActivityPause(activity);
        }
    }

    public void onActivityDestroy(GameActivity activity) {
        if (!_isActive || activity == null) {
            return;
        }
        for (int i = 0; i < _PROVIDERS.size(); i++) {
            final int key = _PROVIDERS.keyAt(i);
            final ADProvider provider = _PROVIDERS.get(key);
            provider.onActivityDestroy(activity);
        }
    }

    public void onActivityStop(GameActivity activity) {
        if (!_isActive || activity == null) {
            return;
        }
        for (int i = 0; i < _PROVIDERS.size(); i++) {
            final int key = _PROVIDERS.keyAt(i);
            final ADProvider provider = _PROVIDERS.get(key);
            provider.onActivityStop(activity);
        }
    }

    public boolean onActivityBackPressed(GameActivity activity) {
        if (!_isActive || activity == null) {
            return false;
        }
        boolean result = false;
        // Stops at the first provider, by ascending ID, that consumes the press, so providers with
        // higher IDs never see it; returns false when none do.
        for (int i = 0; i < _PROVIDERS.size(); i++) {
            final int key = _PROVIDERS.keyAt(i);
            final ADProvider provider = _PROVIDERS.get(key);
            if (provider.onActivityBackPressed(activity)) {
                result = true;
                break;
            }
        }
        return result;
    }


    // Interface APIs
    public int showFloatingAd(GameActivity activity, GameUserProfile profile, int providerId) {
        // Cleared before any check, so a failed or refused call leaves no stale floating provider
        // for hideFloatingAd to reach.
        curFloatingAdProvider = null;
        if (!_isActive || activity == null) {
            // Return codes in this class: -8 when inactive or the activity is null, -2 when no
            // provider matches, otherwise the provider's own result.
            return -8;
        }
        // A positive providerId picks that provider directly, even if it is not the one election
        // would choose; 0 or a negative ID hands the choice to ADHelper.electProvider for this ad
        // type.
        IADProvider provider = providerId > 0 ?
                _PROVIDERS.get(providerId) :
                ADHelper.electProvider(activity, profile, ADProvider.TYPE_FLOAT, _globalConfig, _PROVIDERS);
        if (provider == null) {
            // no any ad available!
            return -2;
        }
        final int ret = provider.showFloatingAd(activity);
        // Only a result of 1 makes the provider the remembered one, unlike interstitial and
        // reward, which are remembered whatever they return.
        if (ret == 1) {
            curFloatingAdProvider = provider;
        }
        return ret;
    }

    public int hideFloatingAd(GameActivity activity, GameUserProfile profile, int providerId) {
        if (!_isActive || activity == null) {
            return -8;
        }
        IADProvider provider = providerId > 0 ?
                _PROVIDERS.get(providerId) :
                curFloatingAdProvider;
        // Reset before the null check, so a hide always ends the pairing, even when it fails.
        curFloatingAdProvider = null;
        if (provider == null) {
            // no any ad available!
            return -2;
        }
        return provider.hideFloatingAd(activity);
    }

    public String getBannerAdSize(GameActivity activity, GameUserProfile profile, int providerId) {
        // getBannerAdSize both answers the size query and picks the provider: the one chosen here
        // is the one showBannerAd with ID 0 later uses.
        curBannerAdProvider = null;
        if (!_isActive || activity == null) {
            return null;
        }
        IADProvider provider = providerId > 0 ?
                _PROVIDERS.get(providerId) :
                ADHelper.electProvider(activity, profile, ADProvider.TYPE_BANNER, _globalConfig, _PROVIDERS);
        if (provider == null) {
            // no any ad available!
            return null;
        }
        curBannerAdProvider = provider;
        return provider.getBannerAdSize(activity);
    }

    public int showBannerAd(GameActivity activity, GameUserProfile profile, int providerId, int align, int offsetX, int offsetY, int marginTop, int marginLeft, int marginBottom, int marginRight) {
        if (!_isActive || activity == null) {
            return -8;
        }
        // With ID 0, reuse the provider picked by getBannerAdSize or an earlier show; only when
        // none is remembered does it elect one and store it for closeBannerAd.
        IADProvider provider = providerId > 0 ?
                _PROVIDERS.get(providerId) :
                (curBannerAdProvider != null ? curBannerAdProvider : (curBannerAdProvider = ADHelper.electProvider(activity, profile, ADProvider.TYPE_BANNER, _globalConfig, _PROVIDERS)));
        if (provider == null) {
            // no any ad available!
            return -2;
        }
        return provider.showBannerAd(activity, align, offsetX, offsetY, marginTop, marginLeft, marginBottom, marginRight);
    }

    public int closeBannerAd(GameActivity activity, GameUserProfile profile, int providerId, int closeButtonPosition) {
        if (!_isActive || activity == null) {
            return -8;
        }
        IADProvider provider = providerId > 0 ?
                _PROVIDERS.get(providerId) :
                curBannerAdProvider;
        // The remembered banner provider is dropped even when the close fails, so the next show
        // with ID 0 elects again.
        curBannerAdProvider = null;
        if (provider == null) {
            // no any ad available!
            return -2;
        }
        return provider.closeBannerAd(activity, closeButtonPosition);
    }

    public String getNativeAdSize(GameActivity activity, GameUserProfile profile, int providerId) {
        // Mirrors the banner flow: the size call picks and remembers the native provider that
        // showNativeAd and closeNativeAd with ID 0 then use.
        curNativeAdProvider = null;
        if (!_isActive || activity == null) {
            return null;
        }
        IADProvider provider = providerId > 0 ?
                _PROVIDERS.get(providerId) :
                ADHelper.electProvider(activity, profile, ADProvider.TYPE_NATIVE, _globalConfig, _PROVIDERS);
        if (provider == null) {
            // no any ad available!
            return null;
        }
        curNativeAdProvider = provider;
        return provider.getNativeAdSize(activity);
    }

    public int showNativeAd(GameActivity activity, GameUserProfile profile, int providerId, int align, int offsetX, int offsetY, int marginTop, int marginLeft, int marginBottom, int marginRight) {
        if (!_isActive || activity == null) {
            return -8;
        }
        IADProvider provider = providerId > 0 ?
                _PROVIDERS.get(providerId) :
                (curNativeAdProvider != null ? curNativeAdProvider : (curNativeAdProvider = ADHelper.electProvider(activity, profile, ADProvider.TYPE_NATIVE, _globalConfig, _PROVIDERS)));
        if (provider == null) {
            // no any ad available!
            return -2;
        }
        return provider.showNativeAd(activity, align, offsetX, offsetY, marginTop, marginLeft, marginBottom, marginRight);
    }

    public int closeNativeAd(GameActivity activity, GameUserProfile profile, int providerId, int closeButtonPosition) {
        if (!_isActive || activity == null) {
            return -8;
        }
        IADProvider provider = providerId > 0 ?
                _PROVIDERS.get(providerId) :
                curNativeAdProvider;
        curNativeAdProvider = null;
        if (provider == null) {
            // no any ad available!
            return -2;
        }
        return provider.closeNativeAd(activity, closeButtonPosition);
    }

    public int showInterstitialAd(GameActivity activity, GameUserProfile profile, int providerId) {
        curInterstitialAdProvider = null;
        if (!_isActive || activity == null) {
            return -8;
        }
        IADProvider provider = providerId > 0 ?
                _PROVIDERS.get(providerId) :
                ADHelper.electProvider(activity, profile, ADProvider.TYPE_INTERSTITIAL, _globalConfig, _PROVIDERS);
        if (provider == null) {
            // no any ad available!
            return -2;
        }
        // Stored before the show call and whatever it returns, so hideInterstitialAd with ID 0 can
        // still reach a provider whose show failed.
        curInterstitialAdProvider = provider;
        return provider.showInterstitialAd(activity);
    }

    public int hideInterstitialAd(GameActivity activity, GameUserProfile profile, int providerId) {
        if (!_isActive || activity == null) {
            return -8;
        }
        IADProvider provider = providerId > 0 ?
                _PROVIDERS.get(providerId) :
                curInterstitialAdProvider;
        curInterstitialAdProvider = null;
        if (provider == null) {
            // no any ad available!
            return -2;
        }
        return provider.hideInterstitialAd(activity);
    }

    public int showRewardAd(GameActivity activity, GameUserProfile profile, int providerId) {
        curRewardAdProvider = null;
        if (!_isActive || activity == null) {
            return -8;
        }
        IADProvider provider = providerId > 0 ?
                _PROVIDERS.get(providerId) :
                ADHelper.electProvider(activity, profile, ADProvider.TYPE_REWARD, _globalConfig, _PROVIDERS);
        if (provider == null) {
            // no any ad available!
            return -2;
        }
        // Same pattern as interstitial: the elected or given provider is kept for hideRewardAd
        // even if showRewardAd fails.
        curRewardAdProvider = provider;
        return provider.showRewardAd(activity);
    }

    public int hideRewardAd(GameActivity activity, GameUserProfile profile, int providerId) {
        if (!_isActive || activity == null) {
            return -8;
        }
        IADProvider provider = providerId > 0 ?
                _PROVIDERS.get(providerId) :
                curRewardAdProvider;
        curRewardAdProvider = null;
        if (provider == null) {
            // no any ad available!
            return -2;
        }
        return provider.hideRewardAd(activity);
    }

    public int isAdVisible(GameActivity activity, GameUserProfile profile, int providerId, int adType, int position) {
        if (!_isActive || activity == null) {
            return -8;
        }
        // With a given ID, the answer is that provider's own result; with ID 0, it is 1 if any
        // provider, in ascending ID order, reports 1 for this type and position, else 0.
        if (providerId > 0) {
            IADProvider provider = _PROVIDERS.get(providerId);
            if (provider == null) {
                return -2;
            }
            return provider.isAdVisible(activity, adType, position);
        } else {
            for (int i = 0; i < _PROVIDERS.size(); i++) {
                final int key = _PROVIDERS.keyAt(i);
                final ADProvider provider = _PROVIDERS.get(key);
                if (provider.isAdVisible(activity, adType, position) == 1) {
                    return 1;
                }
            }
            return 0;
        }
    }

    public int isAdAvailable(GameActivity activity, GameUserProfile profile, int providerId, int adType) {
        if (!_isActive || activity == null) {
            return -8;
        }
        if (providerId > 0) {
            IADProvider provider = _PROVIDERS.get(providerId);
            if (provider == null) {
                return -2;
            }
            return provider.isAdAvailable(activity, adType);
        } else {
            // With ID 0 this answers only whether election finds a provider for the type (1 or 0)
            // and never calls the provider's isAdAvailable.
            IADProvider provider = ADHelper.electProvider(activity, profile, adType, _globalConfig, _PROVIDERS);
            return provider == null ? 0 : 1;
        }
    }

    public int showUserProtocol(GameActivity activity, int providerId) {
        if (!_isActive || activity == null) {
            return -8;
        }
        // No election here: the ID is used as given, so 0 finds a provider only if one was
        // registered with ID 0.
        IADProvider provider = _PROVIDERS.get(providerId);
        if (provider == null) {
            return -2;
        }
        return provider.showUserProtocol(activity);
    }

    public String getUserProtocolStatus(GameActivity activity, int providerId) {
        if (!_isActive || activity == null) {
            return null;
        }
        IADProvider provider = _PROVIDERS.get(providerId);
        if (provider == null) {
            return null;
        }
        return provider.getUserProtocolStatus(activity);
    }

    public int initAd(GameActivity activity, String globalConfig, String providerConfigs) {
        if (!_isActive || activity == null) {
            return -8;
        }
        try {
            // An empty string keeps any global config from an earlier call; a parse failure
            // returns 0 before any provider is set up.
            if (!TextUtils.isEmpty(globalConfig)) {
                _globalConfig = ADConfig.parse(new JSONObject(globalConfig));
                if (GameActivity.IS_DEBUG_MODE) {
                    Log.d(TAG, "InitAd Global Config : " + _globalConfig.toString());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "AdConfig Error : " + e.getMessage(), e);
            e.printStackTrace();
            return 0;
        }

        // OR of the splash flags of every provider set up below, unless a global config exists,
        // which then decides alone.
        boolean isSplashEnable = false;
        final JSONArray array;
        try {
            array = new JSONArray(providerConfigs);
        } catch (Exception e) {
            Log.e(TAG, "AdConfig Error : " + e.getMessage(), e);
            e.printStackTrace();
            return 0;
        }
        final int size = array.length();
        for (int i = 0; i < size; i++) {
            try {
                // Each entry is parsed and sent to the provider with its ID; an unknown ID or a
                // bad entry is logged and skipped, and the method still returns 1.
                ADConfig config = ADConfig.parse(array.getJSONObject(i));
                ADProvider provider = _PROVIDERS.get(config.getId());
                if (provider != null) {
                    provider.initAd(activity, config);
                    if (provider.isSplashEnabled()) {
                        isSplashEnable = true;
                    }
                } else {
                    Log.e(TAG, "AD Provider NotFound => " + config.getId());
                }
            } catch (Exception e) {
                Log.e(TAG, "AdConfig Error : " + e.getMessage(), e);
                e.printStackTrace();
            }
        }
        // Also holds when _globalConfig came from an earlier initAd, since an empty global string
        // does not clear it.
        if (_globalConfig != null) {
            isSplashEnable = _globalConfig.getSplashFlag() > 0;
        }
        // Stored as "1" or "0" under key "splashad_enabled" in preference group "ad".
        Utils.savePreference(activity, "ad", "splashad_enabled", isSplashEnable ? "1" : "0");
        return 1;
    }


    /**
     * Builds the JSON string sent to Lua; adid and ext appear only when non-empty, e.g. (7, 3, 2,
     * "", null) gives adtype 7, event 3, provider 2 and no other keys.
     */
    private static String buildCallbackParams(final int adType, final int event, final int providerId, final String adId, final String ext) {
        JSONObject json = new JSONObject();
        try {
            json.put("adtype", adType);
            json.put("event", event);
            json.put("provider", providerId);
            if (!TextUtils.isEmpty(adId)) {
                json.put("adid", adId);
            }
            if (!TextUtils.isEmpty(ext)) {
                json.put("ext", ext);
            }
        } catch (JSONException e) {
            Log.e(TAG, "buildCallbackParams Error => " + e.getMessage(), e);
            e.printStackTrace();
        }
        return json.toString();
    }

    public void onAdEvent(final int adType, final int event, final int providerId, final String adId, final String ext) {
        // Counting comes before the Lua callback, so script code run by adCallback reading
        // getAdCount or getAdTriggerTime already sees this event.
        incAdCount(adType, event, providerId);
        updateAdTriggerTime(adType, event);
        GameActivity.callLuaGlobalFunction("adCallback", buildCallbackParams(adType, event, providerId, adId, ext));

        final String eventName = "ad_" + event;
        // String concatenation turns a null adId into "null", e.g. provider 2 and a null adId log
        // "2_null" under event name "ad_3" for EVENT_SHOW.
        final String eventParam = providerId + "_" + adId;
        GameActivity.logEventWithParam(eventName, eventParam);
    }

    public void logAdError(final int adType, final int providerId, final String adId, final int error, final int code, final String msg) {
        Map<String, String> params = new HashMap<>();
        params.put("adtype", String.valueOf(adType));
        params.put("provider", String.valueOf(providerId));
        // Null adId or msg become empty strings so every parameter has a value; the numbers are
        // sent as decimal strings.
        params.put("adid", adId != null ? adId.trim() : "");
        params.put("error", String.valueOf(error));
        params.put("code", String.valueOf(code));
        params.put("msg", msg != null ? msg.trim() : "");

        GameActivity.logEventWithParam("ad_error", params);
    }

    /////////////////////////////// { AD Count
    // Key: adType_event, value: last trigger time in millis
    long getAdTriggerTime(int adType, int event) {
        // Returns 0 for a type/event pair never seen in this process, since the map is in memory
        // only and starts empty.
        final String id = adType + "_" + event;
        Long value = adTriggerTimeMap.get(id);
        return value == null ? 0 : value;
    }

    private void updateAdTriggerTime(int adType, int event) {
        final String id = adType + "_" + event;
        // Overwritten on every event, so only the latest time per adType_event pair is kept.
        adTriggerTimeMap.put(id, System.currentTimeMillis());
    }
    private Map<String, Long> adTriggerTimeMap = new HashMap<>();

    /**
     * Window in minutes after which all stored ad counts are wiped; a positive expireMinutes in
     * the global config replaces it.
     */
    private static final int EXPIRE_MINUTES = 60 * 24; //24H
    private SharedPreferences getAdPreferences() {
        final int expireMinutes = _globalConfig != null && _globalConfig.getExpireMinutes() > 0 ?
                _globalConfig.getExpireMinutes() : EXPIRE_MINUTES;
        // Needs GameActivity.getInstance() to be set, since its application context opens the
        // preference file.
        SharedPreferences preferences = GameActivity.getInstance().getApplicationContext().getSharedPreferences("enjoy_ad_profile", Context.MODE_PRIVATE);
        long lastUpdateTime = preferences.getLong("timestamp", 0);
        long currentTime = System.currentTimeMillis();
        // Minutes since the window began, with integer division: for a window start at 0 (never
        // written) the difference is huge and the first call clears; 1440 minutes and 59 seconds
        // gives 1440, which is not above 1440, so nothing is cleared yet.
        long dif = (currentTime - lastUpdateTime) / 1000 / 60;
        if (GameActivity.IS_DEBUG_MODE) {
            Utils.debugLog(TAG, "AD Profile Update Interval Minutes => " + dif + " ? " + expireMinutes);
        }
        boolean needToClear = dif > expireMinutes;
        if (needToClear) {
            // Two separate edits: the first wipes every key, counts and old timestamp alike, and
            // the second stores the current time as the start of the new window.
            SharedPreferences.Editor editor = preferences.edit();
            editor.clear();
            editor.apply();

            //update timestamp
            editor = preferences.edit();
            editor.putLong("timestamp", currentTime);
            editor.apply();
        }
        return preferences;
    }

    /**
     * 获得指定广告的次数
     */
    int getAdCount(int adType, int event, int providerId) {
        try {
            SharedPreferences preferences = getAdPreferences();
            // Key format is adType_event_providerId, e.g. "7_3_2"; unknown keys read as 0, and -1
            // means reading failed.
            return preferences.getInt(adType + "_" + event + "_" + providerId, 0);
        } catch (Exception e) {
            Log.e(TAG, "getAdCount Error => " + e.getMessage(), e);
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 增加指定广告的次数
     */
    private int incAdCount(int adType, int event, int providerId) {
        try {
            SharedPreferences preferences = getAdPreferences();
            SharedPreferences.Editor editor = preferences.edit();
            // Each read goes through getAdPreferences, so an expired window is cleared before the
            // count is read and raised; the first event after expiry stores 1.
            final String key = adType + "_" + event + "_" + providerId;
            int oldValue = preferences.getInt(key, 0);
            oldValue++;
            editor.putInt(key, oldValue);
            editor.apply();
            // Returns the new count, e.g. 4 when the key held 3; -1 if the preferences could not
            // be read or written.
            return oldValue;
        } catch (Exception e) {
            Log.e(TAG, "incAdCount Error => " + e.getMessage(), e);
            e.printStackTrace();
        }
        return -1;
    }

    ///////////////////////////////////////////////////// Ad Count }


    public int onUpdate(GameActivity activity) {
        // -1 when inactive or no activity; otherwise each provider gets onUpdate in ID order and
        // the result is 1 whatever they return.
        if (!_isActive || activity == null) {
            return -1;
        }
        for (int i = 0; i < _PROVIDERS.size(); i++) {
            final int key = _PROVIDERS.keyAt(i);
            final ADProvider provider = _PROVIDERS.get(key);
            provider.onUpdate(activity);
        }
        return 1;
    }
}
