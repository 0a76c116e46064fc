/*
 * Stand-in for the UMeng game analytics SDK's UMGameAgent (not served by any registry here):
 * every event it is given is recorded in order in EVENTS ("NAME(ARGS)", maps with sorted keys) and logged;
 * the session calls (init, onResume, onPause, onKillProcess) are only logged.
 */
package com.umeng.analytics.game;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class UMGameAgent {
    private static final String TAG = "UMGameAgent";

    /** Every event received, in order, e.g. "onEvent(shop_open, gold)" or "pay(6.0, item1, 1, 6.0, 102)". */
    public static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());

    private static void record(String event) {
        EVENTS.add(event);
        Log.d(TAG, event);
    }

    public static void init(Context context) {
        Log.d(TAG, "init");
    }

    public static void onResume(Context context) {
        Log.d(TAG, "onResume");
    }

    public static void onPause(Context context) {
        Log.d(TAG, "onPause");
    }

    public static void onKillProcess(Context context) {
        Log.d(TAG, "onKillProcess");
    }

    public static void onEvent(Context context, String eventId) {
        record("onEvent(" + eventId + ")");
    }

    public static void onEvent(Context context, String eventId, String label) {
        record("onEvent(" + eventId + ", " + label + ")");
    }

    public static void onEvent(Context context, String eventId, Map<String, String> map) {
        record("onEvent(" + eventId + ", " + new TreeMap<>(map) + ")");
    }

    public static void bonus(String item, int num, double price, int trigger) {
        record("bonus(" + item + ", " + num + ", " + price + ", " + trigger + ")");
    }

    public static void use(String item, int number, double price) {
        record("use(" + item + ", " + number + ", " + price + ")");
    }

    public static void buy(String item, int number, double price) {
        record("buy(" + item + ", " + number + ", " + price + ")");
    }

    public static void pay(double money, String item, int number, double price, int source) {
        record("pay(" + money + ", " + item + ", " + number + ", " + price + ", " + source + ")");
    }

    public static void startLevel(String level) {
        record("startLevel(" + level + ")");
    }

    public static void finishLevel(String level) {
        record("finishLevel(" + level + ")");
    }

    public static void failLevel(String level) {
        record("failLevel(" + level + ")");
    }

    public static void reportError(Context context, String error) {
        record("reportError(" + error + ")");
    }

    public static void onProfileSignIn(String puid) {
        record("onProfileSignIn(" + puid + ")");
    }

    public static void onProfileSignOff() {
        record("onProfileSignOff()");
    }
}
