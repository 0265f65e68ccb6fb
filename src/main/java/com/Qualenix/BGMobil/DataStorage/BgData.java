/*
 * Holds the app's saved settings and per-customer login data, loading them lazily on first access
 * and writing all of them back on each change. The PIN is held by the keystore helper, and
 * everything else goes into one private SharedPreferences file, which is only read when a stored
 * PIN exists. Every getter goes through LoadData, either directly or via GetSelectedCustomer,
 * which also makes sure a customer object exists. Every setter that sees a changed value calls
 * SaveData, which rewrites the whole set and makes a new key when the PIN has changed.
 * Notification data is kept in memory only.
 */
package com.Qualenix.BGMobil.DataStorage;

import android.content.Context;
import android.content.SharedPreferences;

import com.Qualenix.BGMobil.WebMethods.WebLogin.HagLoginSite;
import com.Qualenix.BGMobil.utils.CommonFunctions;

import java.util.LinkedList;
import java.util.List;

public class BgData {
    private String prefName;
    private KeyStoreFunctions keyStoreFunctions;
    private Context context;
    /**
     * Set once the first LoadData has run; after that, loads are skipped, so the in-memory values
     * are authoritative for the life of this object.
     */
    private boolean didLoad;

    private String webConfig;
    private String pinCode;
    /**
     * PIN as last read from the keystore; SaveData compares pinCode with it by reference to decide
     * whether a new key must be generated.
     */
    private String savedPinCode;
    private boolean useTouchId;
    private BgDataNotification notificationData;
    private List<BgDataCustomer> customers;
    /**
     * Index into customers; GetSelectedCustomer resets it to 0 when it falls outside the list.
     */
    private int selectedCustomer;
    private String locale;

    public BgData(Context context) {
        this.context = context;
        this.didLoad = false;
        customers = new LinkedList<BgDataCustomer>();
        keyStoreFunctions = new KeyStoreFunctions();
        // The file name is built from the Production environment constant, so customers of every
        // environment share this one preferences file.
        prefName = "BG_PREF"+ HagLoginSite.LoginEnvironment.Production;
        selectedCustomer = 0;
        locale = null;
        notificationData = null;
    }

    public boolean HasData() {
        // pinCode is read as a field without calling LoadData first, so before any loading call it
        // is still null and this returns false.
        if(CommonFunctions.IsStringNullOrEmpty(pinCode)) return false;
        if(customers == null || customers.size() == 0) return false;
        // GetSelectedCustomer triggers the load and never returns null, so the field checks below
        // are reached with a real object.
        BgDataCustomer customer = GetSelectedCustomer();
        if(CommonFunctions.IsStringNullOrEmpty(customer.accessToken)) return false;
        if(CommonFunctions.IsStringNullOrEmpty(customer.webUrl)) return false;
        return true;
    }

    /**
     * The token setters save first, and clear() then wipes those preferences. didLoad stays true,
     * so the emptied state is not reloaded from storage; the PIN goes with the key, so the next
     * PIN set makes a new one.
     */
    public void DeleteData() {
        SetRefreshToken(null);
        SetAccessToken(null);
        SharedPreferences storagePref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor storageEditor = storagePref.edit();
        storageEditor.clear();
        storageEditor.apply();
        // With the list empty, the next GetSelectedCustomer adds a fresh blank customer at index
        // 0.
        customers.clear();
        selectedCustomer = 0;
        keyStoreFunctions.DeleteKey();
        pinCode = null;
        savedPinCode = null;
    }

    public String GetPinCode() {
        LoadData();
        return pinCode;
    }

    public void SetPinCode(String newPinCode) {
        LoadData();
        // Comparison is by reference, so only a different String object triggers a save; SaveData
        // then sees the PIN changed and creates a new key holding it.
        if(pinCode != newPinCode) {
            pinCode = newPinCode;
            SaveData();
        }
    }

    public String GetLocale() {
        LoadData();
        return locale;
    }

    public void SetLocale(String newLocale) {
        LoadData();
        if(locale != newLocale) {
            locale = newLocale;
            SaveData();
        }
    }

    public boolean UseTouchId() {
        LoadData();
        return useTouchId;
    }

    public void SetTouchId(boolean newValue) {
        LoadData();
        if(useTouchId != newValue) {
            useTouchId = newValue;
            SaveData();
        }
    }

    public String GetWebUrl() {
        BgDataCustomer customer = GetSelectedCustomer();
        return customer.webUrl;
    }

    public void SetWebUrl(String value) {
        BgDataCustomer customer = GetSelectedCustomer();
        if(customer.webUrl != value) {
            customer.webUrl = value;
            SaveData();
        }
    }

    public String GetRefreshToken() {
        BgDataCustomer customer = GetSelectedCustomer();
        return customer.refreshToken;
    }

    /**
     * Like the other customer setters, this changes only the selected customer but makes SaveData
     * rewrite every stored value, not just this one.
     */
    public void SetRefreshToken(String value) {
        BgDataCustomer customer = GetSelectedCustomer();
        if(customer.refreshToken != value) {
            customer.refreshToken = value;
            SaveData();
        }
    }

    public String GetAccessToken() {
        BgDataCustomer customer = GetSelectedCustomer();
        return customer.accessToken;
    }

    public void SetAccessToken(String value) {
        BgDataCustomer customer = GetSelectedCustomer();
        if(customer.accessToken != value) {
            customer.accessToken = value;
            SaveData();
        }
    }

    public String GetConfig() {
        BgDataCustomer customer = GetSelectedCustomer();
        if(customer.configString != null && customer.configString != "") {
            return customer.configString;
        }
        return null;
    }

