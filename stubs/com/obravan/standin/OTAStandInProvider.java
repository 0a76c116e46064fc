/*
 * Stand-in for the OTA (over-the-air update) service SDK: checkForUpdate asks the game server's update
 * endpoint through the project's UpdateAgent; the user tag GameActivity saved goes with the client info
 * as `tag`. A newer build offered is handled by UpdateAgent as for any update check.
 */
package com.obravan.standin;

import android.util.Log;

import com.obravan.app.GameActivity;
import com.obravan.plugins.ota.OTAProvider;
import com.obravan.updater.UpdateAgent;
import com.obravan.updater.UpdateListener;

public class OTAStandInProvider extends OTAProvider {

    @Override
    public int checkForUpdate(GameActivity activity, final String userTag) {
        Log.d(TAG, "OTA check => [" + userTag + "]");
        UpdateAgent.getInstance().checkUpdate(activity, null, false, new UpdateListener() {
            @Override
            public void onGetUpdateInfo(int status) {
                Log.d(TAG, "OTA status => " + status + " [" + userTag + "]");
            }
        });
        return 1;
    }
}
