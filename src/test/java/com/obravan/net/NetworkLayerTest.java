package com.obravan.net;

import static com.obravan.LandlordTestSupport.awaitLuaCall;
import static com.obravan.LandlordTestSupport.settleUntil;
import static com.obravan.LandlordTestSupport.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import com.obravan.LandlordTestRunner;
import com.obravan.app.GameActivity;
import com.obravan.config.ExConfigUpdater;
import com.obravan.sdk.common.net.ApiRequestListener;
import com.obravan.sdk.common.net.IBitmapDownloadCallback;
import com.obravan.sdk.common.net.OkHttpUtils;
import com.obravan.sdk.common.utils.BaseUtils;
import com.obravan.sdk.common.utils.GEOUtils;
import com.obravan.sdk.common.utils.MobileNetworkOperators;
import com.obravan.standin.GameServerStandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The network layer (ApiAsyncTask, HttpUtils, OkHttpUtils), the offline config, the location and the channel stamp. */
@RunWith(LandlordTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NetworkLayerTest {

    private static final String OFFLINE = "global offlineConfigUpdateCallback(";

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static String offlineCall() {
        String call = awaitLuaCall(OFFLINE, 8000);
        assertNotNull("offlineConfigUpdateCallback not called", call);
        return call.substring(OFFLINE.length(), call.length() - 1);
    }

    @Test
    public void updateOfflineConfigSavesTheAnswerAndFallsBackToItWhenTheServerIsDown() throws Exception {
        setStatic(ExConfigUpdater.class, "LOCAL_CONFIG_DATA", null);
        startGame();
        GameServerStandIn server = GameServerStandIn.start();
        assertEquals("", GameActivity.getOfflineConfig());

        // server down, nothing saved: Lua hears nothing and there is still no config
        server.failNext("/exconfig/update", 1);
        int before = server.requestCount("/exconfig/update");
        GameActivity.updateOfflineConfig();
        assertTrue(settleUntil(() -> server.requestCount("/exconfig/update") > before, 8000));
        settleUntil(() -> false, 500);
        assertTrue(Cocos2dxLuaJavaBridge.CALLS.toString(), awaitLuaCall(OFFLINE, 10) == null);
        assertEquals("", GameActivity.getOfflineConfig());

        // the answer over HTTPS reaches Lua and is kept
        GameActivity.updateOfflineConfig();
        JSONObject config = new JSONObject(offlineCall());
        assertEquals("landlord_official", config.getString("cpid"));
        assertEquals("100", config.getString("vc"));
        assertEquals("landlord_official", server.lastForm("/exconfig/update").get("cpid"));
        assertEquals(config.toString(), new JSONObject(GameActivity.getOfflineConfig()).toString());

        // server down again: Lua gets the saved copy, read back from the device after a restart of the process
        setStatic(ExConfigUpdater.class, "LOCAL_CONFIG_DATA", null);
        Cocos2dxLuaJavaBridge.CALLS.clear();
        server.failNext("/exconfig/update", 1);
        GameActivity.updateOfflineConfig();
        assertEquals(config.toString(), new JSONObject(offlineCall()).toString());
        assertEquals(config.getInt("version"), new JSONObject(GameActivity.getOfflineConfig()).getInt("version"));
    }

    private static void resetLocation() throws Exception {
        setStatic(GEOUtils.class, "_latestGEOInfo", null);
        setStatic(GEOUtils.class, "locationListener", null);
        RuntimeEnvironment.getApplication().getSharedPreferences("geo_info", Context.MODE_PRIVATE).edit().clear().commit();
    }

    @Test
    public void locationAtStartComesFromTheDeviceElseFromTheIpAndIsKeptSentAndGivenToLua() throws Exception {
        resetLocation();
        GameActivity activity = startGame();
        GameServerStandIn server = GameServerStandIn.start();
        assertEquals("", GameActivity.getUserLocation());

        // production mode: the device's location, named by the geocoder
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.2304);
        here.setLongitude(121.4737);
        here.setAccuracy(10);
        here.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(here);
        assertTrue(settleUntil(() -> !GameActivity.getUserLocation().isEmpty(), 8000));
        JSONObject location = new JSONObject(GameActivity.getUserLocation());
        assertEquals(2, location.getInt("geotype"));
        assertEquals(289, location.getInt("citycode"));
        assertEquals("上海市", location.getString("cityname"));
        assertEquals("landlord-bdmap-key", server.lastForm("/geocoder/v2/").get("ak"));

        // no device location: by IP through the Baidu API; kept on the device and sent with the API calls
        resetLocation();
        Cocos2dxLuaJavaBridge.CALLS.clear();
        shadowOf(locationManager).setLocationEnabled(false);
        activity = startGame();
        int ipQueries = server.requestCount("/location/ip");
        assertTrue(settleUntil(() -> GameActivity.getUserLocation().contains("\"geotype\":1"), 8000));
        assertEquals(ipQueries + 1, server.requestCount("/location/ip"));
        setStatic(GEOUtils.class, "_latestGEOInfo", null);
        location = new JSONObject(GameActivity.getUserLocation());
        assertEquals(131, location.getInt("citycode"));
        assertEquals(1, location.getInt("provincecode"));
        assertEquals("北京市", location.getString("province"));
        Recorder recorder = new Recorder();
        Api.validate(activity.getApplicationContext(), recorder, "", "", "", "landlord_official", 999);
        assertEquals("success", recorder.await()[0]);
        Map<String, String> form = server.lastForm("/validate");
        assertEquals("1", form.get("l_t"));
        assertEquals("131", form.get("l_cc"));
        assertEquals("北京市", form.get("l_cn"));
    }

    /** Records the answers an API call gives its listener. */
    private static class Recorder implements ApiRequestListener {
        private final BlockingQueue<Object[]> answers = new LinkedBlockingQueue<>();

        @Override
        public boolean onSuccess(int action, Object result) {
            answers.add(new Object[] {"success", action, result});
            return true;
        }

        @Override
        public boolean onError(int action, int errorCode) {
            answers.add(new Object[] {"error", action, errorCode});
            return true;
        }

        Object[] await() throws InterruptedException {
            Object[] answer = answers.poll(10, TimeUnit.SECONDS);
            assertNotNull("no answer from the API call", answer);
            return answer;
        }
    }

    @Test
    public void apiCallsSendDesDataAndGiveRcHttpAndNetworkErrorsToTheListener() throws Exception {
        Context context = startGame().getApplicationContext();
        GameServerStandIn server = GameServerStandIn.start();

        Recorder recorder = new Recorder();
        Api.validate(context, recorder, "", "", "", "landlord_official", 999);
        Object[] answer = recorder.await();
        assertEquals("success", answer[0]);
        assertEquals(Api.ACTION_VALIDATE, answer[1]);
        @SuppressWarnings("unchecked")
        Map<String, Object> account = (Map<String, Object>) answer[2];
        String uid = (String) account.get("uid");
        String token = (String) account.get("access_token");
        assertTrue(Integer.parseInt(uid) > 10000);
        assertEquals("1", account.get("isreg"));
        assertTrue("the login goes over TLS", server.lastOverHttps("/validate"));
        Map<String, String> form = server.lastForm("/validate");
        assertEquals("c2Rr", form.get("issdk"));
        assertEquals("landlord_appkey", form.get("cid"));
        assertEquals("999", new JSONObject(form.get("data")).getString("t_m"));

        // the uid with its token is known again; a wrong token is rc 151 (not 100) at onError
        Api.validate(context, recorder, "", uid, token, "landlord_official", 999);
        answer = recorder.await();
        assertEquals("0", ((Map<?, ?>) answer[2]).get("isreg"));
        assertEquals(uid, ((Map<?, ?>) answer[2]).get("uid"));
        Api.validate(context, recorder, "", uid, "not-the-token", "landlord_official", 999);
        assertEquals(Arrays.asList("error", Api.ACTION_VALIDATE, 151), Arrays.asList(recorder.await()));

        // an HTTP error gives its status; without a network nothing is sent and the error is 600
        server.failNext("/validate", 1);
        Api.validate(context, recorder, "", uid, token, "landlord_official", 999);
        assertEquals(Arrays.asList("error", Api.ACTION_VALIDATE, 500), Arrays.asList(recorder.await()));
        int sent = server.requestCount("/validate");
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Api.validate(context, recorder, "", uid, token, "landlord_official", 999);
        assertEquals(Arrays.asList("error", Api.ACTION_VALIDATE, ApiAsyncTask.NETWORK_ERROR), Arrays.asList(recorder.await()));
        assertEquals(sent, server.requestCount("/validate"));
    }

    @Test
    public void remoteBitmapsAreFetchedOnceThenComeFromTheCacheAndHttpErrorsGiveNothing() throws Exception {
        startGame();
        GameServerStandIn server = GameServerStandIn.start();
        Bitmap picture = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        String stamp = String.valueOf(System.nanoTime());

        server.putFile("a" + stamp + ".png", png.toByteArray());
        String url = "http://127.0.0.1/files/a" + stamp + ".png";
        Bitmap first = OkHttpUtils.getRemoteBitmap(url, 5, 5);
        assertEquals(4, first.getWidth());
        assertEquals(Color.RED, first.getPixel(1, 1));
        assertNotNull(OkHttpUtils.getRemoteBitmap(url, 5, 5));
        assertEquals(1, server.requestCount("/files/a" + stamp + ".png"));

        // prefetched into the cache, then given from it
        server.putFile("b" + stamp + ".png", png.toByteArray());
        String url2 = "http://127.0.0.1/files/b" + stamp + ".png";
        OkHttpUtils.cacheRemoteBitmap(url2, 5, 5);
        final List<Object> got = new ArrayList<>();
        IBitmapDownloadCallback callback = new IBitmapDownloadCallback() {
            @Override
            public void onSuccess(String u, Bitmap bitmap, boolean fromCache, long costMillis) {
                got.add(u + " " + bitmap.getWidth() + " " + fromCache);
            }

            @Override
            public void onError(int code, String message) {
                got.add(code + " " + message);
            }
        };
        OkHttpUtils.getRemoteBitmapAsync(url2, 5, 5, true, callback);
        assertTrue(settleUntil(() -> got.size() == 1, 5000));
        assertEquals(url2 + " 4 true", got.get(0));
        assertEquals(1, server.requestCount("/files/b" + stamp + ".png"));

        // a missing picture: null, onError with the status; the 404 is not cached
        String missing = "http://127.0.0.1/files/c" + stamp + ".png";
        assertNull(OkHttpUtils.getRemoteBitmap(missing, 5, 5));
        OkHttpUtils.getRemoteBitmapAsync(missing, 5, 5, true, callback);
        assertTrue(settleUntil(() -> got.size() == 2, 5000));
        assertEquals("0 http status error: 404", got.get(1));
        server.putFile("c" + stamp + ".png", png.toByteArray());
        assertNotNull(OkHttpUtils.getRemoteBitmap(missing, 5, 5));
    }

    @Test
    public void fileMd5KeepsItsLeadingZerosAndNewerMobilePrefixesAreMobileNumbers() throws Exception {
        File file = File.createTempFile("md5", ".txt");
        Files.write(file.toPath(), "landlord 44".getBytes(StandardCharsets.UTF_8));
        assertEquals("00ce779d2ce650b48b1ea3957a7e878c", BaseUtils.getFileMD5(file));
        assertTrue(MobileNetworkOperators.isMobileNum("17712345678"));
        assertFalse(MobileNetworkOperators.isMobileNum("12012345678"));
    }

    @Test
    public void cpsPlaceholderCpidAndGameIdAreReplacedByTheApkStamp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File stamped = new File(app.getCacheDir(), "stamped.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(stamped))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.putNextEntry(new ZipEntry("META-INF/channel_landlord_hw_a"));
            zip.putNextEntry(new ZipEntry("META-INF/gameid_landlord_hw"));
        }
        ApplicationInfo packaged = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        String sourceDir = app.getApplicationInfo().sourceDir;
        String cpid = packaged.metaData.getString(BaseUtils.META_CPID);
        String gameId = packaged.metaData.getString(BaseUtils.META_GAME_ID);
        try {
            app.getApplicationInfo().sourceDir = stamped.getPath();
            packaged.metaData.putString(BaseUtils.META_CPID, "landlordcps_a");
            packaged.metaData.putString(BaseUtils.META_GAME_ID, "landlordcps");
            resetIds();
            assertEquals("landlord_hw_a", BaseUtils.getCPID(app));
            assertEquals("landlord_hw", BaseUtils.getGameID(app));

            // a real id is kept even in a stamped APK; a placeholder without a stamp stays
            packaged.metaData.putString(BaseUtils.META_CPID, cpid);
            resetIds();
            assertEquals(cpid, BaseUtils.getCPID(app));
            app.getApplicationInfo().sourceDir = new File(app.getCacheDir(), "none.apk").getPath();
            packaged.metaData.putString(BaseUtils.META_CPID, "landlordcps_a");
            resetIds();
            assertEquals("landlordcps_a", BaseUtils.getCPID(app));
            assertEquals("landlordcps", BaseUtils.getGameID(app));
        } finally {
            app.getApplicationInfo().sourceDir = sourceDir;
            packaged.metaData.putString(BaseUtils.META_CPID, cpid);
            packaged.metaData.putString(BaseUtils.META_GAME_ID, gameId);
            resetIds();
        }
    }

    private static void resetIds() throws Exception {
        setStatic(BaseUtils.class, "sCPID", null);
        setStatic(BaseUtils.class, "sGAMEID", null);
    }
}
