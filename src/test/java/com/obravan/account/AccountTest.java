package com.obravan.account;

import static com.obravan.LandlordTestSupport.awaitLuaCall;
import static com.obravan.LandlordTestSupport.awaitRealNameDialog;
import static com.obravan.LandlordTestSupport.settle;
import static com.obravan.LandlordTestSupport.settleUntil;
import static com.obravan.LandlordTestSupport.startGame;
import static com.obravan.LandlordTestSupport.startServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.obravan.LandlordTestRunner;
import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;
import com.obravan.app.IExitCallback;
import com.obravan.config.ConfigManager;
import com.obravan.gamesdk.R;
import com.obravan.games.landlord.Landlord;
import com.obravan.sdk.common.utils.Utils;
import com.obravan.standin.GameServerStandIn;
import com.obravan.standin.PushStandInProvider;
import com.umeng.analytics.game.UMGameAgent;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Login, validation, exit and real name through AccountManager and its providers. */
@RunWith(LandlordTestRunner.class)
public class AccountTest {
    private static final String VALID_IDNO = "11010519491231002X";

    private GameServerStandIn server;
    private JSONObject shippedAccount;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        shippedAccount = ConfigManager.getConfig(RuntimeEnvironment.getApplication()).getJSONObject("ACCOUNT");
    }

    @After
    public void tearDown() throws Exception {
        ConfigManager.getConfig(RuntimeEnvironment.getApplication()).put("ACCOUNT", shippedAccount);
        server.setRealNameLaunch(false);
    }

    /** The test's own ACCOUNT section, taken up as the application takes it up at its start. */
    private static void useAccountConfig(JSONObject account) throws Exception {
        GameApplication app = (GameApplication) RuntimeEnvironment.getApplication();
        ConfigManager.getConfig(app).put("ACCOUNT", account);
        AccountManager.getInstance().onApplicationAttachBaseContext(app, app.getBaseContext());
        AccountManager.getInstance().onApplicationCreate(app);
    }

    private static JSONObject login(String uid, String uname, String token, int mode, int callback) throws Exception {
        GameActivity.startLogin(uid, uname, token, mode, callback);
        return luaResult(callback, 15000);
    }

    private static JSONObject luaResult(int callback, long timeoutMillis) throws Exception {
        String call = awaitLuaCall("fn #" + callback + " <- ", timeoutMillis);
        assertNotNull("no answer on Lua callback " + callback, call);
        return new JSONObject(call.substring(call.indexOf(" <- ") + 4));
    }

    @Test
    public void defaultProviderRegistersLogsInAgainRejectsWrongTokenAndRevalidates() throws Exception {
        startGame();
        JSONObject reg = login("", "", "", 0, 11);
        assertEquals("1", reg.getString("result"));
        String uid = reg.getString("uid");
        assertTrue(Integer.parseInt(uid) > 10000);
        assertEquals("999", server.lastForm("/validate").get("t_m"));

        JSONObject again = login(uid, reg.getString("uname"), reg.getString("token"), 0, 12);
        assertEquals("1", again.getString("result"));
        assertEquals(uid, again.getString("uid"));
        assertEquals(reg.getString("token"), again.getString("token"));

        assertEquals("3", login(uid, reg.getString("uname"), "wrong" + reg.getString("token"), 0, 13).getString("result"));

        // showCenter validates the account given last and answers its callback
        login(uid, reg.getString("uname"), reg.getString("token"), 0, 14);
        GameActivity.showCenter(15);
        assertEquals(uid, luaResult(15, 10000).getString("uid"));
        // startValidate: the same player again reaches the server; Lua hears nothing new
        int requests = server.requestCount("/validate");
        int calls = Cocos2dxLuaJavaBridge.CALLS.size();
        GameActivity.startValidate();
        assertTrue(settleUntil(() -> server.requestCount("/validate") == requests + 1, 10000));
        settle(500);
        assertEquals(calls, Cocos2dxLuaJavaBridge.CALLS.size());
    }

    @Test
    public void serverErrorIsRetriedThreeTimesThenLoginError() throws Exception {
        startGame();
        int requests = server.requestCount("/validate");
        server.failNext("/validate", 4);
        GameActivity.startLogin("", "", "", 0, 21);
        assertEquals("-1", luaResult(21, 20000).getString("result"));
        settle(1500);
        assertEquals(requests + 4, server.requestCount("/validate"));
    }

    @Test
    public void miProviderLogsInWithItsSessionCancelsAndExits() throws Exception {
        JSONObject mi = new JSONObject().put("CLASS", "com.obravan.account.provider.MIAccountProvider")
                .put("CONFIG", new JSONObject().put("APP_ID", "2882303761517000").put("APP_KEY", "5601700000000"));
        useAccountConfig(mi);
        Landlord activity = startGame();

        JSONObject result = login("", "", "", 4, 31);
        assertEquals("1", result.getString("result"));
        assertEquals("1", server.lastForm("/validate").get("t_m"));
        assertEquals("2882303761517000", server.lastForm("/validate").get("t_appId"));

        MiCommplatform.cancelNextLogin();
        int requests = server.requestCount("/validate");
        assertEquals("2", login("", "", "", 1, 32).getString("result"));
        assertEquals(requests, server.requestCount("/validate"));

        // the session of the first login makes the exit go through the MI SDK (answer 10001)
        Cocos2dxHelper.CALLS.clear();
        GameActivity.gameExit(33);
        assertTrue(settleUntil(activity::isFinishing, 5000));
        assertTrue(Cocos2dxLuaJavaBridge.CALLS.contains("release #33"));
        assertTrue(Cocos2dxHelper.CALLS.contains("terminateProcess"));
    }

    @Test
    public void gameExitFinishesOnlyWhenTheProviderCleansUp() throws Exception {
        Landlord activity = startGame();
        // a provider whose clean-up is not done keeps the game running
        useAccountConfig(new JSONObject().put("CLASS", Recorder.class.getName()));
        Recorder.cleanUpResult = 1;
        try {
            GameActivity.gameExit(0);
            settle(1000);
            assertTrue(Recorder.CALLS.contains("doGameExit"));
            assertFalse(activity.isFinishing());
        } finally {
            Recorder.cleanUpResult = 0;
        }
        // the shipped provider exits and cleans up: the game finishes
        useAccountConfig(shippedAccount);
        Cocos2dxHelper.CALLS.clear();
        GameActivity.gameExit(0);
        assertTrue(settleUntil(activity::isFinishing, 5000));
        assertTrue(Cocos2dxHelper.CALLS.contains("terminateProcess"));
    }

    private static void submit(Dialog dialog, String name, String idno) {
        ((EditText) dialog.findViewById(R.id.wonder_realname_name_edit)).setText(name);
        ((EditText) dialog.findViewById(R.id.wonder_realname_idno_edit)).setText(idno);
        dialog.findViewById(R.id.wonder_realname_confirm_button).performClick();
    }

    @Test
    public void unboundPlayerGetsTheDialogAndAValidSubmitBinds() throws Exception {
        Landlord activity = startGame();
        JSONObject player = login("", "", "", 0, 41);
        String uid = player.getString("uid");
        server.setRealNameLaunch(true);
        GameActivity.checkRealNameBindingStatus(uid, 1);
        Dialog dialog = awaitRealNameDialog(null);
        assertEquals(0, GameActivity.checkRealNameAuth(uid));

        int submits = server.requestCount("/realnamesubmit");
        submit(dialog, "张三", "110105194912310021");
        assertEquals("姓名或身份证号非法，请检查", ShadowToast.getTextOfLatestToast());
        submit(dialog, "Zhang San", VALID_IDNO);
        settle(300);
        assertEquals(submits, server.requestCount("/realnamesubmit"));
        assertTrue(dialog.isShowing());

        submit(dialog, "张三", VALID_IDNO.toLowerCase());
        assertTrue(settleUntil(() -> !dialog.isShowing(), 10000));
        assertEquals(uid, server.lastForm("/realnamesubmit").get("realname_uid"));
        assertEquals(RealNameManager.STATUS_ALREADY_BINDING, activity.getRealNameManager().getRealNameBindingStatus());
        assertEquals(1, GameActivity.checkRealNameAuth(uid));
        assertEquals(1, GameActivity.startRealNameAuth(uid));

        // later payments are not held back by the real-name dialog
        GameActivity.startPay("1" + System.currentTimeMillis(), "6", uid, player.getString("uname"), "gold",
                player.getString("token"), "1", 42);
        assertNotNull("the payment is not answered", awaitLuaCall("fn #42 <- ", 20000));
        Dialog latest = ShadowDialog.getLatestDialog();
        assertFalse(latest instanceof RealNameDialog && latest != dialog);
    }

    @Test
    public void closingTheDialogReportsMinusOne() throws Exception {
        Landlord activity = startGame();
        JSONObject player = login("", "", "", 0, 51);
        String uid = player.getString("uid");
        GameActivity.checkRealNameBindingStatus(uid, 1);
        assertTrue(settleUntil(() -> activity.getRealNameManager().getRealNameBindingStatus() == RealNameManager.STATUS_NOT_BINDING, 10000));
        assertFalse(ShadowDialog.getLatestDialog() instanceof RealNameDialog);

        // a forced check holds the payment back: closing the dialog answers the payment with -1
        GameActivity.startPay("1" + System.currentTimeMillis(), "6", uid, player.getString("uname"), "gold",
                player.getString("token"), "1", 52);
        Dialog dialog = awaitRealNameDialog(null);
        dialog.findViewById(R.id.wonder_realname_close).performClick();
        assertEquals("-1", awaitLuaCall("fn #52 <- ", 5000).substring("fn #52 <- ".length()));
        assertFalse(dialog.isShowing());

        // startRealNameAuth opens the same dialog for the player; closing it binds nothing
        assertEquals(-1, GameActivity.startRealNameAuth("12"));
        assertEquals(0, GameActivity.startRealNameAuth(uid));
        Dialog again = awaitRealNameDialog(dialog);
        again.findViewById(R.id.wonder_realname_close).performClick();
        assertFalse(again.isShowing());
        assertEquals(0, GameActivity.checkRealNameAuth(uid));
    }

    @Test
    public void idCardAndNameRules() {
        assertEquals(IDCardUtils.CORRECT, new IDCardUtils(VALID_IDNO).isCorrect());
        assertEquals(IDCardUtils.CORRECT, new IDCardUtils("110101199003074477").isCorrect());
        assertTrue(new IDCardUtils("110101199003074478").isCorrect() != IDCardUtils.CORRECT);   // check digit
        assertTrue(new IDCardUtils("110101199002304471").isCorrect() != IDCardUtils.CORRECT);   // 30 February
        assertTrue(new IDCardUtils("110101209901014471").isCorrect() != IDCardUtils.CORRECT);   // born in the future
        assertTrue(new IDCardUtils("11010119900307447").isCorrect() != IDCardUtils.CORRECT);    // 17 digits
        assertTrue(new IDCardUtils("11010119900307447A").isCorrect() != IDCardUtils.CORRECT);
        assertTrue(IDCardUtils.isValidName("张三"));
        assertTrue(IDCardUtils.isValidName("阿卜杜拉·买买提"));
        assertFalse(IDCardUtils.isValidName("张"));
        assertFalse(IDCardUtils.isValidName("张三·"));
        assertFalse(IDCardUtils.isValidName("张3"));
    }

    @Test
    public void guestModeUserInfoAndProviderCalls() throws Exception {
        useAccountConfig(new JSONObject().put("CLASS", Recorder.class.getName()).put("CONFIG", new JSONObject()));
        Landlord activity = startGame();
        assertTrue(Recorder.CALLS.contains("onActivityCreate"));

        GameActivity.setUserMode(999);
        assertEquals(999, GameActivity.getUserMode());
        assertTrue(AccountManager.getInstance().isGuestMode());

        String profile = "{\"userId\":10086,\"userName\":\"guest10086\",\"gold\":" + System.nanoTime() + "}";
        GameActivity.reportUserInfo(profile);
        assertEquals(10086, GameUserProfile.getCurrentProfile().userId);
        assertEquals(profile, Utils.loadLocalConfig(activity, "enjoy_ad_user_profile.json"));
        assertTrue(Recorder.CALLS.contains("reportUserInfo " + profile));

        String uid = String.valueOf(20000 + System.nanoTime() % 10000);
        GameActivity.callExtendInfoSubmit(uid, "guest", "3", "s1", "server one", "r1");
        assertTrue(Recorder.CALLS.contains("callExtendInfoSubmit " + uid + ",guest,3,s1,server one,r1"));
        assertTrue(UMGameAgent.EVENTS.contains("onProfileSignIn(" + uid + ")"));
        assertEquals(uid, PushStandInProvider.ALIAS);

        assertEquals(1, GameActivity.isMoreGamesOn());
        GameActivity.viewMoreGames();
        GameActivity.share("title", "text", "http://127.0.0.1/s", "/tmp/a.png", "feed");
        assertEquals(1, GameActivity.checkForChannelUpdate());
        settle(200);
        assertTrue(Recorder.CALLS.contains("viewMoreGames"));
        assertTrue(Recorder.CALLS.contains("share title,text,http://127.0.0.1/s,/tmp/a.png,feed"));
        assertTrue(Recorder.CALLS.contains("checkForUpdate"));

        GameActivity.setUserMode(0);
        assertEquals(0, GameActivity.getUserMode());
    }

    /** A provider of the test's own config: records what reaches it. */
    public static class Recorder extends AccountProvider {
        static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());
        static int cleanUpResult = 0;

        @Override
        public void init(GameApplication game, JSONObject extData) {
            super.init(game, extData);
            CALLS.clear();
        }

        @Override
        public void onActivityCreate(GameActivity activity, android.os.Bundle savedInstanceState) {
            super.onActivityCreate(activity, savedInstanceState);
            CALLS.add("onActivityCreate");
        }

        @Override
        public void startLogin(GameActivity activity, String memberId, String userName, String password, int loginMode) {
            CALLS.add("startLogin");
        }

        @Override
        public void doValidate(GameActivity activity) {
            CALLS.add("doValidate");
        }

        @Override
        public void doGameExit(GameActivity context, IExitCallback exitCallback) {
            CALLS.add("doGameExit");
            exitCallback.onExit(true);
        }

        @Override
        public int cleanUp() {
            return cleanUpResult;
        }

        @Override
        public void checkForUpdate(GameActivity activity) {
            CALLS.add("checkForUpdate");
        }

        @Override
        public void reportUserInfo(GameActivity activity, String info) {
            CALLS.add("reportUserInfo " + info);
        }

        @Override
        public void callExtendInfoSubmit(GameActivity activity, String userid, String username, String roleid, String rolename, String rolelevel, String partytype) {
            CALLS.add("callExtendInfoSubmit " + String.join(",", userid, username, roleid, rolename, rolelevel, partytype));
        }

        @Override
        public boolean isMoreGamesEnabled() {
            return true;
        }

        @Override
        public void viewMoreGames(GameActivity activity) {
            CALLS.add("viewMoreGames");
        }

        @Override
        public void share(String subject, String content, String url, String imageurl, String flag) {
            CALLS.add("share " + String.join(",", subject, content, url, imageurl, flag));
        }
    }
}
