package com.obravan.account;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.obravan.account.provider.GameAccountProvider;
import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;
import com.obravan.app.IExitCallback;
import com.obravan.config.ConfigManager;
import com.obravan.sdk.common.utils.BaseUtils;

import org.json.JSONObject;

/**
 *
 * @filename AccountManager
 * @description 帐号管理：按 obravan.json 的 ACCOUNT 配置创建 AccountProvider 并转发所有调用
 *
 */
public class AccountManager {
    private static final String TAG = "ENJOY_GAME";

    private static final AccountManager _instance = new AccountManager();

    public static AccountManager getInstance() {
        return _instance;
    }

    private IAccountProvider _provider = null;
    private Context _context = null;

    /* Application lifecycle: the provider is created from the config at the application's first call */
    public void onApplicationAttachBaseContext(GameApplication application, Context base) {
        _context = application;
        try {
            JSONObject rootConfig = ConfigManager.getConfig(application);
            JSONObject config = rootConfig.optJSONObject("ACCOUNT");
            if (config == null) {
                Log.w(TAG, "No Account Provider Defined, using GameAccountProvider.");
                config = new JSONObject();
            }
            String className = config.optString("CLASS", GameAccountProvider.class.getName());
            _provider = (IAccountProvider) (Class.forName(className).newInstance());
            _provider.init(application, config);
            Log.d(TAG, "Account Provider Initialized => " + className);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "Account Config Error => " + ex.getMessage(), ex);
            throw new IllegalArgumentException("Account Config Error : " + ex.getMessage());
        }
        _provider.onApplicationAttachBaseContext(application, base);
    }

    public void onApplicationCreate(GameApplication application) {
        _provider.onApplicationCreate(application);
    }

    public void onApplicationLowMemory(GameApplication application) {
        _provider.onApplicationLowMemory(application);
    }

    public void onApplicationTrimMemory(GameApplication application, int level) {
        _provider.onApplicationTrimMemory(application, level);
    }

    public void onApplicationConfigurationChanged(GameApplication application, Configuration newConfig) {
        _provider.onApplicationConfigurationChanged(application, newConfig);
    }

    public boolean isGuestMode() {
        return BaseUtils.isGuestMode(_context);
    }

    /* Account */
    public void startLogin(GameActivity activity, String memberId, String userName, String password, int loginMode) {
        _provider.startLogin(activity, memberId, userName, password, loginMode);
    }

    public void validate(GameActivity activity) {
        _provider.doValidate(activity);
    }

    public AccountInfo getSDKAccountInfo() {
        return _provider.getSDKAccountInfo();
    }

    public void startGameCenter(GameActivity activity) {
        _provider.startGameCenter(activity);
    }

    public void checkForUpdate(GameActivity activity) {
        _provider.checkForUpdate(activity);
    }

    public void doGameExit(GameActivity activity, IExitCallback exitCallback) {
        _provider.doGameExit(activity, exitCallback);
    }

    public int cleanUp() {
        return _provider.cleanUp();
    }

    public void reportUserInfo(GameActivity activity, String info) {
        _provider.reportUserInfo(activity, info);
    }

    public void callExtendInfoSubmit(GameActivity activity, String userid, String username, String roleid, String rolename, String rolelevel, String partytype) {
        _provider.callExtendInfoSubmit(activity, userid, username, roleid, rolename, rolelevel, partytype);
    }

    public boolean isMoreGamesEnabled() {
        return _provider.isMoreGamesEnabled();
    }

    public void viewMoreGames(GameActivity activity) {
        _provider.viewMoreGames(activity);
    }

    public void share(String subject, String content, String url, String imageurl, String flag) {
        _provider.share(subject, content, url, imageurl, flag);
    }

    public int checkRealNameAuth(GameActivity activity, String account) {
        return _provider.checkRealNameAuth(activity, account);
    }

    public int startRealNameAuth(GameActivity activity, String account) {
        return _provider.startRealNameAuth(activity, account);
    }

    /* Activity lifecycle */
    public void onActivityCreate(GameActivity activity, Bundle savedInstanceState) {
        _provider.onActivityCreate(activity, savedInstanceState);
    }

    public void onActivityStart(GameActivity activity) {
        _provider.onActivityStart(activity);
    }

    public void onActivityRestart(GameActivity activity) {
        _provider.onActivityRestart(activity);
    }

    public void onActivityResume(GameActivity activity) {
        _provider.onActivityResume(activity);
    }

    public void onActivityPause(GameActivity activity) {
        _provider.onActivityPause(activity);
    }

    public void onActivityStop(GameActivity activity) {
        _provider.onActivityStop(activity);
    }

    public void onActivityDestroy(GameActivity activity) {
        _provider.onActivityDestroy(activity);
    }

    public void onNewIntent(GameActivity activity, Intent intent) {
        _provider.onActivityNewIntent(activity, intent);
    }

    public void onAttachedToWindow(GameActivity activity) {
        _provider.onAttachedToWindow(activity);
    }

    public void onActivityResult(GameActivity activity, int requestCode, int resultCode, Intent data) {
        _provider.onActivityResult(activity, requestCode, resultCode, data);
    }

    public void onActivityConfigurationChanged(GameActivity activity, Configuration newConfig) {
        _provider.onActivityConfigurationChanged(activity, newConfig);
    }

    public void onActivitySaveInstanceState(GameActivity activity, Bundle outState) {
        _provider.onActivitySaveInstanceState(activity, outState);
    }

    public void onActivityRestoreInstanceState(GameActivity activity, Bundle savedInstanceState) {
        _provider.onActivityRestoreInstanceState(activity, savedInstanceState);
    }

    public boolean onActivityBackPressed(GameActivity activity) {
        return _provider.onActivityBackPressed(activity);
    }

    public void onActivityRequestPermissionsResult(GameActivity activity, int requestCode, String[] permissions, int[] grantResults) {
        _provider.onActivityRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }
}
