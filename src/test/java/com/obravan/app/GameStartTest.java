package com.obravan.app;

import static com.obravan.LandlordTestSupport.settleUntil;
import static com.obravan.LandlordTestSupport.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ClipboardManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.ViewGroup;

import com.obravan.LandlordTestRunner;
import com.obravan.LandlordTestSupport;
import com.obravan.config.ConfigUtils;
import com.obravan.games.landlord.Landlord;
import com.obravan.games.landlord.LandlordApplication;
import com.obravan.net.Hosts;
import com.obravan.plugins.feedback.FeedbackManager;
import com.obravan.plugins.push.PushManager;
import com.obravan.plugins.share.ShareManager;
import com.obravan.standin.GameServerStandIn;
import com.obravan.standin.MediaStoreStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The start, the lifecycle, and the app, device, settings and device-action calls Lua makes. */
@RunWith(LandlordTestRunner.class)
public class GameStartTest {

    private static boolean logged(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(message));
    }

    @Test
    public void startSetsUpHostsEngineViewManagersAndTheAutomaticUpdateCheck() throws Exception {
        GameServerStandIn server = LandlordTestSupport.startServer();
        int updateChecks = server.requestCount("/update");
        Landlord activity = startGame();

        assertTrue(RuntimeEnvironment.getApplication() instanceof LandlordApplication);
        assertSame(activity, BaseGame.getInstance());
        assertEquals("127.0.0.1", Hosts.API_SERVER);
        assertEquals("127.0.0.1", Hosts.PAY_SERVER);
        assertEquals("http://127.0.0.1/avatar", Hosts.AVATAR_UPLOAD_URL);
        assertTrue(logged("ENJOY_GAME", ">>> GAMEID        => landlord"));
        // the engine's frame layout, holding its GL view, is what the activity shows
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertSame(activity.getFrameLayout(), content.getChildAt(0));
        assertTrue(activity.getFrameLayout().getChildAt(0) instanceof Cocos2dxGLSurfaceView);
        // every manager was set up from obravan.json
        assertTrue(FeedbackManager.getInstance().isEnabled());
        assertTrue(PushManager.getInstance().isEnabled());
        assertTrue(ShareManager.getInstance().isEnabled());
        assertTrue(logged("ENJOY_ANALYTICS", "UMeng Initializing => landlord-umeng-appkey : landlord_official"));

        // five seconds after the start the version check asks the update server
        assertEquals(updateChecks, server.requestCount("/update"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(settleUntil(() -> server.requestCount("/update") > updateChecks, 5000));
    }

    @Test
    public void lifecycleReachesTheManagersAndBackgroundTrimExitsOnlyAfterTenMinutes() throws Exception {
        startGame();
        ShadowLog.clear();
        LandlordTestSupport.controller.pause();
        assertTrue(logged("UMGameAgent", "onPause"));
        LandlordTestSupport.controller.resume();
        assertTrue(logged("UMGameAgent", "onResume"));

        Landlord activity = LandlordTestSupport.controller.get();
        Cocos2dxHelper.CALLS.clear();
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_MODERATE);
        assertFalse(Cocos2dxHelper.CALLS.contains("terminateProcess"));
        // hidden since more than ten minutes of the wall clock
        Field hiddenSince = GameActivity.class.getDeclaredField("mUIHiddenTimeStamp");
        hiddenSince.setAccessible(true);
        hiddenSince.setLong(activity, System.currentTimeMillis() - 601 * 1000L);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_MODERATE);
        assertTrue(Cocos2dxHelper.CALLS.contains("terminateProcess"));

        // destroyed without finish(): the managers clean up and the engine stops
        Cocos2dxHelper.CALLS.clear();
        LandlordTestSupport.controller.pause().stop().destroy();
        assertTrue(logged("UMGameAgent", "onKillProcess"));
        assertTrue(Cocos2dxHelper.CALLS.contains("stopBackgroundMusic"));
        assertTrue(Cocos2dxHelper.CALLS.contains("terminateProcess"));
    }

    @Test
    public void notifyExitFinishesThroughCleanUpAndRestartSchedulesTheLauncher() throws Exception {
        Landlord activity = startGame();
        Cocos2dxHelper.CALLS.clear();
        BaseGame.restartApp();
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        assertTrue(Cocos2dxHelper.CALLS.contains("terminateProcess"));

        Cocos2dxHelper.CALLS.clear();
        BaseGame.notifyExit();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertTrue(logged("UMGameAgent", "onKillProcess"));
        assertTrue(Cocos2dxLuaJavaBridge.CALLS.contains("global closeConnections(1)"));
        assertTrue(Cocos2dxHelper.CALLS.contains("stopAllEffects"));
        assertTrue(Cocos2dxHelper.CALLS.contains("terminateProcess"));
    }

    @Test
    public void appAndDeviceInfoForLua() throws Exception {
        Landlord activity = startGame();
        assertEquals("landlord_official", BaseGame.getCPID());
        assertEquals("landlord_official", BaseGame.getChannelID());
        assertEquals("斗地主", BaseGame.getGameName());
        assertEquals("1.0.0", BaseGame.getVersionName());
        assertEquals("100", BaseGame.getVersionCode());
        assertEquals("100", BaseGame.getAppMeta("LEBIAN_VERCODE"));
        assertEquals("", BaseGame.getAppMeta("NO_SUCH_KEY"));
        assertEquals(35, BaseGame.getOSVersion());
        assertEquals("landlord", BaseGame.getGameID());
        assertEquals("20200101", BaseGame.getReleaseDate());
        assertEquals(0, BaseGame.getRunningMode());
        assertEquals("800012345", BaseGame.getServiceQQ());
        assertEquals("4008001234", BaseGame.getServiceTel());
        assertEquals(100, BaseGame.checkAppVersion(activity.getPackageName()));
        assertEquals(0, BaseGame.checkAppVersion("com.example.absent"));
        assertEquals(100, BaseGame.getVersionCodeOfPackage(activity.getPackageName()));
        assertEquals(1, BaseGame.isAppInstalled(activity.getPackageName()));
        assertEquals(0, BaseGame.isAppInstalled("com.example.absent"));
        assertEquals(-1, BaseGame.isAppInstalled(""));
        assertEquals(1, BaseGame.isSupportWebGL());
        assertEquals(0, BaseGame.isVoiceEnabled());
        assertFalse(BaseGame.getUDID().isEmpty());
        assertFalse(BaseGame.getModel().isEmpty());
        assertFalse(BaseGame.getBrand().isEmpty());
        assertFalse(BaseGame.getICCID().isEmpty());
        assertEquals(activity.getApplication().getCacheDir().getAbsolutePath(), BaseGame.getAppCachePath());
        assertTrue(new File(BaseGame.getSDCardPath(), "landlord").isDirectory());
        assertEquals(1, BaseGame.isNetworkAvailable());
        assertTrue(BaseGame.getNetworkType() == 1 || BaseGame.getNetworkType() == 2);
        GameActivity.getCurrentCarrier();
        assertTrue(activity.isFirstRun());
        assertFalse(activity.isFirstRun());

        // battery level from the system's battery broadcast
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 21).putExtra("scale", 50));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(42, BaseGame.getBatteryLevel());
        int wifi = BaseGame.getWIFILevel();
        assertTrue(wifi >= 0 && wifi <= 4);

        // the launch schema's parts
        assertEquals("", BaseGame.getLaunchSchema(1));
        activity.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("landlord://room/join/7?code=42")));
        assertEquals("landlord", BaseGame.getLaunchSchema(1));
        assertEquals("room", BaseGame.getLaunchSchema(2));
        assertEquals("/join/7", BaseGame.getLaunchSchema(3));
        assertEquals("code=42", BaseGame.getLaunchSchema(4));
    }

    @Test
    public void settingsLuaKeepsAreReadBack() throws Exception {
        Landlord activity = startGame();
        BaseGame.savePreference("game", "table", "7");
        assertEquals("7", BaseGame.readPreference("game", "table"));
        BaseGame.removePreference("game", "table");
        assertEquals("", BaseGame.readPreference("game", "table"));

        BaseGame.setUserMode(2);
        assertEquals(2, BaseGame.getUserMode());

        // the first number is the member id; the client info sends it once it is a real one (> 10000)
        BaseGame.setUserInfo(10012, 300, 6.5f);
        Map<String, String> info = ConfigUtils.getClientInfoMap(activity);
        assertEquals("10012", info.get("mid"));
        assertEquals("300", info.get("mexp"));
        assertEquals("6.5", info.get("mpay"));
        assertEquals("0", info.get("mgr"));
        BaseGame.setUserInfo(10013, 400, 12f, 30, 4, 99);
        info = ConfigUtils.getClientInfoMap(activity);
        assertEquals("10013", info.get("mid"));
        assertEquals("30", info.get("mrd"));
        assertEquals("4", info.get("mld"));
        assertEquals("99", info.get("mgr"));
        assertEquals("10013", BaseGame.s_uid);

        BaseGame.setGameMode(7, 1);
        assertTrue(BaseGame.IS_DEBUG_MODE);
        BaseGame.setGameMode(7, 0);
        assertFalse(BaseGame.IS_DEBUG_MODE);
        BaseGame.setMemberId("10086");
        assertEquals("10086", BaseGame.s_uid);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void deviceActions() throws Exception {
        Landlord activity = startGame();
        BaseGame.showToast("", 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());
        BaseGame.showToast("你好", 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("你好", ShadowToast.getTextOfLatestToast());

        BaseGame.doVibrate(200);
        assertTrue(shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        BaseGame.toggleWifi(0);
        assertFalse(wifi.isWifiEnabled());
        BaseGame.toggleWifi(1);
        assertTrue(wifi.isWifiEnabled());

        assertEquals(0, BaseGame.copyToClipboard(""));
        assertEquals(1, BaseGame.copyToClipboard("房间 7"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("房间 7", ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

        BaseGame.openBrowser("http://127.0.0.1/help");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1/help", browser.getDataString());

        BaseGame.openApp("com.example.other", "com.example.other.Main");
        assertEquals("com.example.other.Main", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", activity.getPackageName(), null)),
                new android.content.pm.ResolveInfo());
        assertEquals(1, BaseGame.launchAppSettings(1));
        assertEquals("package:" + activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());

        assertEquals(0, BaseGame.saveImgToGallery("/no/such/file.png", "title", "text"));
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        File picture = new File(activity.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals(1, BaseGame.saveImgToGallery(picture.getPath(), "牌局截图", "一手好牌"));

        activity.installShortcut(android.R.drawable.sym_def_app_icon, "斗地主", null);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT",
                shadowOf(activity.getApplication()).getBroadcastIntents().stream()
                        .filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).findFirst().get().getAction());

        activity.hasFocus = false;
        BaseGame.resetFocus();
        assertTrue(activity.hasFocus);
    }
}
