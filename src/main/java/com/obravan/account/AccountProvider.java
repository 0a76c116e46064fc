package com.obravan.account;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;

import org.json.JSONObject;

/**
 *
 * @filename AccountProvider
 * @description AccountProvider 基类：保存配置及当前Activity，其余接口为缺省实现
 *
 */
public abstract class AccountProvider implements IAccountProvider {
    private static final String TAG = "ENJOY_GAME";

    private JSONObject _config = null;
    private GameActivity _activity = null;

    public JSONObject getConfig() {
        return _config;
    }

    public GameActivity getActivity() {
        return _activity;
    }

    @Override
    public void init(GameApplication game, JSONObject extData) {
        _config = extData;
    }

    @Override
    public void checkForUpdate(GameActivity activity) {
        Log.d(TAG, "Account Provider checkForUpdate: no channel update");
    }

    @Override
    public AccountInfo getSDKAccountInfo() {
        return null;
    }

    @Override
    public int cleanUp() {
        return 0;
    }

    @Override
    public void reportUserInfo(GameActivity activity, String info) {
    }

    @Override
    public void callExtendInfoSubmit(GameActivity gameActivity, String userid, String username, String roleid, String rolename, String rolelevel, String partytype) {
    }

    @Override
    public boolean isMoreGamesEnabled() {
        return false;
    }

    @Override
    public void viewMoreGames(GameActivity activity) {
    }

    /**
     * 游戏自身的实名制：当前玩家的绑定状态（-1 未知，0 未绑定，1 已绑定）
     */
    @Override
    public int checkRealNameAuth(GameActivity activity, String account) {
        return activity.getRealNameManager().getRealNameBindingStatus();
    }

    /**
     * 游戏自身的实名制：为玩家打开实名认证对话框
     * @return 1 already bound, 0 dialog shown, -1 invalid player id
     */
    @Override
    public int startRealNameAuth(final GameActivity activity, String account) {
        final RealNameManager manager = activity.getRealNameManager();
        if (manager.getRealNameBindingStatus() == RealNameManager.STATUS_ALREADY_BINDING) {
            return 1;
        }
        int uid = 0;
        try {
            uid = Integer.parseInt(account.trim());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (uid < 10000) {
            Log.e(TAG, "RealName Auth => Invalid UID : " + account);
            return -1;
        }
        final int memberId = uid;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new RealNameDialog(activity, memberId, new RealNameSubmitCallback() {
                    @Override
                    public void callback(int status, String msg) {
                        Log.d(TAG, "RealName Auth => " + status);
                        if (status == RealNameManager.STATUS_ALREADY_BINDING) {
                            manager.setRealNameBindingStatus(RealNameManager.STATUS_ALREADY_BINDING);
                        }
                    }
                }).show();
            }
        });
        return 0;
    }

    /**
     * 没有自己的游戏中心时，重新验证当前帐号，结果经登录回调或 SDKShowCenterCallBack 通知游戏
     */
    @Override
    public void startGameCenter(GameActivity activity) {
        GameActivity.startValidate();
    }

    @Override
    public void onActivityRequestPermissionsResult(GameActivity activity, int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void share(String subject, String content, String url, String imageurl, String flag) {
    }

    @Override
    public void onApplicationCreate(GameApplication application) {
    }

    @Override
    public void onApplicationAttachBaseContext(GameApplication application, Context base) {
    }

    @Override
    public void onApplicationTrimMemory(GameApplication application, int level) {
    }

    @Override
    public void onApplicationConfigurationChanged(GameApplication application, Configuration newConfig) {
    }

    @Override
    public void onApplicationLowMemory(GameApplication application) {
    }

    @Override
    public void onApplicationTerminate(GameApplication application) {
    }

    @Override
    public void onAttachedToWindow(GameActivity activity) {
    }

    @Override
    public void onActivityCreate(GameActivity activity, Bundle savedInstanceState) {
        _activity = activity;
    }

    @Override
    public void onActivityStart(GameActivity activity) {
    }

    @Override
    public void onActivityResume(GameActivity activity) {
    }

    @Override
    public void onActivityPause(GameActivity activity) {
    }

    @Override
    public void onActivityStop(GameActivity activity) {
    }

    @Override
    public void onActivityDestroy(GameActivity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(GameActivity activity, Bundle outState) {
    }

    @Override
    public void onActivityRestoreInstanceState(GameActivity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityRestart(GameActivity activity) {
    }

    @Override
    public void onActivityNewIntent(GameActivity activity, Intent intent) {
    }

    @Override
    public void onActivityConfigurationChanged(GameActivity activity, Configuration newConfig) {
    }

    @Override
    public boolean onActivityBackPressed(GameActivity activity) {
        return false;
    }

    @Override
    public void onActivityResult(GameActivity activity, int requestCode, int resultCode, Intent data) {
    }
}
