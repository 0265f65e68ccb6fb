package com.Qualenix.BGMobil.Activities;

import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.View;
import android.widget.TextView;

import com.Qualenix.BGMobil.DataStorage.BGDataStorage;
import com.Qualenix.BGMobil.R;
import com.Qualenix.BGMobil.common.CommonActivity;

/**
 * Fingerprint unlock. With "isTouchIdSelected" (touch ID already on) it listens for a finger at
 * once; otherwise it first asks whether to use the fingerprint. Opened from Welcome or
 * LoginActivity a recognised finger signs in; opened during PIN setup it goes on to the portal.
 */
public class FingerPrintActivity extends CommonActivity implements IFFingerPrint {
    private boolean fromLogin;
    private CancellationSignal cancellationSignal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finger_print);

        boolean isTouchIdSelected = getIntent().getBooleanExtra("isTouchIdSelected", false);
        fromLogin = isTouchIdSelected || getIntent().getBooleanExtra("isFromLoginActivity", false);
        if (isTouchIdSelected) {
            StartAuthentication();
        }
    }

    @Override
    protected void onDestroy() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
        }
        super.onDestroy();
    }

    public void UseFingerprint(View v) {
        StartAuthentication();
    }

    /**
     * Goes on without touch ID: back to the PIN during login, on to the portal during setup.
     */
    public void SkipFingerprint(View v) {
        Intent i = new Intent(this, fromLogin ? LoginActivity.class : MobilWebActivity.class);
        startActivity(i);
    }

    private void StartAuthentication() {
        findViewById(R.id.fingerprintButtons).setVisibility(View.GONE);
        TextView fingerprintText = findViewById(R.id.fingerprintText);
        fingerprintText.setText(R.string.fingerprint_touch);

        FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
        cancellationSignal = new CancellationSignal();
        fingerprintManager.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                CompletedFingerprint(true);
            }

            @Override
            public void onAuthenticationFailed() {
                CompletedFingerprint(false);
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                CompletedFingerprint(false);
            }
        }, null);
    }

    /**
     * A failure only shows the error text; the sensor keeps listening for another try.
     */
    @Override
    public void CompletedFingerprint(boolean isSuccess) {
        TextView errorText = findViewById(R.id.errorText);
        if (!isSuccess) {
            errorText.setText(R.string.fingerprint_error);
            return;
        }
        errorText.setText("");

        BGDataStorage.getData(this).SetTouchId(true);
        Intent i;
        if (fromLogin) {
            i = new Intent(this, HagActivity.class);
            i.putExtra("redirectFromLogin", true);
        } else {
            i = new Intent(this, MobilWebActivity.class);
        }
        startActivity(i);
    }
}
