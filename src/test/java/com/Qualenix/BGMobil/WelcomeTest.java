/*
 * Robolectric tests of the first screen and of the manifest. Switching the language radio buttons
 * on Welcome is expected to change its texts at once and store the locale, and the start button to
 * lead to CustomerActivity. The second test starts every activity the manifest declares, each with
 * a bare intent.
 */
package com.Qualenix.BGMobil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.Qualenix.BGMobil.Activities.CustomerActivity;
import com.Qualenix.BGMobil.Activities.Welcome;
import com.Qualenix.BGMobil.DataStorage.BGDataStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
    @Before
    public void setUp() throws Exception {
        AppHost.newDevice();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void firstRunSwitchesLanguageAndGetStartedOpensTheCustomerList() throws Exception {
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        assertEquals("Welcome", text(welcome, R.id.textWelcome));
        assertEquals("Version: 1.0 Build: 1", text(welcome, R.id.footerVersion));

        RadioGroup language = welcome.findViewById(R.id.radioLanguage);
        // The assertions read the same Welcome instance right after check(), so the new texts have
        // to appear on it.
        language.check(R.id.radio_norsk);
        assertEquals("Velkommen", text(welcome, R.id.textWelcome));
        assertEquals("Velg språk", text(welcome, R.id.textView3));
        assertEquals("Kom i gang", text(welcome, R.id.btnStart));
        assertEquals("nb", BGDataStorage.getData(welcome).GetLocale());
        language.check(R.id.radio_engelsk);
        assertEquals("Get started", text(welcome, R.id.btnStart));
        assertEquals("en", BGDataStorage.getData(welcome).GetLocale());

        welcome.findViewById(R.id.btnStart).performClick();
        AppHost.next(welcome, CustomerActivity.class);
    }

    @Test
    public void everyActivityInTheManifestOpens() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ActivityInfo[] activities = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // The manifest declares exactly 13 activities; adding or removing one means changing this
        // count.
        assertEquals(13, activities.length);
        for (ActivityInfo info : activities) {
            // Only the class name is set and there are no extras, so each activity has to get
            // through setup from a bare intent.
            Intent intent = new Intent().setClassName(context, info.name);
            // asSubclass throws ClassCastException for a declared name that is not an Activity.
            Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup().get();
            assertNotNull(info.name, activity.getWindow().getDecorView());
        }
    }
}
