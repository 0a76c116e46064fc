package com.obravan.updater;

import static com.obravan.LandlordTestSupport.settle;
import static com.obravan.LandlordTestSupport.settleUntil;
import static com.obravan.LandlordTestSupport.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.obravan.LandlordTestRunner;
import com.obravan.LandlordTestSupport;
import com.obravan.app.GameActivity;
import com.obravan.standin.GameServerStandIn;

import java.io.File;
import java.util.Map;
import java.util.Random;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The update check and what each update mode does with a newer build. */
@RunWith(LandlordTestRunner.class)
public class AppUpdateTest {
    private static final String BUILD_FILE = "/files/update-101.apk"; // the held build's fullpack url
    private final GameServerStandIn server = LandlordTestSupport.startServer();
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void clearBuild() {
        server.holdBuild(0, null, null);
    }

    @Test
    public void updateCheckPostsClientInfoAndDoesNothingWithoutANewerBuild() throws Exception {
        server.holdBuild(0, null, null);
        int before = server.requestCount("/update");
        startGame();
        assertTrue("automatic check 5 s after start", awaitCheck(before));
        assertEquals("100", server.lastForm("/update").get("vc"));

        GameActivity.checkNewVersion("{\"scene\":\"hall\",\"level\":3}");
        assertTrue(awaitCheck(before + 1));
        Map<String, String> form = server.lastForm("/update");
        assertEquals("hall", form.get("scene"));
        assertEquals("3", form.get("level"));
        settle(300);
        assertNull(shownUpdateDialog());
    }

    @Test
    public void forcedUpdateDownloadsChecksAndInstallsAndAWrongPackageCanBeRetried() throws Exception {
        byte[] apk = apk(300 * 1024, 1);
        JSONObject modes = new JSONObject("{\"um\":1,\"dm\":1,\"hm\":1,\"ig\":false,\"ud\":\"修复若干问题\"}");
        server.holdBuild(101, modes, apk);
        startGame();
        UpdateDialog dialog = awaitUpdateDialog();
        assertTrue(dialog.getUpdateContent().getText().toString().startsWith("更新包大小：0.29 MB\n修复若干问题"));
        assertEquals(View.GONE, dialog.getCancelButton().getVisibility());
        assertEquals(View.INVISIBLE, dialog.getCloseButton().getVisibility());
        assertFalse(shadowOf(dialog).isCancelable());

        // the server now gives another file under the build's url: size and MD5 fail, the file goes, OK is offered again
        server.holdBuild(101, modes, apk(200 * 1024, 2));
        dialog.getOkButton().performClick();
        assertEquals("下载中...", dialog.getOkButton().getText().toString());
        assertFalse(dialog.getOkButton().isEnabled());
        assertTrue(settleUntil(() -> dialog.getOkButton().isEnabled(), 10000));
        assertEquals("火速更新", dialog.getOkButton().getText().toString());
        assertEquals(0, dialog.getProgressBar().getProgress());
        assertFalse(updateFile().exists());
        assertNull(nextInstaller());

        server.holdBuild(101, modes, apk);
        dialog.getOkButton().performClick();
        assertEquals(updateFile().getAbsolutePath(), awaitInstaller().getData().getPath());
        assertEquals(100, dialog.getProgressBar().getProgress());
    }

    @Test
    public void nonForcedUpdateDownloadsFirstWhereItsDownloadModeAllowsAndIsOfferedAtTheNextCheck() throws Exception {
        byte[] apk = apk(64 * 1024, 3);
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        server.holdBuild(101, new JSONObject("{\"um\":4,\"dm\":3,\"hm\":1,\"ig\":true}"), apk);
        int files = server.requestCount(BUILD_FILE);
        int checks = server.requestCount("/update");
        startGame();
        assertTrue(awaitCheck(checks));
        settle(500);
        assertEquals("dm 3 never downloads", files, server.requestCount(BUILD_FILE));

        server.holdBuild(101, new JSONObject("{\"um\":4,\"dm\":2,\"hm\":1,\"ig\":true}"), apk);
        GameActivity.forceUpdate();
        assertTrue(awaitCheck(checks + 1));
        settle(500);
        assertEquals("dm 2 not on a mobile network", files, server.requestCount(BUILD_FILE));

        setNetwork(ConnectivityManager.TYPE_WIFI);
        GameActivity.forceUpdate();
        assertTrue(settleUntil(() -> LocalUpgradeInfo.loadLatestUpgradeInfo(app).getVersionCode() == 101, 10000));
        assertEquals(files + 1, server.requestCount(BUILD_FILE));
        settle(300);
        assertNull("hm 1 waits for the next check", shownUpdateDialog());

        GameActivity.forceUpdate();
        UpdateDialog dialog = awaitUpdateDialog();
        assertTrue(dialog.getUpdateContent().getText().toString().startsWith("安装包已经准备就绪"));
        assertEquals(View.VISIBLE, dialog.getCancelButton().getVisibility());
        dialog.getOkButton().performClick();
        assertEquals(updateFile().getAbsolutePath(), awaitInstaller().getData().getPath());
        assertEquals(files + 1, server.requestCount(BUILD_FILE));
    }

