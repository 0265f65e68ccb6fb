/*
 * Holds build-wide constants and switches. IsDebug is hard-coded to false, so IsLocalhost is
 * always false, GetDebugUser always returns null, and debug-only paths elsewhere, such as LOGGING,
 * stay off. GetProductionLoginUrl lets a system property replace the built-in login address.
 */
package com.Qualenix.BGMobil.utils;

import android.content.Context;

import com.Qualenix.BGMobil.DataStorage.BGDataStorage;
import com.Qualenix.BGMobil.DataStorage.BgData;
import com.Qualenix.BGMobil.WebMethods.WebLogin.HagLoginSite;

public class AppConfig {
    public static final String LOCALHOST_URL = "10.220.124.78:90";
    public static final boolean LOCALHOST_USE_OAUTH = true;
    public static final boolean LOCALHOST_USE_HAG = false;

    public static final String USER_ID = "HEST";
    public static final String MASTER_CODE = "0000";
    public static final String USER_KEY = "LOCALUSER";

    /**
     * Java system property that names the Production login site, so a run can point the app at
     * another server.
     */
    public static final String PRODUCTION_LOGIN_URL_PROPERTY = "bgmobil.login.url";
    private static final String PRODUCTION_LOGIN_URL = "https://login.example";

    public static String GetProductionLoginUrl() {
        return System.getProperty(PRODUCTION_LOGIN_URL_PROPERTY, PRODUCTION_LOGIN_URL);
    }

    public static boolean IsDebug() {
        return false;
    }

    public static String GetDebugUserKey() {
        return USER_ID + "####0";
    }

    /**
     * A null context also gives null.
     */
    public static String GetDebugUser(Context context) {
        if(context != null) {
            if (IsLocalhost(context)) {
                return USER_ID;
            }
        }

        return null;
    }

    /**
     * True only when debug is on, stored data exists, and its login environment is LocalHost.
     */
    public static boolean IsLocalhost(Context context) {
        if( IsDebug()) {
            BgData data = BGDataStorage.getData(context);
            if (data != null) {
                if (data.GetLoginEnvironment() == HagLoginSite.LoginEnvironment.LocalHost) {
                    return true;
                }
            }
        }

        return false;
    }
}
