/*
 * Drives the customer screen end to end against the server that AppHost starts. The first test
 * checks the shown names, the search filter, unlocking by code and what is stored after a choice.
 * The second seeds WebCache with an unreadable list and expects the error screen. The third checks
 * that the session-expired reset clears the stored data and the downloaded lists but keeps the
 * auth list.
 */
package com.Qualenix.BGMobil;

import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.Qualenix.BGMobil.Activities.CustomerActivity;
import com.Qualenix.BGMobil.Activities.ErrorActivity;
import com.Qualenix.BGMobil.Activities.SessionExpiredActivity;
import com.Qualenix.BGMobil.Activities.Welcome;
import com.Qualenix.BGMobil.DataStorage.BGDataStorage;
import com.Qualenix.BGMobil.DataStorage.BgData;
import com.Qualenix.BGMobil.DataStorage.CustomerData;
import com.Qualenix.BGMobil.WebMethods.WebLogin.HagLoginSite;
import com.Qualenix.BGMobil.WebMethods.WebUtils.WebCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CustomerListTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // A new device for each test: keys wiped and singletons reset, with the server started
        // once and reused.
        server = AppHost.newDevice();
    }

    /**
     * Reads the adapter rather than the drawn rows, so the result follows the filter; names come
     * in adapter order.
     */
    private static List<String> shown(CustomerActivity customers) {
        ListView list = customers.findViewById(R.id.customerList);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((CustomerData) list.getAdapter().getItem(i)).name);
        }
        return names;
    }

    @Test
    public void listsServedCustomersFiltersUnlocksAndStoresTheChoice() throws Exception {
        // Returns only after the progress bar hides, that is, after every list has answered.
        CustomerActivity customers = AppHost.openCustomerList();
        // Hidden and locked customers are left out.
        assertEquals(List.of("Demo Bedrift AS", "Fjordvik Bygg AS", "Nordlys Helse"), shown(customers));
        ListView list = customers.findViewById(R.id.customerList);
        // Lets the ListView lay out its rows, so the drawn child count can be compared with the
        // three adapter items.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list.getChildCount());

        EditText search = customers.findViewById(R.id.searchText);
        // Uppercase "FJORD" still matches "Fjordvik Bygg AS", so the expected filter ignores case.
        search.setText("FJORD");
        assertEquals(List.of("Fjordvik Bygg AS"), shown(customers));
        // A customer's own code, and the code of its environment's list, unlock it.
        search.setText("polaris7");
        assertEquals(List.of("Prosjekt Polaris"), shown(customers));
        search.setText("testkunde");
        assertEquals(List.of("Testkunde AS"), shown(customers));
        // The unlocked group stays when the search is cleared.
        search.setText("");
        // The three open customers plus one unlocked by the codes typed above makes four.
        assertEquals(4, shown(customers).size());

        // Taps the row and waits for HagActivity's authorize page, after SelectedCustomer has
        // stored the choice.
        AppHost.chooseCustomer(customers, "Demo Bedrift AS");
        BgData data = BGDataStorage.getData(customers);
        // The web URL comes from the served list, so it starts with the server's own URL.
        assertEquals(server.url() + "/hrportal.demo", data.GetWebUrl());
        assertEquals("demo", data.GetPrefix());
        assertEquals(HagLoginSite.LoginEnvironment.Production, data.GetLoginEnvironment());
        assertEquals("Demo Bedrift AS", data.GetSelectedCustomer().customerName);
    }

    @Test
    public void brokenListShowsTheErrorScreen() throws Exception {
        // Puts a body that is not a JSON list into WebCache under the test list's path before the
        // customer screen opens.
        WebCache.GetInstance(RuntimeEnvironment.getApplication())
                .AutoAddToCache("/wa/native_customers_test.json", 200, "OK", null, null, "{not a list".getBytes(StandardCharsets.UTF_8));
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        welcome.findViewById(R.id.btnStart).performClick();
        CustomerActivity customers = AppHost.next(welcome, CustomerActivity.class);
        // The error screen is started by CustomerActivity itself, with no user action.
        ErrorActivity error = AppHost.next(customers, ErrorActivity.class);
        assertEquals("An unknown error occurred.", ((TextView) error.findViewById(R.id.errorMessage)).getText().toString());
    }

    @Test
    public void sessionExpiredResetWipesDataAndDownloadedLists() throws Exception {
        // By the time openCustomerList returns, both lists have been downloaded into WebCache.
        AppHost.chooseCustomer(AppHost.openCustomerList(), "Nordlys Helse");
        WebCache cache = WebCache.GetInstance(RuntimeEnvironment.getApplication());
        assertNotNull(cache.GetElementFromCache("/wa/native_customers.json"));

        SessionExpiredActivity expired = Robolectric.buildActivity(SessionExpiredActivity.class).setup().get();
        // The click handler ignores its view, so null is passed.
        expired.ResetBgData(null);
        AppHost.next(expired, Welcome.class);
        // Both customer-list paths are gone after the reset.
        assertNull(cache.GetElementFromCache("/wa/native_customers.json"));
        assertNull(cache.GetElementFromCache("/wa/native_customers_test.json"));
        // The stored web URL reads back as an empty string after the reset.
        assertEquals("", BGDataStorage.getData(expired).GetWebUrl());
        // The bundled auth list stays.
        assertNotNull(cache.GetElementFromCache("/wa/native_auth.json"));
    }
}
