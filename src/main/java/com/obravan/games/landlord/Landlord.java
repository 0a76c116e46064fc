/*
 * Game activity with no behavior of its own beyond what GameActivity's onCreate provides.
 */
package com.obravan.games.landlord;

import android.os.Bundle;

import com.obravan.app.GameActivity;

public class Landlord extends GameActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
}
