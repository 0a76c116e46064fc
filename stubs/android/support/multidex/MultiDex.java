/*
 * Stand-in for the support library's MultiDex (not served by Maven Central): on API 21+ ART loads
 * every dex file itself, so there is nothing to install.
 */
package android.support.multidex;

import android.content.Context;

public final class MultiDex {

    public static void install(Context context) {
    }
}
