package com.Qualenix.BGMobil;

import android.widget.TextView;

import com.Qualenix.BGMobil.Activities.CustomerActivity;
import com.Qualenix.BGMobil.Activities.Welcome;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
    @Before
    public void setUp() throws Exception {
        AppHost.newDevice();
    }

    @Test
    public void firstRunShowsSetupAndGetStartedOpensCustomerList() throws Exception {
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        assertEquals("Welcome", ((TextView) welcome.findViewById(R.id.textWelcome)).getText().toString());
        assertEquals("Version: 1.0 Build: 1", ((TextView) welcome.findViewById(R.id.footerVersion)).getText().toString());
        welcome.findViewById(R.id.btnStart).performClick();
        AppHost.next(welcome, CustomerActivity.class);
    }
}
