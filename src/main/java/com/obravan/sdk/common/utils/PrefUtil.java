/*
 * Stores and reads the SDK's server IP and two tokens in one private SharedPreferences file, held
 * in a static field that every method shares. Each accessor opens the file on first use with the
 * given Context, so any of them may be called first, while getEditor returns null until one has
 * run. Writes use commit, which saves before returning. Login state is the presence of a non-empty
 * access token, and logout clears only that token.
 */
package com.obravan.sdk.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

public class PrefUtil {

    private static final String PREF_NAME = "obravan.sdk.pref";
    public static final String P_IP = "pref.com.obravan.sdk.ip";
    private static final String P_TOKEN = "pref.otk";
    private static final String P_LOGON_ACCESS_TOKEN = "pref.logon.atk";
    public static SharedPreferences sPref;

    /**
     * The null check is repeated under the class lock so that concurrent first callers open the
     * preferences only once.
     */
    private static synchronized void init(Context context) {
        if (sPref == null) {
            sPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        }
    }

    /**
     * Does not initialise, so it returns null if no Context-taking method has been called yet.
     */
    public static Editor getEditor() {
        return sPref==null? null:sPref.edit();
    }

    public static String getIP(Context context) {
        if(sPref == null) {
            init(context);
        }
        // Returns null when no IP has ever been stored.
        return sPref.getString(P_IP, null);
    }

    public static void setIP(Context context, String ip) {
        if(sPref == null) {
            init(context);
        }
        sPref.edit().putString(P_IP, ip).commit();
    }

    public static String getRefreshToken(Context context) {
        if(sPref == null) {
            init(context);
        }
        return sPref.getString(P_TOKEN, null);
    }

    public static void setRefreshToken(Context context, String refreshToken) {
        if(sPref == null) {
            init(context);
        }
        Editor editor = sPref.edit();
        editor.putString(P_TOKEN, refreshToken);
        editor.commit();
    }

    public static String getAccessToken(Context context) {
        if(sPref == null) {
            init(context);
        }
        return sPref.getString(P_LOGON_ACCESS_TOKEN, null);
    }

    public static void setAccessToken(Context context, String atk) {
        if(sPref == null) {
            init(context);
        }
        Editor editor = sPref.edit();
        editor.putString(P_LOGON_ACCESS_TOKEN, atk);
        editor.commit();
    }

    public static void logout(Context context) {
        if(sPref == null) {
            init(context);
        }
        Editor editor = sPref.edit();
        // The refresh token and IP are kept, so they survive a logout.
        editor.remove(P_LOGON_ACCESS_TOKEN);
        editor.commit();
    }

    public static boolean isLogin(Context context) {
        if(sPref == null) {
            init(context);
        }
        // The empty default makes a missing key read as logged out, and a stored empty string
        // counts the same way.
        return !TextUtils.isEmpty(sPref.getString(P_LOGON_ACCESS_TOKEN, ""));
    }
}
