package com.obravan.permission;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import com.obravan.LandlordTestRunner;
import com.obravan.LandlordTestSupport;
import com.obravan.app.BaseGame;
import com.obravan.app.GameActivity;
import com.obravan.games.landlord.Landlord;
import com.obravan.sdk.common.net.UploadUtils;
import com.obravan.standin.GameServerStandIn;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(LandlordTestRunner.class)
public class PermissionJobsTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog shownDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    /** The phone's permission screen answers the last request, granting (in the system too) or refusing every one. */
    private static String[] answerRequest(Activity activity, boolean grant) {
        Intent screen = null;
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            screen = next;
        }
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", screen.getAction());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(BaseGame.PERMISSION_ACTION_REQUEST, request.requestCode);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // delivered the way the system does (Activity.dispatchActivityResult -> dispatchRequestPermissionsResult)
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, answer);
        idle();
        return request.requestedPermissions;
    }

    private static ShadowActivity.IntentForResult nextForResult(Activity activity, int requestCode) {
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(next);
        assertEquals(requestCode, next.requestCode);
        return next;
    }

    private static void writeJpeg(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Plays the crop screen: writes the cropped picture where it was told and returns OK. */
    private static void crop(Activity activity, ShadowActivity.IntentForResult cropRequest) throws Exception {
        assertEquals("com.android.camera.action.CROP", cropRequest.intent.getAction());
        assertEquals(88, cropRequest.intent.getIntExtra("outputX", 0));
        Uri output = cropRequest.intent.getParcelableExtra("output");
        writeJpeg(new File(output.getPath()));
        shadowOf(activity).receiveResult(cropRequest.intent, Activity.RESULT_OK, new Intent().putExtra("output", output));
        idle();
    }

    /** Lua's selectImage, "camera" picked, the camera app writes its photo: answers the crop request that follows. */
    private static ShadowActivity.IntentForResult takePhoto(Activity activity) throws Exception {
        GameActivity.selectImage("10001", "player1", "tok-1", 88, 88);
        idle();
        shadowOf(shownDialog()).clickOnItem(1);
        idle();
        ShadowActivity.IntentForResult capture = nextForResult(activity, 92);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri photo = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeJpeg(new File(photo.getPath()));
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        idle();
        ShadowActivity.IntentForResult cropRequest = nextForResult(activity, 93);
        assertEquals(photo, cropRequest.intent.getData());
        return cropRequest;
    }

    private static String md5(String s) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
    }

    @Test
    public void startAsksNecessaryPermissionsThenSendsRefusalToSettingsUntilGranted() throws Exception {
        Landlord activity = LandlordTestSupport.startGame(false);

        AlertDialog rationale = shownDialog();
        assertEquals("为保障正常运行，请赐予所需权限", shadowOf(rationale).getMessage().toString());
        click(rationale, DialogInterface.BUTTON_POSITIVE);
        String[] asked = answerRequest(activity, false);
        assertEquals(Arrays.asList(PermissionHelper.NECESSARY_PERMISSIONS), Arrays.asList(asked));
        assertArrayEquals(PermissionHelper.NECESSARY_PERMISSIONS, PermissionHelper.PENDING_PERMISSIONS);

        // refused: the app's settings are offered
        AlertDialog settings = shownDialog();
        assertNotSame(rationale, settings);
        click(settings, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult open = nextForResult(activity, BaseGame.PERMISSION_ACTION_REQUEST);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, open.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), open.intent.getData().toString());

        // back (settings always answer RESULT_CANCELED) with nothing granted: asked again
        shadowOf(activity).receiveResult(open.intent, Activity.RESULT_CANCELED, null);
        idle();
        AlertDialog again = shownDialog();
        assertNotSame(settings, again);
        assertEquals("请开启权限管理中心，授予必须权限哦", shadowOf(again).getMessage().toString());
        click(again, DialogInterface.BUTTON_POSITIVE);
        open = nextForResult(activity, BaseGame.PERMISSION_ACTION_REQUEST);

        // granted there: nothing pending, nothing asked
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionHelper.NECESSARY_PERMISSIONS);
        shadowOf(activity).receiveResult(open.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertNull(PermissionHelper.PENDING_PERMISSIONS);
        assertSame(again, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void selectImageFromAlbumUploadsTheCroppedAvatar() throws Exception {
        Landlord activity = LandlordTestSupport.startGame();
        GameServerStandIn server = LandlordTestSupport.startServer();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        Cocos2dxLuaJavaBridge.CALLS.clear();

        GameActivity.selectImage("10001", "player1", "tok-1", 88, 88);
        idle();
        // only the missing one is asked, after the rationale; the grant goes on to the picker
        click(shownDialog(), DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, answerRequest(activity, true));
        AlertDialog picker = shownDialog();
        assertEquals("头像设定：", shadowOf(picker).getTitle().toString());
        assertEquals(3, shadowOf(picker).getItems().length);
        shadowOf(picker).clickOnItem(0);
        idle();

        ShadowActivity.IntentForResult pick = nextForResult(activity, 91);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        ShadowActivity.IntentForResult cropRequest = nextForResult(activity, 93);
        assertEquals(picked, cropRequest.intent.getData());
        crop(activity, cropRequest);

        String call = LandlordTestSupport.awaitLuaCall("updateUserAvatar", 15000);
        assertNotNull(call);
        JSONObject json = new JSONObject(call.substring(call.indexOf('(') + 1, call.lastIndexOf(')')));
        assertEquals(1, json.getInt("result"));
        assertEquals("10001", json.getString("memberid"));
        assertTrue(json.getString("local").endsWith("avatar.jpg"));
        assertTrue(json.getString("remote").startsWith("http"));
        Map<String, String> form = server.lastForm("/avatar");
        assertEquals("player1", form.get("username"));
        assertEquals("tok-1", form.get("token"));
        assertEquals(md5("10001player1tok-1YOUR_SIGN_SALT"), form.get("sign"));
        assertFalse(new File(json.getString("local")).exists());
    }

    @Test
    public void selectImageCameraCancelAndFailedUpload() throws Exception {
        Landlord activity = LandlordTestSupport.startGame();
        GameServerStandIn server = LandlordTestSupport.startServer();

        // cancel: nothing is started
        GameActivity.selectImage("10001", "player1", "tok-1", 88, 88);
        idle();
        shadowOf(shownDialog()).clickOnItem(2);
        idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // camera, then a crop given up: nothing uploaded
        int uploads = server.requestCount("/avatar");
        shadowOf(activity).receiveResult(takePhoto(activity).intent, Activity.RESULT_CANCELED, null);
        LandlordTestSupport.settle(500);
        assertEquals(uploads, server.requestCount("/avatar"));

        // the server fails the upload: the toast, and Lua hears nothing
        Cocos2dxLuaJavaBridge.CALLS.clear();
        server.failNext("/avatar", 1);
        crop(activity, takePhoto(activity));
        assertTrue(LandlordTestSupport.settleUntil(
                () -> "上传失败，请稍后再试...".equals(ShadowToast.getTextOfLatestToast()), 15000));
        assertEquals(uploads + 1, server.requestCount("/avatar"));
        LandlordTestSupport.settle(300);
        assertFalse(LandlordTestSupport.luaCallsSince(0).toString().contains("updateUserAvatar"));
    }

    @Test
    public void avatarUploadWaitsForTheAnswerUpToTheReadTimeout() throws Exception {
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                throw new java.io.IOException(e);
            }
            byte[] body = "{\"ret\":0,\"url\":\"http://127.0.0.1/a.jpg\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        slow.start();
        try {
            File avatar = File.createTempFile("avatar", ".jpg");
            String url = "http://127.0.0.1:" + slow.getAddress().getPort() + "/avatar";
            assertEquals("http://127.0.0.1/a.jpg", UploadUtils.uploadFile(url, avatar.getPath(), null, 500, 5000));
        } finally {
            slow.stop(0);
        }
    }

    @Test
    public void callPhoneAsksCallPermissionThenConfirmsBeforeDialing() throws Exception {
        Landlord activity = LandlordTestSupport.startGame();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        String[] pendingBefore = PermissionHelper.PENDING_PERMISSIONS;

        // refused: no confirm, no dialing, and no settings (not a necessary permission)
        GameActivity.callPhone("4008001234");
        idle();
        AlertDialog rationale = shownDialog();
        assertEquals("请开启电话呼叫权限，以便接通专属客服。", shadowOf(rationale).getMessage().toString());
        click(rationale, DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, answerRequest(activity, false));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertSame(pendingBefore, PermissionHelper.PENDING_PERMISSIONS);

        // granted: the confirm dialog; cancel dials nothing
        GameActivity.callPhone("4008001234");
        idle();
        click(shownDialog(), DialogInterface.BUTTON_POSITIVE);
        answerRequest(activity, true);
        AlertDialog confirm = shownDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().contains("4008001234"));
        click(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // already granted: straight to the confirm; OK dials
        GameActivity.callPhone("4008001234");
        idle();
        click(shownDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4008001234", dial.getData().toString());
    }

    @Test
    public void installAppStartsTheInstallerWithAReadableContentUri() throws Exception {
        Landlord activity = LandlordTestSupport.startGame();
        shadowOf(activity).clearNextStartedActivities();
        assertEquals(-1, GameActivity.installApp(""));
        assertNull(shadowOf(activity).getNextStartedActivity());

        File apk = new File(activity.getCacheDir(), "update/landlord-101.apk");
        apk.getParentFile().mkdirs();
        byte[] bytes = "PK-apk-bytes".getBytes("UTF-8");
        Files.write(apk.toPath(), bytes);
        assertEquals(1, GameActivity.installApp(apk.getAbsolutePath()));

        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri data = install.getData();
        assertEquals("content", data.getScheme());
        // read as the installer does; (ParcelFileDescriptor.close needs --add-opens java.base/java.io under Java 17)
        try (InputStream in = new FileInputStream(activity.getContentResolver().openFileDescriptor(data, "r").getFileDescriptor())) {
            byte[] read = new byte[64];
            int n = in.read(read);
            assertArrayEquals(bytes, Arrays.copyOf(read, n));
        }
        assertEquals("application/vnd.android.package-archive", activity.getContentResolver().getType(data));
        try {
            activity.getContentResolver().openOutputStream(data);
            fail("the installer's Uri must be read-only");
        } catch (Exception expected) {
        }
    }
}
