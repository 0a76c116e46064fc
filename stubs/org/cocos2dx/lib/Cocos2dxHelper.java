/*
 * Stand-in for the Cocos2d-x engine helper: the engine's audio and process calls are recorded
 * and logged; the process (here the JVM) is never ended.
 */
package org.cocos2dx.lib;

import android.util.Log;

import java.util.Collections;
import java.util.ArrayList;
import java.util.List;

public class Cocos2dxHelper {
    private static final String TAG = "Cocos2dxHelper";

    /** Every engine call received, in order. */
    public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());

    private static void record(String call) {
        CALLS.add(call);
        Log.d(TAG, call);
    }

    public static void terminateProcess() {
        record("terminateProcess");
    }

    public static void stopBackgroundMusic() {
        record("stopBackgroundMusic");
    }

    public static void stopAllEffects() {
        record("stopAllEffects");
    }
}
