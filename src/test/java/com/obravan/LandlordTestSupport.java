package com.obravan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.obravan.account.RealNameDialog;
import com.obravan.games.landlord.Landlord;
import com.obravan.standin.GameServerStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** What the tests and the launcher share: the game server stand-in, the game's start, and time passing. */
public final class LandlordTestSupport {

    /** The controller of the game last started, for its lifecycle calls. */
    public static ActivityController<Landlord> controller;

    private LandlordTestSupport() {
    }

    /** Starts the game server stand-in (once per JVM) on this machine. */
    public static GameServerStandIn startServer() {
        return GameServerStandIn.start();
    }

    /** Grants every permission the manifest asks for, so that the start shows no permission request. */
    public static void grantManifestPermissions() throws PackageManager.NameNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
    }

    /** The start as the phone does it: the server, the application from the manifest, then the launcher activity created, started and resumed. */
    public static Landlord startGame(boolean grantPermissions) throws Exception {
        startServer();
        if (grantPermissions) {
            grantManifestPermissions();
        }
        Cocos2dxLuaJavaBridge.CALLS.clear();
        controller = Robolectric.buildActivity(Landlord.class).setup();
        Landlord activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    public static Landlord startGame() throws Exception {
        return startGame(true);
    }

    /** Lets the main looper (its clock moving with real time) and background work run for the given real time. */
    public static void settle(long realMillis) {
        settleUntil(() -> false, realMillis);
    }

    /** Runs the main looper and background work until the condition holds or the real time is up; answers the condition. */
    public static boolean settleUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Runs until no Lua call has come for quietMillis (at most maxMillis); answers the Lua calls made meanwhile. */
    public static List<String> settleUntilQuiet(long quietMillis, long maxMillis) {
        int start = Cocos2dxLuaJavaBridge.CALLS.size();
        long end = System.currentTimeMillis() + maxMillis;
        int seen = start;
        long lastChange = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - lastChange < quietMillis) {
            settle(50);
            int now = Cocos2dxLuaJavaBridge.CALLS.size();
            if (now != seen) {
                seen = now;
                lastChange = System.currentTimeMillis();
            }
        }
        return luaCallsSince(start);
    }

    /** The Lua calls recorded since the given position. */
    public static List<String> luaCallsSince(int position) {
        synchronized (Cocos2dxLuaJavaBridge.CALLS) {
            return new ArrayList<>(Cocos2dxLuaJavaBridge.CALLS.subList(Math.min(position, Cocos2dxLuaJavaBridge.CALLS.size()), Cocos2dxLuaJavaBridge.CALLS.size()));
        }
    }

    /** Waits until a Lua call containing the text arrives; answers that call, or null after the timeout. */
    public static String awaitLuaCall(String contains, long timeoutMillis) {
        final String[] found = new String[1];
        settleUntil(() -> {
            synchronized (Cocos2dxLuaJavaBridge.CALLS) {
                for (String call : Cocos2dxLuaJavaBridge.CALLS) {
                    if (call.contains(contains)) {
                        found[0] = call;
                        return true;
                    }
                }
            }
            return false;
        }, timeoutMillis);
        return found[0];
    }

    /** Waits until a real-name dialog other than the given one is showing, and answers it; fails the test when none comes. */
    public static Dialog awaitRealNameDialog(Dialog previous) {
        assertTrue("no real-name dialog", settleUntil(() -> ShadowDialog.getLatestDialog() instanceof RealNameDialog
                && ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing(), 10000));
        return ShadowDialog.getLatestDialog();
    }

    /** Declares an activity of another app answering the action (and the data scheme, if any). */
    public static void systemScreen(String pkg, String cls, String action, String scheme) throws Exception {
        ComponentName screen = new ComponentName(pkg, cls);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(screen);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(screen, filter);
    }
}
