/*
 * Bridges the analytics provider calls to the UMeng game analytics SDK. onApplicationCreate sets
 * up the SDK with the app id from the entry's CONFIG object and the channel from
 * BaseUtils.getCPID. Each other method maps to a UMGameAgent call, and payments become custom
 * events carrying a string map.
 */
package com.obravan.plugins.analytics.provider;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.obravan.plugins.analytics.IAnalyticsProvider;
import com.obravan.sdk.common.utils.BaseUtils;
import com.umeng.analytics.game.UMGameAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UMengProvider implements IAnalyticsProvider {
    private static final String TAG = "ENJOY_ANALYTICS";

    @Override
    public void onApplicationCreate(Application application, JSONObject config) {
        try {
            // Expects the provider entry to hold CONFIG.APP_ID, for example
            // {"CLASS":"com.obravan.plugins.analytics.provider.UMengProvider","CONFIG":{"APP_ID":"..."}}.
            JSONObject cfg = config.getJSONObject("CONFIG");
            String appId = cfg.getString("APP_ID");
            String appChannel = BaseUtils.getCPID(application);
            UMConfigure.init(application, appId, appChannel, UMConfigure.DEVICE_TYPE_PHONE, null);
            Log.d(TAG, "UMeng Initializing => "+appId + " : "+appChannel);
        } catch(Exception ex) {
            ex.printStackTrace();
            // Any missing key or SDK failure becomes an IllegalArgumentException. AnalyticsManager
            // catches it, so this provider is not registered and entries after it are not loaded.
            throw new IllegalArgumentException("Umeng Analytics Provider Config Error!");
        }
    }

    @Override
    public void onActivityCreate(Activity activity, Bundle state) {
        // The game agent is initialized each time an activity is created, not at application
        // start.
        UMGameAgent.init(activity);
    }

    @Override
    public void onActivityResume(Activity activity) {
        UMGameAgent.onResume(activity);
    }

    @Override
    public void onActivityPause(Activity activity) {
        UMGameAgent.onPause(activity);
    }

    @Override
    public void onAppExit(Activity activity) {
        UMGameAgent.onKillProcess(activity);
    }

    @Override
    public void onEvent(Activity activity, String eventName) {
        Log.d(TAG, "UMENG onEvent => "+eventName);
        UMGameAgent.onEvent(activity, eventName);
    }

    @Override
    public void onEvent(Activity activity, String eventName, String eventValue) {
        Log.d(TAG, "UMENG onEvent => "+eventName+ " = "+eventValue);
        UMGameAgent.onEvent(activity, eventName, eventValue);
    }

    @Override
    public void onEvent(Activity activity, String eventName, Map<String, String> params) {
        UMGameAgent.onEvent(activity, eventName, params);
    }

    @Override
    public void bonus(Activity activity, String itemId, int count, float coinCount, int triggeredBy) {
        // The activity is not passed on, because these item calls take only the item values.
        UMGameAgent.bonus(itemId, count, coinCount, triggeredBy);
    }

    @Override
    public void use(Activity activity, String itemId, int count, float coinCount) {
        UMGameAgent.use(itemId, count, coinCount);
    }

    @Override
    public void buy(Activity activity, String itemId, int count, float coinCount) {
        UMGameAgent.buy(itemId, count, coinCount);
    }

    @Override
    public void startLevel(Activity activity, String levelName) {
        Log.d(TAG, "UMeng startLevel => "+levelName);
        UMGameAgent.startLevel(levelName);
    }

    @Override
    public void finishLevel(Activity activity, String levelName) {
        Log.d(TAG, "UMeng finishLevel => "+levelName);
        UMGameAgent.finishLevel(levelName);
    }

    @Override
    public void failLevel(Activity activity, String levelName) {
        Log.d(TAG, "UMeng failLevel => "+levelName);
        UMGameAgent.failLevel(levelName);
    }

    @Override
    public void reportError(Application application, String errorContext) {
        UMGameAgent.reportError(application, errorContext);
    }

    @Override
    public void onAccountSignIn(String accountId, String accountName) {
        Log.d(TAG, "UMeng onAccountSignIn => "+accountId+" : "+accountName);
        // Only the account id reaches UMeng; the name appears only in the log line.
        UMGameAgent.onProfileSignIn(accountId);
    }

    @Override
    public void onAccountSignOut() {
        UMGameAgent.onProfileSignOff();
    }


    @Override
    public void onPaymentStart(Activity activity, String cpid, String paymentId, double amount, String itemId, String itemName, int payType) {
        Log.d(TAG, "UMeng onPaymentStart => "+paymentId);
        // paymentId is logged but not put in the map. The event carries cpid, amount, item id, pay
        // type and item name, with numbers turned into strings; for example, an amount of 6.0
        // becomes "6.0".
        Map<String, String> params = new HashMap<>();
        params.put("cpid", cpid);
        params.put("amount", String.valueOf(amount));
        params.put("itemid", itemId);
        params.put("paytype", String.valueOf(payType));
        params.put("itemname", itemName);

        UMGameAgent.onEvent(activity, "payment_start", params);
    }

    @Override
    public void onPaymentEnd(Activity activity, String cpid, String paymentId, double amount, String itemId,
                             String itemName, int payType, int result) {
        Log.d(TAG, "UMeng onPaymentEnd => "+paymentId + " : "+result);
        Map<String, String> params = new HashMap<>();
        params.put("cpid", cpid);
        params.put("amount", String.valueOf(amount));
        params.put("itemid", itemId);
        params.put("itemname", itemName);
        params.put("paytype", String.valueOf(payType));
        // result is included as a string for every outcome, not only for success.
        params.put("result", String.valueOf(result));

        UMGameAgent.onEvent(activity, "payment_end", params);

        // Only a result of 0 also records a payment, with a count of 1 and amount passed as both
        // the first and fourth arguments. Any other result produces only the payment_end event.
        if(result==0) { // success
            UMGameAgent.pay(amount, itemId, 1, amount, payType);
        }


    }
}
