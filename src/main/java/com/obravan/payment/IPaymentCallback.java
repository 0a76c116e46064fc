/*
 * Receives the status and gateway id when an order finishes.
 */
package com.obravan.payment;

public interface IPaymentCallback {
	public abstract void onFinished(int status, int gatewayId, OrderInfo orderInfo);
}
