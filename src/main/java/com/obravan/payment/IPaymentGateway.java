/*
 * Contract for one payment channel, which is set up with the application, activity, type, JSON
 * config and result callback. It reports its channel id, id, type, confirm mode and readiness, and
 * starts payment for an OrderInfo. It also receives activity events (result, new intent, resume,
 * pause, destroy, window attach) and exit requests from the host.
 */
package com.obravan.payment;

import android.content.Intent;

import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;
import com.obravan.app.IExitCallback;

import org.json.JSONObject;

public interface IPaymentGateway {
	public abstract void init(GameApplication application, GameActivity activity, int type, JSONObject config, IPaymentCallback callback);
	public abstract String getChannelId();
	public abstract int getID();
	public abstract int getType();
	public abstract int getPayConfirmMode();
	public abstract int checkPayCode(String paycode);
	public abstract boolean shouldCheckNetBeforePay();
	/**
	 * Takes a config, unlike isPaymentGatewayReadyForService, so availability is judged from the
	 * config passed in rather than stored state.
	 */
	public abstract boolean isPaymentGatewayAvailable(JSONObject config);
	public abstract boolean isPaymentGatewayReadyForService();
	public abstract int startPay(OrderInfo orderInfo);
	public abstract void onAttachedToWindow();
	public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
	public abstract void onNewIntent(Intent intent);
	public abstract void onResume();
	public abstract void onPause();
	public abstract void onDestroy();
	public abstract void exit();
	public abstract void exitWithUI(IExitCallback callback);
}
