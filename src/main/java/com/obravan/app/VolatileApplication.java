/*
 * Empty Application subclass; BaseApplication extends it and inherits only Application behavior.
 */
package com.obravan.app;

import android.app.Application;

public class VolatileApplication extends Application {



}
