package com.Qualenix.BGMobil;

import com.Qualenix.BGMobil.Activities.PinSelectActivity;
import com.Qualenix.BGMobil.DataStorage.BGDataStorage;
import com.Qualenix.BGMobil.DataStorage.BgData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Before
    public void setUp() throws Exception {
        AppHost.newDevice();
    }

    @Test
    public void firstSignIn() throws Exception {
        PinSelectActivity select = AppHost.signIn("Demo Bedrift AS");
        BgData data = BGDataStorage.getData(select);
        assertNotNull(data.GetAccessToken());
        assertNotNull(data.GetConfig());
    }
}
