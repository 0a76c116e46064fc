package com.obravan.plugins.ad;

import static com.obravan.LandlordTestSupport.settleUntil;
import static com.obravan.LandlordTestSupport.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.FrameLayout;

import com.obravan.LandlordTestRunner;
import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;
import com.obravan.games.landlord.Landlord;
import com.obravan.sdk.common.utils.GEOInfo;
import com.obravan.sdk.common.utils.GEOUtils;
import com.obravan.standin.AdStandInProvider;
import com.umeng.analytics.game.UMGameAgent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.IntSupplier;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;

/** initAd, every ad call Lua makes, and the election rules of ADHelper. */
@RunWith(LandlordTestRunner.class)
public class AdTest {
    private static final String ALL = "\"flag\":{\"1\":1,\"2\":1,\"3\":1,\"4\":1,\"5\":1,\"7\":1}";
    private static final String PROFILE = profile("");
    private Landlord activity;

    @Before
    public void start() throws Exception {
        activity = startGame();
    }

    private static String profile(String extra) {
        return "{\"userId\":20001,\"userName\":\"player\"" + (extra.isEmpty() ? "" : "," + extra) + "}";
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Both providers enable every ad type without rules of their own; the global config is the given one. */
    private static void init(String global) {
        assertEquals(1, GameActivity.initAd(global, "[{\"id\":1," + ALL + "},{\"id\":2," + ALL + "}]"));
    }

    private static int available(String global, int adType, String profile) {
        init(global);
        return GameActivity.isAdAvailable(profile, adType);
    }

    private static List<String> adCallbacks() {
        List<String> found = new ArrayList<>();
        synchronized (Cocos2dxLuaJavaBridge.CALLS) {
            for (String call : Cocos2dxLuaJavaBridge.CALLS) {
                if (call.startsWith("global adCallback(")) {
                    found.add(call);
                }
            }
        }
        return found;
    }

    private static String callback(int adType, int event, int provider) {
        return "global adCallback({\"adtype\":" + adType + ",\"event\":" + event + ",\"provider\":" + provider + ",\"adid\":\"standin_" + adType + "\"})";
    }

    /** Shows an ad, checks its placeholder, Lua's callbacks, the analytics events and the count, then closes it. */
    private void showAndClose(int adType, int provider, IntSupplier show, IntSupplier close) {
        FrameLayout frame = activity.getFrameLayout();
        String tag = "ad:" + provider + ":" + adType;
        SharedPreferences counts = activity.getSharedPreferences("enjoy_ad_profile", Context.MODE_PRIVATE);
        int shown = counts.getInt(adType + "_3_" + provider, 0);
        Cocos2dxLuaJavaBridge.CALLS.clear();
        UMGameAgent.EVENTS.clear();
        assertEquals(1, show.getAsInt());
        idle();
        assertNotNull(frame.findViewWithTag(tag));
        assertEquals(1, GameActivity.isAdVisible(provider, adType, 0));
        assertEquals(1, GameActivity.isAdVisible(PROFILE, adType, 0));
        assertEquals(shown + 1, counts.getInt(adType + "_3_" + provider, 0));
        assertEquals(1, close.getAsInt());
        idle();
        assertNull(frame.findViewWithTag(tag));
        assertEquals(0, GameActivity.isAdVisible(PROFILE, adType, 0));
        List<String> expected = new ArrayList<>(Arrays.asList(callback(adType, ADProvider.EVENT_SHOW, provider), callback(adType, ADProvider.EVENT_CLOSE, provider)));
        List<String> events = new ArrayList<>(Arrays.asList("onEvent(ad_3, " + provider + "_standin_" + adType + ")",
                "onEvent(ad_5, " + provider + "_standin_" + adType + ")"));
        if (adType == ADProvider.TYPE_REWARD) {
            expected.add(1, callback(adType, ADProvider.EVENT_REWARD, provider));
            events.add(1, "onEvent(ad_6, " + provider + "_standin_" + adType + ")");
        }
        assertEquals(expected, adCallbacks());
        assertEquals(events, new ArrayList<>(new LinkedHashSet<>(UMGameAgent.EVENTS)));
    }

    private int bannerShownBy() throws Exception {
        Cocos2dxLuaJavaBridge.CALLS.clear();
        assertEquals("640,100", GameActivity.getBannerAdSize(PROFILE));
        assertEquals(1, GameActivity.showBannerAd(PROFILE, 0, 0, 0, 0, 0, 0, 0));
        assertEquals(1, GameActivity.closeBannerAd(PROFILE, 0));
        idle();
        String call = adCallbacks().get(0);
        return new JSONObject(call.substring(call.indexOf('(') + 1, call.length() - 1)).getInt("provider");
    }

    @Test
    public void initAdGivesProvidersTheirOnlineConfig() {
        assertEquals(0, GameActivity.isAdAvailable(1, ADProvider.TYPE_BANNER));
        assertEquals(0, GameActivity.isAdAvailable(PROFILE, ADProvider.TYPE_BANNER));
        assertEquals(-2, GameActivity.showFloatingAd(PROFILE));
        assertEquals("", GameActivity.getNativeAdSize(PROFILE));

        assertEquals(1, GameActivity.initAd("[{\"id\":1,\"flag\":{\"4\":1}},{\"id\":9,\"flag\":{\"4\":1}}]"));
        assertEquals(1, GameActivity.isAdAvailable(1, ADProvider.TYPE_BANNER));
        assertEquals(0, GameActivity.isAdAvailable(1, ADProvider.TYPE_NATIVE));
        assertEquals(0, GameActivity.isAdAvailable(2, ADProvider.TYPE_BANNER));
        assertEquals(-2, GameActivity.isAdAvailable(9, ADProvider.TYPE_BANNER));
        assertTrue(ShadowLog.getLogsForTag("ENJOY_AD").stream().anyMatch(l -> l.msg.equals("AD Provider NotFound => 9")));

        assertEquals(0, GameActivity.initAd("not json"));
        assertEquals(0, GameActivity.initAd("{bad", "[]"));
        assertEquals(1, GameActivity.isAdAvailable(1, ADProvider.TYPE_BANNER));

        SharedPreferences ad = activity.getSharedPreferences("ad", Context.MODE_PRIVATE);
        assertEquals(1, GameActivity.initAd("{\"flag\":{\"1\":1}}", "[{\"id\":2,\"flag\":{\"1\":0,\"7\":1}}]"));
        assertEquals("1", ad.getString("splashad_enabled", null));
        assertEquals(1, GameActivity.isAdAvailable(2, ADProvider.TYPE_REWARD));
        assertEquals(1, GameActivity.initAd("{\"flag\":{\"1\":0}}", "[{\"id\":1,\"flag\":{\"1\":1}}]"));
        assertEquals("0", ad.getString("splashad_enabled", null));
    }

    @Test
    public void everyAdShowsItsPlaceholderAndReportsToLua() {
        init("{" + ALL + "}");
        assertEquals("640,100", GameActivity.getBannerAdSize(PROFILE));
        assertEquals("600,400", GameActivity.getNativeAdSize(PROFILE));
        showAndClose(ADProvider.TYPE_FLOAT, 1, () -> GameActivity.showFloatingAd(PROFILE), () -> GameActivity.hideFloatingAd(PROFILE));
        showAndClose(ADProvider.TYPE_BANNER, 1, () -> GameActivity.showBannerAd(PROFILE, 0, 0, 0, 0, 0, 0, 0), () -> GameActivity.closeBannerAd(PROFILE, 0));
        showAndClose(ADProvider.TYPE_NATIVE, 1, () -> GameActivity.showNativeAd(PROFILE, 0, 0, 0, 0, 0, 0, 0), () -> GameActivity.closeNativeAd(PROFILE, 0));
        showAndClose(ADProvider.TYPE_INTERSTITIAL, 1, () -> GameActivity.showInterstitialAd(PROFILE), () -> GameActivity.hideInterstitialAd(PROFILE));
        showAndClose(ADProvider.TYPE_REWARD, 1, () -> GameActivity.showRewardAd(PROFILE), () -> GameActivity.hideRewardAd(PROFILE));

        assertEquals("640,100", GameActivity.getBannerAdSize(2));
        assertEquals("600,400", GameActivity.getNativeAdSize(2));
        showAndClose(ADProvider.TYPE_FLOAT, 2, () -> GameActivity.showFloatingAd(2), () -> GameActivity.hideFloatingAd(2));
        showAndClose(ADProvider.TYPE_BANNER, 2, () -> GameActivity.showBannerAd(2, 0, 0, 0, 0, 0, 0, 0), () -> GameActivity.closeBannerAd(2, 0));
        showAndClose(ADProvider.TYPE_NATIVE, 2, () -> GameActivity.showNativeAd(2, 0, 0, 0, 0, 0, 0, 0), () -> GameActivity.closeNativeAd(2, 0));
        showAndClose(ADProvider.TYPE_INTERSTITIAL, 2, () -> GameActivity.showInterstitialAd(2), () -> GameActivity.hideInterstitialAd(2));
        showAndClose(ADProvider.TYPE_REWARD, 2, () -> GameActivity.showRewardAd(2), () -> GameActivity.hideRewardAd(2));
    }

    @Test
    public void adUserProtocol() {
        assertEquals("0", GameActivity.getAdUserProtocolStatus(1));
        assertEquals(1, GameActivity.showAdUserProtocol(1));
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("1", GameActivity.getAdUserProtocolStatus(1));
        assertEquals("0", GameActivity.getAdUserProtocolStatus(2));
        assertEquals(-2, GameActivity.showAdUserProtocol(9));
        assertEquals("", GameActivity.getAdUserProtocolStatus(9));
    }

    @Test
    public void globalFlagWithAndWithoutValidProfile() {
        String invalid = "{\"userId\":5,\"userName\":\"x\"}";
        assertEquals(0, available("{\"flag\":{\"2\":0}}", 2, PROFILE));
        assertEquals(0, available("{\"flag\":{\"4\":1}}", 2, PROFILE));
        assertEquals(1, available("{\"flag\":{\"2\":1}}", 2, invalid));
        assertEquals(1, available("{\"flag\":{\"2\":2}}", 2, invalid));
        assertEquals(0, available("{\"flag\":{\"2\":3}}", 2, invalid));
        assertEquals(1, available("{\"flag\":{\"2\":3}}", 2, PROFILE));

        // the providers' own configs are ruled the same way; with none able, -2
        GameActivity.initAd("{\"flag\":{\"2\":1}}", "[{\"id\":1,\"flag\":{\"2\":0}},{\"id\":2,\"flag\":{\"2\":3}}]");
        assertEquals(0, GameActivity.isAdAvailable(invalid, 2));
        assertEquals(-2, GameActivity.showFloatingAd(invalid));
        assertEquals(1, GameActivity.isAdAvailable(PROFILE, 2));
    }

    @Test
    public void interstitialFrequencyAndWealthRules() {
        String f = "{\"flag\":{\"3\":3,\"4\":3}";
        init(f + "}");
        assertEquals(1, GameActivity.showInterstitialAd(2));
        idle();
        assertEquals(0, available(f + ",\"si\":3600}", 3, PROFILE));
        assertEquals(1, available(f + "}", 3, PROFILE));
        activity.getFrameLayout().findViewWithTag("ad:2:3").performClick();
        idle();
        assertEquals(0, available(f + ",\"ci\":3600}", 3, PROFILE));
        assertEquals(1, GameActivity.hideInterstitialAd(2));

        String[][] cases = {
                {"mrt", "gameRoundToday"}, {"mhq", "hbQuan"}, {"mig", "ingot"}};
        for (String[] c : cases) {
            String rule = f + ",\"" + c[0] + "\":5}";
            assertEquals(c[0], 0, available(rule, 3, profile("\"" + c[1] + "\":4")));
            assertEquals(c[0], 1, available(rule, 3, profile("\"" + c[1] + "\":5")));
            assertEquals(c[0], 1, available(rule, 4, profile("\"" + c[1] + "\":4")));
        }
        assertEquals(0, available(f + ",\"mls\":3600}", 3, PROFILE));
        assertTrue(settleUntil(() -> GameApplication.getInstance().getRunningTime() >= 1000, 2000));
        assertEquals(1, available(f + ",\"mls\":1}", 3, PROFILE));
    }

    /** Region codes P/C stand for the player's current province/city (0 when unknown). */
    private int withRegion(String rg) {
        GEOInfo geo = GEOUtils.getLatestLocation(activity);
        int p = geo == null ? 0 : Math.max(0, geo.getProvinceCode());
        int c = geo == null ? 0 : Math.max(0, geo.getCityCode());
        String json = rg.replace("P1", String.valueOf(p + 1)).replace("P", String.valueOf(p))
                .replace("C1", String.valueOf(c + 1)).replace("C", String.valueOf(c));
        return available("{\"flag\":{\"4\":3},\"rg\":" + json + "}", 4, PROFILE);
    }

    @Test
    public void regionHourAndVersionRules() {
        assertEquals(1, withRegion("{\"pw\":[P]}"));
        assertEquals(0, withRegion("{\"pw\":[P1]}"));
        assertEquals(0, withRegion("{\"pw\":[P],\"cb\":[C]}"));
        assertEquals(0, withRegion("{\"pb\":[P]}"));
        assertEquals(1, withRegion("{\"pb\":[P],\"cw\":[C]}"));
        assertEquals(1, withRegion("{\"pb\":[P1]}"));
        assertEquals(0, withRegion("{\"cb\":[C]}"));
        assertEquals(0, withRegion("{\"cw\":[C1]}"));
        assertEquals(1, withRegion("{\"cw\":[C]}"));

        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        String f = "{\"flag\":{\"4\":3},";
        assertEquals(1, available(f + "\"tm\":{\"on\":{\"s\":" + h + ",\"e\":" + h + "}}}", 4, PROFILE));
        assertEquals(0, available(f + "\"tm\":{\"on\":{\"s\":" + (h + 1) + ",\"e\":" + (h + 1) + "}}}", 4, PROFILE));
        assertEquals(0, available(f + "\"tm\":{\"off\":{\"s\":" + h + ",\"e\":" + h + "}}}", 4, PROFILE));
        assertEquals(1, available(f + "\"tm\":{\"off\":{\"s\":" + (h + 1) + ",\"e\":" + (h + 1) + "}}}", 4, PROFILE));

        // the build's LEBIAN_VERCODE is 100
        assertEquals(1, available(f + "\"vr\":{\"on\":[99,100]}}", 4, PROFILE));
        assertEquals(0, available(f + "\"vr\":{\"on\":[99]}}", 4, PROFILE));
        assertEquals(0, available(f + "\"vr\":{\"off\":[100]}}", 4, PROFILE));
        assertEquals(1, available(f + "\"vr\":{\"off\":[99]}}", 4, PROFILE));
    }

    @Test
    public void profileMinimums() {
        String f = "{\"flag\":{\"4\":3}";
        assertEquals(1, available(f + "}", 4, profile("\"charge\":500,\"maxCharge\":500,\"payInterval\":0")));
        String[][] cases = {
                // rule, profile failing it, profile passing it
                {"\"mrd\":3", "\"registerDays\":2", "\"registerDays\":3"},
                {"\"mld\":3", "\"loginDays\":2", "\"loginDays\":3"},
                {"\"mr\":10", "\"gameRound\":9", "\"gameRound\":10"},
                {"\"fa\":10", "\"charge\":11", "\"charge\":10"},
                {"\"mpa\":10", "\"maxCharge\":11", "\"maxCharge\":10"},
                {"\"pi\":7", "\"loginDays\":7,\"payInterval\":6", "\"loginDays\":6,\"payInterval\":0"},
        };
        for (String[] c : cases) {
            assertEquals(c[0], 0, available(f + "," + c[0] + "}", 4, profile(c[1])));
            assertEquals(c[0], 1, available(f + "," + c[0] + "}", 4, profile(c[2])));
        }
    }

    @Test
    public void providerDailyLimitsThenWeightsThenFirstAndCountsExpire() throws Exception {
        String limit = "\"rl\":{\"4\":[{\"p\":2,\"c\":1},{\"p\":1,\"c\":0}]}";
        init("{\"flag\":{\"4\":1}," + limit + "}");
        assertEquals(2, bannerShownBy());
        assertEquals(1, bannerShownBy());
        init("{\"flag\":{\"4\":1},\"rl\":{\"4\":[{\"p\":1,\"w\":0},{\"p\":9,\"w\":5},{\"p\":2,\"w\":5}]}}");
        assertEquals(2, bannerShownBy());

        activity.getSharedPreferences("enjoy_ad_profile", Context.MODE_PRIVATE).edit()
                .putLong("timestamp", System.currentTimeMillis() - 3 * 60_000L).commit();
        init("{\"flag\":{\"4\":1},\"exp\":5," + limit + "}");
        assertEquals(1, bannerShownBy());
        init("{\"flag\":{\"4\":1},\"exp\":2," + limit + "}");
        assertEquals(2, bannerShownBy());
    }

    private static int ticks(int provider) {
        return AdStandInProvider.UPDATES.getOrDefault(provider, 0);
    }

    @Test
    public void timerReachesEveryProviderWhileResumed() {
        int one = ticks(1);
        int two = ticks(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertTrue(ticks(1) >= one + 3 && ticks(2) >= two + 3);

        ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
        one = ticks(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(one, ticks(1));
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(ticks(1) > one);
    }
}
