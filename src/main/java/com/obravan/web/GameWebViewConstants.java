/*
 * Holds the shared log tag string used by the web view code.
 */
package com.obravan.web;

public class GameWebViewConstants {
    public final static String TAG = "GameWebView";
}
