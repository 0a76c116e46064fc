/*
 * Decides whether an ad type may be shown and, if so, which ad provider serves it.
 * checkAdConfigRules applies one config's rules: an on/off flag, profile validity, interstitial
 * frequency and balance limits, then region, hour and app-version rules, then user thresholds.
 * electProvider runs those rules first on the global config and then on each provider's own online
 * config to build a candidate set. It picks from that set by per-provider display counts, then by
 * weighted random draw, then by falling back to the lowest-id candidate. The only shared state is
 * the static Random and the trigger times and counts kept by ADManager.
 */
package com.obravan.plugins.ad;

import android.util.Log;
import android.util.SparseArray;

import com.obravan.account.GameUserProfile;
import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;
import com.obravan.sdk.common.utils.GEOInfo;
import com.obravan.sdk.common.utils.GEOUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless except for the shared Random; all methods are static.
 */
public class ADHelper {

    /**
     * Log tag; every log call except the rule-not-found errors in electProvider is guarded by
     * GameActivity.IS_DEBUG_MODE.
     */
    private static final String TAG = "ENJOY_AD";
    /**
     * Shared by every caller and used only for the weighted draw in electProvider; seeded once
     * with the class-load time.
     */
    private static Random random = new Random(System.currentTimeMillis());

    /**
     * One provider's slice of the weighted draw, covering the inclusive range start..end, so its
     * width equals the rule's weight.
     */
    private static class ElectItem {
        int start;
        int end;
        ADProvider provider;
    }

    /**
     * Returns true when the latest known location is excluded by the "pw", "pb", "cw" and "cb"
     * lists; a null rule object means no region limit.
     */
    private static boolean isForbiddenRegion(JSONObject jsonObject) {
        if (null == jsonObject) {
            return false;
        }

        int provinceCode = 0;
        int cityCode = 0;

        // With no known location both codes stay 0, so only lists that contain 0 can match.
        GEOInfo geoInfo = GEOUtils.getLatestLocation(GameActivity.getInstance());
        if (null != geoInfo) {
            provinceCode = geoInfo.getProvinceCode();
            cityCode = geoInfo.getCityCode();
        }

        // Clamping to 0 keeps real codes from equalling the -1 default that optInt returns for
        // non-integer list entries, so such entries never match.
        if (cityCode < 0) {
            cityCode = 0;
        }
        if (provinceCode < 0) {
            provinceCode = 0;
        }

        boolean isForbidden = false;

        JSONArray province_whitelist = jsonObject.optJSONArray("pw");
        JSONArray province_blacklist = jsonObject.optJSONArray("pb");

        JSONArray city_whitelist = jsonObject.optJSONArray("cw");
        JSONArray city_blacklist = jsonObject.optJSONArray("cb");

        // A province whitelist takes precedence over every other list, and an empty one forbids
        // everywhere. The city blacklist can still forbid a city inside an allowed province: with
        // pw=[1], province 1 and cb=[5], city 5 is forbidden while city 6 is allowed.
        if (null != province_whitelist) {
            isForbidden = true;
            for (int i = 0; i < province_whitelist.length(); i++) {
                if (provinceCode == province_whitelist.optInt(i, -1)) {
                    isForbidden = false;
                    break;
                }
            }
            // 命中省份白名单，但是有城市黑名单
            if (!isForbidden && null != city_blacklist) {
                for (int i = 0; i < city_blacklist.length(); i++) {
                    if (cityCode == city_blacklist.optInt(i, -1)) {
                        isForbidden = true;
                        break;
                    }
                }
            }
        } else if (null != province_blacklist) {
            // Reached only without "pw"; everything outside the listed provinces is allowed, and
            // "cw" can re-allow single cities inside a blacklisted province.
            isForbidden = false;
            for (int i = 0; i < province_blacklist.length(); i++) {
                if (provinceCode == province_blacklist.optInt(i, -1)) {
                    isForbidden = true;
                    break;
                }
            }
            // 命中省份黑名单，但是有城市白名单
            if (isForbidden && null != city_whitelist) {
                for (int i = 0; i < city_whitelist.length(); i++) {
                    if (cityCode == city_whitelist.optInt(i, -1)) {
                        isForbidden = false;
                        break;
                    }
                }
            }
        } else if (null != city_blacklist) {
            // Only city lists present: a blacklist forbids its listed cities, and an empty one
            // forbids nothing.
            isForbidden = false;
            for (int i = 0; i < city_blacklist.length(); i++) {
                if (cityCode == city_blacklist.optInt(i, -1)) {
                    isForbidden = true;
                    break;
                }
            }
        } else if (null != city_whitelist) {
            // A lone city whitelist forbids every city not listed, including all cities when the
            // array is empty.
            isForbidden = true;
            for (int i = 0; i < city_whitelist.length(); i++) {
                if (cityCode == city_whitelist.optInt(i, -1)) {
                    isForbidden = false;
                    break;
                }
            }
        }

        if (GameActivity.IS_DEBUG_MODE) {
            Log.d(TAG, "isForbiddenRegion => " + isForbidden + " : " + cityCode + " - " + provinceCode + " / " + jsonObject.toString());
        }

        return isForbidden;
    }

