/*
 * Forwards the start and end of a payment to the AnalyticsManager singleton, taking order id,
 * amount, item id and item name from the OrderInfo. logPayEnd also passes the final status.
 */
package com.obravan.payment;

import android.app.Activity;

import com.obravan.plugins.analytics.AnalyticsManager;

public class PaymentLogger {
	public static void logPayStart(Activity activity, OrderInfo orderInfo, String channelId, int gwId) {
		AnalyticsManager.getInstance().onPaymentStart(activity, channelId, orderInfo.orderId, orderInfo.payAmount, 
				orderInfo.itemId, orderInfo.itemName, gwId);
	}
	
	/**
	 * Takes gwId before channelId, the reverse of logPayStart, though both pass channelId first to
	 * AnalyticsManager.
	 */
	public static void logPayEnd(Activity activity, OrderInfo orderInfo, int gwId, String channelId, int status) {
		AnalyticsManager.getInstance().onPaymentEnd(activity, channelId, orderInfo.orderId, orderInfo.payAmount, 
				orderInfo.itemId, orderInfo.itemName, gwId, status);
	}
}
