/*
 * Robolectric tests covering the PIN: choosing it, confirming it, entering it on a later start,
 * resetting it, the idle logout, and the stored data that the PIN unlocks. Most tests start from a
 * new device and reach the portal or a PIN screen through the `AppHost` helpers. They check the
 * result through the screens, the `errorText` view, the stored data, and whether the
 * `AndroidKeyStore` holds the alias `pin01`. That alias appears only once a PIN has been
 * confirmed, and it is gone after a mismatch or a reset.
 */
package com.Qualenix.BGMobil;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.Qualenix.BGMobil.Activities.HagActivity;
import com.Qualenix.BGMobil.Activities.LoginActivity;
import com.Qualenix.BGMobil.Activities.PinSelectActivity;
import com.Qualenix.BGMobil.Activities.PinVerifyActivity;
import com.Qualenix.BGMobil.Activities.ResetPin;
import com.Qualenix.BGMobil.Activities.Welcome;
import com.Qualenix.BGMobil.DataStorage.BGDataStorage;
import com.Qualenix.BGMobil.DataStorage.BgData;
import com.Qualenix.BGMobil.DataStorage.BgDataCustomer;
import com.Qualenix.BGMobil.DataStorage.KeyStoreFunctions;
import com.Qualenix.BGMobil.WebMethods.WebLogin.HagLoginSite;
import com.Qualenix.BGMobil.common.LogoutListener;
import com.Qualenix.BGMobil.common.SessionHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.KeyStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PinTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppHost.newDevice();
    }

    /**
     * Reads the text shown in a `TextView` of the given screen.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * `load(null)` must be called before the Android keystore can be queried; the alias checked is
     * the one the app stores its PIN key under.
     */
    private static boolean hasKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        return keyStore.containsAlias("pin01");
    }

    @Test
    public void matchingPinsAreStoredEncryptedUnderTheKey() throws Exception {
        AppHost.openPortal("Demo Bedrift AS");
        assertEquals("1234", BGDataStorage.getData(context).GetPinCode());
        // The secret file must be non-empty yet not hold the PIN digits as plain text. It is read
        // as ISO-8859-1 so that every byte maps to one character and the search cannot fail on a
        // decoding error.
        File secret = new File(context.getFilesDir(), "keep_yer_secrets_here");
        assertTrue(secret.length() > 0);
        assertFalse(new String(Files.readAllBytes(secret.toPath()), "ISO-8859-1").contains("1234"));
        assertTrue(hasKey());
    }

    @Test
    public void mismatchReturnsToPinChoiceWithTheError() throws Exception {
        PinSelectActivity select = AppHost.signIn("Demo Bedrift AS");
        AppHost.typePin(select, "1234");
        PinVerifyActivity verify = AppHost.next(select, PinVerifyActivity.class);
        // One backspace in the second box clears that box alone: its key press and its release.
        EditText first = verify.findViewById(R.id.pin1);
        // The first box holds "4" and the second holds "3" with focus, so the backspace below can
        // show that only the focused box is cleared.
        first.setText("4");
        EditText second = verify.findViewById(R.id.pin2);
        second.setText("3");
        second.requestFocus();
        // Both the key-down and the key-up are sent, as a real key press produces them.
        verify.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        verify.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        assertEquals("", second.getText().toString());
        assertEquals("4", first.getText().toString());
        // A second PIN that differs from "1234" sends the user back to choosing a PIN.
        AppHost.typePin(verify, "4321");
        PinSelectActivity again = AppHost.next(verify, PinSelectActivity.class);
        assertEquals("The PINs did not match. Try again.", text(again, R.id.errorText));
        // No key is created when the two PINs don't match.
        assertFalse(hasKey());
    }

    @Test
    public void nextStartAsksForThePin() throws Exception {
        AppHost.openPortal("Demo Bedrift AS");
        AppHost.newProcess();
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        LoginActivity login = AppHost.next(welcome, LoginActivity.class);

        // A wrong PIN shows the error, empties all four boxes for a new try and opens no screen.
        AppHost.typePin(login, "9999");
        assertEquals("Wrong PIN", text(login, R.id.errorText));
        for (int box : new int[]{R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4}) {
            assertEquals("", ((EditText) login.findViewById(box)).getText().toString());
        }
        assertNull(AppHost.startedScreen(login));

        // The correct PIN opens HagActivity with `redirectFromLogin` set.
        AppHost.typePin(login, "1234");
        Intent hag = AppHost.nextIntent(login);
        assertEquals(HagActivity.class.getName(), hag.getComponent().getClassName());
        assertTrue(hag.getBooleanExtra("redirectFromLogin", false));
    }

    @Test
    public void resetPinWipesTheDataAndWelcomeShowsSetupAgain() throws Exception {
        AppHost.openPortal("Demo Bedrift AS");
        // The login screen is built directly after setup, without going through Welcome.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.ResetPinActivity(null);
        ResetPin reset = AppHost.next(login, ResetPin.class);
        reset.GotoWelcomeActivity(null);
        Welcome welcome = AppHost.next(reset, Welcome.class);
        // After the reset, Welcome starts nothing on its own and offers "Get started" as on a
        // first launch.
        assertNull(AppHost.startedScreen(welcome));
        assertEquals("Get started", text(welcome, R.id.btnStart));
        assertFalse(hasKey());
        // After the reset, the refresh token reads back as an empty string, while the PIN reads
        // back as null.
        assertEquals("", BGDataStorage.getData(context).GetRefreshToken());
        assertNull(BGDataStorage.getData(context).GetPinCode());
    }

    @Test
    public void idleTimeoutLogsOutTheScreenInFront() throws Exception {
        // These lifecycle steps copy opening a second screen over the first and going back. The
        // first screen ends up resumed and the second destroyed, so the first is the one in front.
        ActivityController<ResetPin> first = Robolectric.buildActivity(ResetPin.class).setup();
        first.pause();
        ActivityController<ResetPin> second = Robolectric.buildActivity(ResetPin.class).setup();
        first.stop();
        // Back from the second screen to the first.
        second.pause();
        first.restart().resume();
        second.stop().destroy();

        // What the session timer does after four idle hours.
        Field listener = SessionHandler.class.getDeclaredField("listener");
        listener.setAccessible(true);
        ((LogoutListener) listener.get(null)).onSessionLogout();
        // The screen in front finishes and Welcome opens in its place.
        assertTrue(first.get().isFinishing());
        AppHost.next(first.get(), Welcome.class);
    }

    @Test
    public void dataIsLoadedBackOnlyWithAPin() throws Exception {
        // With no PIN set, values written here are not read back: a new `BgData` has no locale.
        BgData data = new BgData(context);
        data.SetLocale("en");
        data.SetRefreshToken("refresh-1");
        assertEquals(null, new BgData(context).GetLocale());

        // Once a PIN is set, every value stored so far, and each one set after it, comes back in a
        // new `BgData`.
        data.SetPinCode("2468");
        data.SetTouchId(true);
        BgDataCustomer customer = data.GetSelectedCustomer();
        // The login environment is set on the selected customer object and read back from `BgData`
        // itself.
        customer.loginEnvironment = HagLoginSite.LoginEnvironment.LocalHost;
        data.SetWebUrl("https://legacy-portal.example");
        data.SetNotificationToken("push-1");
        data.SetConfig("{\"MOBIL_NOTIFIKASJONER\":\"J\"}");

        // A new instance reads everything back from storage rather than from the object written
        // to.
        BgData loaded = new BgData(context);
        assertEquals("2468", loaded.GetPinCode());
        assertEquals("en", loaded.GetLocale());
        assertTrue(loaded.UseTouchId());
        assertEquals("refresh-1", loaded.GetRefreshToken());
        assertEquals("https://portal.example", loaded.GetWebUrl());
        assertEquals(HagLoginSite.LoginEnvironment.LocalHost, loaded.GetLoginEnvironment());
        assertEquals("push-1", loaded.GetNotificationToken());
        assertEquals("{\"MOBIL_NOTIFIKASJONER\":\"J\"}", loaded.GetConfig());
    }

    @Test
    public void keystoreRoundTripAndDelete() throws Exception {
        // A fresh `KeyStoreFunctions` has no password before a key is generated. After
        // `generateKey`, another instance reads the same PIN back, and `DeleteKey` brings the
        // state back to no password.
        KeyStoreFunctions keys = new KeyStoreFunctions();
        assertNull(keys.getKeystorePwd(context));
        keys.generateKey(context, "8642");
        assertTrue(keys.IsUserPin());
        assertEquals("8642", new KeyStoreFunctions().getKeystorePwd(context));
        keys.DeleteKey();
        assertFalse(keys.IsUserPin());
        assertNull(keys.getKeystorePwd(context));
    }
}