    @Test
    public void ignoredUpdateStaysSilentUnlessNotifiedAndHintMode2OffersTheReadyPackage() throws Exception {
        server.holdBuild(101, new JSONObject("{\"um\":3,\"dm\":1,\"hm\":1,\"ig\":true}"), apk(32 * 1024, 4));
        int checks = server.requestCount("/update");
        startGame();
        UpdateDialog dialog = awaitUpdateDialog();
        assertEquals(View.VISIBLE, dialog.getCancelButton().getVisibility());
        assertEquals(View.VISIBLE, dialog.getIgnoreCheckbox().getVisibility());
        dialog.getIgnoreCheckbox().setChecked(true);
        dialog.getCancelButton().performClick();
        assertFalse(dialog.isShowing());

        GameActivity.forceUpdate();
        assertTrue(awaitCheck(checks + 1));
        settle(500);
        assertNull("ignored", shownUpdateDialog());
        GameActivity.checkNewVersion("{}");
        awaitUpdateDialog().dismiss(); // notified

        server.holdBuild(102, new JSONObject("{\"um\":4,\"dm\":1,\"hm\":2,\"ig\":true}"), apk(32 * 1024, 5));
        GameActivity.forceUpdate();
        dialog = awaitUpdateDialog();
        assertTrue(dialog.getUpdateContent().getText().toString().startsWith("安装包已经准备就绪"));
        assertEquals(102, LocalUpgradeInfo.loadLatestUpgradeInfo(app).getVersionCode());
    }

    @Test
    public void installedIgnoredPackageSkipsTheUpdateAndGuideModeOpensTheBrowser() throws Exception {
        installPackage("com.obravan.games.landlord2", 1);
        server.holdBuild(101, new JSONObject("{\"um\":3,\"dm\":1,\"hm\":1,\"ig\":true,\"ig_pn\":\"com.example.none, com.obravan.games.landlord2\"}"), apk(1024, 6));
        int checks = server.requestCount("/update");
        startGame();
        assertTrue(awaitCheck(checks));
        settle(500);
        assertNull(shownUpdateDialog());

        String page = "http://127.0.0.1/files/landlord.html";
        server.holdBuild(101, new JSONObject("{\"um\":4,\"dm\":4,\"hm\":1,\"ig\":true,\"ud\":\"请到官网下载\",\"url\":\"" + page + "\"}"), apk(1024, 6));
        GameActivity.forceUpdate();
        UpdateDialog dialog = awaitUpdateDialog();
        assertEquals("请到官网下载", dialog.getUpdateContent().getText().toString());
        dialog.getOkButton().performClick();
        Intent browser = awaitStarted(i -> page.equals(i.getDataString()));
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
    }

    private boolean awaitCheck(int countBefore) {
        return settleUntil(() -> server.requestCount("/update") > countBefore, 10000);
    }

    private static UpdateDialog shownUpdateDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof UpdateDialog && dialog.isShowing()) {
                return (UpdateDialog) dialog;
            }
        }
        return null;
    }

    private static UpdateDialog awaitUpdateDialog() {
        settleUntil(() -> shownUpdateDialog() != null, 10000);
        return shownUpdateDialog();
    }

    static Intent nextStarted(Predicate<Intent> wanted) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (wanted.test(intent)) {
                return intent;
            }
        }
        return null;
    }

    static Intent nextInstaller() {
        return nextStarted(i -> "application/vnd.android.package-archive".equals(i.getType()));
    }

    static Intent awaitStarted(Predicate<Intent> wanted) {
        Intent[] found = new Intent[1];
        settleUntil(() -> (found[0] = nextStarted(wanted)) != null, 10000);
        return found[0];
    }

    static Intent awaitInstaller() {
        return awaitStarted(i -> "application/vnd.android.package-archive".equals(i.getType()));
    }

    private File updateFile() {
        return new File(app.getExternalCacheDir(), "game_update/game_update.apk");
    }

    private void setNetwork(int type) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    static void installPackage(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    static byte[] apk(int size, int seed) {
        byte[] data = new byte[size];
        new Random(seed).nextBytes(data);
        return data;
    }
}
