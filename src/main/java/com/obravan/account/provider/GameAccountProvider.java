/*
 * Logs in with no third-party SDK. startLogin stores null-safe trimmed credentials and calls
 * GameActivity.startValidate, and doValidate sends those stored values with the channel ID and a
 * fixed mode to Api.validate. Exit is confirmed at once.
 */
package com.obravan.account.provider;

import android.util.Log;

import com.obravan.account.AccountProvider;
import com.obravan.app.BaseGame;
import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;
import com.obravan.app.IExitCallback;
import com.obravan.net.Api;

/**
 * 
 * @filename GameAccountProvider
 * @description Default game AccountProvider
 * 
 */

public class GameAccountProvider extends AccountProvider {
	private static final String TAG = "ENJOY_GAME";
	/**
	 * Fixed mode sent on every validation; the loginMode passed to startLogin is only logged.
	 */
	private final int mValidateMode = 999;
	private String mMemberId = "";
	private String mUserName = "";
	private String mPassword = "";
	
	@Override
	public void onApplicationCreate(GameApplication application) {
		Log.d(TAG, "Wonder Game Account Provider onApplicationCreate");
	}

	@Override
	public void doValidate(GameActivity activity) {
		Log.d(TAG, "Wonder Game Account Provider Validate");
		Api.validate(activity.getApplicationContext(), new BaseGame.MyApiRequestListener(), mUserName, mMemberId, mPassword, GameActivity.getChannelID(), mValidateMode);
	}

	@Override
	public void startLogin(GameActivity activity, String mMemberId, String mUserName, String mPassword, int loginMode) {
		Log.d(TAG, "Wonder Game Account Provider StartLogin => " + loginMode + " : " + mMemberId + "," + mUserName);
		
		// Null becomes "" so Api.validate never receives null; until startLogin runs all three
		// fields are "".
		this.mMemberId = (mMemberId == null ? "" : mMemberId.trim());
		this.mUserName = (mUserName == null ? "" : mUserName.trim());
		this.mPassword = (mPassword == null ? "" : mPassword.trim());
			
		GameActivity.startValidate();
	}

	@Override
	public void doGameExit(GameActivity activity, final IExitCallback exitCallback) {
		Log.d(TAG, "Wonder Game Exit Called");
		// With no callback, the exit request is dropped silently.
		if (exitCallback != null) {
			exitCallback.onExit(true);
		}
	}
}
