package com.obravan.plugins;

import static com.obravan.LandlordTestSupport.awaitLuaCall;
import static com.obravan.LandlordTestSupport.settle;
import static com.obravan.LandlordTestSupport.settleUntil;
import static com.obravan.LandlordTestSupport.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obravan.LandlordTestRunner;
import com.obravan.app.GameActivity;
import com.obravan.games.landlord.Landlord;
import com.obravan.payment.GWConstants;
import com.obravan.standin.BillingStandInGateway;
import com.obravan.standin.FeedbackStandInProvider;
import com.obravan.standin.GameServerStandIn;
import com.obravan.standin.PushStandInProvider;
import com.umeng.analytics.game.UMGameAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Analytics, feedback, OTA, push and share, as Lua calls them. */
@RunWith(LandlordTestRunner.class)
public class PluginsTest {

    /** The distinct UMeng events since the position (each application the JVM created added its own UMeng provider). */
    private static List<String> eventsSince(int position) {
        synchronized (UMGameAgent.EVENTS) {
            return new ArrayList<>(new LinkedHashSet<>(UMGameAgent.EVENTS.subList(position, UMGameAgent.EVENTS.size())));
        }
    }

    private static List<String> eventsStarting(List<String> events, String prefix) {
        List<String> found = new ArrayList<>();
        for (String event : events) {
            if (event.startsWith(prefix)) {
                found.add(event);
            }
        }
        return found;
    }

    @Test
    public void logCallsReachUMeng() throws Exception {
        startGame();
        int start = UMGameAgent.EVENTS.size();
        Map<String, String> args = new TreeMap<>();
        args.put("room", "3");
        args.put("mode", "classic");
        GameActivity.logEvent("open_shop");
        GameActivity.logEventWithParam("buy_tab", "gold");
        GameActivity.logEventWithParam("match", args);
        GameActivity.logRewards("gold", 100, 2.5f, 1);
        GameActivity.logItemUse("card_marker", 1, 20f);
        GameActivity.logItemBuy("card_marker", 3, 60f);
        GameActivity.logStartLevelEvent("room_3");
        GameActivity.logFinishLevelEvent("room_3");
        GameActivity.logFailLevelEvent("room_4");
        assertEquals(Arrays.asList("onEvent(open_shop)", "onEvent(buy_tab, gold)", "onEvent(match, {mode=classic, room=3})",
                "bonus(gold, 100, 2.5, 1)", "use(card_marker, 1, 20.0)", "buy(card_marker, 3, 60.0)",
                "startLevel(room_3)", "finishLevel(room_3)", "failLevel(room_4)"), eventsSince(start));
    }

    /** Pays through the game's own path as Lua does; answers the UMeng events of that payment once its end is logged. */
    private static List<String> pay(boolean fast, String orderId, int callback) {
        int start = UMGameAgent.EVENTS.size();
        if (fast) {
            GameActivity.startFastPay(orderId, "6", "10001", "player", "60 gold", "token-1", "gold60", callback);
        } else {
            GameActivity.startPay(orderId, "6", "10001", "player", "60 gold", "token-1", "gold60", callback);
        }
        assertTrue(settleUntil(() -> !eventsStarting(eventsSince(start), "onEvent(payment_end").isEmpty(), 15000));
        settle(200);
        return eventsSince(start);
    }

    @Test
    public void paymentStartAndEndAreLoggedWithGatewayAndResult() throws Exception {
        startGame();
        assertTrue(settleUntil(() -> GameActivity.isPaymentGatewayAvailable(102) == 1, 15000));

        BillingStandInGateway.answerNext();
        List<String> unpaid = pay(false, "700001", 71);
        assertEquals(Arrays.asList(
                "onEvent(payment_start, {amount=6.0, cpid=landlord_official, itemid=gold60, itemname=60 gold, paytype=102})",
                "onEvent(payment_end, {amount=6.0, cpid=landlord_official, itemid=gold60, itemname=60 gold, paytype=102, result=1})"),
                unpaid);

        BillingStandInGateway.answerNext(GWConstants.SUCCESS);
        List<String> paid = pay(false, "700002", 72);
        assertTrue(paid.contains("onEvent(payment_end, {amount=6.0, cpid=landlord_official, itemid=gold60, itemname=60 gold, paytype=102, result=0})"));
        assertEquals(Arrays.asList("pay(6.0, gold60, 1, 6.0, 102)"), eventsStarting(paid, "pay("));
        assertNotNull(awaitLuaCall("fn #72 <- 1,700002,gold60,102", 3000));

        // a failed gateway hands the order to the next one; only the last failure ends the payment (result 2)
        BillingStandInGateway.answerNext(GWConstants.FAIL, GWConstants.FAIL);
        List<String> failed = pay(true, "700003", 73);
        assertEquals(2, eventsStarting(failed, "onEvent(payment_start").size());
        List<String> ends = eventsStarting(failed, "onEvent(payment_end");
        assertEquals(1, ends.size());
        assertTrue(ends.get(0), ends.get(0).endsWith("result=2})"));
        assertTrue(eventsStarting(failed, "pay(").isEmpty());
    }

