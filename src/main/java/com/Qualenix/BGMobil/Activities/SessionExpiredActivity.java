/*
 * Shows the session-expired screen. Its ResetBgData handler deletes stored BgData, clears the
 * CustomerActivity cache, and then opens Welcome, where setup begins again because no refresh
 * token is left.
 */
package com.Qualenix.BGMobil.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.Qualenix.BGMobil.DataStorage.BGDataStorage;
import com.Qualenix.BGMobil.DataStorage.BgData;
import com.Qualenix.BGMobil.R;

public class SessionExpiredActivity extends AppCompatActivity {

    public Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session_expired);
        this.mContext = this;
    }

    public void ResetBgData(View v) {
        BgData bgData = BGDataStorage.getData(this);
        bgData.DeleteData();
        CustomerActivity.RemoveCache(this.mContext);
        Intent i = new Intent(this, Welcome.class);
        startActivity(i);
    }
}
