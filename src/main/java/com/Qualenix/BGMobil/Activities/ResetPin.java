/*
 * Gives the reset-PIN screen two exits as methods taking a View: one deletes all stored BgData and
 * opens Welcome, the other opens LoginActivity with the data kept. It extends SessionHandler and
 * shows the version number.
 */
package com.Qualenix.BGMobil.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.Qualenix.BGMobil.DataStorage.BGDataStorage;
import com.Qualenix.BGMobil.DataStorage.BgData;
import com.Qualenix.BGMobil.R;
import com.Qualenix.BGMobil.common.SessionHandler;

public class ResetPin extends SessionHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_pin);
        updateVersionNumber();
    }

    public void GotoWelcomeActivity(View v) {
        BgData bgData = BGDataStorage.getData(this);
        // The data is deleted before Welcome starts, so Welcome finds no refresh token and shows
        // first-time setup.
        bgData.DeleteData();
        Intent i = new Intent(this, Welcome.class);
        startActivity(i);
    }

    public void GotoLoginActivity(View v) {
        Intent i = new Intent(this, LoginActivity.class);
        startActivity(i);
    }
}
