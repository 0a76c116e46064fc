package com.obravan.plugins.ad;

import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The ad config Lua passes to initAd: the global one, or one per provider (with its id).
 * {"id":1, "flag":{"<adType>":0|1|2|3}, "si":sec, "ci":sec, "mrt":n, "mhq":n, "mig":n, "mls":sec,
 *  "rg":{"pw":[],"pb":[],"cw":[],"cb":[]}, "tm":{"on"|"off":{"s":h,"e":h}}, "vr":{"on"|"off":[verCode]},
 *  "mrd":n, "mld":n, "mr":n, "fa":n, "mpa":n, "pi":n, "rl":{"<adType>":[{"p":id,"c":count,"w":weight}]}, "exp":min}
 * A rule not set reads as no limit: 0 for those ADHelper tests with "> 0", -1 for those tested with ">= 0".
 */
public class ADConfig {
    private static final String KEY_ID = "id";
    private static final String KEY_FLAG = "flag";
    private static final String KEY_SHOW_INTERVAL = "si";
    private static final String KEY_CLICK_INTERVAL = "ci";
    private static final String KEY_MIN_ROUND_TODAY = "mrt";
    private static final String KEY_MIN_HB_QUAN = "mhq";
    private static final String KEY_MIN_INGOT = "mig";
    private static final String KEY_MIN_LAUNCH_SECONDS = "mls";
    private static final String KEY_REGION = "rg";
    private static final String KEY_TIME = "tm";
    private static final String KEY_VERSION = "vr";
    private static final String KEY_MIN_REGISTER_DAYS = "mrd";
    private static final String KEY_MIN_LOGIN_DAYS = "mld";
    private static final String KEY_MIN_ROUND = "mr";
    private static final String KEY_FREE_AMOUNT = "fa";
    private static final String KEY_MAX_PAY_AMOUNT = "mpa";
    private static final String KEY_PAY_INTERVAL = "pi";
    private static final String KEY_RULES = "rl";
    private static final String KEY_RULE_PROVIDER = "p";
    private static final String KEY_RULE_COUNT = "c";
    private static final String KEY_RULE_WEIGHT = "w";
    private static final String KEY_EXPIRE_MINUTES = "exp";

    private int id;
    private SparseIntArray adFlags = new SparseIntArray();
    private int showInterval;
    private int clickInterval;
    private int minRoundToday;
    private int minHbQuan;
    private int minIngot;
    private int minLaunchSeconds;
    private JSONObject region;
    private JSONObject time;
    private JSONObject version;
    private int minRegisterDays;
    private int minLoginDays;
    private int minRound;
    private int freeAmount;
    private int maxPayAmount;
    private int payInterval;
    private SparseArray<ArrayList<ADRule>> adRulesMap = new SparseArray<>();
    private int expireMinutes;