    @Test
    public void paymentWithNoGatewayReportsTheError() throws Exception {
        startGame();
        assertTrue(settleUntil(() -> GameActivity.isPaymentGatewayAvailable(102) == 1, 15000));
        int start = UMGameAgent.EVENTS.size();
        GameActivity.startPay(999, "700004", "6", "10001", "player", "60 gold", "token-1", "gold60", 74);
        assertTrue(settleUntil(() -> !eventsStarting(eventsSince(start), "reportError(NO Payment gateway available").isEmpty(), 5000));
        assertTrue(eventsStarting(eventsSince(start), "onEvent(payment_").isEmpty());
        assertNotNull(awaitLuaCall("fn #74 <- -1", 3000));
    }

    @Test
    public void extendInfoSignsThePlayerInAndReachesPush() throws Exception {
        startGame();
        GameActivity.callExtendInfoSubmit("10086", "alice", "12", "s7", "server seven", "r1");
        assertTrue(UMGameAgent.EVENTS.contains("onProfileSignIn(10086)"));
        assertEquals("10086", PushStandInProvider.ALIAS);
        assertEquals(Arrays.asList("landlord_official", "s7"), new ArrayList<>(PushStandInProvider.TAGS));
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    @Test
    public void feedbackWindowAndUnreadCount() throws Exception {
        startGame();
        assertEquals(1, GameActivity.isFeedbackEnabled());

        Cocos2dxLuaJavaBridge.CALLS.clear();
        FeedbackStandInProvider.receiveReplies(2);
        assertEquals(2, GameActivity.getFeedbackUnreadCount());
        assertNotNull(awaitLuaCall("global updateFeedbackUnreadCount(2)", 3000));

        Cocos2dxLuaJavaBridge.CALLS.clear();
        assertEquals(1, GameActivity.launchFeedback("Alice", "10086", "s7", "3"));
        settle(100);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        String shown = texts(dialog.getWindow().getDecorView());
        assertTrue(shown, shown.contains("玩家：Alice\nID：10086\n服务器：s7\nVIP：3"));
        assertEquals(0, GameActivity.getFeedbackUnreadCount());
        assertNotNull(awaitLuaCall("global updateFeedbackUnreadCount(0)", 3000));
    }

    @Test
    public void checkForUpdateSendsTheSavedTag() throws Exception {
        startGame();
        GameServerStandIn server = GameServerStandIn.start();
        int before = server.requestCount("/update");
        assertEquals(1, GameActivity.checkForUpdate("vip-gray"));
        assertTrue(settleUntil(() -> server.requestCount("/update") > before, 10000));
        Map<String, String> form = server.lastForm("/update");
        assertEquals("vip-gray", form.get("tag"));
        assertEquals("landlord_official", form.get("cpid"));

        // an empty tag replaces the saved one and is not sent
        GameActivity.checkForUpdate("");
        assertTrue(settleUntil(() -> server.requestCount("/update") > before + 1, 10000));
        assertFalse(server.lastForm("/update").containsKey("tag"));
    }

    @Test
    public void pushPluginAndNotifications() throws Exception {
        startGame();
        assertEquals(1, GameActivity.hasPushPlugin());
        assertEquals(1, GameActivity.isNotificationEnabled());
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(notifications).setNotificationsEnabled(false);
        assertEquals(0, GameActivity.isNotificationEnabled());
    }

    @Test
    public void shareOpensTheSystemShareSheet() throws Exception {
        Landlord activity = startGame();
        assertEquals(1, GameActivity.isShareEnabled());
        assertEquals(1, GameActivity.launchShare("http://127.0.0.1/files/share.png", "斗地主", "快来一起玩", "http://127.0.0.1/s"));
        settle(100);
        Intent chooser;
        do {
            chooser = shadowOf(activity).getNextStartedActivity();
        } while (chooser != null && !Intent.ACTION_CHOOSER.equals(chooser.getAction()));
        assertNotNull(chooser);
        assertEquals("斗地主", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("斗地主", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("快来一起玩 http://127.0.0.1/s", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
