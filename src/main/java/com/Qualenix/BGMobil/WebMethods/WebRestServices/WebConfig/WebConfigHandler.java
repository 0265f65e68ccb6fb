/*
 * Holds one shared map of config strings and reads yes/no flags from it. Each flag falls back to
 * its own default when no map is set or the key is missing.
 */
package com.Qualenix.BGMobil.WebMethods.WebRestServices.WebConfig;

import java.util.HashMap;

public class WebConfigHandler {
    private static WebConfigHandler instance;
    private HashMap<String, String> config = null;

    public static WebConfigHandler GetInstance() {
        if (instance == null) {
            instance = new WebConfigHandler();
        }
        return instance;
    }

    public void SetConfig(HashMap<String, String> config) {
        this.config = config;
    }

    public boolean IsNotificationsEnabled() {
        // Defaults to false when the key is missing, while the analytics flag below defaults to
        // true.
        return GetConfigAsBool("MOBIL_NOTIFIKASJONER", false);
    }

    public boolean IsGoogleAnalyticsEnabled() {
        return GetConfigAsBool("GOOGLE_ANALYTICS_CONFIGURATION", true);
    }

    private boolean GetConfigAsBool(String key, boolean defaultval) {
        if (config != null && config.containsKey(key)) {
            String val = config.get(key);
            // The test ignores case: "true" or "j" give true. Any other value, such as "yes",
            // gives false rather than the default.
            return val.toUpperCase().equals("J") || val.toUpperCase().equals("TRUE");
        } else {
            return defaultval;
        }
    }
}
