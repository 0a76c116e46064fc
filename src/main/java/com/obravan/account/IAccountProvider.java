/*
 * Contract for an account SDK adapter. It covers setup and login, update and validation checks,
 * game exit and cleanup, reporting user and role data, more-games marketing, real-name checks, a
 * game center, permission results and sharing. It also receives forwarded Application and Activity
 * lifecycle callbacks, so the game shell can route each platform event to the adapter.
 */
package com.obravan.account;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;
import com.obravan.app.IExitCallback;

import org.json.JSONObject;

public interface IAccountProvider {

    /* Account */
    void init(GameApplication game, JSONObject extData);
    /**
     * Takes the raw credentials and a loginMode selector; the result is read later through
     * getSDKAccountInfo.
     */
    void startLogin(GameActivity activity, String memberId, String userName, String password, int loginMode);
    void checkForUpdate(GameActivity activity);
    void doValidate(GameActivity activity);
    AccountInfo getSDKAccountInfo();
    /**
     * Completion is reported through exitCallback rather than a return value.
     */
    void doGameExit(GameActivity context, IExitCallback exitCallback);
    int cleanUp();

    /* To be called on game process */
    void reportUserInfo(GameActivity activity, String info);
    /**
     * All role fields are passed as strings, including rolelevel.
     */
    void callExtendInfoSubmit(GameActivity gameActivity, String userid, String username, String roleid, String rolename, String rolelevel, String partytype);

    /* Marketing */
    boolean isMoreGamesEnabled();
    void viewMoreGames(GameActivity activity);

    /* Real name verification */
    int checkRealNameAuth(GameActivity activity, String account);
    int startRealNameAuth(GameActivity activity, String account);

    /* Game center */
    void startGameCenter(GameActivity activity);

    /* Permissions */
    void onActivityRequestPermissionsResult(GameActivity activity, int requestCode, String[] permissions, int[] grantResults);

    /* Share content */
    void share(String subject, String content, String url, String imageurl, String flag);

    /* Callbacks from Application and Activity's lifecycle events */
    void onApplicationCreate(GameApplication application);
    void onApplicationAttachBaseContext(GameApplication application, Context base);
    void onApplicationTrimMemory(GameApplication application, int level);
    void onApplicationConfigurationChanged(GameApplication application, Configuration newConfig);
    void onApplicationLowMemory(GameApplication application);
    void onApplicationTerminate(GameApplication application);

    void onAttachedToWindow(GameActivity activity);
    void onActivityCreate(GameActivity activity, Bundle savedInstanceState);
    void onActivityStart(GameActivity activity);
    void onActivityResume(GameActivity activity);
    void onActivityPause(GameActivity activity);
    void onActivityStop(GameActivity activity);
    void onActivityDestroy(GameActivity activity);
    void onActivitySaveInstanceState(GameActivity activity, Bundle outState);
    void onActivityRestoreInstanceState(GameActivity activity, Bundle savedInstanceState);
    void onActivityRestart(GameActivity activity);
    void onActivityNewIntent(GameActivity activity, Intent intent);
    void onActivityConfigurationChanged(GameActivity activity, Configuration newConfig);

    /**
     * Returns a boolean so the activity can tell whether the adapter took the back press.
     */
    boolean onActivityBackPressed(GameActivity activity);
    void onActivityResult(GameActivity activity, int requestCode, int resultCode, Intent data);
}