    /**
     * Checks the current local hour against an inclusive "on" window or, only when "on" is absent,
     * an inclusive "off" window; a null rule object means no time limit.
     */
    private static boolean isForbiddenTime(JSONObject jsonObject) {
        if (null == jsonObject) {
            return false;
        }

        boolean isForbidden = false;
        JSONObject jsonOn = jsonObject.optJSONObject("on");
        JSONObject jsonOff = jsonObject.optJSONObject("off");

        // Hour in the device's default time zone, 0 to 23.
        int now = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

        // 是否在【仅开启】列表中
        if (null != jsonOn) {
            int on_s = jsonOn.optInt("s", -1);
            int on_e = jsonOn.optInt("e", -1);

            // Example with on {s:9, e:21}: hour 21 passes and hour 22 is forbidden; if "s" and "e"
            // are both missing they default to -1, so every hour is forbidden.
            if (now < on_s || now > on_e) {
                // 不在【仅开启】列表中
                isForbidden = true;
            }
        } else if (null != jsonOff) {
            // 是否位于【仅关闭】列表中
            int off_s = jsonOff.optInt("s", -1);
            int off_e = jsonOff.optInt("e", -1);

            // Example with off {s:0, e:6}: hours 0 through 6 are forbidden and hour 7 passes;
            // missing bounds default to -1, which matches no hour.
            if (now >= off_s && now <= off_e) {
                isForbidden = true;
            }
        }

        if (GameActivity.IS_DEBUG_MODE) {
            Log.d(TAG, "isForbiddenTime => " + isForbidden + " : " + now + " / " + jsonObject.toString());
        }

        return isForbidden;
    }

    /**
     * Matches the app's own version code against an "on" list (only these versions allowed) or,
     * when "on" is absent, an "off" list (these versions blocked).
     */
    private static boolean isForbiddenVersion(JSONObject jsonObject) {
        if (null == jsonObject) {
            return false;
        }

        boolean isForbidden = false;

        // The meta value must be a decimal number; otherwise Long.parseLong throws
        // NumberFormatException, which this method does not catch.
        long verCode = Long.parseLong(GameActivity.getAppMeta("LEBIAN_VERCODE"));

        JSONArray on = jsonObject.optJSONArray("on");
        JSONArray off = jsonObject.optJSONArray("off");

        // 是否在【仅开启】列表中
        if (null != on) {
            isForbidden = true;
            for (int i = 0; i < on.length(); i++) {
                // Non-numeric list entries read as 0L and so match only a version code of 0; an
                // empty "on" list forbids every version.
                if (verCode == on.optLong(i, 0L)) {
                    isForbidden = false;
                    break;
                }
            }
        } else if (null != off) {
            // 是否位于【仅关闭】列表中
            isForbidden = false;
            for (int i = 0; i < off.length(); i++) {
                if (verCode == off.optLong(i, 0L)) {
                    isForbidden = true;
                    break;
                }
            }
        }

        if (GameActivity.IS_DEBUG_MODE) {
            Log.d(TAG, "isForbiddenVersion => " + isForbidden + " : " + verCode + " / " + jsonObject.toString());
        }

        return isForbidden;
    }

