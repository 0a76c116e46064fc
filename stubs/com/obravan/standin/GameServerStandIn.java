/*
 * Stand-in for the game's servers and the Baidu map location web API, on this machine: HTTP on 127.0.0.1:80 and
 * HTTPS on 127.0.0.1:443 (key in stubs/server.jks, password "landlord", also the JVM's trust store), answering
 * every endpoint the game calls and doing the real work on what it is sent:
 *   POST /validate              (HTTPS API, DES)   registers an account (t_uid empty) or checks a known uid's token;
 *                                                   {"rc":100,"data":DES({uid,u,access_token,refresh_token,isreg})}, else rc 151
 *   POST /get*Order             (HTTPS PAY, DES)   the endpoints of Hosts.initUrls(): a new order id per request
 *   POST /realnamecheck, /realnamesubmit (HTTPS)    real-name binding per uid: {"ret":0|1,"launch":0|1}, {"ret":0|1,"msg"}
 *   POST /platform/orderquery   (HTTPS)            the remembered order of `gameorderid`
 *   POST /exconfig/update       (HTTPS)            the offline config, echoing the client's cpid/id/vc
 *   POST /update                (UPDATE_URL)       UpdateInfo JSON: ret 200 + um/dm/hm/ig + fullpack{ver,url,size,md5}, or ret 404
 *   POST /avatar                (multipart)        stores the avatar: {"ret":0,"url":...}
 *   POST /payconfig             (PAYMENT.URL)      the remote payment config, or 404
 *   GET  /plugin/check?pkg=NAME (PluginManager's check URL) the plugin XML that UpdataInfoParser reads:
 *        <?xml version="1.0" encoding="utf-8"?>
 *        <info><version>2</version><url>http://127.0.0.1/files/plugin-NAME.apk</url>
 *              <description>...</description><needrestart>true</needrestart></info>
 *        (no pkg: the plugin held last; none held: 404)
 *   GET  /files/NAME                                files given by putFile (and the held builds, plugins, avatars)
 *   GET  https://api.map.baidu.com/location/ip?ak=..&coor=bd09ll   and
 *   GET  https://api.map.baidu.com/geocoder/v2/?output=json&pois=0&ak=..&location=LAT,LNG
 *        answered from a small table of cities (the JVM's hosts file maps api.map.baidu.com to 127.0.0.1).
 * Every path counts its requests and keeps the last request's form (query, url-encoded or multipart fields; a DES
 * `data` field is kept decoded, and its JSON keys are added beside the form's own fields) and whether it came over HTTPS.
 */
package com.obravan.standin;

import android.util.Log;

