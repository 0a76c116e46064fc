/*
 * Declares the calls a pluggable analytics back end receives from AnalyticsManager, which creates
 * implementations by class name and forwards calls to them in config order. onApplicationCreate is
 * called once, before any other method, with the provider's own entry from the PROVIDERS array.
 * Throwing there keeps the implementation out of the list and stops loading of the entries after
 * it. The other methods mirror AnalyticsManager's public methods one to one.
 */
package com.obravan.plugins.analytics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Map;

import org.json.JSONObject;

public interface IAnalyticsProvider {
    void onApplicationCreate(Application applcation, JSONObject config);
    void onActivityCreate(Activity activity, Bundle state);
    void onActivityResume(Activity activity);
    void onActivityPause(Activity activity);
    void onAppExit(Activity activity);
    void onEvent(Activity activity, String eventName);
    void onEvent(Activity activity, String eventName, String eventValue);
    void onEvent(Activity activity, String eventName, Map<String, String> extras);
    void bonus(Activity activity, String itemId, int count, float coinCount, int triggeredBy);
    void use(Activity activity, String itemId, int count, float coinCount);
    void buy(Activity activity, String itemId, int count, float coinCount);
    void startLevel(Activity activity, String levelName);
    void finishLevel(Activity activity, String levelName);
    void failLevel(Activity activity, String levelName);
    void reportError(Application application, String errorContext);
    void onAccountSignIn(String accountId, String accountName);
    void onAccountSignOut();
    void onPaymentStart(Activity activity, String cpid, String paymentId, double amount, String itemId, String itemName, int payType);
    void onPaymentEnd(Activity activity, String cpid, String paymentId, double amount, String itemId, String itemName, int payType, int result);
}
