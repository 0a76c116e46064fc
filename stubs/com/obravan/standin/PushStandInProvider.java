/*
 * Stand-in for the push notification service SDK: registers the device when the application starts
 * (so it reports enabled), then the player's uid as alias and the channel and server uid as tags,
 * kept in ALIAS / TAGS and logged.
 */
package com.obravan.standin;

import android.text.TextUtils;
import android.util.Log;

import com.obravan.app.BaseGame;
import com.obravan.app.GameApplication;
import com.obravan.plugins.push.PushProvider;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

public class PushStandInProvider extends PushProvider {

    /** The alias (player uid) registered last. */
    public static volatile String ALIAS = null;
    /** The tags registered last. */
    public static volatile Set<String> TAGS = Collections.emptySet();

    private String _deviceToken = null;

    @Override
    public void onApplicationCreate(GameApplication application, JSONObject config) {
        _deviceToken = UUID.randomUUID().toString();
        Log.d(TAG, "Push device registered => " + _deviceToken);
    }

    @Override
    public void setUserInfo(BaseGame activity, String cpid, String uid, String serverUid) {
        Set<String> tags = new LinkedHashSet<>();
        for (String tag : new String[] { cpid, serverUid }) {
            if (!TextUtils.isEmpty(tag)) {
                tags.add(tag);
            }
        }
        ALIAS = uid;
        TAGS = Collections.unmodifiableSet(tags);
        Log.d(TAG, "Push alias => " + uid + " tags => " + tags + " device => " + _deviceToken);
    }

    @Override
    public boolean isEnabled() {
        return _deviceToken != null;
    }
}
