/*
 * Robolectric tests of the fingerprint screen, both when it is offered after a PIN is chosen and
 * when it unlocks a later start. Each test begins on a new device with the fingerprint permission
 * granted and a shadowed sensor that has hardware and one enrolled finger. The `sensor` shadow set
 * up in `setUp` is shared with each test, which reports success or failure through it after the
 * screen has started an authentication. The tests then check which screen follows and whether the
 * stored Touch ID flag ends up on or off.
 */
package com.Qualenix.BGMobil;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.Qualenix.BGMobil.Activities.FingerPrintActivity;
import com.Qualenix.BGMobil.Activities.HagActivity;
import com.Qualenix.BGMobil.Activities.LoginActivity;
import com.Qualenix.BGMobil.Activities.MobilWebActivity;
import com.Qualenix.BGMobil.Activities.Welcome;
import com.Qualenix.BGMobil.DataStorage.BGDataStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric shadow of the fingerprint system service, so a test can report a recognised or
     * unrecognised finger without hardware.
     */
    private ShadowFingerprintManager sensor;

    /**
     * A phone with a fingerprint sensor and one enrolled finger.
     */
    @Before
    public void setUp() throws Exception {
        // Runs before the permission grant and sensor settings, so they apply to the device the
        // test then uses.
        AppHost.newDevice();
        // Android only lets the app use the sensor while this permission is held.
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        sensor = Shadow.extract(app.getSystemService(Context.FINGERPRINT_SERVICE));
        sensor.setIsHardwareDetected(true);
        // One enrolled finger, so the device reports that fingerprints are set up.
        sensor.setDefaultFingerprints(1);
    }

    /**
     * Chooses a PIN for the given company and returns the fingerprint screen that the PIN setup
     * leads to.
     */
    private FingerPrintActivity setUpPin() throws Exception {
        return AppHost.next(AppHost.choosePin("Demo Bedrift AS"), FingerPrintActivity.class);
    }

    @Test
    public void setupOffersTheFingerprintAndARecognisedFingerTurnsItOn() throws Exception {
        FingerPrintActivity fingerprint = setUpPin();
        // On setup the buttons to accept or skip are shown; the unlock test below checks that they
        // are hidden.
        assertEquals(View.VISIBLE, fingerprint.findViewById(R.id.fingerprintButtons).getVisibility());
        // The click handler is called directly, so no view is passed.
        fingerprint.UseFingerprint(null);
        sensor.authenticationSucceeds();
        // A recognised finger during setup moves on to the portal and stores Touch ID as on.
        AppHost.next(fingerprint, MobilWebActivity.class);
        assertTrue(BGDataStorage.getData(app).UseTouchId());
    }

    @Test
    public void nextStartUnlocksWithTheFingerprint() throws Exception {
        setUpPin().UseFingerprint(null);
        sensor.authenticationSucceeds();
        // Simulates a restart of the app, so the next start runs from stored data only.
        AppHost.newProcess();

        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        FingerPrintActivity fingerprint = AppHost.next(welcome, FingerPrintActivity.class);
        assertEquals(View.GONE, fingerprint.findViewById(R.id.fingerprintButtons).getVisibility());
        // A failed match shows the error text and leaves the screen open, so the success that
        // follows is still taken.
        sensor.authenticationFails();
        assertEquals("Fingerprint not recognised", ((TextView) fingerprint.findViewById(R.id.errorText)).getText().toString());
        sensor.authenticationSucceeds();
        // Unlocking leads to HagActivity with `redirectFromLogin` set, the same target a correct
        // PIN leads to.
        Intent hag = AppHost.nextIntent(fingerprint);
        assertEquals(HagActivity.class.getName(), hag.getComponent().getClassName());
        assertTrue(hag.getBooleanExtra("redirectFromLogin", false));
    }

    @Test
    public void decliningGoesOnWithoutTouchId() throws Exception {
        FingerPrintActivity fingerprint = setUpPin();
        // Declining during setup still goes on to the portal.
        fingerprint.SkipFingerprint(null);
        AppHost.next(fingerprint, MobilWebActivity.class);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // After declining, the login screen still shows the fingerprint frame, so fingerprint use
        // can be turned on later from there.
        assertEquals(View.VISIBLE, login.findViewById(R.id.touchFrame).getVisibility());
        login.GotoFingerPrintActivity(null);
        FingerPrintActivity fromLogin = AppHost.next(login, FingerPrintActivity.class);
        fromLogin.SkipFingerprint(null);
        // Skipping again from login returns to login and leaves Touch ID off.
        AppHost.next(fromLogin, LoginActivity.class);
        assertFalse(BGDataStorage.getData(app).UseTouchId());
    }
}
