/*
 * Shows an error text handed over in an intent extra, with a button handler that starts a new
 * Welcome.
 */
package com.Qualenix.BGMobil.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.Qualenix.BGMobil.R;
import com.Qualenix.BGMobil.common.CommonActivity;

/**
 * Shows the message CommonActivity.ShowError passes in the "errormessage" extra, with one way back
 * to Welcome.
 */
public class ErrorActivity extends CommonActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);

        TextView errorMessage = findViewById(R.id.errorMessage);
        // A missing extra gives null here.
        errorMessage.setText(getIntent().getStringExtra("errormessage"));
    }

    public void GotoWelcomeActivity(View v) {
        // ErrorActivity is not finished, so it stays beneath the new Welcome.
        Intent i = new Intent(this, Welcome.class);
        startActivity(i);
    }
}
