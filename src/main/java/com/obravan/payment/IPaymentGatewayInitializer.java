/*
 * Hooks that let a gateway run setup when the application attaches its base context, when the
 * application is created and when the activity is created, plus a setter for its JSON config.
 */
package com.obravan.payment;

import android.content.Context;
import android.os.Bundle;

import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;

import org.json.JSONObject;

public interface IPaymentGatewayInitializer {
	public abstract void setConfig(JSONObject config);
	public abstract void onApplicationAttachBaseContext(GameApplication application, Context base);
	public abstract void onApplicationCreate(GameApplication application);
	public abstract void onActivityCreate(GameActivity activity, Bundle savedInstanceState);
}
