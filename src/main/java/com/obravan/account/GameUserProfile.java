/*
 * Holds one player's profile (account identity, day counts, charge figures, game rounds and
 * currency balances) and keeps a process-wide current copy. parseAndUpdate reads profile JSON
 * supplied by the caller, makes the result the current profile and saves the raw JSON to local
 * config when it is valid and has changed. getCurrentProfile returns that copy, or on first use
 * loads the saved JSON from local storage. Both paths share the static currentProfile and
 * latestProfileJson and need GameActivity.getInstance() to supply a context.
 */
package com.obravan.account;

import android.text.TextUtils;
import android.util.Log;

import com.obravan.app.GameActivity;
import com.obravan.sdk.common.utils.Utils;

import org.json.JSONObject;

public class GameUserProfile {
    public long userId = 0;
    public String userName = "";
    public String nickName = "";
    public long registerDays = 0;
    public long loginDays = 0;
    public long charge = 0;
    public long maxCharge = 0;
    /**
     * Defaults to 1000, the same fallback parse uses when "payInterval" is absent, so new and
     * parsed profiles agree.
     */
    public long payInterval = 1000;
    public long gameRound = 0;
    public long gameRoundToday = 0;
    public long hbQuan = 0;
    public long ingot = 0;
    public long redDiamond = 0;
    public long gold = 0;
    public long totalGold = 0;
    public long totalRedDiamond = 0;
    public long totalIngot = 0;
    public long totalHbQuan = 0;
    public long totalRound = 0;
    public long onlineTime = 0;
    public long lastGame = 0;

    static private final String TAG = "ENJOY_GAME";
    /**
     * Replaced by every successful parse; also set by getCurrentProfile to whatever parse returns,
     * including an all-default profile.
     */
    static private GameUserProfile currentProfile = null;
    /**
     * Last JSON written to local storage in this process; it starts null, so the first valid
     * update always writes.
     */
    static private String latestProfileJson = null;

    static private final String AD_USER_PROFILE = "enjoy_ad_user_profile.json";

    /**
     * Needs both conditions: userId 10000 with name "a" is invalid, userId 10001 with name "a" is
     * valid, and userId 10001 with an empty name is invalid.
     */
    public boolean isValid() {
        return userId > 10000 && !TextUtils.isEmpty(userName);
    }

    @Override
    public String toString() {
        // One "name = value" line per field, with no newline after the last field.
        StringBuilder builder = new StringBuilder();
        builder.append("userId = "); builder.append(userId); builder.append('\n');
        builder.append("userName = "); builder.append(userName); builder.append('\n');
        builder.append("nickName = "); builder.append(nickName); builder.append('\n');
        builder.append("registerDays = "); builder.append(registerDays); builder.append('\n');
        builder.append("loginDays = "); builder.append(loginDays); builder.append('\n');
        builder.append("charge = "); builder.append(charge); builder.append('\n');
        builder.append("maxCharge = "); builder.append(maxCharge); builder.append('\n');
        builder.append("payInterval = "); builder.append(payInterval); builder.append('\n');
        builder.append("gameRound = "); builder.append(gameRound); builder.append('\n');
        builder.append("gameRoundToday = "); builder.append(gameRoundToday); builder.append('\n');
        builder.append("hbQuan = "); builder.append(hbQuan); builder.append('\n');
        builder.append("ingot = "); builder.append(ingot); builder.append('\n');
        builder.append("redDiamond = "); builder.append(redDiamond); builder.append('\n');
        builder.append("gold = "); builder.append(gold); builder.append('\n');
        builder.append("totalGold = "); builder.append(totalGold); builder.append('\n');
        builder.append("totalRedDiamond = "); builder.append(totalRedDiamond); builder.append('\n');
        builder.append("totalIngot = "); builder.append(totalIngot); builder.append('\n');
        builder.append("totalHbQuan = "); builder.append(totalHbQuan); builder.append('\n');
        builder.append("totalRound = "); builder.append(totalRound); builder.append('\n');
        builder.append("onlineTime = "); builder.append(onlineTime); builder.append('\n');
        builder.append("lastGame = "); builder.append(lastGame);
        return builder.toString();
    }

