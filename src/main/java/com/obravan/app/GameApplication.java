/*
 * Game application that passes Android lifecycle callbacks on to plugin manager singletons and
 * exposes itself as a static singleton that tracks running time. attachBaseContext runs before
 * onCreate, so the instance and the account, payment and ad managers are set up first. onCreate
 * then initializes the HTTP client and each plugin manager in a fixed order. Memory and
 * configuration events reach only the account manager.
 */
package com.obravan.app;

import android.content.Context;
import android.content.res.Configuration;

import com.obravan.account.AccountManager;
import com.obravan.payment.PaymentManager;
import com.obravan.plugins.ad.ADManager;
import com.obravan.plugins.analytics.AnalyticsManager;
import com.obravan.plugins.feedback.FeedbackManager;
import com.obravan.plugins.ota.OTAManager;
import com.obravan.plugins.push.PushManager;
import com.obravan.plugins.share.ShareManager;
import com.obravan.sdk.common.net.OkHttpUtils;

public class GameApplication extends BaseApplication {

    /**
     * Set in both attachBaseContext and onCreate, so getInstance returns non-null from base
     * context attachment onward and null before it.
     */
    private static GameApplication _instance;

    private long startTimestamp;

    @Override
    public void onCreate() {
        super.onCreate();

        _instance = this;

        startTimestamp = System.currentTimeMillis();

        // init okhttp
        OkHttpUtils.init(this);

        OTAManager.getInstance().onApplicationCreate(this);
        AnalyticsManager.getInstance().onApplicationCreate(this);
        AccountManager.getInstance().onApplicationCreate(this);
        PaymentManager.getInstance().onApplicationCreate(this);
        FeedbackManager.getInstance().onApplicationCreate(this);
        PushManager.getInstance().onApplicationCreate(this);
        ADManager.getInstance().onApplicationCreate(this);
        ShareManager.getInstance().onApplicationCreate(this);
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        _instance = this;

        AccountManager.getInstance().onApplicationAttachBaseContext(this, base);
        PaymentManager.getInstance().onApplicationAttachBaseContext(this, base);
        ADManager.getInstance().onApplicationAttachBaseContext(this, base);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        AccountManager.getInstance().onApplicationLowMemory(this);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        AccountManager.getInstance().onApplicationTrimMemory(this, level);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        AccountManager.getInstance().onApplicationConfigurationChanged(this, newConfig);
    }

    public static GameApplication getInstance() {
        return _instance;
    }

    /**
     * Before onCreate sets startTimestamp it is 0, so an earlier call returns the full epoch time
     * in milliseconds rather than an elapsed time.
     */
    public long getRunningTime() {
        return System.currentTimeMillis() - startTimestamp;
    }

}
