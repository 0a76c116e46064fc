/*
 * Stand-in for a billing service's payment gateway (an online pay SDK or an SMS pay SDK, as obravan.json
 * PAYMENT.GATEWAY lists them): takes the order id from the pay server through getOrderId(...), then answers
 * unpaid (GWConstants.CANCEL). Only a test's own call (answerNext) makes its next answers paid, failed or
 * session expired. Its id (CONFIG.ID), confirm mode (CONFIG.CONFIRM_MODE) and pay codes (CONFIG.PAY_CODES) come
 * from its config, its type (1 SMS, 2 online) from the gateway's TYPE.
 */
package com.obravan.standin;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.obravan.payment.GWConstants;
import com.obravan.payment.OrderInfo;
import com.obravan.payment.OrderListener;
import com.obravan.payment.PaymentGateway;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONObject;

public class BillingStandInGateway extends PaymentGateway {

    private static final LinkedList<Integer> NEXT_ANSWERS = new LinkedList<Integer>();

    /** The answers the next payments get, in order (GWConstants.SUCCESS, FAIL, SESSION_EXPIRED ...); afterwards unpaid. */
    public static void answerNext(int... statuses) {
        synchronized (NEXT_ANSWERS) {
            NEXT_ANSWERS.clear();
            for (int status : statuses) {
                NEXT_ANSWERS.add(status);
            }
        }
    }

    private static int takeAnswer() {
        synchronized (NEXT_ANSWERS) {
            return NEXT_ANSWERS.isEmpty() ? GWConstants.CANCEL : NEXT_ANSWERS.removeFirst();
        }
    }

    @Override
    public int getID() {
        return _config.optInt("ID", 0);
    }

    @Override
    public int getPayConfirmMode() {
        return _config.optInt("CONFIRM_MODE", 0);
    }

    @Override
    public int checkPayCode(String paycode) {
        return !TextUtils.isEmpty(paycode) && Arrays.asList(_config.optString("PAY_CODES").split(",")).contains(paycode) ? 1 : -1;
    }

    @Override
    public boolean shouldCheckNetBeforePay() {
        return getType() == 2;
    }

    @Override
    public boolean isPaymentGatewayAvailable(JSONObject config) {
        return config != null && config.optInt("ID", 0) > 0;
    }

    @Override
    public boolean isPaymentGatewayReadyForService() {
        return true;
    }

    @Override
    public int startPay(final OrderInfo orderInfo) {
        Log.d(TAG, "Billing stand-in " + getID() + " start pay => " + orderInfo);
        getOrderId(orderInfo.orderId, orderInfo.payAmount, orderInfo.uidStr, orderInfo.itemName, filterItemId(orderInfo.itemId),
                null, new OrderListener() {
                    public void onOrder(String orderId, String gameOrderId, double payMoney, String uidStr, String itemName,
                                        String itemId, HashMap<String, Object> map) {
                        Log.d(TAG, "Billing stand-in " + getID() + " order => " + orderId + " for " + gameOrderId);
                        answer(takeAnswer(), orderInfo);
                    }

                    public void onError(int statusCode) {
                        answer(GWConstants.FAIL, orderInfo);
                    }
                });
        return 0;
    }

    // the billing service answers on the main thread, as the pay SDKs do
    private void answer(final int status, final OrderInfo orderInfo) {
        Log.d(TAG, "Billing stand-in " + getID() + " answers " + status);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                _callback.onFinished(status, getID(), orderInfo);
            }
        });
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }
}