import com.obravan.account.IDCardUtils;
import com.obravan.sdk.common.utils.DESUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class GameServerStandIn {
    private static final String TAG = "GameServerStandIn";
    private static final String HOST = "http://127.0.0.1";
    private static final String AVATAR_SIGN_SALT = "YOUR_SIGN_SALT";
    private static final String SHARED_KEY = "landlord.gameserver.handler";

    /** The Baidu answers: city code, province, city, district, street, number, latitude, longitude (bd09ll). */
    private static final Object[][] CITIES = {
            {131, "北京市", "北京市", "东城区", "东长安街", "1号", 39.915119, 116.403963},
            {289, "上海市", "上海市", "黄浦区", "人民大道", "200号", 31.230416, 121.473701},
            {257, "广东省", "广州市", "越秀区", "府前路", "1号", 23.129163, 113.264435},
            {340, "广东省", "深圳市", "福田区", "福中三路", "2012号", 22.543099, 114.057868},
            {75, "四川省", "成都市", "青羊区", "人民南路一段", "86号", 30.659462, 104.065735},
    };
    /** Client address -> row of CITIES. */
    private static final Map<String, Integer> IP_TABLE = new HashMap<String, Integer>();

    static {
        IP_TABLE.put("127.0.0.1", 0);
        IP_TABLE.put("0:0:0:0:0:0:0:1", 0);
    }

    private static GameServerStandIn sInstance;

    private final Map<String, Integer> failures = new HashMap<String, Integer>();
    private final Map<String, Integer> counts = new HashMap<String, Integer>();
    private final Map<String, Map<String, String>> lastForms = new HashMap<String, Map<String, String>>();
    private final Map<String, Boolean> lastOverHttps = new HashMap<String, Boolean>();
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private final Map<String, Account> accountsByUid = new HashMap<String, Account>();
    private final Map<String, Account> accountsByName = new HashMap<String, Account>();
    private final Map<String, Account> accountsByThirdUid = new HashMap<String, Account>();
    private final Map<String, JSONObject> ordersByGameOrderId = new HashMap<String, JSONObject>();
    private final Map<String, String[]> realNames = new HashMap<String, String[]>();
    private final Map<String, Plugin> plugins = new LinkedHashMap<String, Plugin>();
    private int nextUid = 10001;
    private int nextOrder = 1;
    private int exConfigVersion = 0;
    private boolean realNameLaunch = false;
    private int buildVersion = 0;
    private JSONObject buildModes;
    private byte[] buildApk;
    private JSONObject paymentConfig;
    private String lastPlugin;

    private static class Account {
        String uid;
        String name;
        String password;
        String thirdUid;
        String accessToken;
        String refreshToken;

        /** Its access or refresh token, or the password it was registered with. */
        boolean accepts(String secret) {
            return secret != null && (secret.equals(accessToken) || secret.equals(refreshToken)
                    || (!password.isEmpty() && secret.equals(password)));
        }
    }

    private static class Plugin {
        String version;
        String description;
        boolean needRestart;
    }

    private static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private GameServerStandIn() {
    }

    /**
     * Starts the server once per JVM; later calls return the same instance. The sockets are shared by the whole JVM
     * (kept in the system properties); each Robolectric sandbox has its own instance of this class, and the one
     * whose start() was called last answers.
     */
    public static synchronized GameServerStandIn start() {
        if (sInstance == null) {
            sInstance = new GameServerStandIn();
        }
        sInstance.attach();
        return sInstance;
    }

    @SuppressWarnings("unchecked")
    private void attach() {
        final HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        };
        synchronized (System.getProperties()) {
            AtomicReference<HttpHandler> current = (AtomicReference<HttpHandler>) System.getProperties().get(SHARED_KEY);
            if (current == null) {
                current = new AtomicReference<HttpHandler>(handler);
                listen(current);
                System.getProperties().put(SHARED_KEY, current);
            }
            current.set(handler);
        }
    }

    private static void listen(final AtomicReference<HttpHandler> current) {
        HttpServer httpServer = null;
        try {
            HttpHandler handler = exchange -> current.get().handle(exchange);
            httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
            httpServer.createContext("/", handler);
            httpServer.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "game-server-http");
                t.setDaemon(true);
                return t;
            }));
            HttpsServer httpsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            httpsServer.createContext("/", handler);
            httpsServer.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "game-server-https");
                t.setDaemon(true);
                return t;
            }));
            httpServer.start();
            httpsServer.start();
            Log.d(TAG, "Listening on 127.0.0.1:80 and 127.0.0.1:443");
        } catch (Exception e) {
            if (httpServer != null) {
                httpServer.stop(0);
            }
            throw new IllegalStateException("Game server stand-in cannot listen on 127.0.0.1:80/443: " + e, e);
        }
    }

    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("javax.net.ssl.trustStore", "stubs/server.jks");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "landlord").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        // the JVM's first TLS provider (Robolectric puts Conscrypt first; the JDK's own TLS then fails on its EC groups)
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    // ---------------------------------------------------------------- the tests' and the launcher's controls

    /** The next `times` requests on that path answer HTTP 500. */
    public synchronized void failNext(String path, int times) {
        failures.put(path, times);
    }

    /** Requests received on the path so far. */
    public synchronized int requestCount(String path) {
        Integer count = counts.get(path);
        return count == null ? 0 : count;
    }

    /** The form fields of the last request on the path (decoded; a DES `data` decoded too), or null. */
    public synchronized Map<String, String> lastForm(String path) {
        Map<String, String> form = lastForms.get(path);
        return form == null ? null : new HashMap<String, String>(form);
    }

    /** Whether the last request on the path came over HTTPS. */
    public synchronized boolean lastOverHttps(String path) {
        return Boolean.TRUE.equals(lastOverHttps.get(path));
    }

    /** Served at http://127.0.0.1/files/NAME. */
    public synchronized void putFile(String name, byte[] data) {
        files.put(name, data);
    }

    /** UPDATE_URL offers this build to a client whose vc is lower; apk null clears it. */
    public synchronized void holdBuild(int versionCode, JSONObject modes, byte[] apk) {
        if (apk == null) {
            buildApk = null;
            buildModes = null;
            buildVersion = 0;
            return;
        }
        buildVersion = versionCode;
        buildModes = modes == null ? new JSONObject() : modes;
        buildApk = apk;
        files.put(buildFileName(versionCode), apk);
    }

    /** What PAYMENT.URL answers; null answers 404. */
    public synchronized void setPaymentConfig(JSONObject config) {
        paymentConfig = config;
    }

    /** The `launch` flag /realnamecheck answers for players not bound yet. */
    public synchronized void setRealNameLaunch(boolean launch) {
        realNameLaunch = launch;
    }

    /** The plugin /plugin/check?pkg=packageName describes; apk null removes it. */
    public synchronized void holdPlugin(String packageName, String version, String description, boolean needRestart, byte[] apk) {
        if (apk == null) {
            plugins.remove(packageName);
            files.remove(pluginFileName(packageName));
            if (packageName.equals(lastPlugin)) {
                lastPlugin = null;
            }
            return;
        }
        Plugin plugin = new Plugin();
        plugin.version = version;
        plugin.description = description;
        plugin.needRestart = needRestart;
        plugins.put(packageName, plugin);
        files.put(pluginFileName(packageName), apk);
        lastPlugin = packageName;
    }

    // ---------------------------------------------------------------- requests

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        String path = exchange.getRequestURI().getPath();
        try {
            byte[] body = readAll(exchange.getRequestBody());
            Map<String, String> form = new LinkedHashMap<String, String>();
            Map<String, byte[]> uploads = new HashMap<String, byte[]>();
            parseUrlEncoded(exchange.getRequestURI().getRawQuery(), form);
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data")) {
                parseMultipart(body, contentType, form, uploads);
            } else if (body.length > 0) {
                parseUrlEncoded(new String(body, StandardCharsets.UTF_8), form);
            }
            JSONObject data = decodeData(form);
            boolean fail;
            synchronized (this) {
                Integer count = counts.get(path);
                counts.put(path, count == null ? 1 : count + 1);
                lastForms.put(path, form);
                lastOverHttps.put(path, exchange instanceof HttpsExchange);
                Integer left = failures.get(path);
                fail = left != null && left > 0;
                if (fail) {
                    failures.put(path, left - 1);
                }
            }
            Log.d(TAG, exchange.getRequestMethod() + " " + path + " " + form.keySet());
            if (fail) {
                reply = text(500, "stand-in failure");
            } else {
                reply = answer(exchange, path, form, data, uploads);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error on " + path + " => " + e, e);
            reply = text(500, String.valueOf(e));
        }
        send(exchange, reply);
    }

    private Reply answer(HttpExchange exchange, String path, Map<String, String> form, JSONObject data,
            Map<String, byte[]> uploads) throws Exception {
        if ("/validate".equals(path)) {
            return validate(form, data);
        } else if (path.matches("/get[A-Za-z0-9]+Order(V2)?")) {
            return order(path, form, data);
        } else if ("/realnamecheck".equals(path)) {
            return realNameCheck(form);
        } else if ("/realnamesubmit".equals(path)) {
            return realNameSubmit(form);
        } else if ("/platform/orderquery".equals(path)) {
            return orderQuery(form);
        } else if ("/exconfig/update".equals(path)) {
            return exConfig(form);
        } else if ("/update".equals(path)) {
            return update(form);
        } else if ("/avatar".equals(path)) {
            return avatar(form, uploads);
        } else if ("/payconfig".equals(path)) {
            synchronized (this) {
                return paymentConfig == null ? text(404, "no payment config") : json(paymentConfig);
            }
        } else if ("/plugin/check".equals(path)) {
            return pluginCheck(form);
        } else if (path.startsWith("/files/")) {
            byte[] file;
            synchronized (this) {
                file = files.get(path.substring("/files/".length()));
            }
            return file == null ? text(404, "not found") : new Reply(200, fileType(path), file);
        } else if ("/location/ip".equals(path)) {
            return locationByIp(form, exchange.getRemoteAddress().getAddress().getHostAddress());
        } else if ("/geocoder/v2/".equals(path) || "/geocoder/v2".equals(path)) {
            return geocoder(form);
        }
        return text(404, "not found");
    }

    /** Login: registration, a known uid with its token, a name with its password, a third-party uid. */
    private synchronized Reply validate(Map<String, String> form, JSONObject data) throws Exception {
        if (data == null) {
            return rc(102);
        }
        if (isEmpty(form.get("cid"))) {
            return rc(101);
        }
        String uid = data.optString("t_uid", "").trim();
        String name = data.optString("t_u", "").trim();
        String password = data.optString("t_p", "").trim();
        String thirdUid = data.optString("t_tuid", "").trim();
        Account account;
        boolean registered = false;
        if (!uid.isEmpty()) {
            account = accountsByUid.get(uid);
            if (account == null || !account.accepts(password)) {
                return rc(151);
            }
        } else if (!thirdUid.isEmpty()) {
            account = accountsByThirdUid.get(thirdUid);
            if (account == null) {
                account = register(name, password);
                account.thirdUid = thirdUid;
                accountsByThirdUid.put(thirdUid, account);
                registered = true;
            }
        } else if (!name.isEmpty() && accountsByName.containsKey(name)) {
            account = accountsByName.get(name);
            if (!account.accepts(password)) {
                return rc(151);
            }
        } else {
            account = register(name, password);
            registered = true;
        }
        JSONObject result = new JSONObject();
        result.put("uid", account.uid);
        result.put("u", account.name);
        result.put("access_token", account.accessToken);
        result.put("refresh_token", account.refreshToken);
        result.put("isreg", registered ? "1" : "0");
        if (account.thirdUid != null) {
            result.put("t_uid", account.thirdUid);
        }
        return rcData(result);
    }

    private Account register(String name, String password) {
        Account account = new Account();
        account.uid = String.valueOf(nextUid++);
        account.name = name.isEmpty() ? "guest" + account.uid : name;
        account.password = password;
        account.accessToken = UUID.randomUUID().toString().replace("-", "");
        account.refreshToken = UUID.randomUUID().toString().replace("-", "");
        accountsByUid.put(account.uid, account);
        accountsByName.put(account.name, account);
        return account;
    }

    /** The pay server's order endpoints: a new order id, remembered with the game's order id. */
    private synchronized Reply order(String path, Map<String, String> form, JSONObject data) throws Exception {
        if (data == null) {
            return rc(102);
        }
        if (isEmpty(form.get("cid"))) {
            return rc(101);
        }
        String gameOrderId = data.optString("oid", "");
        String oid = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%06d", nextOrder++);
        JSONObject order = new JSONObject();
        order.put("oid", oid);
        order.put("gameorderid", gameOrderId);
        order.put("endpoint", path.substring(1));
        order.put("amount", data.optString("p", ""));
        order.put("item", data.optString("pi", ""));
        order.put("name", data.optString("pn", ""));
        order.put("cpid", data.optString("cpid", ""));
        order.put("status", 0);
        order.put("created", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        if (!gameOrderId.isEmpty()) {
            ordersByGameOrderId.put(gameOrderId, order);
        }
        JSONObject result = new JSONObject();
        result.put("oid", oid);
        result.put("gameorderid", gameOrderId);
        result.put("p", data.optString("p", ""));
        if ("/getAliPayOrderV2".equals(path)) {
            result.put("ap", "out_trade_no=\"" + oid + "\"&subject=\"" + data.optString("pn", "") + "\"&total_fee=\""
                    + data.optString("p", "") + "\"");
        } else if ("/getAiWanQQOrder".equals(path)) {
            result.put("url_params", "oid=" + oid);
            result.put("token", md5Hex((oid + gameOrderId).getBytes(StandardCharsets.UTF_8)));
        }
        return rcData(result);
    }

    private synchronized Reply orderQuery(Map<String, String> form) throws Exception {
        String gameOrderId = form.get("gameorderid");
        JSONObject order = gameOrderId == null ? null : ordersByGameOrderId.get(gameOrderId);
        JSONObject result;
        if (order == null) {
            result = new JSONObject();
            result.put("ret", 404);
            result.put("gameorderid", gameOrderId == null ? "" : gameOrderId);
            result.put("msg", "order not found");
        } else {
            result = new JSONObject(order.toString());
            result.put("ret", 0);
        }
        return json(result);
    }

    private synchronized Reply realNameCheck(Map<String, String> form) throws Exception {
        String uid = form.get("realname_uid");
        JSONObject result = new JSONObject();
        if (!isUid(uid)) {
            result.put("ret", -1);
            result.put("msg", "invalid uid");
        } else if (realNames.containsKey(uid)) {
            result.put("ret", 1);
            result.put("launch", 0);
        } else {
            result.put("ret", 0);
            result.put("launch", realNameLaunch ? 1 : 0);
        }
        return json(result);
    }

    private synchronized Reply realNameSubmit(Map<String, String> form) throws Exception {
        String uid = form.get("realname_uid");
        String name = form.get("realname_name") == null ? "" : form.get("realname_name").trim();
        String idno = form.get("realname_idno") == null ? "" : form.get("realname_idno").trim().toUpperCase();
        JSONObject result = new JSONObject();
        if (!isUid(uid)) {
            result.put("ret", 1);
            result.put("msg", "无效的用户");
        } else if (!IDCardUtils.isValidName(name)) {
            result.put("ret", 1);
            result.put("msg", "姓名格式错误");
        } else if (new IDCardUtils(idno).isCorrect() != IDCardUtils.CORRECT) {
            result.put("ret", 1);
            result.put("msg", "身份证号码错误");
        } else {
            realNames.put(uid, new String[] {name, idno});
            result.put("ret", 0);
            result.put("msg", "实名认证成功");
        }
        return json(result);
    }

    private synchronized Reply exConfig(Map<String, String> form) throws Exception {
        if (isEmpty(form.get("cpid"))) {
            return text(400, "cpid missing");
        }
        JSONObject result = new JSONObject();
        result.put("cpid", form.get("cpid"));
        result.put("id", form.get("id") == null ? "" : form.get("id"));
        result.put("vc", form.get("vc") == null ? "" : form.get("vc"));
        result.put("version", ++exConfigVersion);
        result.put("updatetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        result.put("payment", new JSONObject());
        return json(result);
    }

    private synchronized Reply update(Map<String, String> form) throws Exception {
        JSONObject result = new JSONObject();
        int clientVersion;
        try {
            clientVersion = Integer.parseInt(form.get("vc").trim());
        } catch (Exception e) {
            result.put("ret", 400);
            return json(result);
        }
        if (buildApk == null || clientVersion >= buildVersion) {
            result.put("ret", 404);
            return json(result);
        }
        result.put("ret", 200);
        result.put("um", 2);
        result.put("dm", 1);
        result.put("hm", 1);
        result.put("ig", true);
        Iterator<String> keys = buildModes.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            result.put(key, buildModes.get(key));
        }
        JSONObject fullpack = new JSONObject();
        fullpack.put("ver", buildVersion);
        fullpack.put("url", HOST + "/files/" + buildFileName(buildVersion));
        fullpack.put("size", buildApk.length);
        fullpack.put("md5", md5Hex(buildApk));
        result.put("fullpack", fullpack);
        return json(result);
    }

    private synchronized Reply avatar(Map<String, String> form, Map<String, byte[]> uploads) throws Exception {
        String memberId = form.get("memberid") == null ? "" : form.get("memberid");
        String sign = md5Hex((memberId + nullToEmpty(form.get("username")) + nullToEmpty(form.get("token"))
                + AVATAR_SIGN_SALT).getBytes(StandardCharsets.UTF_8));
        JSONObject result = new JSONObject();
        byte[] file = uploads.get("file");
        if (!sign.equalsIgnoreCase(nullToEmpty(form.get("sign")))) {
            result.put("ret", 2);
            result.put("msg", "sign error");
        } else if (!isUid(memberId) || file == null || file.length == 0) {
            result.put("ret", 1);
            result.put("msg", "no file");
        } else {
            String name = "avatar-" + memberId + ".jpg";
            files.put(name, file);
            result.put("ret", 0);
            result.put("url", HOST + "/files/" + name);
        }
        return json(result);
    }

    private synchronized Reply pluginCheck(Map<String, String> form) {
        String packageName = form.get("pkg");
        if (isEmpty(packageName)) {
            packageName = lastPlugin;
        }
        Plugin plugin = packageName == null ? null : plugins.get(packageName);
        if (plugin == null) {
            return text(404, "no plugin");
        }
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<info>\n"
                + "  <version>" + escapeXml(plugin.version) + "</version>\n"
                + "  <url>" + HOST + "/files/" + escapeXml(pluginFileName(packageName)) + "</url>\n"
                + "  <description>" + escapeXml(plugin.description) + "</description>\n"
                + "  <needrestart>" + plugin.needRestart + "</needrestart>\n</info>\n";
        return new Reply(200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    /** Baidu's IP location: the client's address looked up in IP_TABLE. */
    private Reply locationByIp(Map<String, String> form, String address) throws Exception {
        JSONObject result = new JSONObject();
        if (isEmpty(form.get("ak"))) {
            result.put("status", 101);
            result.put("message", "AK参数不存在");
            return json(result);
        }
        Integer row = IP_TABLE.get(address);
        if (row == null) {
            result.put("status", 1002);
            result.put("message", "iP验证未通过");
            return json(result);
        }
        Object[] city = CITIES[row];
        JSONObject detail = new JSONObject();
        detail.put("city", city[2]);
        detail.put("city_code", city[0]);
        detail.put("district", "");
        detail.put("province", city[1]);
        detail.put("street", "");
        detail.put("street_number", "");
        JSONObject point = new JSONObject();
        point.put("x", String.valueOf(city[7]));
        point.put("y", String.valueOf(city[6]));
        JSONObject content = new JSONObject();
        content.put("address", city[2]);
        content.put("address_detail", detail);
        content.put("point", point);
        result.put("address", "CN|" + city[1] + "|" + city[2] + "|None|None|0|0");
        result.put("content", content);
        result.put("status", 0);
        return json(result);
    }

    /** Baidu's reverse geocoder: the nearest city of the table within 100 km, else an empty place (cityCode 0). */
    private Reply geocoder(Map<String, String> form) throws Exception {
        JSONObject result = new JSONObject();
        if (isEmpty(form.get("ak"))) {
            result.put("status", 101);
            result.put("message", "AK参数不存在");
            return json(result);
        }
        double latitude;
        double longitude;
        try {
            String[] location = form.get("location").split(",");
            latitude = Double.parseDouble(location[0].trim());
            longitude = Double.parseDouble(location[1].trim());
        } catch (Exception e) {
            result.put("status", 2);
            result.put("message", "Parameter Invalid");
            return json(result);
        }
        Object[] nearest = null;
        double best = 100;
        for (Object[] city : CITIES) {
            double km = distanceKm(latitude, longitude, (Double) city[6], (Double) city[7]);
            if (km <= best) {
                best = km;
                nearest = city;
            }
        }
        JSONObject component = new JSONObject();
        JSONObject place = new JSONObject();
        JSONObject location = new JSONObject();
        location.put("lat", latitude);
        location.put("lng", longitude);
        place.put("location", location);
        if (nearest == null) {
            component.put("country", "");
            component.put("province", "");
            component.put("city", "");
            component.put("district", "");
            component.put("street", "");
            component.put("street_number", "");
            place.put("formatted_address", "");
            place.put("cityCode", 0);
        } else {
            component.put("country", "中国");
            component.put("province", nearest[1]);
            component.put("city", nearest[2]);
            component.put("district", nearest[3]);
            component.put("street", nearest[4]);
            component.put("street_number", nearest[5]);
            place.put("formatted_address", "" + nearest[1] + (nearest[1].equals(nearest[2]) ? "" : nearest[2])
                    + nearest[3] + nearest[4] + nearest[5]);
            place.put("cityCode", nearest[0]);
        }
        place.put("addressComponent", component);
        result.put("status", 0);
        result.put("result", place);
        return json(result);
    }

    // ---------------------------------------------------------------- helpers

    private static boolean isUid(String uid) {
        try {
            return uid != null && Integer.parseInt(uid.trim()) >= 10000;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static JSONObject decodeData(Map<String, String> form) {
        String encoded = form.get("data");
        if (encoded == null) {
            return null;
        }
        String text = DESUtil.getInstance().getDesAndBase64String(encoded);
        if (text == null) {
            return null;
        }
        try {
            JSONObject data = new JSONObject(text);
            form.put("data", text);
            Iterator<String> keys = data.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!form.containsKey(key)) {
                    form.put(key, data.optString(key));
                }
            }
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    private static void parseUrlEncoded(String text, Map<String, String> form) throws IOException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    /** multipart/form-data: text parts into the form, file parts into uploads (the form keeps their file name). */
    private static void parseMultipart(byte[] body, String contentType, Map<String, String> form,
            Map<String, byte[]> uploads) {
        int at = contentType.indexOf("boundary=");
        if (at < 0) {
            return;
        }
        String boundary = contentType.substring(at + "boundary=".length()).split(";")[0].trim().replace("\"", "");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length;
            if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
                break;
            }
            partStart += 2; // CRLF
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            if (headerEnd < 0 || headerEnd > next) {
                break;
            }
            String headers = new String(body, partStart, headerEnd - partStart, StandardCharsets.UTF_8);
            int contentStart = headerEnd + 4;
            int contentEnd = next - 2; // CRLF before the delimiter
            byte[] content = new byte[Math.max(0, contentEnd - contentStart)];
            System.arraycopy(body, contentStart, content, 0, content.length);
            String name = headerParam(headers, "name");
            String fileName = headerParam(headers, "filename");
            if (name != null) {
                if (fileName != null) {
                    uploads.put(name, content);
                    form.put(name, fileName);
                } else {
                    form.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            start = next;
        }
    }

    private static String headerParam(String headers, String param) {
        for (String line : headers.split("\r\n")) {
            if (!line.toLowerCase().startsWith("content-disposition")) {
                continue;
            }
            for (String part : line.split(";")) {
                part = part.trim();
                if (part.startsWith(param + "=")) {
                    return part.substring(param.length() + 1).replace("\"", "");
                }
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static Reply rc(int code) throws Exception {
        JSONObject result = new JSONObject();
        result.put("rc", code);
        return json(result);
    }

    private static Reply rcData(JSONObject data) throws Exception {
        JSONObject result = new JSONObject();
        result.put("rc", 100);
        result.put("data", DESUtil.getInstance().getEncAndBase64String(data.toString()));
        return json(result);
    }

    private static Reply json(JSONObject object) {
        return new Reply(200, "application/json; charset=utf-8", object.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply text(int status, String message) {
        return new Reply(status, "text/plain; charset=utf-8", message.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, Reply reply) throws IOException {
        byte[] body = reply.body;
        String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.contains("gzip") && reply.type.startsWith("application/json")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(body);
            }
            body = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        } catch (IOException e) {
            Log.d(TAG, "Client left early: " + e.getMessage());
        }
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) > 0) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }

    private static String md5Hex(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String fileType(String path) {
        String lower = path.toLowerCase();
        if (lower.endsWith(".png")) {
            return "image/png";
        } else if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (lower.endsWith(".apk")) {
            return "application/vnd.android.package-archive";
        } else if (lower.endsWith(".json")) {
            return "application/json; charset=utf-8";
        }
        return "application/octet-stream";
    }

    private static String buildFileName(int versionCode) {
        return "update-" + versionCode + ".apk";
    }

    private static String pluginFileName(String packageName) {
        return "plugin-" + packageName + ".apk";
    }

    private static String escapeXml(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    private static String nullToEmpty(String text) {
        return text == null ? "" : text;
    }
}
