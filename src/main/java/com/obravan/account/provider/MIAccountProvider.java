/*
 * Logs in through the MI SDK before game validation. onApplicationCreate reads APP_ID and APP_KEY
 * from the CONFIG object and initialises the SDK, and the activity hooks forward lifecycle events
 * to it. startLogin normalises the credentials and maps the login mode, then either validates
 * directly in mode 3 or runs miLogin, whose callback stores the MI uid and session id before
 * starting validation. doValidate sends all stored fields to Api.validate, and a non-empty session
 * later routes exit through the SDK.
 */
package com.obravan.account.provider;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.obravan.account.AccountProvider;
import com.obravan.app.BaseGame;
import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;
import com.obravan.app.IExitCallback;
import com.obravan.net.Api;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;
import com.xiaomi.gamecenter.sdk.OnInitProcessListener;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppType;
import com.xiaomi.gamecenter.sdk.entry.ScreenOrientation;

import java.util.List;

/**
 * 
 * @filename MIAccountProvider
 * @description AccountProvider for MI
 * 
 */

public class MIAccountProvider extends AccountProvider {
	private static final String TAG = "ENJOY_GAME";
	/**
	 * Set only after Init returns without throwing; nothing here resets it.
	 */
	public static boolean SDK_INITED = false;

	private String mSessionID = "";
	private String mMemberId = "";
	private String mMiUID = "";
	private String mUserName = "";
	private String mPassword = "";
	/**
	 * Stays null until onApplicationCreate; doValidate passes it where GameAccountProvider passes
	 * the channel ID.
	 */
	private String MI_APP_ID = null;

	/**
	 * Overwritten on every startLogin call.
	 */
	private int mValidateMode = 1;

	@Override
	public void onApplicationCreate(GameApplication application) {
		try {
			// A missing CONFIG object or key throws here and is rethrown below as
			// IllegalArgumentException, so the failure propagates out of onApplicationCreate.
			MI_APP_ID = getConfig().getJSONObject("CONFIG").getString("APP_ID");
			String MI_APP_KEY = getConfig().getJSONObject("CONFIG").getString("APP_KEY");

			MiAppInfo appInfo = new MiAppInfo();
			appInfo.setAppId(MI_APP_ID);
			appInfo.setAppKey(MI_APP_KEY);
			appInfo.setAppType(MiAppType.online);
			appInfo.setOrientation(ScreenOrientation.horizontal);

			MiCommplatform.Init(application, appInfo, new OnInitProcessListener() {
				@Override
				public void onMiSplashEnd() {
					Log.d(TAG, "MI SDK Splash End.");
				}

				@Override
				public void finishInitProcess(List<String> conflictActivities, int miCommplatformVer) {
					Log.d(TAG, "MI SDK Init Finished.");
				}
			});
			Log.d(TAG, "MI SDK Inited => " + MI_APP_ID);
			// Set as soon as Init returns, not from finishInitProcess.
			SDK_INITED = true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalArgumentException("MI SDK Init Error : " + e.getMessage());
		}
	}

	@Override
	public void onActivityCreate(GameActivity activity, Bundle savedInstanceState) {
		super.onActivityCreate(activity, savedInstanceState);
		MiCommplatform.getInstance().onMainActivityCreate(activity);	
	}
	
	@Override
	public void onActivityDestroy(GameActivity activity) {
		super.onActivityDestroy(activity);
		MiCommplatform.getInstance().onMainActivityDestory();
	}
	

	@Override
	public void doValidate(GameActivity activity) {
		// The session id and MI uid are still "" in mode 3, or in any mode before the MI login
		// succeeds.
		Api.validate(activity.getApplicationContext(), new BaseGame.MyApiRequestListener(), mUserName, mMemberId, mPassword, MI_APP_ID, mValidateMode, mSessionID, mMiUID);
	}

	@Override
	public void startLogin(GameActivity activity, String mMemberId, String mUserName, String mPassword, int loginMode) {
		Log.d(TAG, "Start MI Login => " + loginMode + " : " + mMemberId + "," + mUserName);
		// A non-numeric or overflowing id leaves 0, which the next step turns into "".
		int memberId = 0;
		if (!TextUtils.isEmpty(mMemberId)) {
			try {
				memberId = Integer.parseInt(mMemberId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Clears any session from an earlier login so it is neither sent in the next validation
		// nor used to route exit.
		this.mSessionID = "";
		// Only ids above 10000 are kept: "10001" stays, while "10000" or "abc" become "".
		this.mMemberId = (memberId > 10000 ? String.valueOf(memberId) : "");
		this.mUserName = (mUserName == null ? "" : mUserName.trim());
		this.mPassword = (mPassword == null ? "" : mPassword.trim());
		// login mode 4 is validated as mode 1
		this.mValidateMode = (loginMode == 4 ? 1 : loginMode);

		// mode 3 validates directly without the MI login
		if (loginMode == 3) {
			GameActivity.startValidate();
			return;
		}
		
		Log.d(TAG, "MI SDK Start Login");
		MiCommplatform.getInstance().miLogin(getActivity(), new OnLoginProcessListener() {
			@Override
			public void finishLoginProcess(int code, MiAccountInfo info) {
				Log.d(TAG, "MI LoginCallback Code = " + code);

				// Return code -12 is a user cancel, reported to the game as login error 2.
				switch (code) {
				case -12:
					Log.d(TAG, "MI LoginCallback, User cancel.");
					GameActivity.luaCallbackLoginError(2);
					break;

				case 0:
					// The account info is read only on the success code.
					mMiUID = String.valueOf(info.getUid());
					Log.d(TAG, "MI User Login Success, UserID = " + mMiUID);

					mSessionID = info.getSessionId();
					// An empty session id is treated as a failed login even though the SDK
					// reported success.
					if (!TextUtils.isEmpty(mSessionID)) {
						Log.d(TAG, "MI Session ID received");
						GameActivity.startValidate();
					} else {
						mSessionID = "";
						Log.e(TAG, "get access_token failed!");
						GameActivity.luaCallbackLoginError(2);
					}
					break;
				// This code is ignored: neither validation nor an error callback follows.
				case -18006:
					break;
				default:
					mSessionID = "";
					Log.e(TAG, "MI Login failed!");
					GameActivity.luaCallbackLoginError(2);
					break;
				}
			}
		});
	}

	@Override
	public void doGameExit(GameActivity activity, final IExitCallback exitCallback) {
		// The SDK exit flow is used only after a successful MI login set a session id.
		if (!TextUtils.isEmpty(mSessionID)) {
			Log.d(TAG, "MI SDK Exiting... ");
			MiCommplatform.getInstance().miAppExit(activity, new OnExitListner() {
				@Override
				public void onExit(int code) {
					Log.d(TAG, "MI SDK Exit Code : " + code);
					switch (code) {
					// Only 10001 confirms the exit; -1 does nothing and any other code cancels.
					case 10001:
						exitCallback.onExit(true);
						break;
					case -1:
						break;
					default:
						exitCallback.onCancel();
						break;
					}
				}
			});
		} else {
			// Without an MI session, exit is confirmed immediately.
			exitCallback.onExit(true);
		}
	}
}
