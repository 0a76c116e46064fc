package com.obravan.web;

import static com.obravan.LandlordTestSupport.awaitLuaCall;
import static com.obravan.LandlordTestSupport.settle;
import static com.obravan.LandlordTestSupport.settleUntil;
import static com.obravan.LandlordTestSupport.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.obravan.LandlordTestRunner;
import com.obravan.app.GameActivity;
import com.obravan.games.landlord.Landlord;
import com.obravan.payment.GWConstants;
import com.obravan.payment.PaymentManager;
import com.obravan.web.jsbridge.JSBridgeWebView;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** The game's web views, the page's bridge to the game, and the web resource cache. */
@RunWith(LandlordTestRunner.class)
public class GameWebViewTest {

    private Landlord activity;

    private GameWebView launch(String url, int layout) {
        if (activity == null) {
            try {
                activity = startGame();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        assertEquals(1, GameActivity.initGameWebView());
        settle(100);
        int id = GameActivity.launchWebView(url, layout);
        assertTrue(id > 0);
        settle(100);
        return WebViewManager.getInstance().getGameWebView(id);
    }

    private static ViewGroup engineLayout(Landlord activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String pageCall(GameWebView view, String method, JSONObject arg, String callback) throws Exception {
        Object bridge = shadowOf(view).getJavascriptInterface(JSBridgeWebView.BRIDGE_NAME);
        Method call = bridge.getClass().getMethod("call", String.class, String.class);
        assertTrue(call.isAnnotationPresent(JavascriptInterface.class));
        call.setAccessible(true);
        JSONObject args = new JSONObject().put("data", arg);
        if (callback != null) {
            args.put(JSBridgeWebView.CALLBACK_KEY, callback);
        }
        return (String) call.invoke(bridge, method, args.toString());
    }

    private static WebResourceRequest request(String url, String method) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /** What the web view does with a resource: asks its client, then reads the answer whole. */
    private static String fetch(GameWebView view, String url, String method) throws Exception {
        WebResourceResponse response = shadowOf(view).getWebViewClient().shouldInterceptRequest(view, request(url, method));
        if (response == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = response.getData()) {
            in.transferTo(out);
        }
        return response.getMimeType() + " " + out.toString("UTF-8");
    }

    private static void assertRemoved(GameWebView view) {
        assertNotNull(awaitLuaCall("global webViewCallBack({\"id\":" + view.getId() + ",\"event\":3})", 2000));
        assertNull(view.getParent());
        assertNull(WebViewManager.getInstance().getGameWebView(view.getId()));
    }

    @Test
    public void launchesAndRemovesWebViewsInTheEngineLayout() throws Exception {
        GameWebView full = launch("http://127.0.0.1/files/page.html", 0);
        assertEquals(1, GameActivity.isGameWebViewEnabled());
        assertTrue(GameWebViewManager.isCacheEnabled());
        assertSame(engineLayout(activity), full.getParent());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, full.getLayoutParams().width);
        assertEquals("http://127.0.0.1/files/page.html", shadowOf(full).getLastLoadedUrl());
        assertTrue(full.getSettings().getJavaScriptEnabled());

        GameWebView small = launch("http://127.0.0.1/files/small.html", 1);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, small.getLayoutParams().height);
        assertTrue(small.getId() > full.getId());

        Cocos2dxLuaJavaBridge.CALLS.clear();
        GameActivity.removeWebView(full.getId());
        assertRemoved(full);
        assertTrue(shadowOf(full).wasDestroyCalled());
        assertSame(engineLayout(activity), small.getParent());

        GameWebView other = launch("http://127.0.0.1/files/other.html", 0);
        GameActivity.removeWebView(0);
        settle(200);
        assertNull(small.getParent());
        assertNull(other.getParent());
        assertNull(WebViewManager.getInstance().getGameWebView(other.getId()));
    }

    @Test
    public void backKeyGoesBackInHistoryElseAsksToClose() throws Exception {
        GameWebView view = launch("http://127.0.0.1/files/index.html", 0);
        ShadowWebView shadow = shadowOf(view);
        shadow.pushEntryToHistory("http://127.0.0.1/files/index.html");
        // a link in the page: the client loads it, as it is, in the same view
        String next = "http://127.0.0.1/files/next%20page.html?to=a%26b+c";
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(view, next));
        assertEquals(next, shadow.getLastLoadedUrl());
        shadow.pushEntryToHistory(next);

        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadow.getGoBackInvocations());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle(50);
        ShadowAlertDialog ask = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("确定退出？", ask.getTitle().toString());
        Cocos2dxLuaJavaBridge.CALLS.clear();
        ask.clickOnItem(0);
        assertRemoved(view);
    }

    @Test
    public void pageCallsExitGamePayAndClearCache() throws Exception {
        GameWebView view = launch("http://127.0.0.1/files/shop.html", 0);

        assertEquals("1", pageCall(view, "clearCache", null, null));
        settle(100);
        assertTrue(shadowOf(view).wasClearCacheCalled());
        assertNull(pageCall(view, "noSuchMethod", null, null));
        assertNull(pageCall(view, "shop.clearCache", null, null));

        assertTrue(settleUntil(() -> PaymentManager.getInstance().isGatewayAvailable(102), 5000));
        JSONObject order = new JSONObject().put("order_id", "W1001").put("uid", "10001").put("username", "player")
                .put("product_name", "100 beans").put("product_id", "beans100").put("amount", 6.0).put("token", "tok");
        assertEquals("", pageCall(view, "startPay", order, "onPaid"));
        assertTrue(settleUntil(() -> shadowOf(view).getLastEvaluatedJavascript() != null
                && shadowOf(view).getLastEvaluatedJavascript().contains("onPaid"), 10000));
        String script = shadowOf(view).getLastEvaluatedJavascript();
        String value = script.substring(script.indexOf("](") + 2, script.indexOf(");"));
        JSONObject answer = new JSONObject(new JSONObject("{\"v\":" + value + "}").getString("v"));
        assertEquals("W1001", answer.getString("order_id"));
        assertEquals(GWConstants.CANCEL, answer.getInt("code"));

        Cocos2dxLuaJavaBridge.CALLS.clear();
        assertEquals("1", pageCall(view, "exitGame", new JSONObject(), null));
        assertRemoved(view);
    }

    @Test
    public void searchPathFilesServeThePageScripts() throws Exception {
        File dir = Files.createTempDirectory("webres").toFile();
        new File(dir, "game/js").mkdirs();
        Files.write(new File(dir, "game/js/app.js").toPath(), "var local = 1;".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "game/js/app.html").toPath(), "<html/>".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "secret.js").toPath(), "var secret;".getBytes(StandardCharsets.UTF_8));
        GameWebView view = launch("http://127.0.0.1/files/game.html", 0);
        String script = "http://127.0.0.1/js/app.js?v=2";
        String game = new File(dir, "game").getPath();
        try {
            GameActivity.addSearchPathToWebViewCache(game);
            assertEquals("application/javascript var local = 1;", fetch(view, script, "GET"));
            assertNull(fetch(view, script, "POST"));
            assertNull(fetch(view, "http://127.0.0.1/js/app.html", "GET"));
            assertNull(fetch(view, "http://127.0.0.1/js/../../secret.js", "GET"));

            GameActivity.removeSearchPathFromWebViewCache(game);
            assertNull(fetch(view, script, "GET"));
            GameActivity.addSearchPathToWebViewCache(game);
            GameActivity.clearWebViewSearchPath();
            assertNull(fetch(view, script, "GET"));
        } finally {
            GameActivity.clearWebViewSearchPath();
        }
    }

    @Test
    public void staticResourcesComeFromTheDiskCacheTheSecondTime() throws Exception {
        Map<String, Integer> counts = new HashMap<>();
        Map<String, String> seen = new HashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            int count;
            synchronized (counts) {
                count = counts.merge(path, 1, Integer::sum);
                seen.put("ua", exchange.getRequestHeaders().getFirst("User-Agent"));
                seen.put("referer", exchange.getRequestHeaders().getFirst("Referer"));
            }
            byte[] body = (path + "#" + count).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Cache-Control", "no-store");
            exchange.getResponseHeaders().set("Content-Type", "text/css; charset=utf-8");
            exchange.sendResponseHeaders(path.contains("broken") ? 500 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            GameWebView view = launch("http://127.0.0.1:8089/shop.html", 0);
            String base = "http://127.0.0.1:8089/res/";
            GameActivity.clearWebCache();
            settle(100);

            // FORCE (CACHE_MODE 2): kept although the server says no-store
            assertEquals("text/css /res/a.css#1", fetch(view, base + "a.css", "GET"));
            assertEquals("text/css /res/a.css#1", fetch(view, base + "a.css", "GET"));
            assertEquals(Integer.valueOf(1), counts.get("/res/a.css"));
            assertEquals("http://127.0.0.1:8089/shop.html", seen.get("referer"));
            assertEquals(view.getSettings().getUserAgentString(), seen.get("ua"));
            assertNull(fetch(view, base + "broken.css", "GET"));

            // NORMAL: the server's no-store rules
            GameWebViewManager.forceCache(false);
            try {
                assertEquals("text/css /res/b.css#1", fetch(view, base + "b.css", "GET"));
                assertEquals("text/css /res/b.css#2", fetch(view, base + "b.css", "GET"));
            } finally {
                GameWebViewManager.forceCache(true);
            }

            GameActivity.clearWebCache();
            settle(100);
            assertEquals("text/css /res/a.css#2", fetch(view, base + "a.css", "GET"));
        } finally {
            server.stop(0);
        }
    }
}
