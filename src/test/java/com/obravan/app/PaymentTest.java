package com.obravan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import com.obravan.LandlordTestRunner;
import com.obravan.LandlordTestSupport;
import com.obravan.account.RealNameManager;
import com.obravan.gamesdk.R;
import com.obravan.games.landlord.Landlord;
import com.obravan.payment.GWConstants;
import com.obravan.payment.OrderInfo;
import com.obravan.payment.PaymentManager;
import com.obravan.sdk.common.utils.MobileNetworkOperators;
import com.obravan.standin.BillingStandInGateway;
import com.obravan.standin.GameServerStandIn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Payments through the billing stand-in gateways (obravan.json: 101 SMS, confirm mode 1; 102 online, confirm mode 0). */
@RunWith(LandlordTestRunner.class)
public class PaymentTest {

    private static final String PAY_CONFIG = "/payconfig";

    @After
    public void unpaidAgain() {
        BillingStandInGateway.answerNext();
    }

    /** The game started and its payment gateways loaded (DEFAULT "101,102": the server holds no payment config). */
    private static Landlord startPayments() throws Exception {
        Landlord activity = LandlordTestSupport.startGame();
        assertTrue(LandlordTestSupport.settleUntil(() -> GameActivity.isPaymentGatewayAvailable(101) == 1
                && GameActivity.isPaymentGatewayAvailable(102) == 1, 15000));
        return activity;
    }

    /** Lua's answer on the callback id, waiting for it. */
    private static String answer(int callback) {
        String call = LandlordTestSupport.awaitLuaCall("fn #" + callback + " <- ", 10000);
        assertNotNull("no answer on #" + callback, call);
        return call.substring(call.indexOf("<- ") + 3);
    }

    private static void fastPay(String orderId, String amount, int callback) {
        BaseGame.startFastPay(orderId, amount, "10001", "player", "金币", "token", "lang006", callback);
    }

    @Test
    public void startPayChecksTheAmountAndThePlayerThenAnswersUnpaid() throws Exception {
        startPayments();
        BaseGame.startFastPay("1001", "", "10001", "player", "金币", "token", "lang006", 11);
        assertEquals("-1", answer(11));
        assertEquals("亲,你肯定没有填支付金额啊!", ShadowToast.getTextOfLatestToast());
        BaseGame.startPay("1002", "0", "10001", "player", "金币", "token", "lang006", 12);
        assertEquals("-1", answer(12));
        assertEquals("亲,支付金额必须大于0吧!", ShadowToast.getTextOfLatestToast());
        BaseGame.startFastPay(102, "1003", "six", "10001", "player", "金币", "token", "lang006", 13);
        assertEquals("-1", answer(13));
        assertEquals("亲,支付金额填写有误!", ShadowToast.getTextOfLatestToast());
        BaseGame.startFastPay("1004", "6", "abc", "player", "金币", "token", "lang006", 14);
        assertEquals("-1", answer(14));
        assertEquals("亲,请重新登录!", ShadowToast.getTextOfLatestToast());
        BaseGame.startPay("1005", "6", "10001", "player", "金币", "", "lang006", 15);
        assertEquals("-1", answer(15));

        // a single-player order needs no player; the gateway takes an order id from the pay server, the player does not pay
        GameServerStandIn server = LandlordTestSupport.startServer();
        BaseGame.startFastPay("01006", "6", "", "", "金币", "", "lang006", 16);
        assertEquals("-9", answer(16));
        assertEquals("01006", server.lastForm("/getCarrierOrder").get("oid"));
        assertEquals("006", server.lastForm("/getCarrierOrder").get("pi"));
    }

    @Test
    public void paidOrdersAnswerTheGatewayAndAreRemembered() throws Exception {
        startPayments();
        // fast pay: the first gateway of the list, the SMS one
        BillingStandInGateway.answerNext(GWConstants.SUCCESS);
        fastPay("1101", "6", 21);
        assertEquals("1,1101,lang006,101", answer(21));
        assertEquals(101, PaymentManager.getInstance().loadLastPaymentGateway());
        // a normal pay takes online gateways only
        BillingStandInGateway.answerNext(GWConstants.SUCCESS);
        BaseGame.startPay("1102", "6", "10001", "player", "金币", "token", "lang006", 22);
        assertEquals("1,1102,lang006,102", answer(22));
        assertEquals(102, PaymentManager.getInstance().loadLastPaymentGateway());
        // the gateway Lua names
        BillingStandInGateway.answerNext(GWConstants.SUCCESS);
        BaseGame.startFastPay(102, "1103", "6", "10001", "player", "金币", "token", "lang006", 23);
        assertEquals("1,1103,lang006,102", answer(23));
    }

