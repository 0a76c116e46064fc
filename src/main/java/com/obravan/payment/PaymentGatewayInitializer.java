/*
 * Base initializer that only keeps the JSON config given to setConfig and returns it from
 * getConfig. The three lifecycle hooks do nothing, so subclasses override just the ones they need.
 */
package com.obravan.payment;

import android.content.Context;
import android.os.Bundle;

import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;

import org.json.JSONObject;

public class PaymentGatewayInitializer implements IPaymentGatewayInitializer {
	private JSONObject _config = null;
	
	public void setConfig(JSONObject config) {
		_config = config;
	}
	
	public JSONObject getConfig() {
		return _config;
	}	
	
	public void onApplicationAttachBaseContext(GameApplication application, Context base) {
	}

	public void onApplicationCreate(GameApplication application) {
	}
	
	public void onActivityCreate(GameActivity activity, Bundle savedInstanceState) {
	}

}