    /**
     * Returns whether one config allows adType for this user; both electProvider passes use it, so
     * a null config here means the ad or provider is rejected.
     */
    public static boolean checkAdConfigRules(GameUserProfile userProfile, int adType, ADConfig config) {
        if (null == config) {
            return false;
        }

        int globalFlag = config.getAdFlag(adType);

        // Flag below 1 disables the type outright, and flag 1 enables it with no further rules,
        // not even region, hour or version.
        if (globalFlag < 1) {
            return false;
        }

        if (globalFlag == 1) {
            return true;
        }

        boolean adEnable = false;
        // Flags 2 and above need a valid profile for the detailed rules. Without one, flag 2
        // allows the ad and any higher flag denies it, and the region, hour and version rules are
        // skipped in both cases.
        if (null != userProfile && userProfile.isValid()) {
            adEnable = true;
        } else {
            // 用户信息无效的情况
            if (globalFlag == 2) {
                adEnable = true;
            }
            if (GameActivity.IS_DEBUG_MODE) {
                Log.w(TAG, "==== Unknown User Profile => " + adEnable + " : " + adType + " : " + globalFlag + " : " + userProfile);
            }
            return adEnable;
        }

        // 单独校验插屏广告的频控
        if (adType == ADProvider.TYPE_INTERSTITIAL) {
            // 展示间隔
            if (config.getShowInterval() > 0) {
                // Seconds since the last interstitial show that ADManager recorded, truncated by
                // integer division: 59.9 s counts as 59, so an interval of 60 still blocks.
                long current = System.currentTimeMillis();
                long tago = ADManager.getInstance().getAdTriggerTime(adType, ADProvider.EVENT_SHOW);

                tago = (current - tago) / 1000L;

                if (GameActivity.IS_DEBUG_MODE) {
                    Log.d(TAG, "Interstitial ad ShowInterval => " + tago + " ? " + config.getShowInterval());
                }

                if (tago < config.getShowInterval()) {
                    if (GameActivity.IS_DEBUG_MODE) {
                        Log.w(TAG, "Interstitial ad disabled by ShowInterval => " + tago + " < " + config.getShowInterval());
                    }
                    return false;
                }
            }

            // 点击间隔
            if (config.getClickInterval() > 0) {
                long current = System.currentTimeMillis();
                long tago = ADManager.getInstance().getAdTriggerTime(adType, ADProvider.EVENT_CLICK);

                tago = (current - tago) / 1000L;

                if (GameActivity.IS_DEBUG_MODE) {
                    Log.d(TAG, "Interstitial ad ClickInterval => " + tago + " ? " + config.getClickInterval());
                }

                if (tago < config.getClickInterval()) {
                    if (GameActivity.IS_DEBUG_MODE) {
                        Log.w(TAG, "Interstitial ad disabled by ClickInterval => " + tago + " < " + config.getClickInterval());
                    }
                    return false;
                }
            }

            // 当日游戏局数
            if (config.getMinRoundToday() > 0) {
                if (GameActivity.IS_DEBUG_MODE) {
                    Log.d(TAG, "Interstitial ad Daily Round Limit => " + userProfile.gameRoundToday + " ? " + config.getMinRoundToday());
                }
                if (userProfile.gameRoundToday < config.getMinRoundToday()) {
                    if (GameActivity.IS_DEBUG_MODE) {
                        Log.w(TAG, "Interstitial ad disabled by MRT => " + userProfile.gameRoundToday + " < " + config.getMinRoundToday());
                    }
                    return false;
                }
            }

            // 福利券
            if (config.getMinHbQuan() > 0) {
                if (GameActivity.IS_DEBUG_MODE) {
                    Log.d(TAG, "Interstitial ad HbQuan Limit => " + userProfile.hbQuan + " ? " + config.getMinHbQuan());
                }
                if (userProfile.hbQuan < config.getMinHbQuan()) {
                    if (GameActivity.IS_DEBUG_MODE) {
                        Log.w(TAG, "Interstitial ad disabled by HbQuan Limit => " + userProfile.hbQuan + " < " + config.getMinHbQuan());
                    }
                    return false;
                }
            }

            // 元宝
            if (config.getMinIngot() > 0) {
                if (GameActivity.IS_DEBUG_MODE) {
                    Log.d(TAG, "Interstitial ad Ingot Limit => " + userProfile.ingot + " ? " + config.getMinIngot());
                }
                if (userProfile.ingot < config.getMinIngot()) {
                    if (GameActivity.IS_DEBUG_MODE) {
                        Log.w(TAG, "Interstitial ad disabled by Ingot Limit => " + userProfile.ingot + " < " + config.getMinIngot());
                    }
                    return false;
                }
            }

            // 游戏启动时间
            if (config.getMinLaunchSeconds() > 0) {
                // Running time from GameApplication is taken in milliseconds and compared in whole
                // seconds.
                long runningTime = GameApplication.getInstance().getRunningTime() / 1000L;
                if (GameActivity.IS_DEBUG_MODE) {
                    Log.d(TAG, "Interstitial ad Min Launch Seconds Limit => " + runningTime + " ? " + config.getMinLaunchSeconds());
                }
                if (runningTime < config.getMinLaunchSeconds()) {
                    if (GameActivity.IS_DEBUG_MODE) {
                        Log.w(TAG, "Interstitial ad disabled by Min Launch Seconds Limit => " + runningTime + " < " + config.getMinLaunchSeconds());
                    }
                    return false;
                }
            }
        }

        // 校验地域限制
        if (isForbiddenRegion(config.getRegion())) {
            if (GameActivity.IS_DEBUG_MODE) {
                Log.w(TAG, "==== AD DISABLED BY REGION RULES ====");
            }
            return false;
        }

        // 校验时间限制
        if (isForbiddenTime(config.getTime())) {
            if (GameActivity.IS_DEBUG_MODE) {
                Log.w(TAG, "==== AD DISABLED BY TIME RULES ====");
            }
            return false;
        }

        // 校验版本限制
        if (isForbiddenVersion(config.getVersion())) {
            if (GameActivity.IS_DEBUG_MODE) {
                Log.w(TAG, "==== AD DISABLED BY VERSION RULES ====");
            }
            return false;
        }

        // 注册天数
        if (config.getMinRegisterDays() >= 0) {
            // adEnable is true here because only a valid profile reaches this point. From here on
            // a negative config value switches a check off while 0 keeps it active, unlike the
            // interstitial limits above, which need a value above 0. Each later check runs only
            // while the ad is still enabled.
            adEnable = userProfile.registerDays >= config.getMinRegisterDays();
        }

        // 登录天数
        if (adEnable && config.getMinLoginDays() >= 0) {
            adEnable = userProfile.loginDays >= config.getMinLoginDays();
        }

        // 游戏局数
        if (adEnable && config.getMinRound() >= 0) {
            adEnable = userProfile.gameRound >= config.getMinRound();
        }

        // 免费额度
        if (adEnable && config.getFreeAmount() >= 0) {
            // The user is excluded once total charge exceeds the free amount: with freeAmount 0
            // any paying user gets no ad.
            adEnable = userProfile.charge <= config.getFreeAmount();
        }

        // 最大充值额度
        if (adEnable && config.getMaxPayAmount() >= 0) {
            adEnable = userProfile.maxCharge <= config.getMaxPayAmount();
        }

        // 充值间隔，仅在登录天数达到间隔时校验
        if (adEnable && config.getPayInterval() >= 0 && userProfile.loginDays >= config.getPayInterval()) {
            // Checked only once loginDays reaches the interval. With interval 7, a user with 5
            // login days skips the check, and a user with 10 login days and payInterval 3 is
            // disabled.
            adEnable = userProfile.payInterval >= config.getPayInterval();
        }

        if (GameActivity.IS_DEBUG_MODE) {
            Log.d(TAG, "AD Enabled      => " + adEnable);
            Log.d(TAG, "AD Register Days : " + userProfile.registerDays + " / " + config.getMinRegisterDays());
            Log.d(TAG, "AD Login Days    : " + userProfile.loginDays + " / " + config.getMinLoginDays());
            Log.d(TAG, "AD Round         : " + userProfile.gameRound + " / " + config.getMinRound());
            Log.d(TAG, "AD Pay           : " + userProfile.charge + " / " + config.getFreeAmount());
            Log.d(TAG, "AD MaxPay        : " + userProfile.maxCharge + " / " + config.getMaxPayAmount());
            Log.d(TAG, "AD Pay Interval  : " + userProfile.payInterval + " / " + config.getPayInterval());
        }

        return adEnable;
    }

