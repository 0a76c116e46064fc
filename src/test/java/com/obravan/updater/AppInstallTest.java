package com.obravan.updater;

import static com.obravan.LandlordTestSupport.awaitLuaCall;
import static com.obravan.LandlordTestSupport.luaCallsSince;
import static com.obravan.LandlordTestSupport.settle;
import static com.obravan.LandlordTestSupport.settleUntil;
import static com.obravan.LandlordTestSupport.startGame;
import static com.obravan.updater.AppUpdateTest.apk;
import static com.obravan.updater.AppUpdateTest.awaitInstaller;
import static com.obravan.updater.AppUpdateTest.nextStarted;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.obravan.LandlordTestRunner;
import com.obravan.LandlordTestSupport;
import com.obravan.app.BaseGame;
import com.obravan.app.GameActivity;
import com.obravan.games.landlord.Landlord;
import com.obravan.sdk.common.plugin.manager.IPluginInstallCallback;
import com.obravan.sdk.common.plugin.manager.PluginManager;
import com.obravan.standin.GameServerStandIn;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The Lua download-and-install calls, the uninstaller and the plugin update. */
@RunWith(LandlordTestRunner.class)
public class AppInstallTest {
    private static final String OTHER = "com.obravan.games.other";
    private final GameServerStandIn server = LandlordTestSupport.startServer();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void downloadAndInstallAppReportsEachStepToLuaAndReusesAVerifiedFile() throws Exception {
        startGame();
        byte[] apk = apk(100 * 1024, 11);
        server.putFile("tool.apk", apk);
        String url = "http://127.0.0.1/files/tool.apk";
        assertEquals(-1, GameActivity.downloadAndInstallApp("", "tool.apk", "", 1));
        assertEquals(-1, GameActivity.downloadAndInstallApp(url, "", "", 1));

        String md5 = md5(apk);
        int downloads = server.requestCount("/files/tool.apk");
        assertEquals(1, GameActivity.downloadAndInstallApp(url, "tool.apk", md5, 1));
        assertNotNull(awaitLuaCall("downloadAndInstallAppCallback(tool.apk,4)", 10000));
        assertTrue(callbacks().matches("tool.apk,1( tool.apk,2,\\d+)* tool.apk,2,100 tool.apk,3 tool.apk,4"));
        File saved = new File(awaitInstaller().getData().getPath());
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));

        // the file on the phone matches the MD5: installed at once, no download
        Cocos2dxLuaJavaBridge.CALLS.clear();
        assertEquals(1, GameActivity.downloadAndInstallApp(url, "tool.apk", md5, 1));
        assertNotNull(awaitLuaCall("downloadAndInstallAppCallback(tool.apk,4)", 2000));
        assertEquals(downloads + 1, server.requestCount("/files/tool.apk"));
        assertEquals(saved.getAbsolutePath(), awaitInstaller().getData().getPath());
    }

    @Test
    public void downloadAndInstallAppReportsAFailedDownloadAndAWrongMd5() throws Exception {
        startGame();
        GameActivity.downloadAndInstallApp("http://127.0.0.1/files/missing.apk", "missing.apk", "", 1);
        assertNotNull(awaitLuaCall("downloadAndInstallAppCallback(missing.apk,-1)", 10000));

        server.putFile("bad.apk", apk(4096, 12));
        GameActivity.downloadAndInstallApp("http://127.0.0.1/files/bad.apk", "bad.apk", md5(apk(4096, 13)), 1);
        assertNotNull(awaitLuaCall("downloadAndInstallAppCallback(bad.apk,-2)", 10000));
        assertFalse(callbacks().contains("bad.apk,4"));
        assertFalse(new File(app.getExternalCacheDir(), "obravan/bad.apk").exists());
        assertNull(AppUpdateTest.nextInstaller());
    }

    @Test
    public void downloadAndInstallShowsProgressInstallsAndAnswersThePackageBroadcast() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        startGame();
        byte[] apk = apk(50 * 1024, 14);
        server.putFile("other.apk", apk);
        BaseGame.downloadAndInstall("http://127.0.0.1/files/other.apk", OTHER, 21);
        settleUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog, 2000);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertArrayEquals(apk, Files.readAllBytes(new File(awaitInstaller().getData().getPath()).toPath()));
        assertEquals(apk.length, progress.getProgress());
        assertTrue(settleUntil(() -> !progress.isShowing(), 2000));

        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.unrelated");
        assertNull(awaitLuaCall("fn #21", 0));
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, OTHER);
        assertNotNull(awaitLuaCall("fn #21 <- 1", 2000));

        BaseGame.downloadAndInstall("http://127.0.0.1/files/other.apk", OTHER, 22);
        awaitInstaller();
        packageBroadcast(Intent.ACTION_PACKAGE_REPLACED, OTHER);
        assertNotNull(awaitLuaCall("fn #22 <- 2", 2000));

        BaseGame.downloadAndInstall("http://127.0.0.1/files/none.apk", OTHER, 23);
        assertNotNull(awaitLuaCall("fn #23 <- 0", 10000));
    }

    @Test
    public void unInstallAppStartsTheUninstaller() throws Exception {
        startGame();
        assertEquals(-1, GameActivity.unInstallApp(""));
        assertEquals("no uninstaller on the phone", 0, GameActivity.unInstallApp(OTHER));
        LandlordTestSupport.systemScreen("com.android.packageinstaller", "com.android.packageinstaller.UninstallerActivity",
                Intent.ACTION_DELETE, "package");
        assertEquals(1, GameActivity.unInstallApp(OTHER));
        Intent intent = nextStarted(i -> Intent.ACTION_DELETE.equals(i.getAction()));
        assertEquals("package:" + OTHER, intent.getDataString());
    }

    @Test
    public void pluginCheckOffersANewerPluginInstallsItAndReportsTheBroadcasts() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String pkg = "com.obravan.plugin.match";
        AppUpdateTest.installPackage(pkg, 1);
        byte[] apk = apk(20 * 1024, 15);
        Landlord activity = startGame();
        List<String> events = new Vector<String>();
        PluginManager manager = new PluginManager(activity, "http://127.0.0.1/plugin/check?pkg=" + pkg, new IPluginInstallCallback() {
            public void onAdded(boolean needRestart) { events.add("added " + needRestart); }
            public void onRemoved(boolean needRestart) { events.add("removed " + needRestart); }
            public void onReplaced(boolean needRestart) { events.add("replaced " + needRestart); }
            public String getPackageName() { return pkg; }
        });
        try {
            server.holdPlugin(pkg, "1", "同一版本", false, apk);
            manager.checkPluginForUpdate(pkg);
            settle(1000);
            assertNull("not newer", pluginDialog());

            server.holdPlugin(pkg, "2", "新玩法：癞子场", true, apk);
            manager.checkPluginForUpdate(pkg);
            assertTrue(settleUntil(() -> pluginDialog() != null, 5000));
            pluginDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            File saved = new File(awaitInstaller().getData().getPath());
            assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
            assertEquals("kept in the game's own folder", app.getExternalCacheDir(), saved.getParentFile());
            // an update: removed and added (both replacing), then replaced
            for (String action : new String[] {Intent.ACTION_PACKAGE_REMOVED, Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_REPLACED}) {
                app.sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)).putExtra(Intent.EXTRA_REPLACING, true));
            }
            settle(200);
            assertEquals(List.of("replaced true"), events);

            server.failNext("/plugin/check", 1);
            manager.checkPluginForUpdate(pkg);
            assertTrue(settleUntil(() -> "插件下载出错，请稍后再试!".equals(ShadowToast.getTextOfLatestToast()), 5000));
        } finally {
            server.holdPlugin(pkg, null, null, false, null);
        }
    }

    private static AlertDialog pluginDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing() && "发现新插件".equals(shadowOf((AlertDialog) dialog).getTitle().toString())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    private void packageBroadcast(String action, String pkg) {
        app.sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)));
        settle(200);
    }

    /** The values Lua's downloadAndInstallAppCallback got, space-separated. */
    private static String callbacks() {
        String prefix = "global downloadAndInstallAppCallback(";
        return luaCallsSince(0).stream().filter(c -> c.startsWith(prefix))
                .map(c -> c.substring(prefix.length(), c.length() - 1)).collect(Collectors.joining(" "));
    }

    private static String md5(byte[] data) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }
}