    public void SetConfig(String value) {
        BgDataCustomer customer = GetSelectedCustomer();
        if(customer.configString != value) {
            customer.configString = value;
            SaveData();
        }
    }

    public String GetNotificationToken() {
        BgDataCustomer customer = GetSelectedCustomer();
        if(customer.notificationToken != null && customer.notificationToken != "") {
            return customer.notificationToken;
        }
        return null;
    }

    public void SetNotificationToken(String value) {
        BgDataCustomer customer = GetSelectedCustomer();
        if(customer.notificationToken != value) {
            customer.notificationToken = value;
            SaveData();
        }
    }

    /**
     * SaveData does not write this value, so it does not survive a new BgData instance.
     */
    public void SetNotificationData(BgDataNotification value) {
        notificationData = value;
    }

    public HagLoginSite.LoginEnvironment GetLoginEnvironment() {
        BgDataCustomer customer = GetSelectedCustomer();
        if(customer != null) {
            return customer.loginEnvironment;
        }
        return HagLoginSite.LoginEnvironment.Production;
    }

    public BgDataNotification GetNotificationData() {
        return notificationData;
    }

    /**
     * Never returns null. An empty list gets a blank customer that exists only in memory until
     * some setter saves. For example, selectedCustomer 3 with two customers is reset to 0, and the
     * first customer is returned.
     */
    public BgDataCustomer GetSelectedCustomer() {
        LoadData();
        if(customers.isEmpty()) {
            BgDataCustomer customer = new BgDataCustomer();
            customers.add(customer);
            selectedCustomer = 0;
            return customer;
        }
        if(selectedCustomer >= customers.size()) {
            selectedCustomer = 0;
        }
        return customers.get(selectedCustomer);
    }

    public String GetPrefix() {
        BgDataCustomer customer = GetSelectedCustomer();
        if(customer != null) {
            // prefix is neither loaded nor saved, so customers read from storage keep the default
            // empty string.
            return customer.prefix;
        }
        return null;
    }

    private void LoadData() {
        if(didLoad) return;

        // The helper returns null when no key exists and an empty string when decryption fails;
        // only null skips the preference read below.
        pinCode = keyStoreFunctions.getKeystorePwd(context);
        savedPinCode = pinCode;

        // Stored preferences are only read when a PIN exists in the keystore
        if(pinCode != null) {
            SharedPreferences dataPref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
            locale = dataPref.getString("bg_locale", null);
            useTouchId = dataPref.getBoolean("touchIdSaved", false);
            selectedCustomer = dataPref.getInt("selectedCustomer", 0);

            int numCustomers = dataPref.getInt("numCustomers",0);
            // Customers are stored under indexed keys: with numCustomers 2 this reads url_0,
            // url_1, access_token_0, access_token_1 and so on.
            for(int i =0; i < numCustomers; i++) {
                BgDataCustomer customer = new BgDataCustomer();
                customer.webUrl = dataPref.getString("url_" + i, "");
                customer.refreshToken = dataPref.getString("refresh_token_" + i, "");
                customer.accessToken = dataPref.getString("access_token_" + i, "");
                customer.notificationToken = dataPref.getString("notification_token_" + i, null);
                customer.configString = dataPref.getString("config_" + i, null);
                // ApplyCustomerConversion changes webUrl in place and returns the same object.
                customer = ApplyCustomerConversion(customer);

                // -1 marks a missing key; the customer then keeps the Production default set by
                // its constructor.
                int envId = dataPref.getInt("environment_"+i, -1);
                if(envId != -1) {
                    customer.loginEnvironment = HagLoginSite.LoginEnvironment.fromId(envId);
                }

                customers.add(customer);
            }
        }

        // Set even when no PIN was found, so without a PIN this object never rereads storage.
        didLoad = true;
    }

    private void SaveData() {
        // A changed PIN replaces the keystore key and its encrypted file; the preferences below
        // never hold the PIN itself.
        if(pinCode != savedPinCode) {
            keyStoreFunctions.generateKey(context, pinCode);
        }

        SharedPreferences dataPref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor dataEditor = dataPref.edit();
        dataEditor.putString("bg_locale", locale);
        dataEditor.putBoolean("touchIdSaved", useTouchId);
        dataEditor.putInt("selectedCustomer", selectedCustomer);

        int numCustomers = customers.size();
        // The count tells LoadData how many indexed keys to read; entries beyond a smaller new
        // count stay in the file but are ignored.
        dataEditor.putInt("numCustomers", numCustomers);
        for(int i =0; i < numCustomers; i++) {
            // The conversion runs on the in-memory customer too, so an old address is replaced
            // there as well as in storage.
            BgDataCustomer customer = ApplyCustomerConversion(customers.get(i));

            dataEditor.putInt("environment_" + i, customer.loginEnvironment.getId());
            dataEditor.putString("url_" + i, customer.webUrl);
            dataEditor.putString("refresh_token_" + i, customer.refreshToken);
            dataEditor.putString("access_token_" + i, customer.accessToken);
            dataEditor.putString("config_" + i, customer.configString);
            dataEditor.putString("notification_token_" + i, customer.notificationToken);
        }

        dataEditor.apply();
    }

    // Replaces an old customer web address with its current one
    public static BgDataCustomer ApplyCustomerConversion(BgDataCustomer data) {

        // webUrl must be non-null here; both loaded and newly created customers default to an
        // empty string.
        if(data.webUrl.equalsIgnoreCase("https://legacy-portal.example")) {
            data.webUrl = "https://portal.example";
        }

        return data;
    }

}