    public static ADConfig parse(JSONObject json) {
        ADConfig config = new ADConfig();
        config.id = json.optInt(KEY_ID, 0);
        JSONObject flags = json.optJSONObject(KEY_FLAG);
        if (flags != null) {
            Iterator<String> types = flags.keys();
            while (types.hasNext()) {
                String type = types.next();
                config.adFlags.put(Integer.parseInt(type), flags.optInt(type, 0));
            }
        }
        config.showInterval = json.optInt(KEY_SHOW_INTERVAL, 0);
        config.clickInterval = json.optInt(KEY_CLICK_INTERVAL, 0);
        config.minRoundToday = json.optInt(KEY_MIN_ROUND_TODAY, 0);
        config.minHbQuan = json.optInt(KEY_MIN_HB_QUAN, 0);
        config.minIngot = json.optInt(KEY_MIN_INGOT, 0);
        config.minLaunchSeconds = json.optInt(KEY_MIN_LAUNCH_SECONDS, 0);
        config.region = json.optJSONObject(KEY_REGION);
        config.time = json.optJSONObject(KEY_TIME);
        config.version = json.optJSONObject(KEY_VERSION);
        config.minRegisterDays = json.optInt(KEY_MIN_REGISTER_DAYS, -1);
        config.minLoginDays = json.optInt(KEY_MIN_LOGIN_DAYS, -1);
        config.minRound = json.optInt(KEY_MIN_ROUND, -1);
        config.freeAmount = json.optInt(KEY_FREE_AMOUNT, -1);
        config.maxPayAmount = json.optInt(KEY_MAX_PAY_AMOUNT, -1);
        config.payInterval = json.optInt(KEY_PAY_INTERVAL, -1);
        JSONObject rules = json.optJSONObject(KEY_RULES);
        if (rules != null) {
            Iterator<String> types = rules.keys();
            while (types.hasNext()) {
                String type = types.next();
                JSONArray array = rules.optJSONArray(type);
                if (array == null) {
                    continue;
                }
                int adType = Integer.parseInt(type);
                ArrayList<ADRule> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject rule = array.optJSONObject(i);
                    if (rule != null) {
                        list.add(new ADRule(adType, rule.optInt(KEY_RULE_PROVIDER, 0), rule.optInt(KEY_RULE_COUNT, 0), rule.optInt(KEY_RULE_WEIGHT, 0)));
                    }
                }
                config.adRulesMap.put(adType, list);
            }
        }
        config.expireMinutes = json.optInt(KEY_EXPIRE_MINUTES, 0);
        return config;
    }

    public int getId() {
        return id;
    }

    public int getAdFlag(int adType) {
        return adFlags.get(adType, 0);
    }

    public int getSplashFlag() {
        return getAdFlag(ADProvider.TYPE_SPLASH);
    }

    public int getFloatFlag() {
        return getAdFlag(ADProvider.TYPE_FLOAT);
    }

    public int getInterstitialFlag() {
        return getAdFlag(ADProvider.TYPE_INTERSTITIAL);
    }

    public int getBannerFlag() {
        return getAdFlag(ADProvider.TYPE_BANNER);
    }

    public int getNativeFlag() {
        return getAdFlag(ADProvider.TYPE_NATIVE);
    }

    public int getRewardFlag() {
        return getAdFlag(ADProvider.TYPE_REWARD);
    }

    public int getShowInterval() {
        return showInterval;
    }

    public int getClickInterval() {
        return clickInterval;
    }

    public int getMinRoundToday() {
        return minRoundToday;
    }

    public int getMinHbQuan() {
        return minHbQuan;
    }

    public int getMinIngot() {
        return minIngot;
    }

    public int getMinLaunchSeconds() {
        return minLaunchSeconds;
    }

    public JSONObject getRegion() {
        return region;
    }

    public JSONObject getTime() {
        return time;
    }

    public JSONObject getVersion() {
        return version;
    }

    public int getMinRegisterDays() {
        return minRegisterDays;
    }

    public int getMinLoginDays() {
        return minLoginDays;
    }

    public int getMinRound() {
        return minRound;
    }

    public int getFreeAmount() {
        return freeAmount;
    }

    public int getMaxPayAmount() {
        return maxPayAmount;
    }

    public int getPayInterval() {
        return payInterval;
    }

    public SparseArray<ArrayList<ADRule>> getAdRulesMap() {
        return adRulesMap;
    }

    public int getExpireMinutes() {
        return expireMinutes;
    }

    @Override
    public String toString() {
        return "id = " + id + ", flags = " + adFlags + ", showInterval = " + showInterval + ", clickInterval = " + clickInterval
                + ", minRoundToday = " + minRoundToday + ", minHbQuan = " + minHbQuan + ", minIngot = " + minIngot
                + ", minLaunchSeconds = " + minLaunchSeconds + ", region = " + region + ", time = " + time + ", version = " + version
                + ", minRegisterDays = " + minRegisterDays + ", minLoginDays = " + minLoginDays + ", minRound = " + minRound
                + ", freeAmount = " + freeAmount + ", maxPayAmount = " + maxPayAmount + ", payInterval = " + payInterval
                + ", rules = " + adRulesMap + ", expireMinutes = " + expireMinutes;
    }
}
