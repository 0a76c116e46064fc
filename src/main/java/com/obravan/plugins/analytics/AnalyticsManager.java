/*
 * Fans analytics calls from the game out to a list of providers that are created by reflection
 * from the app config. onApplicationCreate must run first. It reads the ANALYTICS section,
 * instantiates each entry's CLASS, lets that provider set itself up with its own JSON entry, and
 * records it. Until at least one provider is recorded, every other method does nothing. After
 * that, each method passes its arguments unchanged to every provider in config order. The
 * singleton holds the provider list and the active flag for the whole process, and nothing ever
 * removes a provider.
 */
package com.obravan.plugins.analytics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.obravan.config.ConfigManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnalyticsManager {
    private static final String TAG = "ENJOY_GAME";

    /**
     * Created eagerly and reached through getInstance, so every caller that logs analytics shares
     * the same provider list and flag.
     */
    private static final AnalyticsManager _instance = new AnalyticsManager();

    public static AnalyticsManager getInstance() {
        return _instance;
    }

    /**
     * Gate for every forwarding method. It only becomes true inside onApplicationCreate, so calls
     * made before that are silently dropped.
     */
    private boolean _isActive = false;

    /**
     * Holds providers in the order their entries appear in PROVIDERS, which is also the order each
     * call reaches them. The list is filled during onApplicationCreate and only read afterwards.
     */
    private List<IAnalyticsProvider> _PROVIDERS = new ArrayList<>();

    public void onApplicationCreate(Application applcation) {
        try {
            JSONObject rootConfig = ConfigManager.getConfig(applcation);
            // A config without ANALYTICS leaves the list empty and the flag false, so every later
            // call returns at once.
            if(!rootConfig.has("ANALYTICS")) {
                Log.w(TAG, "No ANALYTICS Provider Defined.");
                return;
            }

            JSONObject config = rootConfig.getJSONObject("ANALYTICS");
            // PROVIDERS is required once ANALYTICS exists; if it is absent, getJSONArray throws
            // and the catch leaves the manager inactive.
            JSONArray providerConfigs = config.getJSONArray("PROVIDERS");
            int size = providerConfigs.length();
            for(int i=0; i<size; i++) {
                JSONObject providerConfig = providerConfigs.getJSONObject(i);
                String className = providerConfig.getString("CLASS");
                Log.d(TAG, "Analytics Provider Initializing => "+className);
                // The named class needs a public no-arg constructor and must implement
                // IAnalyticsProvider. Otherwise this throws and the loop stops at this entry.
                IAnalyticsProvider provider = (IAnalyticsProvider)(Class.forName(className).newInstance());
                // Each provider receives its own array entry rather than the whole ANALYTICS
                // object, so its settings sit beside CLASS in that entry.
                provider.onApplicationCreate(applcation, providerConfig);

                // A provider is added only after its initialization returns, so one that throws
                // during setup is never called later.
                _PROVIDERS.add(provider);
            }

            _isActive = (_PROVIDERS.size() > 0);
        } catch(Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "Analytics Config Error => "+ex.getMessage(), ex);
            // Loading is not all-or-nothing. With three entries where the second fails, the first
            // stays registered, the third is never tried, and a list size of 1 still activates the
            // manager.
            _isActive = (_PROVIDERS.size() > 0);
        }
    }

    public void onActivityCreate(Activity activity, Bundle state) {
        if(!_isActive) return;

        // A provider that throws here passes the exception to the caller, and the providers after
        // it miss this call.
        for(IAnalyticsProvider provider : _PROVIDERS) {
            provider.onActivityCreate(activity, state);
        }
    }

    public void onActivityResume(Activity activity) {
        if(!_isActive) return;

        for(IAnalyticsProvider provider : _PROVIDERS) {
            provider.onActivityResume(activity);
        }
    }

    public void onActivityPause(Activity activity) {
        if(!_isActive) return;

        for(IAnalyticsProvider provider : _PROVIDERS) {
            provider.onActivityPause(activity);
        }
    }

    public void onAppExit(Activity activity) {
        if(!_isActive) return;

        for(IAnalyticsProvider provider : _PROVIDERS) {
            provider.onAppExit(activity);
        }
    }

    public void onEvent(Activity activity, String eventName) {
        if(!_isActive) return;

        for(IAnalyticsProvider provider : _PROVIDERS) {
            provider.onEvent(activity, eventName);
        }
    }

    public void onEvent(Activity activity, String eventName, String eventValue) {
        if(!_isActive) return;

        for(IAnalyticsProvider provider : _PROVIDERS) {
            provider.onEvent(activity, eventName, eventValue);
        }
    }

    public void onEvent(Activity activity, String eventName, Map<String, String> extras) {
        if(!_isActive) return;

        for(IAnalyticsProvider provider : _PROVIDERS) {
            provider.onEvent(activity, eventName, extras);
        }
    }

    public void bonus(Activity activity, String itemId, int count, float coinCount, int triggeredBy) {
        if(!_isActive) return;

        for(IAnalyticsProvider provider : _PROVIDERS) {
            provider.bonus(activity, itemId, count, coinCount, triggeredBy);
        }
    }

    public void use(Activity activity, String itemId, int count, float coinCount) { 
        if(!_isActive) return;

        for(IAnalyticsProvider provider : _PROVIDERS) {
            provider.use(activity, itemId, count, coinCount);
        }
    }

    public void buy(Activity activity, String itemId, int count, float coinCount) {
        if(!_isActive) return;

        for(IAnalyticsProvider provider : _PROVIDERS) {
            provider.buy(activity, itemId, count, coinCount);
        }
    }

    public void startLevel(Activity activity, String levelName) {
        if(!_isActive) return;

        for(IAnalyticsProvider provider : _PROVIDERS) {
            provider.startLevel(activity, levelName);
        }
    }

    public void finishLevel(Activity activity, String levelName) {
        if(!_isActive) return;

        for(IAnalyticsProvider provider : _PROVIDERS) {
            provider.finishLevel(activity, levelName);
        }

    }

    public void failLevel(Activity activity, String levelName) {
        if(!_isActive) return;

        for(IAnalyticsProvider provider : _PROVIDERS) {
            provider.failLevel(activity, levelName);
        }
    }

    /**
     * Takes an Application rather than an Activity, so errors can be reported without an activity
     * at hand.
     */
    public void reportError(Application application, String errorContext) {
        if(!_isActive) return;

        for(IAnalyticsProvider provider : _PROVIDERS) {
            provider.reportError(application, errorContext);
        }
    }

    /**
     * Not tied to any activity; forwards the account identity to each registered provider.
     */
    public void onAccountSignIn(String accountId, String accountName) {
        if(!_isActive) return;

        for(IAnalyticsProvider provider : _PROVIDERS) {
            provider.onAccountSignIn(accountId, accountName);
        }
    }
    public void onAccountSignOut() {
        if(!_isActive) return;

        for(IAnalyticsProvider provider : _PROVIDERS) {
            provider.onAccountSignOut();
        }
    }

    public void onPaymentStart(Activity activity, String cpid, String paymentId, double amount, String itemId, String itemName, int payType) {
        if(!_isActive) return;

        for(IAnalyticsProvider provider : _PROVIDERS) {
            provider.onPaymentStart(activity, cpid, paymentId, amount, itemId, itemName, payType);
        }
    }

    public void onPaymentEnd(Activity activity, String cpid, String paymentId, double amount, String itemId, String itemName, int payType, int result) {
        if(!_isActive) return;

        for(IAnalyticsProvider provider : _PROVIDERS) {
            provider.onPaymentEnd(activity, cpid, paymentId, amount, itemId, itemName, payType, result);
        }
    }
}