    @Test
    public void aFailedGatewayHandsTheOrderOnUntilNoneIsLeft() throws Exception {
        Landlord activity = startPayments();
        GameServerStandIn server = LandlordTestSupport.startServer();
        int orders = server.requestCount("/getCarrierOrder");
        BillingStandInGateway.answerNext(GWConstants.FAIL, GWConstants.SUCCESS);
        fastPay("1201", "6", 31);
        assertEquals("1,1201,lang006,102", answer(31));
        assertEquals(orders + 2, server.requestCount("/getCarrierOrder"));
        BillingStandInGateway.answerNext(GWConstants.FAIL, GWConstants.FAIL);
        fastPay("1202", "6", 32);
        assertEquals("-1", answer(32));
        // the pay server failing is a failed gateway too
        server.failNext("/getCarrierOrder", 2);
        fastPay("1203", "6", 33);
        assertEquals("-1", answer(33));

        // more gateways left when the retries are spent: the order fails
        List<String> results = Collections.synchronizedList(new ArrayList<String>());
        try {
            server.setPaymentConfig(new JSONObject("{\"default\":\"102,102,102,102\"}"));
            PaymentManager manager = startPaymentManager(activity, results, false);
            BillingStandInGateway.answerNext(GWConstants.FAIL, GWConstants.FAIL, GWConstants.FAIL);
            assertEquals("3@102", pay(manager, results, 6));
        } finally {
            server.setPaymentConfig(null);
        }
    }

    @Test
    public void anExpiredSessionAsksLuaToLogInAgainAndKeepsTheOrder() throws Exception {
        Landlord activity = startPayments();
        BillingStandInGateway.answerNext(GWConstants.SESSION_EXPIRED);
        fastPay("1301", "6", 41);
        assertNotNull(LandlordTestSupport.awaitLuaCall("global forceRelogin()", 10000));
        assertEquals("用户登录信息已过期，请重新登录。", ShadowToast.getTextOfLatestToast());
        assertEquals("1301", activity.orderAfterLogin.orderId);
        assertTrue(LandlordTestSupport.luaCallsSince(0).stream().noneMatch(call -> call.startsWith("fn #41 ")));
    }

    @Test
    public void theDefaultListAnswersLuaAndSendsBigAmountsToTheFallbackGateway() throws Exception {
        startPayments();
        assertEquals(0, BaseGame.getRunningMode());
        assertTrue(LandlordTestSupport.startServer().requestCount(PAY_CONFIG) > 0);
        assertEquals(1, BaseGame.getPayConfirmMode());
        assertEquals(1, BaseGame.isSupportOnlinePayment());
        assertEquals(1, BaseGame.isSupportSmsPayment());
        assertEquals(0, GameActivity.isPaymentGatewayAvailable(7));
        assertEquals(1, GameActivity.checkPayCode("010"));
        assertEquals(-1, GameActivity.checkPayCode("999"));
        // DEFAULT: fb 102 from fbamt 100
        BillingStandInGateway.answerNext(GWConstants.SUCCESS);
        fastPay("1401", "99.99", 51);
        assertEquals("1,1401,lang006,101", answer(51));
        BillingStandInGateway.answerNext(GWConstants.SUCCESS);
        fastPay("1402", "100", 52);
        assertEquals("1,1402,lang006,102", answer(52));
    }

