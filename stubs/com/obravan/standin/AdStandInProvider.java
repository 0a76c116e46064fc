/*
 * Stand-in for an ad network SDK (one per obravan.json AD.PROVIDERS entry, its id from that entry's ID).
 * An ad type is available once initAd's online config enabled it (flag > 0). Showing adds a plain placeholder
 * view (tagged "ad:<id>:<type>") to the game's frame layout and reports EVENT_SHOW; tapping it reports
 * EVENT_CLICK; hiding/closing removes it and reports EVENT_CLOSE (a reward ad first EVENT_REWARD).
 * Visibility and sizes ("width,height" in game design units) are answered from its placeholders.
 * The user protocol is a dialog whose answer is the status ("1" agreed, "0" not).
 * The one-second ticks it receives are counted in UPDATES (by id).
 */
package com.obravan.standin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obravan.app.GameActivity;
import com.obravan.plugins.ad.ADManager;
import com.obravan.plugins.ad.ADProvider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AdStandInProvider extends ADProvider {

    /** The one-second ticks (onUpdate) each provider received, by provider id. */
    public static final Map<Integer, Integer> UPDATES = new ConcurrentHashMap<>();

    private static final int BANNER_WIDTH = 640;
    private static final int BANNER_HEIGHT = 100;
    private static final int NATIVE_WIDTH = 600;
    private static final int NATIVE_HEIGHT = 400;
    private static final int FLOAT_SIZE = 120;

    private final Map<Integer, View> _placeholders = new ConcurrentHashMap<>();
    private volatile String _protocolStatus = "0";

    @Override
    public int getId() {
        return getConfig() == null ? 0 : getConfig().optInt("ID", 0);
    }

    @Override
    public int isAdAvailable(GameActivity activity, int adType) {
        return getConfigOnline() != null && getConfigOnline().getAdFlag(adType) > 0 ? 1 : 0;
    }

    @Override
    public int isAdVisible(GameActivity activity, int adType, int position) {
        return _placeholders.containsKey(adType) ? 1 : 0;
    }

    @Override
    public int showFloatingAd(GameActivity activity) {
        return show(activity, TYPE_FLOAT, FLOAT_SIZE, FLOAT_SIZE, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
    }

    @Override
    public int hideFloatingAd(GameActivity activity) {
        return hide(activity, TYPE_FLOAT);
    }

    @Override
    public String getBannerAdSize(GameActivity activity) {
        return isAdAvailable(activity, TYPE_BANNER) > 0 ? BANNER_WIDTH + "," + BANNER_HEIGHT : null;
    }

    @Override
    public int showBannerAd(GameActivity activity, int align, int offsetX, int offsetY, int marginTop, int marginLeft, int marginBottom, int marginRight) {
        return show(activity, TYPE_BANNER, BANNER_WIDTH, BANNER_HEIGHT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }

    @Override
    public int closeBannerAd(GameActivity activity, int closeButtonPosition) {
        return hide(activity, TYPE_BANNER);
    }

    @Override
    public String getNativeAdSize(GameActivity activity) {
        return isAdAvailable(activity, TYPE_NATIVE) > 0 ? NATIVE_WIDTH + "," + NATIVE_HEIGHT : null;
    }

    @Override
    public int showNativeAd(GameActivity activity, int align, int offsetX, int offsetY, int marginTop, int marginLeft, int marginBottom, int marginRight) {
        return show(activity, TYPE_NATIVE, NATIVE_WIDTH, NATIVE_HEIGHT, Gravity.CENTER);
    }

    @Override
    public int closeNativeAd(GameActivity activity, int closeButtonPosition) {
        return hide(activity, TYPE_NATIVE);
    }

    @Override
    public int showInterstitialAd(GameActivity activity) {
        return show(activity, TYPE_INTERSTITIAL, 0, 0, Gravity.CENTER);
    }

    @Override
    public int hideInterstitialAd(GameActivity activity) {
        return hide(activity, TYPE_INTERSTITIAL);
    }

    @Override
    public int showRewardAd(GameActivity activity) {
        return show(activity, TYPE_REWARD, 0, 0, Gravity.CENTER);
    }

    @Override
    public int hideRewardAd(GameActivity activity) {
        return hide(activity, TYPE_REWARD);
    }

    @Override
    public int showUserProtocol(final GameActivity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle("广告服务用户协议")
                        .setMessage("广告服务 " + getId() + " 将根据您的设备信息展示广告。")
                        .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                _protocolStatus = "1";
                            }
                        })
                        .setNegativeButton("不同意", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                _protocolStatus = "0";
                            }
                        })
                        .show();
            }
        });
        return 1;
    }

    @Override
    public String getUserProtocolStatus(GameActivity activity) {
        return _protocolStatus;
    }

    @Override
    public int onUpdate(GameActivity activity) {
        UPDATES.merge(getId(), 1, Integer::sum);
        return 1;
    }

    private int show(final GameActivity activity, final int adType, int width, int height, int gravity) {
        final String adId = "standin_" + adType;
        if (isAdAvailable(activity, adType) <= 0) {
            ADManager.getInstance().logAdError(adType, getId(), adId, ERROR_NO_AD, 0, "ad type not enabled");
            return 0;
        }
        if (_placeholders.containsKey(adType)) {
            return 1;
        }
        FrameLayout frame = activity.getFrameLayout();
        float scale = frame.getWidth() > 0 ? frame.getWidth() / (float) ADManager.GAME_DESIGN_WIDTH : 1f;
        final TextView view = new TextView(activity);
        view.setTag("ad:" + getId() + ":" + adType);
        view.setText("AD " + getId() + " / " + adType);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(Color.argb(200, 90, 90, 90));
        view.setTextColor(Color.WHITE);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ADManager.getInstance().onAdEvent(adType, EVENT_CLICK, getId(), adId, null);
            }
        });
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                width > 0 ? (int) (width * scale) : ViewGroup.LayoutParams.MATCH_PARENT,
                height > 0 ? (int) (height * scale) : ViewGroup.LayoutParams.MATCH_PARENT, gravity);
        _placeholders.put(adType, view);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.getFrameLayout().addView(view, params);
                Log.d(TAG, "Stand-in ad shown => " + getId() + " : " + adType);
                ADManager.getInstance().onAdEvent(adType, EVENT_SHOW, getId(), adId, null);
            }
        });
        return 1;
    }

    private int hide(final GameActivity activity, final int adType) {
        final View view = _placeholders.remove(adType);
        if (view == null) {
            return 0;
        }
        final String adId = "standin_" + adType;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.getFrameLayout().removeView(view);
                Log.d(TAG, "Stand-in ad closed => " + getId() + " : " + adType);
                if (adType == TYPE_REWARD) {
                    ADManager.getInstance().onAdEvent(adType, EVENT_REWARD, getId(), adId, null);
                }
                ADManager.getInstance().onAdEvent(adType, EVENT_CLOSE, getId(), adId, null);
            }
        });
        return 1;
    }
}
