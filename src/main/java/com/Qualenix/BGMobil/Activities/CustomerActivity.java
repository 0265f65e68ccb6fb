/*
 * Downloads the auth list first, then starts one customer-list download for each entry whose auth
 * names a known login environment. Every visible customer goes into one adapter, which the search
 * box filters on each keystroke. The progress bar stays up until every started download has
 * reported back, as counted by pendingLists. Choosing a customer writes its name, prefix and
 * environment into the stored selected customer, saves its web URL and opens HagActivity. The
 * static set of list paths outlives any instance, so RemoveCache can clear every list requested in
 * this process.
 */
package com.Qualenix.BGMobil.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ListView;

import com.Qualenix.BGMobil.DataStorage.BGDataStorage;
import com.Qualenix.BGMobil.DataStorage.BgData;
import com.Qualenix.BGMobil.DataStorage.BgDataCustomer;
import com.Qualenix.BGMobil.DataStorage.CustomerData;
import com.Qualenix.BGMobil.R;
import com.Qualenix.BGMobil.WebMethods.WebLogin.HagLoginSite;
import com.Qualenix.BGMobil.WebMethods.WebRestServices.CustomerList.AuthElement;
import com.Qualenix.BGMobil.WebMethods.WebRestServices.CustomerList.AuthListDownloader;
import com.Qualenix.BGMobil.WebMethods.WebRestServices.CustomerList.CustomerElement;
import com.Qualenix.BGMobil.WebMethods.WebRestServices.CustomerList.CustomerListDownloader;
import com.Qualenix.BGMobil.WebMethods.WebRestServices.CustomerList.IAuthListCallback;
import com.Qualenix.BGMobil.WebMethods.WebRestServices.CustomerList.ICustomerListCallback;
import com.Qualenix.BGMobil.WebMethods.WebUtils.WebCache;
import com.Qualenix.BGMobil.common.CommonActivity;
import com.Qualenix.BGMobil.utils.CustomerView.CustomerViewAdapter;
import com.Qualenix.BGMobil.utils.CustomerView.ICustomerSelectedCallback;
import com.Qualenix.BGMobil.utils.LOGGING;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Customer list. The auth list names, per login environment, the path of its customer list and
 * its unlock code; every list is downloaded from its environment's login site and shown with a
 * search box. Choosing a customer stores it as the selected customer and starts the sign-in.
 */
public class CustomerActivity extends CommonActivity implements IAuthListCallback, ICustomerListCallback, ICustomerSelectedCallback {
    /**
     * Log group for warnings about auth entries that are skipped.
     */
    private static final String GROUP_NAME = "Customer";

    /**
     * Paths of the customer lists downloaded by any instance; HttpBackgroundService keeps them in
     * WebCache, and RemoveCache drops them from there.
     */
    private static final Set<String> customerListPaths = new HashSet<>();

    private CustomerViewAdapter adapter;
    /**
     * Counts customer-list downloads started and not yet answered. For example, three auth entries
     * with one unknown environment start two downloads, and the bar hides after the second answer.
     */
    private int pendingLists = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer);

        // Starts empty; rows are added as each list arrives, and this activity receives the
        // selection.
        adapter = new CustomerViewAdapter(this, new ArrayList<CustomerData>(), this);
        ListView listView = findViewById(R.id.customerList);
        listView.setAdapter(adapter);

        EditText searchText = findViewById(R.id.searchText);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every change, clearing included; the matching itself is done by the
                // adapter.
                adapter.filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Shown before any download starts; the callbacks below are what hide it.
        ShowProgressBar();
        AuthListDownloader.Download(this, this);
    }

    /**
     * Drops the downloaded customer lists from WebCache, so the next visit fetches them again.
     */
    public static void RemoveCache(Context context) {
        // Static, so it needs no live activity; only paths whose download was started in this
        // process are in the set.
        WebCache cache = WebCache.GetInstance(context);
        for (String path : customerListPaths) {
            cache.RemoveFromCache(path);
        }
    }

    @Override
    public void onReceivedAuthList(List<AuthElement> auths) {
        // A null list means the download failed, so no customer list is requested.
        if (auths == null) {
            HideProgressBar();
            ShowError(R.string.error_web_fetchfailed, "Customer: auth list download failed", null);
            return;
        }

        for (AuthElement auth : auths) {
            HagLoginSite.LoginEnvironment environment;
            try {
                // valueOf is case-sensitive and throws for a name not in the enum, or for null;
                // either way the entry is logged and skipped without being counted.
                environment = HagLoginSite.LoginEnvironment.valueOf(auth.auth);
            } catch (Exception e) {
                LOGGING.LogWarning(GROUP_NAME, "Unknown login environment : " + auth.auth);
                continue;
            }

            // Recorded before the download starts, so RemoveCache drops it even if the answer is
            // broken.
            customerListPaths.add(auth.url);
            pendingLists++;
            CustomerListDownloader.Download(this, auth.url, environment, auth.key, this);
        }

        // If no entry was usable, or the list was empty, no customer callback will come to hide
        // the bar.
        if (pendingLists == 0) {
            HideProgressBar();
        }
    }

    @Override
    public void onBrokenAuthList() {
        HideProgressBar();
        ShowError(R.string.web_error_unknown, "Customer: broken auth list", null);
    }

    /**
     * A customer's own code locks it; without one, the code of its environment's list does.
     */
    @Override
    public void onReceivedCustomerList(HagLoginSite.LoginEnvironment loginEnvironment, String environmentCode, List<CustomerElement> customers) {
        // Counted down before the null check, so a failed list still counts as answered; "<= 0"
        // also hides the bar if the count has gone below zero.
        if (--pendingLists <= 0) {
            HideProgressBar();
        }

        // Customers already added from other lists stay in the adapter.
        if (customers == null) {
            ShowError(R.string.error_web_fetchfailed, "Customer: customer list download failed", loginEnvironment.name());
            return;
        }

        for (CustomerElement customer : customers) {
            // Compared case-insensitively, so "TRUE" hides the customer; null or any other value
            // shows it.
            if ("true".equalsIgnoreCase(customer.hidden)) {
                continue;
            }
            String code = customer.code != null ? customer.code : environmentCode;
            adapter.AddCustomer(new CustomerData(customer.name, customer.prefix, customer.auth, customer.weburl, loginEnvironment, code));
        }
    }

    @Override
    public void onBrokenCustomerList() {
        // Counted down the same way as a received list, so a broken list does not keep the bar up.
        if (--pendingLists <= 0) {
            HideProgressBar();
        }
        // Shown even when other lists are still pending.
        ShowError(R.string.web_error_unknown, "Customer: broken customer list", null);
    }

    @Override
    public void SelectedCustomer(CustomerData customerData) {
        // Only the name, prefix, environment and web URL are stored; the customer's code is not
        // copied.
        BgData bgData = BGDataStorage.getData(this);
        BgDataCustomer customer = bgData.GetSelectedCustomer();
        customer.customerName = customerData.name;
        customer.prefix = customerData.prefix;
        customer.loginEnvironment = customerData.loginEnvironment;
        // Saves the whole customer, the fields set above included.
        bgData.SetWebUrl(customerData.webUrl);

        // No extras are passed, and this activity is not finished, so it stays on the back stack.
        Intent intent = new Intent(this, HagActivity.class);
        startActivity(intent);
    }
}