    /**
     * 选举最终使用的 Provider
     *
     * @param activity    activity 上下文
     * @param userProfile 用户画像数据
     * @param adType      广告类型
     * @param config      广告配置
     * @param providerMap 所有 Provider
     * @return 选中的 Provider
     */
    static IADProvider electProvider(GameActivity activity, GameUserProfile userProfile, int adType,
                                     ADConfig config,
                                     SparseArray<ADProvider> providerMap) {
        // 如果全局配置限制了这个广告类型，返回空
        if (null != config) {
            // A null global config skips this gate, but providers are still filtered by their own
            // configs below.
            if (!checkAdConfigRules(userProfile, adType, config)) {
                if (GameActivity.IS_DEBUG_MODE) {
                    Log.w(TAG, "AdProvider Disabled by Global Config => " + adType);
                }
                return null;
            }
        }

        // 候选集合
        SparseArray<ADProvider> candidateProviderMap = new SparseArray<>();

        // 当前 Provider 是否可用
        boolean provider_available;
        boolean provider_config_valid;
        // 遍历所有的 Provider, 取出符合条件的，放入候选列表
        for (int i = 0; i < providerMap.size(); i++) {
            // A candidate must report availability above 0 and pass its own online config; a
            // provider whose online config is null always fails checkAdConfigRules and is dropped.
            ADProvider p = providerMap.valueAt(i);

            // Provider 是否可用
            provider_available = p.isAdAvailable(activity, adType) > 0;

            // 校验 Provider 自身配置的投放规则
            provider_config_valid = checkAdConfigRules(userProfile, adType, p.getConfigOnline());

            if (!provider_available || !provider_config_valid) {
                if (GameActivity.IS_DEBUG_MODE) {
                    Log.w(TAG, "Abandoned AdProvider => " + p.getId() + " : " + adType + " isAvailable : " + provider_available + " isValid : " + provider_config_valid);
                }
                continue;
            }

            // 加入候选列表
            candidateProviderMap.put(p.getId(), p);

            if (GameActivity.IS_DEBUG_MODE) {
                Log.d(TAG, "Candidate AdProvider => " + p.getId() + " : " + adType);
            }
        }

        // 如果候选集合列表为空，则返回 null
        int size = candidateProviderMap.size();
        // Candidates are keyed by provider id, so a duplicate id keeps only the last provider;
        // SparseArray keeps keys in ascending order, so valueAt(0) is the lowest id.
        if (size == 0) {
            if (GameActivity.IS_DEBUG_MODE) {
                Log.w(TAG, "NO AdProvider Matched => " + adType);
            }
            return null;
        }

        // 如果候选集合列表里只有一个元素, 直接返回它
        if (size == 1) {
            // A single candidate is returned without consulting the display-count or weight rules.
            ADProvider adProvider = candidateProviderMap.valueAt(0);
            if (GameActivity.IS_DEBUG_MODE) {
                Log.i(TAG, "Elect Unique AdProvider => " + adProvider.getId() + " : " + adType);
            }
            return adProvider;
        }

        // 如果远程配置中指定了广告投放的 rules，则校验 rule 规则，如果有符合条件的 Provider 则返回
        ADRule rule;
        ADProvider adProvider;
        // Rules are read per ad type from the global config only; without them the lowest-id
        // candidate is used.
        if (null != config && null != config.getAdRulesMap() && null != config.getAdRulesMap().get(adType)) {
            ArrayList<ADRule> rules = config.getAdRulesMap().get(adType);

            //==== 校验每日单 Provider 的广告展示限制
            for (int i = 0; i < rules.size(); i++) {
                rule = rules.get(i);

                // Rules with a count of 0 or less take no part in the display-limit pass but may
                // still carry a weight below.
                if (rule.getCount() <= 0) {
                    continue;
                }

                // Rules naming a provider that failed the candidate checks are skipped, so rules
                // can only pick from candidates.
                adProvider = candidateProviderMap.get(rule.getProviderId());

                if (null == adProvider) {
                    Log.e(TAG, "AdProvider Defined in Smart Rules Not Found => " + rule.getProviderId());
                    continue;
                }

                // 检查该 AdProvider 的日展示次数，如果当前展示次数小于指定的限制次数，则返回这个 AdProvider
                int displayCount = ADManager.getInstance().getAdCount(adType, ADProvider.EVENT_SHOW, adProvider.getId());
                // 广告展示次数小于限制展示次数，返回这个 AdProvider
                if (displayCount < rule.getCount()) {
                    // The first rule in list order whose provider has shown fewer than
                    // rule.getCount() times wins, so rule order sets priority.
                    if (GameActivity.IS_DEBUG_MODE) {
                        Log.i(TAG, "Elect by Display Limit => " + adProvider.getId() + " : " + adType + " >>> " + displayCount + " / " + rule.getCount());
                    }
                    return adProvider;
                }
                if (GameActivity.IS_DEBUG_MODE) {
                    Log.w(TAG, "Abandoned Provider By Display Limit => " + adProvider.getId() + " : " + adType + " >>> " + displayCount + " / " + rule.getCount());
                }
            }

            //====== 展示次数规则未选出 Provider，转入按广告 Provider 权重选举
            ArrayList<ElectItem> arrayList = new ArrayList<>();
            // Lays the weighted rules end to end. With weights 3, 1 and 2 the ranges are [0,2],
            // [3,3] and [4,5], the total is 6, and a draw of 4 selects the third provider.
            int startIndex = 0;
            int totalWeight = 0;
            for (int i = 0; i < rules.size(); i++) {
                rule = rules.get(i);

                if (rule.getWeight() <= 0) {
                    continue;
                }

                adProvider = candidateProviderMap.get(rule.getProviderId());

                if (null == adProvider) {
                    Log.e(TAG, "AdProvider Defined in Smart Rules Not Found => " + rule.getProviderId());
                    continue;
                }

                ElectItem t = new ElectItem();
                t.start = startIndex;
                // end is inclusive, hence the -1; the next range starts right after it, so the
                // ranges cover 0 to totalWeight-1 without gaps.
                t.end = startIndex + rule.getWeight() - 1;
                t.provider = adProvider;

                arrayList.add(t);

                totalWeight += rule.getWeight();
                startIndex += rule.getWeight();
            }

            // 轮询选举集合；无可用权重时不选中任何元素
            int nextInt = totalWeight > 0 ? random.nextInt(totalWeight) : -1;
            // Because the ranges cover every value random.nextInt can return, a positive total
            // always finds a provider; a total of 0 gives -1, which matches no range.
            for (int i = 0; i < arrayList.size(); i++) {
                ElectItem s = arrayList.get(i);
                if (nextInt >= s.start && nextInt <= s.end) {
                    // 选中元素，终止
                    if (GameActivity.IS_DEBUG_MODE) {
                        Log.i(TAG, "Elect by Weight => " + s.provider.getId() + " : " + adType + " >>> " + nextInt
                                + " [ " + s.start + ", " + s.end + " ] " + totalWeight);
                    }
                    return s.provider;
                }
            }

            // 如果上面因为概率问题或者规则问题没有找出来生效的 AdProvider, 则使用候选集合中的第一个
            adProvider = candidateProviderMap.valueAt(0);
            // Reached only when no rule contributed weight; the lowest-id candidate is used.
            if (GameActivity.IS_DEBUG_MODE) {
                Log.w(TAG, "Fallback to First Candidate AdProvider => " + adType + " : " + adProvider.getId());
            }
            return adProvider;
        } else {
            // 服务配置中未指定规则，直接使用候选集合中的第一个
            adProvider = candidateProviderMap.valueAt(0);
            // Same lowest-id choice as the fallback above, used when the global config is null or
            // has no rules for this ad type.
            if (GameActivity.IS_DEBUG_MODE) {
                Log.i(TAG, "No Smart Rules Found, Using First Candidate AdProvider => " + adProvider.getId() + " : " + adType);
            }
            return adProvider;
        }
    }
}