    @Test
    public void anUnboundPlayerGetsTheRealNameDialogBeforePaying() throws Exception {
        Landlord activity = startPayments();
        LandlordTestSupport.startServer().setRealNameLaunch(false);
        RealNameManager realName = activity.getRealNameManager();
        GameActivity.checkRealNameBindingStatus("18006", 1);
        assertTrue(LandlordTestSupport.settleUntil(() -> realName.getRealNameBindingStatus() == RealNameManager.STATUS_NOT_BINDING, 10000));
        // forced: closing the dialog fails the order
        fastPay("1501", "6", 61);
        Dialog dialog = LandlordTestSupport.awaitRealNameDialog(null);
        assertTrue(LandlordTestSupport.luaCallsSince(0).stream().noneMatch(call -> call.startsWith("fn #61 ")));
        dialog.findViewById(R.id.wonder_realname_close).performClick();
        assertEquals("-1", answer(61));
        // binding in the dialog lets the order go on, and the next order asks no more
        fastPay("1502", "6", 62);
        dialog = LandlordTestSupport.awaitRealNameDialog(dialog);
        ((EditText) dialog.findViewById(R.id.wonder_realname_name_edit)).setText("张三");
        ((EditText) dialog.findViewById(R.id.wonder_realname_idno_edit)).setText("11010519491231002X");
        dialog.findViewById(R.id.wonder_realname_confirm_button).performClick();
        assertEquals("-9", answer(62));
        int dialogs = ShadowDialog.getShownDialogs().size();
        fastPay("1503", "6", 63);
        assertEquals("-9", answer(63));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        // not forced: closing the dialog lets the order go on
        GameActivity.checkRealNameBindingStatus("18007", 0);
        assertTrue(LandlordTestSupport.settleUntil(() -> realName.getRealNameBindingStatus() == RealNameManager.STATUS_NOT_BINDING, 10000));
        fastPay("1504", "6", 64);
        LandlordTestSupport.awaitRealNameDialog(dialog).findViewById(R.id.wonder_realname_close).performClick();
        assertEquals("-9", answer(64));
    }

    @Test
    public void queryOrderHandsTheOrderServersAnswerToLua() throws Exception {
        startPayments();
        fastPay("1601", "6", 71);
        assertEquals("-9", answer(71));
        GameActivity.queryOrder("1601");
        String call = LandlordTestSupport.awaitLuaCall("global QueryOrderCallback(", 10000);
        assertNotNull(call);
        JSONObject order = new JSONObject(call.substring(call.indexOf('(') + 1, call.length() - 1));
        assertEquals("1601", order.getString("gameorderid"));
        assertEquals(0, order.getInt("ret"));
        // the server failing: nothing for Lua
        LandlordTestSupport.startServer().failNext("/platform/orderquery", 1);
        Cocos2dxLuaJavaBridge.CALLS.clear();
        GameActivity.queryOrder("1601");
        assertNull(LandlordTestSupport.awaitLuaCall("QueryOrderCallback", 1500));
    }

    // ---------------------------------------------------------------- the gateway choice, on a payment manager of its own (a new start)

    private static PaymentManager startPaymentManager(Landlord activity, List<String> results, boolean review) {
        PaymentManager manager = new PaymentManager();
        manager.onApplicationCreate((GameApplication) RuntimeEnvironment.getApplication());
        manager.onActivityCreate(activity, null, (status, gatewayId, order) -> results.add(status + "@" + gatewayId),
                "landlord_official", review);
        assertTrue(LandlordTestSupport.settleUntil(() -> manager.getCurrentPaymentConfig() != null || review, 10000));
        return manager;
    }

    private static String pay(PaymentManager manager, List<String> results, double amount) {
        int before = results.size();
        OrderInfo order = new OrderInfo();
        order.orderId = "0" + System.nanoTime();
        order.payAmount = amount;
        order.itemId = "lang006";
        order.itemName = "金币";
        manager.startPay(order);
        assertTrue(LandlordTestSupport.settleUntil(() -> results.size() > before, 10000));
        return results.get(before);
    }

