/*
 * Stand-in for the Lua side of Cocos2d-x's LuaJavaBridge: every call the Java layer makes into Lua
 * is recorded in order ("fn #ID <- VALUE", "global NAME(VALUE)", "release #ID") and logged.
 */
package org.cocos2dx.lib;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Cocos2dxLuaJavaBridge {
    private static final String TAG = "LuaJavaBridge";

    /** Every call received from Java, in order. */
    public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());

    private static void record(String call) {
        CALLS.add(call);
        Log.d(TAG, call);
    }

    public static int callLuaFunctionWithString(int luaFunctionId, String value) {
        record("fn #" + luaFunctionId + " <- " + value);
        return 0;
    }

    public static int callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
        record("global " + luaFunctionName + "(" + value + ")");
        return 0;
    }

    public static int releaseLuaFunction(int luaFunctionId) {
        record("release #" + luaFunctionId);
        return 0;
    }
}
