/*
 * Base class for gateways that stores what init receives in protected fields for subclasses to
 * read. getChannelId delegates to the PaymentManager singleton. getOrderId asks the server for an
 * order through Api.getOrder and passes the response or error code to an OrderListener. The
 * activity hooks and both exit methods do nothing, and checkPayCode returns -1. getID, startPay
 * and the remaining interface methods are left to subclasses.
 */
package com.obravan.payment;

import android.content.Intent;
import android.util.Log;

import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;
import com.obravan.app.IExitCallback;
import com.obravan.net.Api;
import com.obravan.sdk.common.net.ApiRequestListener;

import java.util.HashMap;

import org.json.JSONObject;

public abstract class PaymentGateway implements IPaymentGateway {

	protected static final String TAG = "ENJOY_PAY";
	protected GameApplication _application = null;
	protected GameActivity _activity = null;
	protected JSONObject _config = null;
	protected int _type = 0;
	protected IPaymentCallback _callback = null;

	/**
	 * Must run before getOrderId, which passes _application and getID() to Api.getOrder.
	 */
	public void init(GameApplication application, GameActivity activity, int type, JSONObject config, IPaymentCallback callback) {
		_application = application;
		_activity = activity;
		_type = type;
		_config = config;
		_callback = callback;
	}

	public int getType() {
		return _type;
	}

	public String getChannelId() {
		return PaymentManager.getInstance().getChannelId();
	}

	// strips a leading "lang" prefix from the item id
	protected String filterItemId(String sourcItemId){
		String destItemId = sourcItemId;
		// A null id throws NullPointerException; for example "lang12" becomes "12" and "gem" is
		// returned unchanged.
		if(sourcItemId.startsWith("lang")){
			destItemId = sourcItemId.substring(4);
		}
		return  destItemId;
	}

	protected void getOrderId(final String gameOrderId, final double payMoney, final String uidStr, final String itemName, final String itemId, HashMap<String,String> args, 
							final OrderListener orderListener) {
		
		Api.getOrder(_application, getID(), new ApiRequestListener() {			
			public boolean onSuccess(int action, Object result) {
				Log.d(TAG, "***********startPay****************");
				@SuppressWarnings("unchecked")
				HashMap<String, Object> ret = (HashMap<String, Object>) result;
				String orderId = (String) ret.get("oid");	
				// The whole response map is forwarded, so listeners can read fields beyond "oid".
				orderListener.onOrder(orderId, gameOrderId, payMoney, uidStr, itemName, itemId, ret);
				return true;
			}
			
			public boolean onError(int action, int errorCode) {
				Log.e(TAG, "********GetOrder Fail, statusCode = " + errorCode);
				orderListener.onError(errorCode);
				return true;
			}
		}, gameOrderId, itemId, itemName, payMoney, args);
	}
	
	
	/**
	 * Returns -1 for every paycode unless a subclass overrides it.
	 */
	public int checkPayCode(String paycode) {	
		return -1;
	}

	public void onAttachedToWindow() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {		
	}

	public void onNewIntent(Intent intent) {		
	}

	public void exit(){
	}

	public void exitWithUI(IExitCallback callback){
	}
	
}