    @Test
    public void theRemoteConfigIsSavedAndUsedWhenTheServerDoesNotAnswer() throws Exception {
        Landlord activity = startPayments();
        LandlordTestSupport.settle(1000);
        GameServerStandIn server = LandlordTestSupport.startServer();
        List<String> results = Collections.synchronizedList(new ArrayList<String>());
        int carrier = MobileNetworkOperators.getCurrentCarrier();
        try {
            JSONObject remote = new JSONObject("{\"default\":\"101,102\",\"c1\":\"102,101\",\"fb\":101,\"fbamt\":50,\"SMART_MODE\":true}");
            server.setPaymentConfig(remote);
            MobileNetworkOperators.setCurrentCarrier(MobileNetworkOperators.Carrier_10086);
            PaymentManager first = startPaymentManager(activity, results, false);
            assertEquals("101,102", server.lastForm(PAY_CONFIG).get("gws"));
            assertEquals(0, first.getCurrentPayConfirmMode());     // the carrier's list: 102 first
            assertEquals("2@101", pay(first, results, 50));        // fb from fbamt
            BillingStandInGateway.answerNext(GWConstants.SUCCESS);
            assertEquals("1@102", pay(first, results, 6));

            // next start, other SIM, the server has nothing: the saved copy, SMART_MODE putting the last paid online gateway first
            server.setPaymentConfig(null);
            MobileNetworkOperators.setCurrentCarrier(MobileNetworkOperators.Carrier_Unknown);
            PaymentManager second = startPaymentManager(activity, results, false);
            assertEquals(remote.toString(), second.getCurrentPaymentConfig().toString());
            assertEquals(0, second.getCurrentPayConfirmMode());
            assertEquals("2@102", pay(second, results, 6));
            assertEquals("2@101", pay(second, results, 60));

            // ENABLED of the saved config counts from the start after it
            server.setPaymentConfig(new JSONObject(remote.toString()).put("ENABLED", "102"));
            startPaymentManager(activity, results, false);
            PaymentManager fourth = startPaymentManager(activity, results, false);
            assertEquals("102", server.lastForm(PAY_CONFIG).get("gws"));
            assertTrue(fourth.isGatewayAvailable(102));
            assertFalse(fourth.isGatewayAvailable(101));
            assertEquals(0, fourth.supportSmsPayment());
            assertEquals("2@102", pay(fourth, results, 60));
        } finally {
            server.setPaymentConfig(null);
            MobileNetworkOperators.setCurrentCarrier(carrier);
        }
    }

    @Test
    public void reviewModeTakesReviewAndACarrierTakesItsDefaultList() throws Exception {
        Landlord activity = startPayments();
        LandlordTestSupport.settle(1000);
        GameServerStandIn server = LandlordTestSupport.startServer();
        List<String> results = Collections.synchronizedList(new ArrayList<String>());
        int carrier = MobileNetworkOperators.getCurrentCarrier();
        try {
            int asked = server.requestCount(PAY_CONFIG);
            PaymentManager review = startPaymentManager(activity, results, true);
            assertTrue(review.isGatewayAvailable(102));
            assertFalse(review.isGatewayAvailable(101));
            assertEquals(1, review.supportOnlinePayment());
            assertEquals(0, review.supportSmsPayment());
            assertEquals(-1, review.checkPayCode("010"));
            LandlordTestSupport.settle(1000);
            assertEquals(asked, server.requestCount(PAY_CONFIG));

            MobileNetworkOperators.setCurrentCarrier(MobileNetworkOperators.Carrier_10000);
            PaymentManager telecom = startPaymentManager(activity, results, false);
            assertFalse(telecom.isGatewayAvailable(101));
            assertEquals("2@102", pay(telecom, results, 6));
        } finally {
            MobileNetworkOperators.setCurrentCarrier(carrier);
        }
    }

    /**
     * A build whose RELEASE_DATE is still to come, on a start of its own (a sandbox of its own, so that BaseUtils
     * reads the date afresh; it leaves the game server to the other tests and pays nothing).
     */
    @Test
    @Config(instrumentedPackages = "com.obravan.app.reviewstart")
    public void aBuildBeforeItsReleaseDateRunsInReviewMode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("RELEASE_DATE", "2099-01-01 00:00:00");
        LandlordTestSupport.grantManifestPermissions();
        Robolectric.buildActivity(Landlord.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, BaseGame.getRunningMode());
        assertEquals(1, GameActivity.isPaymentGatewayAvailable(102));
        assertEquals(0, GameActivity.isPaymentGatewayAvailable(101));
        assertEquals(0, BaseGame.getPayConfirmMode());
    }
}