    public static GameUserProfile parseAndUpdate(String profileJson) {
        // Parses and also allows the raw JSON to be written to local storage.
        return parse(profileJson, true);
    }

    public static GameUserProfile getCurrentProfile() {
        // Storage is read only while nothing is cached; once parseAndUpdate or an earlier call has
        // set currentProfile, the disk copy is not reread.
        if (currentProfile == null) {
            // read from local storage
            String profileJson = Utils.loadLocalConfig(GameActivity.getInstance(), AD_USER_PROFILE);
            Log.d(TAG, "Using local UserProfile => " + profileJson);
            // If the stored JSON is missing or unparsable, parse returns a default profile; it is
            // cached here and fails isValid.
            currentProfile = parse(profileJson, false);
        }
        return currentProfile;
    }

    private static GameUserProfile parse(String profileJson, boolean updateLocalCache) {
        // Always a new object, so callers get field defaults whenever parsing is skipped or fails.
        GameUserProfile profile = new GameUserProfile();
        // Input under 10 characters is rejected without parsing; for example "{}" is only logged
        // as invalid.
        if (!TextUtils.isEmpty(profileJson) && profileJson.length() >= 10) {
            try {
                JSONObject profileObj = new JSONObject(profileJson);

                // opt getters return the given default for missing or unconvertible keys, so only
                // malformed JSON reaches the catch.
                profile.userId = profileObj.optLong("userId", 0);
                profile.userName = profileObj.optString("userName", "");
                profile.nickName = profileObj.optString("nickName", "");
                profile.registerDays = profileObj.optLong("registerDays", 0);
                profile.loginDays = profileObj.optLong("loginDays", 0);
                profile.charge = profileObj.optLong("charge", 0);
                profile.maxCharge = profileObj.optLong("maxCharge", 0);
                profile.payInterval = profileObj.optLong("payInterval", 1000);
                profile.gameRound = profileObj.optLong("gameRound", 0);
                profile.gameRoundToday = profileObj.optLong("gameRoundToday", 0);
                profile.hbQuan = profileObj.optLong("hbQuan", 0);
                profile.ingot = profileObj.optLong("ingot", 0);
                profile.redDiamond = profileObj.optLong("redDiamond", 0);
                profile.gold = profileObj.optLong("gold", 0);
                profile.totalGold = profileObj.optLong("totalGold", 0);
                profile.totalRedDiamond = profileObj.optLong("totalRedDiamond", 0);
                profile.totalIngot = profileObj.optLong("totalIngot", 0);
                profile.totalHbQuan = profileObj.optLong("totalHbQuan", 0);
                profile.totalRound = profileObj.optLong("totalRound", 0);
                profile.lastGame = profileObj.optLong("lastGame", 0);
                profile.onlineTime = profileObj.optLong("onlineTime", 0);

                // Writes only on the update path, only for valid profiles, and only when the text
                // differs from the last write, so a repeated identical payload does not rewrite
                // storage.
                if (updateLocalCache && profile.isValid() && !TextUtils.equals(profileJson, latestProfileJson)) {
                    Utils.saveLocalConfig(GameActivity.getInstance(), AD_USER_PROFILE, profileJson);
                    latestProfileJson = profileJson;
                }

                // Runs even when the profile is invalid, e.g. userId 0, so the cached profile
                // follows the latest parsed JSON.
                currentProfile = profile;

            } catch (Exception e) {
                // On failure currentProfile is left unchanged and the caller receives the default
                // profile.
                Log.e(TAG, "UserProfile Parsing Error => " + e.getMessage() + "\n" + profileJson);
                e.printStackTrace();
            }
        } else {
            Log.w(TAG, "Invalid UserProfile => " + profileJson);
        }

        return profile;
    }
}
