package com.Qualenix.BGMobil.WebMethods.WebLogin;

import android.net.Uri;

import com.Qualenix.BGMobil.utils.AppConfig;

import java.util.EnumMap;
import java.util.Map;

/**
 * Holds one login site per environment.
 */
public class HagLoginSiteHandler {
    private static final String CLIENT_ID = "bgmobil-native.example";
    private static final String CLIENT_SECRET = "bgmobil-secret.example";

    private static HagLoginSiteHandler instance;
    private final Map<HagLoginSite.LoginEnvironment, HagLoginSite> sites = new EnumMap<>(HagLoginSite.LoginEnvironment.class);

    /**
     * The Production URL is read once, on first use.
     */
    public static HagLoginSiteHandler GetInstance() {
        if (instance == null) {
            instance = new HagLoginSiteHandler();
        }
        return instance;
    }

    private HagLoginSiteHandler() {
        String productionUrl = AppConfig.GetProductionLoginUrl();
        AddSite(HagLoginSite.LoginEnvironment.Production, productionUrl);

        // The debug environment signs in at the Production site only when it uses that site's
        // OAuth login; otherwise at the local server.
        String localUrl = "http://" + AppConfig.LOCALHOST_URL;
        if (AppConfig.LOCALHOST_USE_HAG && AppConfig.LOCALHOST_USE_OAUTH) {
            localUrl = productionUrl;
        }
        AddSite(HagLoginSite.LoginEnvironment.LocalHost, localUrl);
    }

    private void AddSite(HagLoginSite.LoginEnvironment environment, String url) {
        sites.put(environment, new HagLoginSite(environment, url, Uri.parse(url).getHost(), CLIENT_ID, CLIENT_SECRET));
    }

    public HagLoginSite GetHagLogin(HagLoginSite.LoginEnvironment environment) {
        return sites.get(environment);
    }
}
