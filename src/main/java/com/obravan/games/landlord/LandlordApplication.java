/*
 * Application for this game; adds nothing to GameApplication's startup.
 */
package com.obravan.games.landlord;

import com.obravan.app.GameApplication;

public class LandlordApplication extends GameApplication {

    @Override
    public void onCreate() {
        super.onCreate();

    }
}
